/*
 * Tracks, for one incoming RTP source, the first and highest sequence numbers, the wrap count, the
 * packets received and the interarrival jitter. fillInRTCP turns these into one 24-byte report
 * block. Both methods share the object's lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// reception statistics of one RTP source, written out as an RTCP receiver report block (RFC 3550 6.4.2)
public class RTPReceiverReportHandler
{
	private long sourceSSRC = -1L;
	private int baseSeq = -1;
	private int maxSeq = -1;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * Sentinel for no earlier transit time, so the first timed packet only seeds the jitter.
	 */
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		if (len < 12)
			return;

		sourceSSRC = BufferUtils.byteArrayToLong(data, offset+8, 4);
		int seq = ((data[offset+2] & 0xff) << 8) | (data[offset+3] & 0xff);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);

		if (baseSeq == -1)
		{
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Masking makes the step a forward distance modulo 65536, and steps under 0x8000
			// advance maxSeq: maxSeq 65535 then seq 2 gives 3 and a new cycle, while seq 98 after
			// 100 gives 65534 and changes nothing.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Wall clock in RTP clock units: at 90000 Hz one millisecond is 90 units.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long senderSSRC)
	{
		if (baseSeq == -1 || buffer.length < offset + 24)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Cumulative loss is a signed 24-bit field, so the count is clamped to that range before
		// masking.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		// Saved at every report, so the fraction covers only the packets since the previous call.
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Fraction in 1/256 units: expected 200 and received 190 give 10 * 256 / 200 = 12; a
		// negative interval loss reports 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(sourceSSRC == -1L ? senderSSRC : sourceSSRC, buffer, offset, 4);
		buffer[offset+4] = (byte)(fraction & 0xff);
		BufferUtils.longToByteArray(lost & 0xffffff, buffer, offset+5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xffffffffL, buffer, offset+8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, buffer, offset+12, 4);
		// no last sender report timing kept: LSR and DLSR are zero
		BufferUtils.longToByteArray(0, buffer, offset+16, 4);
		BufferUtils.longToByteArray(0, buffer, offset+20, 4);
		return true;
	}
}
