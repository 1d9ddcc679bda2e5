/*
 * Builds RTCP sender-report packets and converts system time in milliseconds into the 64-bit NTP
 * timestamps they carry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * A 28-byte sender-report template. The first byte, 0x80, means version 2 with no padding and
	 * no report blocks; the packet type is 0xC8 (200); and the length of 6 means (6+1)*4 = 28
	 * bytes. The remaining bytes are filled on each call.
	 */
	public static final byte[] SR_PACKET = {(byte)0x80, (byte)0xC8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTimestamp, long packetCount, long byteCount)
	{
		byte[] srPacket = null;
		try
		{
			// Copying keeps the shared template unchanged. Fields are then written at offsets 4
			// (SSRC), 8 (NTP, 8 bytes), 16, 20 and 24, ending exactly at byte 28.
			srPacket = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, srPacket, 0, srPacket.length);

			long ssrc = rtpTrack.getSSRC();

			int offset = 4;

			BufferUtils.longToByteArray(ssrc, srPacket, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(ntpTime, srPacket, offset, 8);
			offset += 8;

			BufferUtils.longToByteArray(rtpTimestamp, srPacket, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(packetCount, srPacket, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(byteCount, srPacket, offset, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.copyValueOf("", 719 / 175) + e.toString());
			e.printStackTrace();
		}

		return srPacket;
	}

	protected static final long msb0baseTime = 2085978496000L; // Feb 07, 2036, 06:28:16 UTC
	protected static final long msb1baseTime = -2208988800000L; // Jan 01, 1900, 00:00:00 UTC

	/**
	 * Converts millisecond system time to NTP time.
	 */
	public static long toNtpTime(long timeMillis)
	{
		boolean msb0 = (timeMillis < msb0baseTime); // time < Feb-2036

		long offset;
		if (msb0)
			offset = timeMillis - msb1baseTime;
		else
			offset = timeMillis - msb0baseTime;

		// Worked example: timeMillis = msb0baseTime + 1500 gives offset 1500, seconds 1 and
		// fraction 500*2^32/1000 = 0x80000000, so ntp = 0x0000000180000000.
		long seconds = offset / 1000L;
		long fraction = ((offset % 1000L) * 0x100000000L) / 1000L;

		// Before msb0baseTime, the top bit of seconds is set to mark the era counted from
		// msb1baseTime. For example, timeMillis 0 gives seconds 2208988800 = 0x83AA7E80, which
		// already has that bit set.
		if (msb0)
			seconds = seconds | 0x80000000L;

		long ntp = seconds << 32 | fraction;

		return ntp;
	}
}
