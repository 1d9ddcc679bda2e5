/*
 * Stack of atom start positions: each push must be matched by a later pop, which returns the most
 * recent one.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriterContext
{
	// body positions of the atoms that are open while writing nested boxes
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	/**
	 * Popping an empty stack throws IndexOutOfBoundsException from remove(-1).
	 */
	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
