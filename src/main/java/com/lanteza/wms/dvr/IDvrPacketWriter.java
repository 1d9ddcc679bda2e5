/*
 * Accepts packets for recording chunk by chunk through startChunk, addToChunk and endChunk. Codec
 * info and onMetadata packets come in by their own methods. The canRecord methods tell which
 * tracks it takes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);
	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
	public void startChunk(int videoDuration, int videoCodec, int audioCodec, long videoTimecode, long utctimecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder holder);
}
