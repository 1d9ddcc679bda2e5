/*
 * Byte and integer conversions, plus hex and UTF-8 string helpers. Every integer form goes through
 * one reader and one writer of len bytes, big endian unless reverse asks for little endian. The
 * int and short versions just cast the long result, and the writers truncate the value to len
 * bytes.
 */
package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	// big endian unless reverse (little endian)
	public static long byteArrayToLong(byte[] data, int offset, int len, boolean reverse)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			int index = reverse ? offset + len - 1 - i : offset + i;
			// Each byte is shifted in from the right: {0x01, 0x02} gives 258 big endian and 513
			// with reverse. Bytes are masked, so nothing is sign-extended, and with more than 8
			// bytes the first ones are shifted out.
			ret = (ret << 8) | (data[index] & 0xff);
		}
		return ret;
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data)
	{
		return byteArrayToLong(data, 0, data.length, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len, boolean reverse)
	{
		// A cast only: len under 4 never gives a negative int, so {0xff, 0xff} gives 65535, while
		// a len of 4 keeps the sign.
		return (int)byteArrayToLong(data, offset, len, reverse);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return (int)byteArrayToLong(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		// Always reads 4 bytes from offset, big endian.
		return (int)byteArrayToLong(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data)
	{
		return (int)byteArrayToLong(data, 0, data.length, false);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		// The cast restores the sign for two bytes: {0xff, 0xfe} gives -2.
		return (short)byteArrayToLong(data, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] data, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// By default the least significant byte lands at offset + len - 1 (big endian), and
			// reverse puts it at offset. Only the low len bytes are written, so 0x1234 in one byte
			// gives 0x34, and the unsigned shift fills bytes beyond 8 with 0.
			int index = reverse ? offset + i : offset + len - 1 - i;
			data[index] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len, boolean reverse)
	{
		// An int widens with its sign, so -1 written in 8 bytes gives all 0xff.
		longToByteArray(value, data, offset, len, reverse);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Reads two bytes at the buffer's position, advancing it, and masks the result to
		// 0..65535.
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		try
		{
			return new String(data, offset, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is supported on every Java platform, so this default charset fallback is not
			// expected to run.
			return new String(data, offset, len);
		}
	}

	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToString(data, 0, data.length);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null inputs, or data shorter than prefix, give false; an empty prefix gives true.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// The shift and mask also work on the sign-extended byte: 0xab gives "ab" in
			// lowercase.
			ret.append(HEXCHARS[(data[i] >> 4) & 0x0f]);
			ret.append(HEXCHARS[data[i] & 0x0f]);
		}
		return ret.toString();
	}

	public static String encodeHexString(byte[] data)
	{
		return encodeHexString(data, 0, data.length);
	}

	public static byte[] decodeHexString(String str)
	{
		// Two characters per byte; an odd final character is ignored, and hex letters may be
		// either case.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}
}
