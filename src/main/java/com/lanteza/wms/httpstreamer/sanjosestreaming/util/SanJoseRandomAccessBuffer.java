/*
 * Writes go at position, which here only moves forward, while length records the highest byte
 * written; when capacity runs out, the array grows to double its size or to the need, whichever is
 * larger.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// growable in-memory byte buffer written front to back, with back-patching of 32-bit atom (box) sizes
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, so a zero or negative initial size still gives a usable array.
		this.buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			// A full 16-byte buffer given 4 more bytes grows to max(20, 32) = 32.
			byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(b, off, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	// the atom that starts at atomOffset ends at the current position: write its size there (32-bit big-endian)
	public void writeAtomSize(long atomOffset)
	{
		int off = (int)atomOffset;
		// The size covers the 4-byte size field and everything after it: an atom at 8 with
		// position 40 gives 32; those four bytes must already have been written.
		int size = position - off;
		buffer[off] = (byte)(size >> 24);
		buffer[off+1] = (byte)(size >> 16);
		buffer[off+2] = (byte)(size >> 8);
		buffer[off+3] = (byte)size;
	}

	// ends writing; the written bytes stay readable through toArray
	public void close()
	{
		// Trims the array to the written length; toArray still returns a fresh copy.
		if (length < buffer.length)
		{
			byte[] newBuffer = new byte[length];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public byte[] toArray()
	{
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}
}
