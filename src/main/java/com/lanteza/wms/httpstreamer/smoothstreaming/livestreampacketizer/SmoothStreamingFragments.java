/*
 * Thread-safe store of one live track's finished fragments, keyed by start timecode in a TreeMap
 * so iteration runs oldest first. addFragment inserts a fragment, records the latest media
 * descriptions and wakes waiting readers. getFragmentBytes looks a fragment up and can block
 * briefly for one not yet produced. trim ages out old fragments against the buffer target while
 * keeping a minimum count. getStartStopTimecodes and getTimeInfo describe the available time
 * window. All map access goes through one lock object, which getLock exposes so callers can hold
 * it across several calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the completed fragments of one live track (type 8 audio, 9 video, 18 data) by start time; times and fragment durations in 100ns units, target durations set in milliseconds
public class SmoothStreamingFragments
{
	/**
	 * Converts milliseconds to the 100ns timecode unit: 1 ms is 10,000 units, so the default
	 * 50,000 ms buffer target becomes 500,000,000 units.
	 */
	private static final long MILLISTOSILVERLIGHT = 10000;
	/**
	 * Upper bound in milliseconds on one wait in getFragmentBytes, passed straight to Object.wait
	 * (10 seconds).
	 */
	private static final long MAXWAIT = 10000;

	private int type = 0;
	/**
	 * Dedicated monitor guarding fragments and also the object notified on add, so waiters and
	 * writers must synchronize on this object, not on this.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Milliseconds; trim multiplies it by MILLISTOSILVERLIGHT before comparing it with timecodes.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	/**
	 * This count and the next feed trim, which keeps whichever is larger.
	 */
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with the same start replaces the earlier one, because the key is the
			// start timecode.
			fragments.put(new Long(startTimecode), fragment);
			// Media info is sticky: a fragment without audio or video info leaves the last known
			// description in place.
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
			// Wakes every thread blocked in getFragmentBytes so each can retry its lookup.
			lock.notifyAll();
		}
	}

	// drops the oldest fragments that end more than the buffer duration before the given timecode (default: the last start), keeping the minimum count
	public void trim(long lastTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A lastTimecode of zero or less means the newest fragment's start is used as the
			// reference.
			long reference = (lastTimecode > 0) ? lastTimecode : fragments.lastKey().longValue();
			long keepDuration = smoothBufferTargetDuration * MILLISTOSILVERLIGHT;
			// Taking the larger minimum means trimming never leaves fewer fragments than either
			// setting asks for.
			int minCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);
			// With the defaults, keepDuration is 50,000 × 10,000 = 500,000,000. With reference
			// 1,000,000,000, a first fragment stopping at 400,000,000 is 600,000,000 behind and is
			// removed. A first fragment stopping at 550,000,000 is kept, and the loop ends.
			while (fragments.size() > minCount)
			{
				SmoothStreamingFragment first = fragments.get(fragments.firstKey());
				// Stops at the first fragment still inside the window; later fragments are not
				// examined even if they also stop early.
				if (reference - first.getStopTimecode() <= keepDuration)
					break;
				fragments.remove(fragments.firstKey());
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 is returned when no fragment is held.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	// total duration of the fragments held
	public long getDuration()
	{
		synchronized(lock)
		{
			// Sums each fragment's stored duration rather than taking last stop minus first start,
			// so gaps between fragments are not counted.
			long duration = 0;
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
			return duration;
		}
	}

	// {start of the first fragment, stop of the last, span of the last minCount fragments}; null if there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long start = fragments.firstKey().longValue();
			long stop = fragments.get(fragments.lastKey()).getStopTimecode();
			long minStart = start;
			// For example, 10 fragments with minCount 4 skip 6 keys, so the 7th start becomes
			// minStart and the span covers the last 4. When minCount is at least the size, skip is
			// zero or negative, the loop does not run, and minStart is the first start.
			int skip = fragments.size() - minCount;
			Iterator<Long> it = fragments.keySet().iterator();
			for (int i = 0; i < skip && it.hasNext(); i++)
				it.next();
			// With minCount 0 the iterator is already exhausted, so minStart keeps the first start
			// and the third value equals the full span.
			if (it.hasNext())
				minStart = it.next().longValue();
			return new long[]{start, stop, stop - minStart};
		}
	}

	// {start, stop} of the fragments that start in [startTime, endTime) (a negative bound is open); at least the last minCount fragments
	public List<long[]> getTimeInfo(long startTime, long endTime, int minCount)
	{
		List<long[]> result = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Snapshot of the values in start order, so the fallback below can take the tail by
			// position.
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			List<SmoothStreamingFragment> window = new ArrayList<SmoothStreamingFragment>();
			for (SmoothStreamingFragment fragment : all)
			{
				long start = fragment.getStartTimecode();
				// Only the start is compared, so a fragment starting just before endTime is
				// included even if it stops after endTime.
				if ((startTime < 0 || start >= startTime) && (endTime < 0 || start < endTime))
					window.add(fragment);
			}
			// The fallback replaces the window rather than extending it. For example, a request
			// matching 2 fragments with minCount 4 returns the newest 4 held, which may lie
			// outside the requested range.
			if (window.size() < minCount)
				window = all.subList(Math.max(all.size() - minCount, 0), all.size());
			for (SmoothStreamingFragment fragment : window)
				result.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
		}
		// Holds fresh arrays, so callers can use the result after the lock is released.
		return result;
	}

	public PacketFragmentList getFragmentBytes(long reqTimecode, boolean wait)
	{
		return getFragmentBytes(reqTimecode, wait, 0);
	}

	// the fragment starting at the requested timecode, or within the tolerance (milliseconds) of it; waiting for one still to come if asked
	public PacketFragmentList getFragmentBytes(long reqTimecode, boolean wait, int tolerance)
	{
		synchronized(lock)
		{
			// Tolerance is converted from milliseconds to timecode units before the lookup.
			SmoothStreamingFragment fragment = findFragment(reqTimecode, tolerance * MILLISTOSILVERLIGHT);
			// Waits only when nothing is held yet or the request lies beyond the newest start; a
			// timecode missing from inside the held range is not waited for.
			if (fragment == null && wait && (fragments.isEmpty() || reqTimecode > fragments.lastKey().longValue()))
			{
				try
				{
					long waitTime = MAXWAIT;
					if (!fragments.isEmpty())
						waitTime = Math.min(MAXWAIT, Math.max(1, 2 * fragments.get(fragments.lastKey()).getDuration() / MILLISTOSILVERLIGHT));
					// A single timed wait that ends on any addFragment notify, even one for a
					// different fragment, or on timeout; the lookup is then retried only once.
					lock.wait(waitTime);
				}
				catch (InterruptedException e)
				{
					// Interruption is only logged; the method goes on to retry the lookup as if
					// the wait had timed out.
					WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).warn("SmoothStreamingFragments.getFragmentBytes[" + contextStr + "]: interrupted");
				}
				fragment = findFragment(reqTimecode, tolerance * MILLISTOSILVERLIGHT);
			}
			// null means no fragment matched, even after waiting. The returned list is the
			// fragment's own, not a copy.
			return (fragment == null) ? null : fragment.getFragmentList();
		}
	}

	/**
	 * Caller must hold lock. Tries the exact key first, then the nearest start on either side
	 * within tolerance, preferring the earlier one on a tie.
	 */
	private SmoothStreamingFragment findFragment(long reqTimecode, long tolerance)
	{
		SmoothStreamingFragment fragment = fragments.get(new Long(reqTimecode));
		if (fragment != null || tolerance <= 0)
			return fragment;

		Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(reqTimecode));
		Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(reqTimecode));
		// Long.MAX_VALUE marks a missing neighbour, so it never passes the tolerance test.
		long floorDiff = (floor == null) ? Long.MAX_VALUE : reqTimecode - floor.getKey().longValue();
		long ceilingDiff = (ceiling == null) ? Long.MAX_VALUE : ceiling.getKey().longValue() - reqTimecode;
		// Example with starts 100 and 130 and tolerance 20. A request for 115 gives two diffs of
		// 15, so the floor wins. A request for 125 gives a floor diff of 25 and a ceiling diff of
		// 5, so the ceiling is returned.
		if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
			return floor.getValue();
		if (ceilingDiff <= tolerance)
			return ceiling.getValue();
		return null;
	}

	/**
	 * Read without the lock; reflects the last non-null info passed in through addFragment.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return this.mediaInfoVideo;
	}

	/**
	 * Milliseconds; takes effect at the next trim.
	 */
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	/**
	 * Only used to label the interrupt log message.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
