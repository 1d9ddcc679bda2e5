/*
 * Builds DVR chunks: an onMetadata chunk from one packet at given DVR and packet times, and audio,
 * video or data chunks from packet holders with a DVR time, parent index and duration.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket onMetadataPacket);
	public DvrChunk createDvrAudioChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder audioPacketHolder);
	public DvrChunk createDvrVideoChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder videoPacketHolder);
	public DvrChunk createDvrDataChunk(long dvrTime, int parentIndex, int duration, DvrPacketHolder dataPacketHolder);
}
