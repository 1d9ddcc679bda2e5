/*
 * Drives the H.264 RTP packetizer with hand-built AVC video messages and reads back what it writes
 * to an interleaved RTSP stream. interleavedVideoTrack and packetizer build the fixtures, and
 * avcFrame and nal build the input. channel splits the output into RTP packets on channel 0 and
 * RTCP packets on channel 1, and u16 and u32 decode their fields. Each test checks one path: FU-A
 * fragmentation of a large NAL unit, STAP-A aggregation of small ones, and the sender report sent
 * before the first frame.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	/**
	 * A video track on a stream that has a session, sending interleaved with RTP on channel 0 and
	 * RTCP on channel 1. Its 90 kHz clock turns a timecode of t milliseconds into an RTP timestamp
	 * of t * 90.
	 */
	static RTPTrack interleavedVideoTrack()
	{
		RTPStream rtpStream = new RTPStream(null, "1");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	static RTPPacketizerRFC3984H264 packetizer()
	{
		final WMSProperties rtpProps = new WMSProperties();
		// Every call on the proxy except getRTPProperties answers null, so the packetizer's RTP
		// properties are an empty property set.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(RTPPacketizerRFC3984H264Test.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProps : null);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, null);
		return packetizer;
	}

	/**
	 * Builds an AVC video message: byte 0x17 (key frame, AVC), packet type 1 (NAL units) and a
	 * zero composition time, then each NAL unit behind a 4-byte big-endian length. One 3000-byte
	 * NAL unit gives 5 + 4 + 3000 = 3009 bytes.
	 */
	static AMFPacket avcFrame(byte[]... nals)
	{
		int size = 5;
		for (byte[] nal : nals)
			size += 4 + nal.length;
		AMFPacket packet = new AMFPacket(9, 1, size);
		byte[] data = packet.getData();
		data[0] = 0x17;
		data[1] = 1;
		int pos = 5;
		for (byte[] nal : nals)
		{
			// Only the low two length bytes are written, so each NAL unit must stay under 65536
			// bytes.
			data[pos+2] = (byte)(nal.length >> 8);
			data[pos+3] = (byte)nal.length;
			System.arraycopy(nal, 0, data, pos + 4, nal.length);
			pos += 4 + nal.length;
		}
		return packet;
	}

	static byte[] nal(int header, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)header;
		// The filler bytes after the header vary with position, so a reassembly that drops,
		// repeats or reorders bytes fails the comparison.
		for (int i = 1; i < len; i++)
			nal[i] = (byte)(i * 13 + 1);
		return nal;
	}

	// the packets of one channel of interleaved RTSP data ('$', channel, 16 bit length, packet)
	static List<byte[]> channel(byte[] interleaved, int channel)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		// Frames of other channels are skipped by their length field, so RTP and RTCP can be read
		// apart from one byte stream.
		while (pos + 4 <= interleaved.length)
		{
			assertEquals('$', interleaved[pos]);
			int len = ((interleaved[pos+2] & 0xff) << 8) | (interleaved[pos+3] & 0xff);
			byte[] packet = new byte[len];
			System.arraycopy(interleaved, pos + 4, packet, 0, len);
			if (interleaved[pos+1] == channel)
				packets.add(packet);
			pos += 4 + len;
		}
		return packets;
	}

	static int u16(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 8) | (b[pos+1] & 0xff);
	}

	static long u32(byte[] b, int pos)
	{
		// Widened to long so that a value with the top bit set, such as an SSRC, stays unsigned.
		return ((long)u16(b, pos) << 16) | u16(b, pos + 2);
	}

	@Test
	public void largeNalUnitIsSplitIntoFuAFragmentsWithStartEndAndMarkerBits()
	{
		RTPTrack track = interleavedVideoTrack();
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		// Preset two below the wrap. The first packet carries 0xffff, so the next two wrap to 0
		// and 1.
		packetizer.sequence = 0xfffe;
		byte[] idr = nal(0x65, 3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, avcFrame(idr), 1000);
		List<byte[]> rtp = channel(out.toByteArray(), 0);

		// Each packet holds at most 1360 payload bytes, two of which are the FU indicator and
		// header. The 2999 bytes after the NAL header therefore fill 1358 + 1358 + 283, which
		// makes three packets.
		assertEquals(3, rtp.size());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// The NAL header byte is not sent as such; it is rebuilt from the FU indicator and header,
		// so it is seeded here ahead of the fragment data.
		payload.write(idr[0]);
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertEquals(0x80, p[0] & 0xff);
			// Only the last fragment of the frame carries the marker bit.
			assertEquals(i == 2, (p[1] & 0x80) != 0);
			assertEquals(97, p[1] & 0x7f);
			// 16 bit sequence numbers run on across the wrap
			assertEquals((0xffff + i) & 0xffff, u16(p, 2));
			// A timecode of 1000 ms at 90 kHz gives 90000.
			assertEquals(90000L, u32(p, 4));
			assertEquals(track.getSSRC() & 0xffffffffL, u32(p, 8));
			// FU indicator: the NAL unit's F and NRI bits with type 28; FU header: S, E and the NAL unit type
			assertEquals(0x60 | 28, p[12] & 0xff);
			// Type 5 comes from the IDR header 0x65. S is set only on the first fragment and E
			// only on the last.
			assertEquals((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | 5, p[13] & 0xff);
			assertTrue(p.length <= 12 + 1360);
			// Fragment data starts after the 12-byte RTP header and the 2-byte FU indicator and
			// header.
			payload.write(p, 14, p.length - 14);
		}
		assertArrayEquals(idr, payload.toByteArray());
	}

	@Test
	public void smallNalUnitsAreAggregatedIntoOneStapAPacket()
	{
		RTPTrack track = interleavedVideoTrack();
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		byte[] sei = nal(0x06, 7);
		byte[] slice = nal(0x41, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, avcFrame(sei, slice), 0);
		List<byte[]> rtp = channel(out.toByteArray(), 0);

		// Both NAL units fit in one packet, which carries the marker bit because it is the last
		// packet of the frame.
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		assertTrue((p[1] & 0x80) != 0);
		// The whole STAP-A byte equals 24, so its F and NRI bits are zero. Each NAL unit follows
		// behind a 16-bit size: the SEI at offsets 13 and 15, the slice at 15 + 7 and 17 + 7, for
		// 54 bytes in all.
		assertEquals(24, p[12]);
		assertEquals(sei.length, u16(p, 13));
		assertEquals(sei[0], p[15]);
		assertEquals(slice.length, u16(p, 15 + sei.length));
		assertEquals(slice[0], p[17 + sei.length]);
		assertEquals(12 + 1 + 2 + sei.length + 2 + slice.length, p.length);
	}

	@Test
	public void firstFrameIsPrecededByAnRtcpSenderReport()
	{
		RTPTrack track = interleavedVideoTrack();
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two frames 40 ms apart; the RTCP channel is read only after both have been sent.
		packetizer.handleAMFPacket(out, null, track, avcFrame(nal(0x65, 50)), 2000);
		packetizer.handleAMFPacket(out, null, track, avcFrame(nal(0x41, 50)), 2040);
		List<byte[]> rtcp = channel(out.toByteArray(), 1);

		// one report within the send interval: sender report then source description
		assertEquals(1, rtcp.size());
		byte[] sr = rtcp.get(0);
		assertEquals(0x80, sr[0] & 0xff);
		// Packet type 200 with a length field of 6 is a sender report of (6 + 1) * 4 = 28 bytes.
		// The source description follows it in the same channel frame, starting at byte 28.
		assertEquals(200, sr[1] & 0xff);
		assertEquals(6, u16(sr, 2));
		assertEquals(track.getSSRC() & 0xffffffffL, u32(sr, 4));
		// The RTP timestamp of the first frame is 2000 ms * 90 = 180000. The packet count is 0
		// because the report goes out before any RTP packet.
		assertEquals(2000L * 90, u32(sr, 16));
		assertEquals(0L, u32(sr, 20));
		assertEquals(202, sr[29] & 0xff);
		// The channel frame ends right after the source description, whose length field counts
		// 32-bit words less one.
		assertEquals(sr.length, 28 + 4 * (u16(sr, 30) + 1));
	}
}
