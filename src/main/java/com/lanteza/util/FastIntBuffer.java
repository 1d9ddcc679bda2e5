/*
 * Gives the get call that IFastIntBuffer requires by forwarding to FastTypeBuffer's getInt.
 */
package com.lanteza.util;

// table of int records read a buffer at a time from a random access reader
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int i, int offset)
	{
		return getInt(i, offset);
	}
}
