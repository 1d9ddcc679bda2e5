/*
 * Reads EBML values from a window of a byte array, keeping a position that every read advances.
 * Reads throw ArrayIndexOutOfBoundsException when they would pass the end. seek and getBytes do no
 * bounds checks of their own.
 */
package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from a byte array between a start and an end position
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// The end is capped at the array length, so a too large end cannot send reads past the
		// array.
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public int getPosition()
	{
		return position;
	}

	public void seek(int position)
	{
		this.position = position;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int remaining()
	{
		return end - position;
	}

	public int readByte()
	{
		if (position >= end)
			throw new ArrayIndexOutOfBoundsException("read past end of WebM buffer");
		return buffer[position++] & 0xff;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || position + len > end)
			throw new ArrayIndexOutOfBoundsException("read past end of WebM buffer");
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	public byte[] getBytes(int from, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(buffer, from, ret, 0, len);
		return ret;
	}

	// element id with its length marker kept
	public long readId()
	{
		int first = readByte();
		int len = 1;
		// The leading zero bits of the first byte, plus one, give the id length: 0x18 has three
		// leading zeros, so a four-byte id is read.
		while (len <= 4 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	// variable length size with the length marker removed; -1 for unknown size
	public long readSize()
	{
		int first = readByte();
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		// Example: 0x82 gives length 1 and value 0x82 & 0x7F = 2. 0x40 0x05 gives length 2 and
		// value 5. A lone 0xFF has all data bits set and returns -1.
		long value = first & (0xff >> len);
		boolean allOnes = (value == (0xff >> len));
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			if (b != 0xff)
				allOnes = false;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		if (len == 4)
			return Float.intBitsToFloat((int)bits);
		if (len == 8)
			return Double.longBitsToDouble(bits);
		// Other lengths still consume their bytes but return 0.
		return 0;
	}

	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int strLen = 0;
		// The string ends at the first zero byte; bytes after it are consumed but dropped.
		while (strLen < bytes.length && bytes[strLen] != 0)
			strLen++;
		try
		{
			return new String(bytes, 0, strLen, "UTF-8");
		}
		catch (Exception e)
		{
			return new String(bytes, 0, strLen);
		}
	}
}
