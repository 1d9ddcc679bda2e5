/*
 * Keeps a per-channel manifest of DVR entries in two sorted maps, one keyed by entry index and one
 * by start timecode, which putEntry and removeEntry always change together under the instance
 * lock. "Recorded" queries read every stored entry. "Live" queries start at startIndex or
 * liveStartTime, which purge sets. When supportsPlaylistShorter is on, live queries also hide the
 * newest playlistShorterCount entries. purge moves the live start past the last received index and
 * drops entries older than the retained window. Query methods copy matches into new maps or lists
 * before returning them, and serialize and deserialize use one fixed binary layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Callers are expected to add entries through addToManifest and to call purge as new indexes
 * arrive, because the live views depend on the startIndex and liveStartTime values that purge
 * sets.
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	protected final static boolean debugManifest = false;
	
	/**
	 * Number of indexes behind lastReceivedIndex that purge keeps; with retainCount 10 and
	 * lastReceivedIndex 20, indexes 10 and above survive.
	 */
	private int retainCount = 10;
	/**
	 * Number of newest entries hidden from live views when supportsPlaylistShorter is true;
	 * getLastLiveEntry steps back this many indexes from the highest one.
	 */
	private int playlistShorterCount = 2;

	/**
	 * Stop timecode of the entry most recently put, not necessarily the largest stop timecode
	 * stored; setDvrTime can also overwrite it directly.
	 */
	protected long dvrTime = 0;

	protected int type;
	
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * dvrStart of the entry at startIndex, recorded by purge only when that entry exists; every
	 * live time view uses it as its lower time bound, and it stays 0 until then.
	 */
	private long liveStartTime = 0;
	
	/**
	 * Set by purge to lastReceivedIndex + 1; it is the lower bound for live index views and for
	 * getFirstIndex.
	 */
	private int startIndex = 0;

	/**
	 * Context text that is included in every error log message written by this class.
	 */
	protected String contextStr = "";
	
	/**
	 * Keyed by start timecode; a second entry with the same start timecode replaces the first in
	 * this map only.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime;
    /**
     * Keyed by entry index; putting a second entry with an existing index replaces it here, while
     * the earlier entry's timecode key stays in entriesByTime if it differs.
     */
    protected final TreeMap<Integer, DvrManifestEntry> indexMap;

	/**
	 * Both maps start empty; deserialize later overwrites all four constructor settings with the
	 * values read from the buffer.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistShorterCount)
	{
		entriesByTime = new TreeMap<>();
		indexMap = new TreeMap<>();
		this.type = type;
		this.retainCount = retainCount;
		this.playlistShorterCount = playlistShorterCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if(!this.supportsPlaylistShorter)
		{
			int i = 0;
		}
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	/**
	 * The entry is filed under its own index and its start timecode, so these two values must be
	 * set before it is added.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long start = entry.getStartTimecode();
		putEntry(entry.getIndex(), start, entry);
	}
	
	/**
	 * Both maps and dvrTime change inside one lock, so a reader holding the lock never sees an
	 * entry in one map but not the other.
	 */
	private final void putEntry(int index, long timecode, DvrManifestEntry entry)
	{
		synchronized(this)
		{
			indexMap.put(index, entry);
			entriesByTime.put(timecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Worked case: lastReceivedIndex 20 and retainCount 10 give startIndex 21 and
	 * lastIndexToRemove 9, so indexes from the first stored key through 9 are removed. If index 21
	 * is absent, startIndex has still been moved but nothing is removed and liveStartTime is
	 * unchanged. On an empty manifest, firstKey throws before startIndex is touched; the exception
	 * is logged and an empty list is returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int lastReceivedIndex)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange removeRange = new DvrManifestEntryRange(type);
		try
		{
			int firstKey = indexMap.firstKey() ; //note: throws NoSuchElementException
			startIndex = lastReceivedIndex + 1;
			DvrManifestEntry startEntry = indexMap.get(startIndex);
			if (startEntry == null)
				return removedEntries;
			liveStartTime = startEntry.dvrStart;
			// Keeps retainCount indexes below lastReceivedIndex, plus lastReceivedIndex itself.
			// The extra -1 means that with 20 and 10 the cut falls at 9, not 10.
			int lastIndexToRemove = (lastReceivedIndex - this.retainCount) - 1;
			
			// Nothing is older than the retained window, so the manifest is left untouched.
			if (lastIndexToRemove < firstKey)
				return removedEntries;
			if (lastIndexToRemove < 0)
				return removedEntries;
			
			// The range is inclusive at both ends, because indexRangeMap adds endIndex explicitly.
			removeRange = new DvrManifestEntryRange(type, firstKey, lastIndexToRemove);
			removedEntries = remove(removeRange);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 49 - -34), Base64.copyValueOf("", 41 * 49), contextStr, type, lastReceivedIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return removedEntries;
	}
	
	/**
	 * A null or empty range returns an empty list. Indexes in the range that hold no entry are
	 * simply skipped, and the returned list is in ascending index order.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		try
		{
			if (removeRange == null)
				return removedEntries;
			if (removeRange.isEmpty())
				return removedEntries;
			synchronized(this)
			{
				// indexRangeMap returns a new TreeMap, so removing from indexMap inside this loop
				// does not disturb the iteration.
				for(DvrManifestEntry entry : this.indexRangeMap(removeRange.getStartIndex(), removeRange.getEndIndex()).values())
				{
					removedEntries.add(entry);
					removeEntry(entry);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -10 - 7), FileChunk.getChars(3 * 51, ""), contextStr, e.getMessage()), e);
		}
		return removedEntries;
	}
	
	/**
	 * Removes by the entry's own index and start timecode; if another entry now occupies that
	 * timecode key, that one is what leaves entriesByTime.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;
			synchronized(this)
			{
				int index = entry.getIndex();
				long timecode = entry.getStartTimecode();
				//remove the entry
				indexMap.remove(index);
				entriesByTime.remove(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(825 / 126, ""), Base64.copyValueOf("", 93 - 10), contextStr, entry, e.getMessage()), e);
		}
	}
	
	/**
	 * Only the timecode map is checked; it empties together with indexMap through removeEntry.
	 */
	public boolean isEmpty() {
		return entriesByTime.isEmpty();
	}
	
	public long getDvrTime() {
		return dvrTime;
	}
	
	public int getType() {
		return type;
	}
	
	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}

	/**
	 * Returns 0 for an empty manifest, which looks the same as a manifest whose highest index is
	 * 0. It also reads without taking the instance lock.
	 */
	public int getLastRecordedIndex() {
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}
	
	/**
	 * Every entry with a non-negative index, in ascending index order, because getRecordedIndexMap
	 * starts at index 0.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> recordedMap = this.getRecordedIndexMap();
				retList.addAll(recordedMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 47 + 27), FileChunk.getChars(-41 - -43, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
	
	/**
	 * Both bounds are inclusive; startIndex greater than endIndex yields an empty list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> recordedMap = this.indexRangeMap(startIndex, endIndex);
				retList.addAll(recordedMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-33 - -40, ""), Base64.copyValueOf("", 13 + 48), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
	
	/**
	 * Read-only view backed by indexMap, so it reflects later adds and purges rather than being a
	 * snapshot.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Exact match on start timecode only; returns null when no entry starts at that timecode.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry =  entriesByTime.get(timecode);
		}
		return entry;
	}
	
	//Return the map entry that exactly matches the given timecode, 
	//or the one with the greatest key that is less than the given timecode.
	private final DvrManifestEntry entryAtOrBefore(long timecode)
	{
		DvrManifestEntry resultEntry = null;
		synchronized(this)
		{
			try
			{
				resultEntry = entriesByTime.get(timecode); //get entry by timecode, if present
				if (resultEntry==null) {
					// If no key lies below timecode, lastKey throws NoSuchElementException, which
					// the empty catch swallows, so the method returns null.
					long previousKey = entriesByTime.headMap(timecode).lastKey();
					resultEntry = entriesByTime.get(previousKey);
				}
			}
			catch(Exception e) {
			}
		}
		return resultEntry;
	}
	
	/**
	 * Returns null when the index is not stored.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(51 * 51, ""), FileChunk.getChars(55 * 7, ""), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}
	
	/**
	 * With start timecodes 0, 10 and 20, a timecode of 20 returns the entry at 20 when inclusive
	 * and the entry at 10 when not; a timecode of -5 returns null.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> startTimeHeadMap = timeHeadMap(timecode, inclusive);
				if(!startTimeHeadMap.isEmpty()) {
					long lastKey = startTimeHeadMap.lastKey();
					entry = startTimeHeadMap.get(lastKey);
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(13 * 57, ""), FileChunk.getChars(17 * 5, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}
	
	/**
	 * Entries whose start timecode is at or after timecode, in time order, regardless of the live
	 * start.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> recordedMap = getRecordedTimeMapTail(timecode, true);
				retList.addAll(recordedMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 702 / 205), FileChunk.getChars(196 / 32, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
	
	/**
	 * Start times in the half-open range [startTime, endTime), in time order.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> recordedMap = this.getRecordedTimeSubMap(startTime, true, endTime, false);
				retList.addAll(recordedMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 19 - 18), FileChunk.getChars(1128 / 217, ""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
	
	/**
	 * The startTime <= endTime check avoids TreeMap.subMap, which throws IllegalArgumentException
	 * when from is greater than to; a reversed range gives an empty map. subMap excludes endTime,
	 * so inEnd adds that key back by hand.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean inStart, long endTime, boolean inEnd) 
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (startTime <= endTime) {
					recordedMap.putAll(entriesByTime.subMap(startTime, endTime));
					if(inStart==false && recordedMap.containsKey(startTime))
						recordedMap.remove(startTime);
					if (inEnd) { //including DvrManifestEntry with start timecode equal to endTime if present
						DvrManifestEntry entryAtEndTime = entriesByTime.get(endTime);
						if(entryAtEndTime != null)
							recordedMap.put(endTime, entryAtEndTime);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 23 - 2), FileChunk.getChars(55 + 23, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	/**
	 * A negative limit makes subList throw; the exception is caught and logged, and the empty list
	 * is returned. A limit above the entry count returns every entry.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int limit)
	{
		List<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> tmpList = this.getRecordedEntries(timecode);
				retList = tmpList.subList(0, Math.min(tmpList.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -49 - 53), Base64.copyValueOf("", 82 + 41), contextStr, type, timecode, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}

	/**
	 * Span from the start of the first entry (at getFirstIndex, so never before startIndex) to the
	 * stop of the highest-indexed entry. For example, a start of 1000 and a stop of 7000 give
	 * 6000. Returns -1 when the manifest is empty or when no entry sits at getFirstIndex.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastRecordedEntry();
				if(first!= null && last!=null) {
					long firstTimecode = first.getStartTimecode();
					long lastTimecode = last.getStopTimecode();
					duration = lastTimecode - firstTimecode;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(55 + 53, ""), FileChunk.getChars(366 / 77, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}
	
	/**
	 * Like getRecordedDuration but ends at getLastLiveEntry, so with playlist shortening it ends
	 * playlistShorterCount indexes earlier. It returns -1 if that index is missing.
	 */
	public long getLiveDuration()
	{
		long duration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = this.getFirstEntry();
				DvrManifestEntry last = this.getLastLiveEntry();
				if(first!= null && last!=null) {
					long firstTimecode = first.getStartTimecode();
					long lastTimecode = last.getStopTimecode();
					duration = lastTimecode - firstTimecode;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 2 - 37), FileChunk.getChars(19 * 41, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * Return the timecode that exactly matches the given timecode, 
	 * or one of the adjacent map timecodes whose difference is smallest.
	 * Return the input timecode if entriesByTime is empty.
	 */
	public long getClosestStartTime(long timecode)
	{
		// Keys 0, 10 and 20: timecode 14 gives higher 20 (difference 6) and lower 10 (difference
		// 4), so the result is 10. Timecode 15 ties at 5 and 5 and picks 20. Timecode 25 finds no
		// higher key, falls back to lastKey 20, and returns 20.
		long closestTimecode = timecode;
		synchronized(this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return timecode;
				long higherTimecode = entriesByTime.lastKey();
				// tailMap includes timecode itself, so an exact match makes differenceHigher zero
				// and that key is chosen.
				try { higherTimecode = entriesByTime.tailMap(timecode).firstKey(); } catch(Exception e) {}
				long lowerTimecode = entriesByTime.firstKey();
				try { lowerTimecode = entriesByTime.headMap(timecode).lastKey(); } catch(Exception e) {}
				long differenceHigher = Math.abs(timecode - higherTimecode);
				long differenceLower = Math.abs(timecode - lowerTimecode);
				// Ties go to the higher timecode, and the lower one wins only when it is strictly
				// closer.
				if (differenceHigher != 0 && differenceHigher > differenceLower)
					closestTimecode = lowerTimecode;
				else
					closestTimecode = higherTimecode;		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(33 * 9, ""), Base64.copyValueOf("", 48 + 10), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return closestTimecode;
	}
		
	/**
	 * Entries from startIndex upward, minus the newest playlistShorterCount of them when
	 * shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> availableEntries = this.liveIndexMap();
				retList.addAll(availableEntries.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 633 / 198), FileChunk.getChars(57 * 31, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
		
	/**
	 * fromIndex is not clamped to startIndex. With indexes 5 to 12, fromIndex 8 and
	 * playlistShorterCount 2, the result is entries 8, 9 and 10.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int fromIndex)
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> availableEntries = this.liveIndexMapFrom(fromIndex);
				retList.addAll(availableEntries.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 9 * 11), Base64.copyValueOf("", 1659 / 239), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
		
	/**
	 * Returns the number of DvrManifestEntry in the live time tail map starting at the given timecode (inclusive)
	 */
	public int getNumberLiveEntries(long timecode)
	{
		synchronized(this)
		{
			// The count starts at the later of liveStartTime and timecode, and playlist shortening
			// has already been applied.
			return liveTimeMapFrom(timecode, true).size();
		}
	}
	
	/**
	 * Returns the number of DvrManifestEntry in the live time sub map from fromKey (inclusive) to toKey.
	 * Returns zero if fromKey > toKey.
	 */
	public int getNumberLiveEntries(long fromKey, long toKey)
	{
		synchronized(this)
		{
			// The lower bound is also raised to liveStartTime, so the count can be zero even when
			// fromKey is at most toKey.
			return liveTimeRangeMap(fromKey, true, toKey, false).size();
		}
	}
	
	/**
	 * Returns the number of DvrManifestEntry in the recorded time tail map starting at timecode fromKey (inclusive)
	 */
	public int getNumberRecordedEntries(long fromKey)
	{
		synchronized(this)
		{
			return this.getRecordedTimeMapTail(fromKey, true).size();
		}
	}
	
	/**
	 * Counts start times in [fromKey, toKey) across all stored entries; a reversed range counts
	 * zero.
	 */
	public int getNumberRecordedEntries(long fromKey, long toKey)
	{
		synchronized(this)
		{
			return getRecordedTimeSubMap(fromKey, true, toKey, false).size();
		}
	}
	
	/**
	 * Starts at the later of liveStartTime and timecode, and drops entries for the last
	 * playlistShorterCount indexes when shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{
		ArrayList<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> availableEntries = this.liveTimeMapFrom(timecode, true);
				retList.addAll(availableEntries.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(53 - 33, ""), FileChunk.getChars(13 * 9, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
		
	/**
	 * Same limit handling as getRecordedEntriesWithLimit, with a negative limit caught and
	 * returning an empty list.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int limit)
	{
		List<DvrManifestEntry> retList = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> tmpList = this.getLiveEntries(timecode);
				retList = tmpList.subList(0, Math.min(tmpList.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 329 / 59), Base64.copyValueOf("", 39 * 3), contextStr, type, timecode, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return retList;
	}
		
	/**
	 * With startIndex 21 and smallest stored index 11, the result is 21. The method throws
	 * NoSuchElementException on an empty map and reads without the lock, which is why
	 * getFirstEntry checks emptiness first.
	 */
	public int getFirstIndex() 
	{
		return Math.max(this.startIndex, indexMap.firstKey());
	}
	
	/**
	 * Returns null when the manifest is empty or when no entry is stored at the computed first
	 * index.
	 */
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this) {
			if (indexMap.isEmpty())
				return null;
			return indexMap.get(this.getFirstIndex());
		}
	}
	
	/**
	 * With highest index 30 and playlistShorterCount 2, this returns the entry at 28, or null if
	 * 28 is not stored.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this) {
			if (indexMap.isEmpty())
				return null;
			int lastIndex = indexMap.lastKey();
			if(supportsPlaylistShorter)
				lastIndex = lastIndex - this.playlistShorterCount;
			return indexMap.get(lastIndex);
		}
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this) {
			if(this.indexMap.isEmpty())
				return null;
			return this.indexMap.get(indexMap.lastKey());
		}
	}
	
	/**
	 * Uses live entries that start before timecode and finish before it, and reports the indexes
	 * of the earliest and latest of them. An empty result gives an empty range.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> timeMap = this.liveTimeMapBefore(timecode);
		if (timeMap.isEmpty())
			return new DvrManifestEntryRange(type);
		
		int startIndex = timeMap.get(timeMap.firstKey()).index;
		int endIndex = timeMap.get(timeMap.lastKey()).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
	
	/**
	 * Starts at 0, 10 and 20, each 10 long, with timecode 30: the entry at 20 stops at 30, so it
	 * is dropped, leaving 0 and 10. fullEventsOnly then drops the entry at 10 too, so the range
	 * covers only the entry at 0. The map is a fresh copy, so the removal does not touch the
	 * manifest.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean fullEventsOnly)
	{
		SortedMap<Long, DvrManifestEntry> timeMap = this.liveTimeMapBefore(timecode);
		if (timeMap.isEmpty() || (fullEventsOnly && timeMap.size()<2))
			return new DvrManifestEntryRange(type);
		
		if (fullEventsOnly) {
			timeMap.remove(timeMap.lastKey()); //drop the last entry
		}
		
		int startIndex = timeMap.get(timeMap.firstKey()).index;
		int endIndex = timeMap.get(timeMap.lastKey()).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
	
	/**
	 * Start times below endTime, plus endTime itself when endInc is set and an entry starts
	 * exactly there.
	 */
	private final SortedMap<Long, DvrManifestEntry> timeHeadMap(long endTime, boolean endInc)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				recordedMap.putAll(entriesByTime.headMap(endTime));
				if (endInc) { //including DvrManifestEntry with start timecode equal to endTime if present
					DvrManifestEntry entryAtEndTime = entriesByTime.get(endTime);
					if(entryAtEndTime != null)
						recordedMap.put(endTime, entryAtEndTime);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -50 - -21), FileChunk.getChars(106 - 26, ""), contextStr, type, endTime, endInc, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	/**
	 * Start times from startTime upward; inStart false drops the exact startTime key.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean inStart)
	{
		SortedMap<Long, DvrManifestEntry> recordedMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				recordedMap.putAll(entriesByTime.tailMap(startTime));
				if(inStart==false && recordedMap.containsKey(startTime))
					recordedMap.remove(startTime);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(859 / 216, ""), Base64.copyValueOf("", 1039 / 221), contextStr, type, startTime, inStart, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	/**
	 * Inclusive at both ends: subMap excludes endIndex, so it is looked up and added separately.
	 * The order check avoids subMap's IllegalArgumentException and returns an empty map for a
	 * reversed range.
	 */
	private final SortedMap<Integer, DvrManifestEntry> indexRangeMap(int startIndex, int endIndex) {
		SortedMap<Integer, DvrManifestEntry> recordedMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (startIndex <= endIndex) {
					recordedMap.putAll(indexMap.subMap(startIndex, endIndex));
					DvrManifestEntry endIndexEntry = indexMap.get(endIndex);
					if(endIndexEntry != null) 
						recordedMap.put(endIndex, endIndexEntry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 56 - -29), Base64.copyValueOf("", 21 * 49), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	/**
	 * tailMap(0) leaves out any negative indexes, so they never reach getRecordedEntries or
	 * serialize.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> recordedMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				recordedMap.putAll(indexMap.tailMap(0));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(17 * 39, ""), FileChunk.getChars(-37 - -17, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return recordedMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> liveTimeMapBefore(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> availableTimes = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			// The end is exclusive, so an entry starting exactly at timecode is excluded before
			// the stop-time check below.
			availableTimes = this.liveTimeMapUntil(timecode, false);
			try
			{
				if (!availableTimes.isEmpty())
				{
					long lastKey = availableTimes.lastKey();
					// The latest remaining entry is dropped if it has not finished strictly before
					// timecode, so only completed entries are returned.
					if (availableTimes.get(lastKey).getStopTimecode() >= timecode)
					{
						availableTimes.remove(lastKey);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(13 + 7, ""), Base64.copyValueOf("", 21 * 43), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return availableTimes;
	}
	
	/**
	 * fromTime is the later of liveStartTime and timecode, and inStart false removes that clamped
	 * key, not the raw timecode.
	 */
	private final SortedMap<Long, DvrManifestEntry> liveTimeMapFrom(long timecode, boolean inStart)
	{
		SortedMap<Long, DvrManifestEntry> availableTimes = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				long fromTime = Math.max(liveStartTime, timecode);
				availableTimes.putAll(entriesByTime.tailMap(fromTime));
				if (inStart==false && availableTimes.containsKey(fromTime))
					availableTimes.remove(fromTime);
				if (supportsPlaylistShorter)
					this.trimPlaylistTail(availableTimes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(61 * 17, ""), Base64.copyValueOf("", 500 / 154), contextStr, type, timecode, inStart, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return availableTimes;
	}
	
	private final SortedMap<Long, DvrManifestEntry> liveTimeMapUntil(long timecode, boolean inEnd)
	{
		SortedMap<Long, DvrManifestEntry> availableTimes = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// When timecode falls before liveStartTime nothing is copied, and trimPlaylistTail
				// then returns at once because the map is empty.
				if (liveStartTime <= timecode) {
					availableTimes.putAll(entriesByTime.subMap(liveStartTime, timecode));
					if (inEnd) {
						DvrManifestEntry endIndexEntry = entriesByTime.get(timecode);
						if(endIndexEntry != null) 
							availableTimes.put(timecode, endIndexEntry);
					}
				}
				if (supportsPlaylistShorter)
					this.trimPlaylistTail(availableTimes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 107 + 121), FileChunk.getChars(-27 + 60, ""), contextStr, type, timecode, inEnd, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return availableTimes;
	}
	
	/**
	 * The lower bound is clamped to liveStartTime, but when inStart is false the key removed is
	 * startTime itself; every caller in this class passes true.
	 */
	private final SortedMap<Long, DvrManifestEntry> liveTimeRangeMap(long startTime, boolean inStart, long endTime, boolean inEnd)
	{
		SortedMap<Long, DvrManifestEntry> availableTimes = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				long fromTime = Math.max(liveStartTime, startTime);
				if (fromTime <= endTime) {
					availableTimes.putAll(entriesByTime.subMap(fromTime, endTime));
					if(inStart==false && availableTimes.containsKey(startTime)) 
						availableTimes.remove(startTime);
					if(inEnd) {
						DvrManifestEntry endIndexEntry = entriesByTime.get(endTime);
						if(endIndexEntry != null) 
							availableTimes.put(endTime, endIndexEntry);
					}
				}
				if (supportsPlaylistShorter)
					this.trimPlaylistTail(availableTimes);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 963 / 231), Base64.copyValueOf("", 46 - 17), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return availableTimes;
	}
	
	// removes the entries of the last playlistShorterCount indexes from the given time map
	private final void trimPlaylistTail(SortedMap<Long, DvrManifestEntry> playlistEntries)
	{
		// Walks indexes lastKey, lastKey-1, and so on, playlistShorterCount times, removing the
		// key equal to each entry's dvrStart. A missing index still uses up one step, so with
		// highest index 30, count 2 and no index 29, only entry 30 is hidden. The method takes no
		// lock itself and relies on its callers holding one.
		if (CollectionUtils.isEmpty(indexMap))
			return; 
		int lastIndex = indexMap.lastKey();
		for(int i=0;i<playlistShorterCount;i++) 
		{
			if (playlistEntries.isEmpty())
				return;
			DvrManifestEntry entry = indexMap.get(lastIndex);
			if (entry != null) {
				long key = entry.dvrStart;
				long lastKey = key;
				if (playlistEntries.containsKey(lastKey)) {
					DvrManifestEntry removedEntry = playlistEntries.remove(lastKey);
				}
			}
			lastIndex--;
		}
	}
	
	private final SortedMap<Integer, DvrManifestEntry> liveIndexMap()
	{
		return this.liveIndexMapFrom(startIndex);
	}
	
	/**
	 * Unlike trimPlaylistTail, this removes the last playlistShorterCount keys of the copied tail,
	 * whatever their indexes, so gaps in the index sequence do not reduce how many are hidden.
	 */
	private final SortedMap<Integer, DvrManifestEntry> liveIndexMapFrom(int fromIndex)
	{
		SortedMap<Integer, DvrManifestEntry> availableEntries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				availableEntries.putAll(indexMap.tailMap(fromIndex));
				if(this.supportsPlaylistShorter)
				{
					for(int i=0;i<playlistShorterCount;i++) {
						if (availableEntries.isEmpty())
							return availableEntries;
						availableEntries.remove(availableEntries.lastKey());
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 560 / 159), Base64.copyValueOf("", 851 / 131), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return availableEntries;
	}
	
	/**
	 * Layout: version byte 1, then int type, int playlistShorterCount, int retainCount, a flag
	 * byte, int startIndex, long liveStartTime, and an int entry count. Each entry follows as an
	 * int length and then its bytes. indexOnly writes a count of 0. deserialize reads the fields
	 * in this same order with ByteBuffer's default big-endian order, which matches
	 * DataOutputStream.
	 */
	public void serialize(DataOutputStream dos, boolean indexOnly)
	{
		try
		{
			dos.writeByte(1); // version
			dos.writeInt(type);
			dos.writeInt(playlistShorterCount);
			dos.writeInt(retainCount);
			dos.writeByte(this.supportsPlaylistShorter? 1 : 0);
			dos.writeInt(startIndex);
			dos.writeLong(liveStartTime);
			if (indexOnly)
			{
				dos.writeInt(0);
				return;
			}
			
			// getRecordedEntries holds only non-negative indexes, so entries with negative indexes
			// are not written.
			Collection<DvrManifestEntry> entries = getRecordedEntries();
			int entryCount = 0;
			if (entries != null && !entries.isEmpty())
			{
				entryCount = entries.size();
				dos.writeInt(entryCount);
				for(DvrManifestEntry e : entries) {
					byte[] entryBuf = e.serialize();
					dos.writeInt(entryBuf.length);
					dos.write(entryBuf);
				}
			}
			else
				dos.writeInt(entryCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 878/150) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * If writing fails, the error is logged and the bytes written up to that point are returned.
	 */
	public byte[] serialize(boolean indexOnly)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buff);
        this.serialize(dos, indexOnly);
        byte b[] = buff.toByteArray();
        
        return b;
	}
	
	public void deserialize(byte[] b) {
		this.deserialize(ByteBuffer.wrap(b));
	}
		
	/**
	 * Entries are added on top of whatever the manifest already holds, because nothing is cleared
	 * first. Header fields are assigned only after the loop, so a truncated buffer leaves the
	 * entries read so far in place and the old header values unchanged. The version byte is read
	 * but does not affect parsing.
	 */
	public void deserialize(ByteBuffer b)
	{
		try
		{
			@SuppressWarnings("unused")
			int version = b.get();
			int type = b.getInt();
			int playlistShorterCount = b.getInt();
			int retainCount = b.getInt();
			boolean supportsPlaylistShorter = b.get()!=0;
			int startIndex = b.getInt();
			long liveStartTime = b.getLong();
			
			int entryLen = 0;
			DvrManifestEntry entry = null;
			int entryCount = b.getInt();
			for(int i=0;i<entryCount;i++) {
				entryLen = b.getInt();
				entry = null;
				// A zero-length record is skipped without adding an entry, and it still counts
				// toward entryCount.
				if (entryLen > 0) {
					byte[] entryBuf = new byte[entryLen];
					b.get(entryBuf,0,entryLen);
					entry = DvrManifestEntryFactory.deserialize(entryBuf);
					addToManifest(entry);
				}
			}
			this.type = type;
			this.startIndex = startIndex;
			this.liveStartTime = liveStartTime;
			this.supportsPlaylistShorter = supportsPlaylistShorter;
			this.playlistShorterCount = playlistShorterCount;
			this.retainCount = retainCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(517 / 91, "") + b.capacity() + "" + b.position() + FileChunk.getChars(970 / 228, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the start timecode of the entry at the given timecode or, if there is none,
	 * of the entry with the greatest key less than the given timecode.
	 * If no match is found the given timecode is returned.
	 */
	public long expandStartTime(long timecode)
	{
		// With entries starting at 0, 10 and 20, timecode 15 resolves to the entry at 10 and
		// returns 10; timecode -5 finds nothing and returns -5.
		long startTime = timecode;
		synchronized(this)
		{
			DvrManifestEntry lastEntry = entryAtOrBefore(timecode);
			if (lastEntry != null) {
				startTime = lastEntry.getStartTimecode();
			}
		}
		return startTime;
	}
	
	/**
	 * Returns the stop timecode of the entry at the given timecode or, if there is none,
	 * of the entry with the greatest key less than the given timecode.
	 * If no match is found the given timecode is returned.
	 */
	public long expandEndTime(long timecode)
	{
		// The matched entry may have stopped well before timecode. For example, a last entry from
		// 20 to 30 with timecode 50 returns 30, which is below the input.
		long stopTime = timecode;
		synchronized(this)
		{
			DvrManifestEntry lastEntry = entryAtOrBefore(timecode);
			if (lastEntry != null) {
				stopTime = lastEntry.getStopTimecode();
			}
		}
		return stopTime;
	}

}
