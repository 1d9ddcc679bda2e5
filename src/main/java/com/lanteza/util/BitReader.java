/*
 * Reads bits from a byte range, tracking positions in bits: startBit and endBit are the byte
 * bounds times eight, and bitPos moves forward one bit per getBit. Fixed width, signed, peeked and
 * Exp-Golomb values are all built from getBit, so they share one cursor.
 */
package com.lanteza.util;

// reads big endian bit fields (most significant bit first) from a byte array
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int startBit = 0;
	protected int endBit = 0;
	protected int bitPos = 0;

	public BitReader(byte[] data, int offset, int length)
	{
		this.data = data;
		// offset << 3 turns bytes into bits: offset 2 and length 3 give bits 16 up to 40.
		this.startBit = offset << 3;
		this.endBit = (offset + length) << 3;
		this.bitPos = this.startBit;
	}

	public BitReader(byte[] data, int length)
	{
		this(data, 0, length);
	}

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public int getBit()
	{
		// Takes bit 7 - (bitPos mod 8) of the current byte, so bit 0 of the stream is the top bit
		// of the first byte.
		int ret = (this.data[this.bitPos >> 3] >> (7 - (this.bitPos & 7))) & 0x01;
		this.bitPos++;
		return ret;
	}

	public int getInt(int bits)
	{
		int ret = 0;
		// Accumulates most significant bit first; bits 0 returns 0, and widths over 32 keep only
		// the last 32 bits read.
		for (int i = 0; i < bits; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	// two's complement value of the given width
	public int getIntSigned(int bits)
	{
		int ret = getInt(bits);
		// Shifting the field to the top and back down with the arithmetic shift copies its sign
		// bit: 4 bits 1110 read as 14 and become -2.
		if (bits > 0 && bits < 32)
			ret = (ret << (32 - bits)) >> (32 - bits);
		return ret;
	}

	public int peekInt(int bits)
	{
		// Restores bitPos so that the next call reads the same bits again.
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

	// bits read so far
	public int count()
	{
		return this.bitPos - this.startBit;
	}

	// unsigned Exp-Golomb code (ue(v))
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// The loop also consumes the terminating 1 bit and stops at the end of the range. Example:
		// 00111 gives two leading zeros, then getInt(2) reads 11 = 3, so the result is 3 + 3 = 6.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}
}
