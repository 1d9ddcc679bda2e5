/*
 * Adapts MediaStream's packet-assembly calls to an ILiveReceiver. Each call is forwarded together
 * with the current packet size and timecode that MediaStream tracks. The receiver also answers the
 * player-side queries: play packets, last key frame, last packet and codec config packets. init
 * must run before any other method, because every forward dereferences liveReceiver. The
 * receiver's src is kept equal to the stream's through init and setSrc.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

// a published live stream: the incoming packet bytes go to its live receiver,
// which builds the packets that players read
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Null until init, unless a subclass assigns its own receiver first; in that case init keeps
	 * that receiver instead of creating a LiveReceiver.
	 */
	protected ILiveReceiver liveReceiver = null;

	@Override
	public void init(MediaStreamMap parent, int streamId, WMSProperties streamProps)
	{
		super.init(parent, streamId, streamProps);
		if (this.liveReceiver == null)
			this.liveReceiver = new LiveReceiver();
		// The receiver is initialised with this stream first, then given src as it stands after
		// super.init.
		this.liveReceiver.init(this);
		this.liveReceiver.setSrc(this.src);
	}

	@Override
	public void setSrc(int src)
	{
		super.setSrc(src);
		// setSrc can be reached before init has set up a receiver. The check then only updates the
		// stream, and init passes the value on later.
		if (this.liveReceiver != null)
			this.liveReceiver.setSrc(src);
	}

	@Override
	public int getAudioMissing()
	{
		// getAudioSize is the full size of the packet being received, and the receiver subtracts
		// what it already has. With NullLiveReceiver, a 100-byte packet with 40 bytes received
		// gives 60.
		return this.liveReceiver.getAudioMissing(getAudioSize());
	}

	@Override
	public int getVideoMissing()
	{
		return this.liveReceiver.getVideoMissing(getVideoSize());
	}

	@Override
	public int getDataMissing()
	{
		return this.liveReceiver.getDataMissing(getDataSize());
	}

	@Override
	public void startAudioPacket()
	{
		this.liveReceiver.startAudioPacket();
	}

	@Override
	public void startVideoPacket()
	{
		this.liveReceiver.startVideoPacket();
	}

	@Override
	public void startDataPacket()
	{
		this.liveReceiver.startDataPacket();
	}

	@Override
	public void addAudioData(byte[] data, int offset, int length)
	{
		// The receiver also gets the full packet size and the packet's timecode, so it can tell
		// when the packet is complete, as NullLiveReceiver does by comparing its count to
		// packetSize.
		this.liveReceiver.addAudioData(data, offset, length, getAudioSize(), getAudioTC());
	}

	@Override
	public void addVideoData(byte[] data, int offset, int length)
	{
		this.liveReceiver.addVideoData(data, offset, length, getVideoSize(), getVideoTC());
	}

	@Override
	public void addDataData(byte[] data, int offset, int length)
	{
		this.liveReceiver.addDataData(data, offset, length, getDataSize(), getDataTC());
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return this.liveReceiver.getPlayPackets();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}

	@Override
	public long getMaxTimecode()
	{
		return this.liveReceiver.getMaxTimecode();
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
	{
		this.liveReceiver.addAudioCodecConfigPacket(timecode, audioPacket);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
	{
		this.liveReceiver.addVideoCodecConfigPacket(timecode, videoPacket);
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return this.liveReceiver.getLiveStreamPacketizer(packetizerName);
	}

	@Override
	public int getPublishVideoCodecId()
	{
		return this.liveReceiver.getVideoCodecId();
	}

	@Override
	public void setPublishVideoCodecId(int value)
	{
		this.liveReceiver.setVideoCodecId(value);
	}

	@Override
	public int getPublishAudioCodecId()
	{
		return this.liveReceiver.getAudioCodecId();
	}

	@Override
	public void setPublishAudioCodecId(int value)
	{
		this.liveReceiver.setAudioCodecId(value);
	}

	@Override
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return this.liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}

	@Override
	public void flush()
	{
		this.liveReceiver.flush();
	}

	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}

	@Override
	public void publish()
	{
		// Publishing only flushes the receiver, the same as flush.
		this.liveReceiver.flush();
	}

	@Override
	public void trim()
	{
		this.liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		this.liveReceiver.updateLoggingValues();
	}

	@Override
	public void close()
	{
		// close closes the base stream before the receiver; shutdown below stops the receiver
		// first and then the base stream.
		super.close();
		this.liveReceiver.close();
	}

	@Override
	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}
}
