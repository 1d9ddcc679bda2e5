/*
 * Both ends are inclusive, and isInRange checks isEmpty first, so an unset or inverted range holds
 * no index.
 */
package com.lanteza.wms.dvr;

// an inclusive range of entry indexes; empty while unset (-1)
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	public boolean isEmpty()
	{
		// Examples: (3, 3) holds one index, (5, 2) is empty, and the default (-1, -1) is empty.
		return this.startIndex < 0 || this.endIndex < this.startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= this.startIndex && index <= this.endIndex;
	}
}
