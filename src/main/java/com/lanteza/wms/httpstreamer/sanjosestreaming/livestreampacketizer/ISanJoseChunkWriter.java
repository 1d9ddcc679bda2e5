/*
 * Receives a packetizer's output as chunks: it states which media kinds it takes, gets metadata
 * and codec info, and each chunk runs from startChunk through addToChunk calls to endChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int trackIdA, int trackIdB, int trackIdC, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);
}
