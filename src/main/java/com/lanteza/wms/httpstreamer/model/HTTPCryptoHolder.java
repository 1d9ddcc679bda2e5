/*
 * Holds one packet's sample number, packet type and a slice of a byte buffer given by offset and
 * size, and returns them unchanged through IHTTPCryptoHolder.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPCryptoHolder implements IHTTPCryptoHolder
{
	private long sample = -1;
	private int packetType = 0;
	private byte[] buffer = null;
	private int offset = 0;
	private int size = 0;

	public HTTPCryptoHolder(long sample, int packetType, byte[] buffer, int offset, int size)
	{
		this.sample = sample;
		this.packetType = packetType;
		// The caller's array is stored as is, not copied, so later writes to it show through
		// getBuffer.
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
	}

	public int getPacketType()
	{
		return this.packetType;
	}

	public long getSample()
	{
		return this.sample;
	}

	public byte[] getBuffer()
	{
		return this.buffer;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getSize()
	{
		return this.size;
	}
}
