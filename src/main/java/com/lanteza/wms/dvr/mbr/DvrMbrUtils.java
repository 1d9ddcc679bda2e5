/*
 * Static helpers that choose the time scale for aligning stores and find the earliest recorded
 * media. Entry times are read on DVR, packet or UTC scale, and -1 stands for "no time" throughout,
 * so callers skip such entries and stores. chooseAlignmentTimeScale keeps packet time unless some
 * store's time map has packet timecodes that fail to rise strictly.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{

	public static DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		DvrTimeScale ret = DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore store : stores)
		{
			if (store == null)
			{
				continue;
			}
			// A single store whose times do not rise is enough to switch every store to UTC time.
			if (!arePacketTimesIncreasing(store))
			{
				ret = DvrTimeScale.UTC_TIME;
			}
		}
		return ret;
	}

	/**
	 * Stores with no usable start time are skipped, ties keep the earlier store in the list, and
	 * null is returned when no store has a time.
	 */
	public static IDvrStreamStore getEarliestStore(DvrTimeScale scale, List<IDvrStreamStore> stores)
	{
		IDvrStreamStore ret = null;
		long earliest = -1L;
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
			{
				continue;
			}

			long time = getEarliestStartTime(scale, store);
			if (time != -1L && (ret == null || time < earliest))
			{
				ret = store;
				earliest = time;
			}
		}

		return ret;
	}

	public static long getEarliestStartTime(DvrTimeScale scale, IDvrStreamStore store)
	{
		DvrManifestEntry e = getEarliestEntry(scale, store);
		if (e == null)
		{
			return -1L;
		}

		return getTimeOfEntry(scale, e);
	}

	/**
	 * Compares the first audio entry (type 8) with the first video entry (type 9); video replaces
	 * audio only when strictly earlier.
	 */
	public static DvrManifestEntry getEarliestEntry(DvrTimeScale scale, IDvrStreamStore store)
	{
		DvrManifestEntry ret = null;
		long time = -1L;

		if (store == null)
		{
			return null;
		}

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return null;
		}

		if (manifest.hasAudio())
		{
			DvrManifestEntry e = manifest.getFirstEntry(8);
			if (e != null)
			{
				long t = getTimeOfEntry(scale, e);
				if (t != -1L)
				{
					time = t;
					ret = e;
				}
			}
		}

		if (manifest.hasVideo())
		{
			DvrManifestEntry e = manifest.getFirstEntry(9);
			if (e != null)
			{
				long t = getTimeOfEntry(scale, e);
				if (t != -1L && (ret == null || t < time))
				{
					time = t;
					ret = e;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns -1 for a null entry or a scale not covered by the switch.
	 */
	private static long getTimeOfEntry(DvrTimeScale scale, DvrManifestEntry e)
	{
		if (e == null)
		{
			return -1L;
		}

		switch (scale)
		{
		case DVR_TIME:
			return e.getStartTimecode();
		case PACKET_TIME:
			return e.getPacketStartTime();
		case UTC_TIME:
			return e.getUtcStartTime();
		}

		return -1L;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
		{
			return true;
		}
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return true;
		}
		return isTimeMapIncreasing(manifest.getTimeMap());
	}

	/**
	 * Empty, single-record and missing maps count as increasing. Equal timecodes count as not
	 * increasing: 100, 200, 200 returns false at the third record.
	 */
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
		{
			return true;
		}

		List<TimeMapRecord> map = timeMap.getTimeMap();

		if (CollectionUtils.isEmpty(map))
		{
			return true;
		}

		if (map.size() < 2)
		{
			return true;
		}

		long lastTime = map.get(0).packetTimecode;
		for (int i = 1; i < map.size(); i++)
		{
			long t = map.get(i).packetTimecode;
			if (t <= lastTime)
			{
				return false;
			}
			lastTime = t;
		}
		return true;
	}

}
