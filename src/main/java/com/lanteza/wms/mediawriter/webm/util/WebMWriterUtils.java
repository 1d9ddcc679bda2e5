/*
 * Writes EBML elements into a WebMWriterOutputStream, each as its id, a variable length size, then
 * its data. A master element is either written with a known size by writeGroupStart, or opened by
 * pushGroupStart with an eight-byte size placeholder. popGroupStart patches that placeholder, so
 * each push must be popped after all of the group's data is written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.security.SecureRandom;

// writes EBML elements (Matroska/WebM): element id, variable length size, data
public class WebMWriterUtils
{
	public static final int GROUP_SIZE_LENGTH = 8;
	public static final int DEFAULT_UUID_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	// the id carries its own length marker: written in as many bytes as it needs
	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Counts bytes up to the highest non-zero byte; an id of 0 still takes one byte.
		while (len < 8 && (id >>> (len * 8)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >>> (i * 8)) & 0xff));
	}

	// EBML variable length size; len 0 chooses the shortest form
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		if (len <= 0)
		{
			len = 1;
			// A size whose data bits would all be ones moves to a longer form, because that
			// pattern means unknown size: 127 gets len 2 and is written 0x40 0x7F.
			while (len < 8 && size >= ((1L << (7 * len)) - 1))
				len++;
		}
		// The marker bit sits just above the 7 * len data bits, at the top of the first byte; len
		// 8 gives a first byte of 0x01.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (i * 8)) & 0xff));
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		int len = 1;
		while (len < 8 && size >= ((1L << (7 * len)) - 1))
			len++;
		writeSize(out, size, len);
	}

	// starts a master element whose size is filled in by popGroupStart
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		writeSize(out, 0, GROUP_SIZE_LENGTH);
		return new WebMWriterGroupItem(id, sizePosition, GROUP_SIZE_LENGTH, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem groupItem)
	{
		int endPosition = out.getPosition();
		// Counts the bytes written since the group's data position, so the stream must be at the
		// group's end when this runs.
		long size = endPosition - groupItem.getDataPosition();
		out.setPosition(groupItem.getSizePosition());
		writeSize(out, size, groupItem.getSizeLength());
		// Returns to the end so that later writes append after the group.
		out.setPosition(endPosition);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		while (len < 8 && (value >>> (len * 8)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len, 0);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (i * 8)) & 0xff));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, int value)
	{
		// The int is taken as unsigned: -1 is written as 0xFFFFFFFF in four bytes.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		writeSize(out, 8, 0);
		for (int i = 7; i >= 0; i--)
			out.write((int)((bits >>> (i * 8)) & 0xff));
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, int value)
	{
		writeDouble(out, id, (double)value);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		byte[] bytes = null;
		try
		{
			bytes = value.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			bytes = value.getBytes();
		}
		writeBytes(out, id, bytes);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeId(out, id);
		writeSize(out, value.length, 0);
		out.write(value, 0, value.length);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		return ret;
	}

	public static byte[] generateUUID()
	{
		return generateUUID(DEFAULT_UUID_LENGTH);
	}
}
