/*
 * Contract for the receiving side of a live stream. Audio, video and data packets each begin with
 * a start call, followed by add calls that carry a buffer slice, the full packet size and a
 * timecode. The receiver builds packets for players, keeps the last key frame and the last packet,
 * stores codec config packets by timecode and hands out a packetizer per stream type.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public int getAudioMissing(int count);

	public int getVideoMissing(int count);

	public int getDataMissing(int count);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	/**
	 * len is the size of the slice being added and packetSize the size of the whole packet, so one
	 * packet can arrive through several add calls.
	 */
	public void addAudioData(byte[] buffer, int off, int len, int packetSize, long newTimecode);

	public void addVideoData(byte[] buffer, int off, int len, int packetSize, long newTimecode);

	public void addDataData(byte[] buffer, int off, int len, int packetSize, long newTimecode);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public long getMaxTimecode();

	public void trim();

	public void setSrc(int value);

	public void shutdown();

	public void close();

	public void resetTimecodes();

	public void updateLoggingValues();

	/**
	 * Codec config packets are stored and fetched by timecode, for audio and video separately.
	 */
	public AMFPacket getAudioCodecConfigPacket(long newTimecode);

	public void addAudioCodecConfigPacket(long newTimecode, AMFPacket audioCodecConfigPacket);

	public AMFPacket getVideoCodecConfigPacket(long newTimecode);

	public void addVideoCodecConfigPacket(long newTimecode, AMFPacket videoCodecConfigPacket);

	public void flush();

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamType);

	public int getVideoCodecId();

	public int getAudioCodecId();

	public void setVideoCodecId(int videoCodecId);

	public void setAudioCodecId(int audioCodecId);

	/**
	 * Readiness can be checked for audio, video or both.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
}
