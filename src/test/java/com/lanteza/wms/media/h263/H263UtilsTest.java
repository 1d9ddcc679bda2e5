/*
 * Builds H.263 picture headers bit by bit and checks the fields that decodeH263Header reports. u
 * appends fields to a shared bit string and bytes packs that string, so each test writes its
 * header in order before a single decode. JUnit makes a new instance for each test method, so
 * every test starts with an empty string.
 */
package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H263UtilsTest
{
	private StringBuilder bits = new StringBuilder();

	/**
	 * Appends the n low bits of v, most significant first; for example u(3, 3) adds 011.
	 */
	private H263UtilsTest u(int n, int v)
	{
		for (int i = n - 1; i >= 0; i--)
			bits.append(((v >> i) & 1) == 1 ? '1' : '0');
		return this;
	}

	private byte[] bytes()
	{
		while (bits.length() % 8 != 0)
			bits.append('0');
		// The bits are padded to a whole byte first, and two more zero bytes follow the packed
		// bits.
		byte[] b = new byte[bits.length() / 8 + 2];
		for (int i = 0; i < bits.length(); i += 8)
			b[i / 8] = (byte)Integer.parseInt(bits.substring(i, i + 8), 2);
		return b;
	}

	// the picture header the RFC 2190 depacketizer reads: a baseline CIF inter picture
	@Test
	public void decodesBaselinePictureHeader()
	{
		// The last field, source format 3, selects CIF, which decodes as 352x288; the 8-bit value
		// 5 reads back as timeStamp.
		u(6, 0x20).u(8, 5).u(1, 1).u(1, 0).u(3, 0).u(3, 3);
		// A coding type bit of 1 (inter) reads back as frameType 2, and the 5-bit value 12 is the
		// quantizer.
		u(1, 1).u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(5, 12).u(1, 0).u(1, 0);
		byte[] b = bytes();
		// Putting the header three bytes into the packet checks that the decoder starts at the
		// offset it is given.
		byte[] packet = new byte[3 + b.length];
		System.arraycopy(b, 0, packet, 3, b.length);
		H263Frame f = H263Utils.decodeH263Header(packet, 3, b.length);
		assertEquals(5, f.timeStamp);
		assertEquals(352, f.width);
		assertEquals(288, f.height);
		assertEquals(2, f.frameType);
		assertEquals(12, f.qscale);
	}

	// H.263+ extended picture type with a custom 640x480 size and square pixels, intra, on the standard 30000/1001 Hz clock
	@Test
	public void decodesPlusPictureTypeWithCustomSize()
	{
		u(6, 0x20).u(8, 9).u(1, 1).u(1, 0).u(3, 0).u(3, 7);
		u(3, 1).u(3, 6).u(11, 0).u(4, 8);
		u(3, 0).u(3, 0).u(3, 1).u(1, 0);
		// Custom format fields: aspect code 1 (square), a width of (159 + 1) * 4 = 640, a set bit,
		// then a height of 120 * 4 = 480.
		u(4, 1).u(9, 159).u(1, 1).u(9, 120);
		u(5, 7).u(1, 0);
		H263Frame f = H263Utils.decodeH263Header(bytes(), 0, bits.length() / 8);
		assertEquals(640, f.width);
		assertEquals(480, f.height);
		assertEquals(1, f.aspect_ratio_num);
		assertEquals(1, f.aspect_ratio_den);
		assertEquals(1, f.frameType);
		assertEquals(7, f.qscale);
		assertEquals(1001, f.time_base_num);
		assertEquals(30000, f.time_base_den);
	}
}
