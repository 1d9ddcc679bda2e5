/*
 * Exercises trimming in the live Smooth fragment list and in the repeater list. The fragment list
 * takes fragments keyed by start time, is trimmed and is read back through getTimeInfo. The
 * repeater list takes items in three types per start time, is trimmed, and is read back with a
 * sequence filter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmoothStreamingFragmentsTest
{
	static final long S = 10000000L;	// one second in 100 ns units

	// completed fragments are dropped from the front once they end more than the buffer duration before the last
	// start, but the minimum count stays; the repeater items are dropped by whole fragments in the same way
	@Test
	public void trimKeepsBufferDurationAndMinimumCount()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		for (int i = 0; i < 10; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 10 * S);
			fragment.setStopTimecode((i + 1) * 10 * S);
			fragments.addFragment(fragment.getStartTimecode(), fragment);
		}
		// Ten 10 s fragments cover 0 to 100 s; this trim leaves seven, from 30 s on.
		fragments.trim(-1);
		List<long[]> left = fragments.getTimeInfo(-1, -1, 0);
		assertEquals(7, left.size());
		assertEquals(30 * S, left.get(0)[0]);
		fragments.setSmoothBufferTargetDuration(1000);
		// After setting the buffer target, four remain: 60, 70, 80 and 90 s.
		fragments.trim(-1);
		left = fragments.getTimeInfo(-1, -1, 0);
		assertEquals(4, left.size());
		assertEquals(60 * S, left.get(0)[0]);

		SmoothStreamingRepeaterList repeater = new SmoothStreamingRepeaterList(new Object(), 9);
		for (int i = 0; i < 6; i++)
		{
			// Six start times (0, 2, ... 10 s) with three items each give 18 items, sequences 0 to
			// 17.
			for (int type : new int[]{1, 2, 4})
			{
				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setRepeaterType(type);
				holder.setStartTime(i * 2 * S);
				repeater.addRepeaterItem(holder);
			}
		}
		// The groups at 0, 2 and 4 s go, leaving nine items that start at 6 s with sequence 9.
		repeater.trim(2, 5000, 10 * S);
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		repeater.getRepeaterItems(items, -1);
		assertEquals(9, items.size());
		assertEquals(1, items.get(0).getRepeaterType());
		assertEquals(6 * S, items.get(0).getStartTime());
		assertEquals(9, items.get(0).getSequence());
		repeater.trim(2, 5000, -1);
		items.clear();
		// Only the three items at 10 s (sequences 15 to 17) come back, so the filter keeps
		// sequences above 14.
		repeater.getRepeaterItems(items, 14);
		assertEquals(3, items.size());
		assertEquals(10 * S, items.get(0).getStartTime());
		assertEquals(17, repeater.getRepeaterLastSeqence());
	}
}
