package com.lanteza.util;

/**
 * Declares a long lookup by entry index over a byte array, set up with name, entry size and data
 * size.
 */
public interface IFastLongBuffer
{
	public long getLong(int i);

	public int length();

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);
}
