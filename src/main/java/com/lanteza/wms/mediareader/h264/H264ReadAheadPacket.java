/*
 * Holds one sample's file offset, size and sample description, plus where its bytes sit in a
 * shared request buffer. The package-private fields are filled in directly by other code in this
 * package.
 */
package com.lanteza.wms.mediareader.h264;

// one sample of a read-ahead request: where it is in the file and, once read, in the request buffer
public class H264ReadAheadPacket
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket ret = new H264ReadAheadPacket(foffset, size, sampleDesc);
		ret.boffset = boffset;
		// The clone keeps the same buffer array reference, so both packets read the same bytes.
		ret.buffer = buffer;
		ret.isAfterTrigger = isAfterTrigger;
		return ret;
	}
}
