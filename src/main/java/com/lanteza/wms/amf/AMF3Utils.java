/*
 * Encodes and decodes the AMF3 variable-length 29-bit integer and reads AMF3 strings. Each string
 * carries either an inline byte length or an index into the string table held by the deserialize
 * context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	// U29: 1 to 4 bytes, 7 bits each, the fourth byte gives 8 bits
	public static int deserializeInt(ByteBuffer inBuf)
	{
		// Reading 0x81 0x00: the first byte gives 1 with its high bit set, so reading goes on; the
		// second gives (1 << 7) | 0 = 128, and its clear high bit ends the value.
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = inBuf.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		// Only after three continuation bytes does the fourth byte add all eight of its bits, for
		// 7+7+7+8 = 29 bits.
		return (value << 8) | (inBuf.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream outStream, int value) throws IOException
	{
		// Masking to 29 bits writes negative numbers in 29-bit two's complement form, so a reader
		// has to restore the sign.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
		{
			outStream.write(value);
		}
		else if (value < 0x4000)
		{
			outStream.write(((value >> 7) & 0x7F) | 0x80);
			outStream.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			outStream.write(((value >> 14) & 0x7F) | 0x80);
			outStream.write(((value >> 7) & 0x7F) | 0x80);
			outStream.write(value & 0x7F);
		}
		else
		{
			outStream.write(((value >> 22) & 0x7F) | 0x80);
			outStream.write(((value >> 15) & 0x7F) | 0x80);
			outStream.write(((value >> 8) & 0x7F) | 0x80);
			outStream.write(value & 0xFF);
		}
	}

	public static String deserializeString(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		int ref = deserializeInt(inBuf);
		// A clear low bit means the rest is a string table index; a set low bit means the rest is
		// an inline length in bytes.
		if ((ref & 0x01) == 0)
			return ctx.getString(ref >> 1);
		int len = ref >> 1;
		// Empty strings return before addString, so they never take a table slot.
		if (len == 0)
			return "";
		String value = AMFData.readUTF8(inBuf, len);
		ctx.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream outStream) throws IOException
	{
		outStream.write(0x01);
	}
}
