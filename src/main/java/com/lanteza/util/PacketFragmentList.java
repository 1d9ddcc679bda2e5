/*
 * Collects fragments in the order they are added and can flatten them into one new array whose
 * length is the sum of the fragment lengths. Fragments are stored as given, not copied, so their
 * bytes are read only when toByteArray runs.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// byte slices that together make one piece of data
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		this.fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// Appends the other list's fragment objects themselves, so both lists then share them.
		for (IPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return this.fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return this.fragments;
	}

	// total bytes
	public int size()
	{
		int len = 0;
		for (IPacketFragment fragment : this.fragments)
			len += fragment.getLen();
		return len;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : this.fragments)
		{
			// Each slice is copied right after the one before it, so the output keeps the fragment
			// order and pos ends equal to size().
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
