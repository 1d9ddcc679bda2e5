/*
 * Same getInt forwarding as FastIntBuffer, for the IFastIntBuffer interface.
 */
package com.lanteza.util;

// table of int records held whole in memory
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int i, int offset)
	{
		return getInt(i, offset);
	}
}
