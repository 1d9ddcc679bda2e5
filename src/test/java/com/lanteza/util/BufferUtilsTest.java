/*
 * Reads and writes the four bytes 01 02 03 84 at offset 1 between guard bytes, so any byte touched
 * outside the asked range shows.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// byte order of the number fields in RTMP headers: big endian, little endian where reversed (message stream id)
public class BufferUtilsTest
{
	@Test
	public void bigAndLittleEndianFields()
	{
		byte[] data = new byte[] { 9, 0x01, 0x02, 0x03, (byte) 0x84, 9 };

		assertEquals(0x01020384, BufferUtils.byteArrayToInt(data, 1));
		assertEquals(0x010203, BufferUtils.byteArrayToInt(data, 1, 3));
		// Reversed, the bytes give 0x84030201, negative as an int; the long version below keeps it
		// positive, without sign extension.
		assertEquals(0x84030201, BufferUtils.byteArrayToInt(data, 1, 4, true));
		assertEquals(0x84030201L, BufferUtils.byteArrayToLong(data, 1, 4, true));
		// With no offset or length, eight bytes are read, so eight 0xFF bytes give -1.
		assertEquals(-1L, BufferUtils.byteArrayToLong(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 }));

		byte[] out = new byte[6];
		BufferUtils.intToByteArray(0x01020384, out, 1, 4, true);
		assertArrayEquals(new byte[] { 0, (byte) 0x84, 0x03, 0x02, 0x01, 0 }, out);
		BufferUtils.intToByteArray(0x01020384, out, 1, 4);
		assertArrayEquals(new byte[] { 0, 0x01, 0x02, 0x03, (byte) 0x84, 0 }, out);
		// Length 3 keeps the three low-order bytes in big endian order and drops 0x01.
		assertArrayEquals(new byte[] { 0x02, 0x03, (byte) 0x84 }, BufferUtils.intToByteArray(0x01020384, 3));
	}
}
