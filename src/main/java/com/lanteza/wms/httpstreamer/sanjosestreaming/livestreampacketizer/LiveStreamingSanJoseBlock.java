/*
 * Read-only reference to a slice of a byte array, its offset and length, holding the caller's
 * array as given without copying it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class LiveStreamingSanJoseBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return this.buffer;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getLen()
	{
		return this.len;
	}
}
