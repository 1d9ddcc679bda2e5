/*
 * Adds only generateIndex, forwarding to FastTypeBuffer's generateLongIndex.
 */
package com.lanteza.util;

// table of long records read a buffer at a time from a random access reader
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	// index of the first value of each buffer, for binarySearchLong
	public void generateIndex()
	{
		generateLongIndex();
	}
}
