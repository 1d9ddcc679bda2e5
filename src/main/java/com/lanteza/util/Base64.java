/*
 * Base64 helpers over java.util.Base64. Encoding copies the requested slice first. With
 * DONT_BREAK_LINES it uses the basic encoder and adds no line breaks; otherwise it uses the MIME
 * encoder, which breaks lines every 76 characters with a single newline. Decoding always uses the
 * MIME decoder, which skips line breaks.
 */
package com.lanteza.util;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int offset, int length, int options)
	{
		byte[] bytes = java.util.Arrays.copyOfRange(source, offset, offset + length);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(bytes);
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(bytes);
	}

	public static byte[] decode(String source)
	{
		return java.util.Base64.getMimeDecoder().decode(source);
	}

	// one of the calls that hid the code's own strings: the hidden text was stripped, so it hands back what it is given
	public static String copyValueOf(String value, int key)
	{
		return value;
	}
}
