/*
 * Writes bit fields most significant bit first into a caller's array from bit 0 onward, setting or
 * clearing each bit, so earlier contents are overwritten.
 */
package com.lanteza.util;

// writes big endian bit fields (most significant bit first) into a byte array
public class BitWriter
{
	private byte[] data = null;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = this.bitPos >> 3;
			int mask = 0x80 >> (this.bitPos & 7);
			if (((value >> i) & 0x01) != 0)
				this.data[index] |= mask;
			else
				this.data[index] &= ~mask;
			this.bitPos++;
		}
	}
}
