/*
 * Chooses one UTC time for a chunk from a default value and the audio and video timecodes and
 * first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long defaultUtcTimecode, long audioUtcTimecode, long audioFirstPacketUtcTimecode, AMFPacket audioFirstPacket, long videoUtcTimecode, long videoFirstPacketUtcTimecode, AMFPacket videoFirstPacket);
}
