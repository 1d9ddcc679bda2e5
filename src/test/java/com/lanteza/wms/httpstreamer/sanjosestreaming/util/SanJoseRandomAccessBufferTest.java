/*
 * Checks SanJoseRandomAccessBuffer as a growing in-memory sink for MP4-style boxes. Each box is
 * written the same way: note the position with getFilePointer, write a 4-byte placeholder and the
 * contents, then call writeAtomSize with that position to fill in the length from there to the
 * current end. The sizes are read back big-endian, which is java.nio.ByteBuffer's default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SanJoseRandomAccessBufferTest
{
	// boxes are written front to back with their sizes patched in afterwards, nested, while the buffer grows past
	// its first size; the bytes stay readable after close
	@Test
	public void nestedBoxSizesArePatchedWhileGrowing()
	{
		// The starting capacity of 4 is far below the 44 bytes written, so the buffer must grow
		// several times.
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		long outer = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write(new byte[]{'a', 'b', 's', 't'});
		// write(int) adds a single byte, as the length sum below counts it.
		buffer.write(1);
		long inner = buffer.getFilePointer();
		buffer.write(new byte[4]);
		byte[] body = new byte[40];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)(i + 1);
		// Writes body[10] through body[39], 30 bytes.
		buffer.write(body, 10, 30);
		// The inner box spans its 4-byte size plus 30 bytes, 34 in all, at offset 9.
		buffer.writeAtomSize(inner);
		buffer.write(0x7f);
		// outer is 0, so this size covers the whole 44-byte buffer, nested box included.
		buffer.writeAtomSize(outer);
		buffer.close();

		byte[] data = buffer.toArray();
		assertEquals(4 + 4 + 1 + 4 + 30 + 1, data.length);
		ByteBuffer bb = ByteBuffer.wrap(data);
		assertEquals(data.length, bb.getInt(0));
		assertEquals(4 + 30, bb.getInt(9));
		byte[] copied = new byte[30];
		System.arraycopy(data, 13, copied, 0, 30);
		byte[] expected = new byte[30];
		System.arraycopy(body, 10, expected, 0, 30);
		assertArrayEquals(expected, copied);
		assertEquals(0x7f, data[data.length - 1]);
		assertEquals(data.length, buffer.getFilePointer());
	}
}
