/*
 * Tracks, for each media type, how many bytes of the current packet have arrived, so the stream
 * can ask how many are still missing. The bytes themselves are dropped, and no packets, key frames
 * or codec config packets are ever returned. It keeps the codec ids it is given and a src copied
 * from the stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

// a live receiver that only counts the bytes of each packet and keeps nothing;
// repeater receivers extend it and hand the data on to their packetizer
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;

	// bytes of the current packet received so far
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	/**
	 * -1 until the matching setter is called.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.src = stream.getSrc();
	}

	public int getAudioMissing(int count)
	{
		// Bytes still needed for a packet of count bytes; 100 expected with 40 received leaves 60.
		return count - this.audioLevel;
	}

	public int getVideoMissing(int count)
	{
		return count - this.videoLevel;
	}

	public int getDataMissing(int count)
	{
		return count - this.dataLevel;
	}

	public void startAudioPacket()
	{
		this.audioLevel = 0;
	}

	public void startVideoPacket()
	{
		this.videoLevel = 0;
	}

	public void startDataPacket()
	{
		this.dataLevel = 0;
	}

	public void addAudioData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
	{
		// For a 100-byte packet, chunks of 40, 40 and 20 take the count to 40, 80 and then 0,
		// ready for the next packet. A chunk that overshoots, such as 30 arriving at 80, also
		// resets it to 0.
		this.audioLevel += len;
		if (this.audioLevel >= packetSize)
			this.audioLevel = 0;
	}

	public void addVideoData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
	{
		this.videoLevel += len;
		if (this.videoLevel >= packetSize)
			this.videoLevel = 0;
	}

	public void addDataData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
	{
		this.dataLevel += len;
		if (this.dataLevel >= packetSize)
			this.dataLevel = 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public void trim()
	{
	}

	public void setSrc(int value)
	{
		this.src = value;
	}

	public void shutdown()
	{
		resetLevels();
	}

	public void close()
	{
		resetLevels();
	}

	public void resetTimecodes()
	{
		resetLevels();
	}

	/**
	 * Shutdown, close and timecode reset all drop any partial count, so the next packet is counted
	 * from zero.
	 */
	private final void resetLevels()
	{
		this.audioLevel = 0;
		this.videoLevel = 0;
		this.dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long newTimecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long newTimecode, AMFPacket audioCodecConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long newTimecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long newTimecode, AMFPacket videoCodecConfigPacket)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamType)
	{
		// Asks the stream's MediaStreamMap for the packetizer named streamType under this stream's
		// name; init must have set stream first.
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), streamType, false);
	}

	public int getVideoCodecId()
	{
		return this.videoCodecId;
	}

	public int getAudioCodecId()
	{
		return this.audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Always ready, whatever checkAudio and checkVideo ask for.
		return true;
	}
}
