/*
 * Checks reading, editing and writing back the SEI messages inside length-prefixed H.264 FLV video
 * packets. extractSEIMessages parses a packet's SEI unit into payload types and unescaped
 * payloads, or returns null when the packet has no SEI unit. removeMessages and addMessage change
 * that list and set the modified flag, and injectSEIMessages then rewrites the packet in place.
 * The second argument of both calls is the NAL length field size: 4 in the first frame and 2 in
 * the second.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.Arrays;

import org.junit.Test;

public class H264SEIMessagesTest
{
	private static AMFPacket packet(byte[] data)
	{
		AMFPacket p = new AMFPacket(9, 0, data.length);
		System.arraycopy(data, 0, p.getData(), 0, data.length);
		return p;
	}

	// an FLV key frame: SEI with a user data message (its payload needs emulation prevention) and a message of type 300,
	// then an IDR slice
	static final byte[] FRAME = {0x17, 1, 0, 0, 0,
			0, 0, 0, 13, 0x06, 0x05, 0x04, 0, 0, 0x03, 0x01, 0x02, (byte)0xFF, 0x2D, 0x01, 0x7F, (byte)0x80,
			0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84};

	// the live receiver's job: read the SEI messages of a frame; when a listener changed them, write them back
	@Test
	public void readsAndRewritesSEIMessages()
	{
		AMFPacket p = packet(FRAME);
		H264SEIMessages sei = H264SEIMessages.extractSEIMessages(p, 4);
		assertEquals(2, sei.getMessages().size());
		assertEquals(5, sei.getMessages().get(0).payloadType);
		// The payload bytes 00 00 03 01 02 contain an emulation prevention byte, so the stored
		// payload is the four unescaped bytes 0, 0, 1, 2. Type 300 is written as 0xFF followed by
		// 45.
		assertArrayEquals(new byte[] {0, 0, 1, 2}, sei.getMessages().get(0).payload);
		assertEquals(300, sei.getMessages().get(1).payloadType);
		assertArrayEquals(new byte[] {0x7F}, sei.getMessages().get(1).payload);
		assertFalse(sei.isModified());

		sei.removeMessages(300);
		sei.addMessage(4, new byte[] {0x11, 0x22});
		assertTrue(sei.isModified());
		sei.injectSEIMessages(p, 4);

		// The type 300 message took four bytes (FF 2D 01 7F) and the new type 4 message also takes
		// four (04 02 11 22). The SEI unit and its length field of 13 therefore keep their size,
		// and the escaped first message is written back unchanged.
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0,
				0, 0, 0, 13, 0x06, 0x05, 0x04, 0, 0, 0x03, 0x01, 0x02, 0x04, 0x02, 0x11, 0x22, (byte)0x80,
				0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84}, Arrays.copyOf(p.getData(), p.getSize()));
		H264SEIMessages again = H264SEIMessages.extractSEIMessages(p, 4);
		assertEquals(2, again.getMessages().size());
		assertEquals(4, again.getMessages().get(1).payloadType);
	}

	// no SEI unit: nothing to read; a message added to such a frame goes in front of its first slice
	@Test
	public void addsSEIUnitInFrontOfTheFirstSlice()
	{
		AMFPacket p = packet(new byte[] {0x27, 1, 0, 0, 0, 0, 2, 0x09, (byte)0xF0, 0, 2, 0x41, (byte)0x9A});
		assertNull(H264SEIMessages.extractSEIMessages(p, 2));

		H264SEIMessages sei = new H264SEIMessages();
		sei.addMessage(5, new byte[] {0x55});
		sei.injectSEIMessages(p, 2);
		// The new 5 byte SEI unit, with the 2 byte length 0, 5, goes after the access unit
		// delimiter and before the 0x41 slice; 0x80 closes its RBSP.
		assertArrayEquals(new byte[] {0x27, 1, 0, 0, 0, 0, 2, 0x09, (byte)0xF0, 0, 5, 0x06, 0x05, 0x01, 0x55, (byte)0x80, 0, 2, 0x41, (byte)0x9A},
				Arrays.copyOf(p.getData(), p.getSize()));
	}
}
