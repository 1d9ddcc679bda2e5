/*
 * Growable byte buffer with a write position and the highest position written so far. The position
 * can move back to overwrite earlier bytes without shrinking the size.
 */
package com.lanteza.wms.mediawriter.webm;

// growable byte buffer the EBML elements of a WebM stream are written to
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int size = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, even for a zero or negative initial size.
		this.buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			// Grows to the larger of the need and double the length: a 16-byte buffer asked for 20
			// becomes 32.
			byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
	}

	public int getPosition()
	{
		return position;
	}

	// moves the write position; moving past the end leaves zero bytes in front (room for a header)
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		if (position > size)
			size = position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > size)
			size = position;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > size)
			size = position;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public int size()
	{
		return size;
	}

	// the written bytes; trim gives an array of exactly the written size, else the backing buffer
	public byte[] getBuffer(boolean trim)
	{
		if (!trim)
			return buffer;
		byte[] ret = new byte[size];
		System.arraycopy(buffer, 0, ret, 0, size);
		return ret;
	}
}
