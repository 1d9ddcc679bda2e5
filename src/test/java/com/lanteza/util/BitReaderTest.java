/*
 * Walks one known bit string through every read call, checking position with count() and
 * remaining() as it goes.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// bit fields of codec headers: most significant bit first, from an offset into the buffer
public class BitReaderTest
{
	@Test
	public void readsFieldsAcrossByteBounds()
	{
		// skipped byte, then 101 10011 | 0110 1111 | 11 110000
		byte[] data = new byte[] { (byte) 0xEE, (byte) 0xB3, 0x6F, (byte) 0xF0 };
		// Offset 1 and length 3 bytes: 0xEE is never read, so 24 bits remain.
		BitReader reader = new BitReader(data, 1, 3);

		assertEquals(24, reader.remaining());
		// peekInt does not advance: getInt returns the same 3 bits, and count() later reaches 18 =
		// 3+5+4+4+2 with the peek not counted.
		assertEquals(5, reader.peekInt(3));
		assertEquals(5, reader.getInt(3));
		assertEquals(0x13, reader.getInt(5));
		assertEquals(6, reader.getInt(4));
		// 1111 read as a signed 4-bit field is -1.
		assertEquals(-1, reader.getIntSigned(4));
		reader.skip(2);
		assertEquals(18, reader.count());
		assertEquals(0x30, reader.getInt(6));
		assertEquals(0, reader.remaining());
	}

	// unsigned Exp-Golomb codes (H.264 parameter sets): 1 -> 0, 010 -> 1, 011 -> 2, 00111 -> 6
	@Test
	public void readsExpGolombCodes()
	{
		BitReader reader = new BitReader(new byte[] { (byte) 0xA3, (byte) 0x80 });

		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		// 00111 has two leading zeros, then 1 and the two bits 11, giving 2^2 - 1 + 3 = 6. The
		// three codes take 1 + 3 + 5 = 9 bits.
		assertEquals(6, reader.readExpGolomb());
		assertEquals(9, reader.count());
	}
}
