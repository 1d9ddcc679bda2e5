package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// the repeater items of one track (type 8 audio, 9 video) in the order they were made, each with its sequence number
public class SmoothStreamingRepeaterList
{
	private static final long MILLISTOSILVERLIGHT = 10000;

	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long lastSequence = -1;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized(lock)
		{
			holder.setSequence(++lastSequence);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return items.isEmpty() ? -1 : items.get(items.size() - 1).getSequence();
		}
	}

	// adds the items made after the given sequence number (all of them if it is negative)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long sinceSequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (sinceSequence < 0 || holder.getSequence() > sinceSequence)
					list.add(holder);
			}
		}
	}

	// drops the items of the oldest fragments, keeping at least minFragmentCount fragments and those that start within targetDuration (ms) of lastTimecode
	public void trim(int minFragmentCount, int targetDuration, long lastTimecode)
	{
		synchronized(lock)
		{
			List<Integer> fragmentStarts = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).getRepeaterType() == 1)
					fragmentStarts.add(new Integer(i));
			}

			int removeCount = 0;
			for (int f = 0; f < fragmentStarts.size() - Math.max(minFragmentCount, 1); f++)
			{
				SmoothStreamingRepeaterHolder start = items.get(fragmentStarts.get(f).intValue());
				if (lastTimecode >= 0 && lastTimecode - start.getStartTime() <= targetDuration * MILLISTOSILVERLIGHT)
					break;
				removeCount = fragmentStarts.get(f + 1).intValue();
			}

			if (removeCount > 0)
				items.subList(0, removeCount).clear();
		}
	}
}
