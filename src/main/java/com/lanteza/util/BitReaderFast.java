/*
 * Reads bit fields most significant bit first, like BitReader, but takes up to a byte's worth of
 * bits per step instead of one bit at a time; the range and the cursor are in bits.
 */
package com.lanteza.util;

// bit reader that takes whole bytes where it can
public class BitReaderFast implements IBitReader
{
	private byte[] data = null;
	private int bitPos = 0;
	private int endBit = 0;

	public BitReaderFast(byte[] data, int offset, int length)
	{
		this.data = data;
		this.bitPos = offset << 3;
		this.endBit = (offset + length) << 3;
	}

	public int getInt(int bits)
	{
		int ret = 0;
		while (bits > 0)
		{
			int bitInByte = this.bitPos & 7;
			// take is the rest of the current byte or the bits still needed, whichever is smaller.
			// Reading 6 bits from bit 5 takes the low 3 bits of this byte, then the top 3 of the
			// next.
			int take = Math.min(8 - bitInByte, bits);
			int value = ((this.data[this.bitPos >> 3] & 0xff) >> (8 - bitInByte - take)) & ((1 << take) - 1);
			ret = (ret << take) | value;
			this.bitPos += take;
			bits -= take;
		}
		return ret;
	}

	public int peekInt(int bits)
	{
		int pos = this.bitPos;
		int ret = getInt(bits);
		this.bitPos = pos;
		return ret;
	}

	public void skip(int bits)
	{
		this.bitPos += bits;
	}

	public int remaining()
	{
		return this.endBit - this.bitPos;
	}
}
