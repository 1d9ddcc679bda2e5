/*
 * Static helpers for building the stream's boxes and tags: sizing a string for the bootstrap box,
 * and turning a packet holder into one complete FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes a string takes in a bootstrap (abst) box: its UTF-8 bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		int len = 0;
		if (str != null)
		{
			try
			{
				len = str.getBytes("UTF-8").length;
			}
			catch (Exception e)
			{
				// Falls back to the platform's default charset if UTF-8 encoding throws.
				len = str.getBytes().length;
			}
		}
		// A null string counts as empty and takes 1 byte.
		return len + 1;
	}

	// the holder's packet as an FLV tag: 11-byte tag header, the packet data, 4-byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + dataSize + 4];

		block[0] = (byte)holder.getType();
		block[1] = (byte)(dataSize >> 16);
		block[2] = (byte)(dataSize >> 8);
		block[3] = (byte)dataSize;
		// The timecode's low 24 bits go into bytes 4 to 6 and its top 8 bits into byte 7:
		// 0x01020304 gives 02 03 04 01.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		// stream id: 3 bytes of zero

		System.arraycopy(packet.getData(), 0, block, 11, dataSize);

		// The trailing size counts header and payload: 100 data bytes give 111.
		int tagSize = dataSize + 11;
		int pos = 11 + dataSize;
		block[pos] = (byte)(tagSize >> 24);
		block[pos+1] = (byte)(tagSize >> 16);
		block[pos+2] = (byte)(tagSize >> 8);
		block[pos+3] = (byte)tagSize;
		return block;
	}
}
