/*
 * Feeds the VP8 depacketizer a key frame split over two RTP packets, then an inter frame with an
 * extended payload descriptor. It checks the two frames handed to the sink. Packets come from the
 * H.264 test helpers, and marked sets the end of each frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerVP8Test
{
	static byte[] marked(byte[] packet)
	{
		// Sets the RTP marker bit, the top bit of the second header byte, which closes a frame.
		packet[1] |= (byte)0x80;
		return packet;
	}

	@Test
	public void keyFrameIsTakenFromTheFrameHeaderAndDescriptorExtensionIsSkipped() throws Exception
	{
		RTPDePacketizerRFC3984H264Test.Sink sink = new RTPDePacketizerRFC3984H264Test.Sink();
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(sink);
		track.setWaitForFirstEnd(false);
		RTPDePacketizerVP8 dePacketizer = new RTPDePacketizerVP8();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// a key frame in two packets (descriptor S bit, then a continuation), then an inter frame whose
		// descriptor carries a two byte picture id
		byte[][] packets = {
			RTPDePacketizerRFC3984H264Test.rtp(1, 0, new byte[] {0x10, 0x10, 0x02, 0x03}),
			marked(RTPDePacketizerRFC3984H264Test.rtp(2, 0, new byte[] {0x00, 0x04, 0x05})),
			marked(RTPDePacketizerRFC3984H264Test.rtp(3, 3000, new byte[] {(byte)0x90, (byte)0x80, (byte)0x81, 0x23, 0x01, 0x06})),
		};
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2, sink.videoPackets.size());
		// The key frame joins 0x10 0x02 0x03 and 0x04 0x05, the bytes after each packet's one-byte
		// descriptor. Its lead byte 0x18 differs from the inter frame's 0x28 only in the high
		// nibble.
		assertArrayEquals(new byte[] {0x18, 1, 0, 0, 0, 0x10, 0x02, 0x03, 0x04, 0x05}, sink.videoPackets.get(0).toByteArray());
		// Descriptor 0x90 has the extension bit set, extension byte 0x80 has the picture id bit,
		// and 0x81 0x23 is a two-byte id. That leaves 0x01 0x06, whose low bit of 1 marks an inter
		// frame.
		assertArrayEquals(new byte[] {0x28, 1, 0, 0, 0, 0x01, 0x06}, sink.videoPackets.get(1).toByteArray());
	}
}
