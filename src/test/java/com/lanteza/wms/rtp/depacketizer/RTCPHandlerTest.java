/*
 * Tests that a sender report on an H.264 track is answered with a receiver report whose loss
 * statistics come from the RTP sequence numbers already seen. Three packets straddling the 16 bit
 * sequence wrap are fed in with one number missing. Then a sender report is handled, and the bytes
 * the track's RTCP port would send back are captured. CapturePort overrides sendResponse to record
 * those bytes, and the anonymous RTPTrack returns it from getRTCPPort.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.Test;

public class RTCPHandlerTest
{
	// the track's RTCP port, keeping what is sent back to the sender
	static class CapturePort extends RTPPort
	{
		byte[] sent = null;

		CapturePort()
		{
			// Port numbers of 0 on the loopback address.
			super("127.0.0.1", 0, "127.0.0.1", 0, false);
		}

		public void sendResponse(byte[] data, int offset, int len, SocketAddress address)
		{
			// Copies only the slice between offset and len, so the checks below do not depend on
			// the caller's buffer.
			sent = new byte[len];
			System.arraycopy(data, offset, sent, 0, len);
		}
	}

	/**
	 * Reads four bytes big endian into a long so that values with the top bit set stay positive.
	 */
	static long u32(byte[] b, int pos)
	{
		return ((b[pos] & 0xffL) << 24) | ((b[pos+1] & 0xffL) << 16) | ((b[pos+2] & 0xffL) << 8) | (b[pos+3] & 0xffL);
	}

	@Test
	public void senderReportIsAnsweredWithAReceiverReportOfTheLosses() throws Exception
	{
		final CapturePort rtcpPort = new CapturePort();
		RTPStream rtpStream = new RTPStream(null, "1");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("1")
		{
			public RTPPort getRTCPPort()
			{
				return rtcpPort;
			}
		};
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);

		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		// The depacketizer is not started with a stream here, so only its sequence and report
		// bookkeeping is checked.
		dePacketizer.init(null, null);
		// sequence numbers 0xfffe, 0xffff and 1: packet 0 lost across the wrap
		for (int seq : new int[] {0xfffe, 0xffff, 1})
		{
			// Every packet carries timestamp 0 and a 10 byte NAL; only the sequence number matters
			// for the report.
			byte[] p = RTPDePacketizerRFC3984H264Test.rtp(seq, 0, RTPDePacketizerRFC3984H264Test.nal(0x41, 10));
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);
		}

		// sender report: header, sender SSRC, NTP time, RTP time, packet and octet counts
		byte[] sr = new byte[28];
		// Version 2 with no report blocks, packet type 200, and a length of 6, which is the 28
		// byte packet as 7 words minus one.
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[3] = 6;
		// Bytes 4 to 7 are the sender SSRC 0x12000034, the same SSRC the rtp helper writes.
		sr[4] = 0x12;
		sr[7] = 0x34;
		sr[8] = (byte)0xe0;
		dePacketizer.handleRTCPPacket(new InetSocketAddress("127.0.0.1", 9), track, sr, 0, sr.length);

		byte[] rr = rtcpPort.sent;
		assertNotNull(rr);
		// An 8 byte header plus one 24 byte report block.
		assertEquals(32, rr.length);
		// 0x81 is version 2 with a report count of 1, and 201 is the receiver report type.
		assertEquals(0x81, rr[0] & 0xff);
		assertEquals(201, rr[1] & 0xff);
		// 32 bytes is 8 words, so the length field is 7.
		assertEquals(7, ((rr[2] & 0xff) << 8) | (rr[3] & 0xff));
		// The report block names the sender SSRC taken from the sender report.
		assertEquals(0x12000034L, u32(rr, 8));
		// 1 of 4 expected packets lost: fraction 64/256, cumulative 1, highest sequence 1 in the second cycle
		assertEquals(64, rr[12] & 0xff);
		assertEquals(1L, u32(rr, 12) & 0xffffff);
		// Expected packets run from 0xfffe to 0x10001, which is 4; 3 arrived, so 1 is lost and the
		// fraction is 1/4 of 256 = 64. The highest extended sequence is one wrap (0x10000) plus 1.
		assertEquals(0x10001L, u32(rr, 16));
	}
}
