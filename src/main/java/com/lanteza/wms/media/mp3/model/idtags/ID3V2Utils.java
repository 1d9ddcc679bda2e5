/*
 * Big-endian sync-safe integer conversion of len bytes, both ways.
 */
package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 sync safe integers: seven bits of the value in each byte, the top bit always clear
public class ID3V2Utils
{
	/**
	 * Example: bytes 00 00 02 01 give (2 << 7) | 1 = 257; a set top bit is masked off.
	 */
	public static int byteArrayToIntSafeSync(byte[] buff, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buff[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Fills from the last byte back; bits beyond 7 * len are dropped.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buff, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buff[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
