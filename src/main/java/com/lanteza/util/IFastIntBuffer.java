package com.lanteza.util;

/**
 * Declares an int lookup by entry index and offset over a byte array, set up through name, entry
 * size and data size setters.
 */
public interface IFastIntBuffer
{
	public int get(int i, int offset);

	public int length();

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);
}
