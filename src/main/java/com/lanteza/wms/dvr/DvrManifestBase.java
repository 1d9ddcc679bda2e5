/*
 * Keeps the recorded entries of one DVR store in per-type channel manifests held in a TreeMap, and
 * every lookup goes through getManifestChannel, which reads the map under its lock. initialize or
 * deserialize must fill the map first; until then lookups find nothing and the query methods fall
 * back to empty lists, zero counts or the time passed in. Writers add entries with addToManifest.
 * Purging takes two steps: getEntriesToPurge picks index ranges older than a time, then
 * purgeEntries removes them and returns what was removed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the manifest of one DVR stream store: one channel manifest per entry type
// (0 onMetaData, 8 audio, 9 video, 18 data, 998 time map, 999 codec)
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * The six channel types that initialize creates and deserialize restores; adding a type here
	 * gives it a channel in both.
	 */
	protected static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * Audio, video and data: the types whose entries share chunk indexes and set the recorded end
	 * time.
	 */
	protected static final int[] CHUNK_TYPES = {8, 9, 18};

	protected IDvrStreamStore store = null;
	/**
	 * Doubles as the lock for reads and changes of the map; calls on a channel fetched from it
	 * happen outside that lock.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * When true, refreshManifest does nothing, so persistManifestState is skipped until the flag
	 * is cleared.
	 */
	protected boolean manifestRefreshDisabled = false;

	public DvrManifestBase()
	{
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
	}

	public void initialize()
	{
		synchronized(this.channels)
		{
			// Drops every existing entry: each type gets a fresh, empty channel.
			this.channels.clear();
			for (int type : CHANNEL_TYPES)
				this.channels.put(type, createChannel(type));
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Type 998 gets the time map manifest, which getTimeMap casts to IDvrTimeMap; every other
		// type gets a plain channel manifest.
		DvrChannelManifest channel = (type == 998) ? new DvrTimeMapChannelManifest(this) : new DvrChannelManifest(type, false, 10, 2);
		// A manifest built with the no-argument constructor has no store, so its channels get no
		// context string.
		if (this.store != null)
			channel.setContextStr(this.store.getContextStr());
		return channel;
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public void refreshManifest()
	{
		if (this.manifestRefreshDisabled)
			return;
		persistManifestState();
	}

	// stores with storage write their main manifest here
	protected void persistManifestState()
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(this.channels)
		{
			return this.channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		// The cast relies on createChannel giving type 998 a DvrTimeMapChannelManifest.
		return (IDvrTimeMap)getManifestChannel(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	private final int nextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return 0;
		// One past the last recorded index, or 0 for a missing or empty channel.
		return channel.getLastRecordedIndex() + 1;
	}

	// audio, video and data chunks recorded together share one index
	public int getNextChunkIndex()
	{
		int next = 0;
		// Example: audio last index 4, video last index 6 and empty data give max(5, 7, 0) = 7,
		// above the last index of each of the three.
		for (int type : CHUNK_TYPES)
			next = Math.max(next, nextIndex(type));
		return next;
	}

	public int getNextTimeMapIndex()
	{
		return nextIndex(998);
	}

	public int getNextCodecIndex()
	{
		return nextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return nextIndex(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return -1;
		return channel.getDvrTime();
	}

	// the end of the recording in DVR time: the latest stop of the chunk channels
	public long getRecordedEndTime()
	{
		// Stays 0 when none of the chunk channels has a recorded entry.
		long end = 0;
		for (int type : CHUNK_TYPES)
		{
			DvrManifestEntry last = getLastRecordedEntry(type);
			if (last != null)
				end = Math.max(end, last.getStopTimecode());
		}
		return end;
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// A null list does nothing. Null entries are skipped, and an entry whose type has no
		// channel is logged and dropped while the rest still go in, in list order.
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: no channel for entry type " + entry.getType() + ": " + entry);
				continue;
			}
			channel.addToManifest(entry);
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// A null group yields an empty list; a range whose type has no channel removes nothing.
		if (entryGroup == null)
			return removed;
		for (DvrManifestEntryRange range : entryGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	// the entries that end at or before minTimecode; of the onMetaData, time map and codec entries the one still in force stays
	public DvrManifestEntryRangeGroup getEntriesToPurge(long minTimecode)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			int startIndex = -1;
			int endIndex = -1;
			// For onMetaData, time map and codec entries, the entry in force at minTimecode must
			// survive, so only entries before its index are purged. Codec indexes 0, 1 and 2 with
			// index 2 in force give the range 0 to 1. With no entry in force, the channel is left
			// alone.
			if (type == 0 || type == 998 || type == 999)
			{
				DvrManifestEntry inForce = channel.getRecordedEntryStartingBeforeTime(minTimecode, true);
				if (inForce == null)
					continue;
				for (DvrManifestEntry entry : channel.getRecordedEntries())
				{
					if (entry.getIndex() >= inForce.getIndex())
						break;
					if (startIndex < 0)
						startIndex = entry.getIndex();
					endIndex = entry.getIndex();
				}
			}
			else
			{
				// Chunk entries are purged from the front up to the first one that stops after
				// minTimecode. Stops of 10, 20 and 30 with minTimecode 20 purge the first two, and
				// the scan ends at the first later stop even if a later entry stops earlier.
				for (DvrManifestEntry entry : channel.getRecordedEntries())
				{
					if (entry.getStopTimecode() > minTimecode)
						break;
					if (startIndex < 0)
						startIndex = entry.getIndex();
					endIndex = entry.getIndex();
				}
			}

			// One contiguous range per channel, added only when something qualifies, so an empty
			// group means nothing to purge.
			if (startIndex >= 0)
				group.addRange(new DvrManifestEntryRange(type, startIndex, endIndex));
		}
		return group;
	}

	public void importManifest(IDvrManifest sourceManifest, boolean clearExisting)
	{
		if (sourceManifest == null)
			return;
		// With clearExisting, every current entry is dropped first; without it, the source entries
		// are added to the channels already here.
		if (clearExisting)
			initialize();
		// Only the standard channel types are copied; a source channel of any other type is
		// ignored.
		for (int type : CHANNEL_TYPES)
			addToManifest(sourceManifest.getRecordedEntries(type));
	}

	public byte[] serialize(boolean indexOnly)
	{
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buff);
		try
		{
			// The lock is held for the whole write so the channel set cannot change midway, and
			// TreeMap order writes the channels in ascending type order.
			synchronized(this.channels)
			{
				dos.writeByte(1); // version
				// Layout: a version byte, the channel count, then per channel its type, its byte
				// length and its bytes. Six channels take 5 + 6 × 8 bytes plus the channel bodies.
				dos.writeInt(this.channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channel : this.channels.entrySet())
				{
					byte[] channelBytes = channel.getValue().serialize(indexOnly);
					dos.writeInt(channel.getKey());
					dos.writeInt(channelBytes.length);
					dos.write(channelBytes);
				}
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// On failure the error is logged and whatever was written so far is returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString(), e);
		}
		return buff.toByteArray();
	}

	public void deserialize(byte[] buffer)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			// The version byte is read and skipped.
			bb.get(); // version
			int count = bb.getInt();
			synchronized(this.channels)
			{
				// Cleared before reading, so a failed read keeps only the channels read before the
				// failure.
				this.channels.clear();
				try
				{
					for (int i = 0; i < count; i++)
					{
						int type = bb.getInt();
						int len = bb.getInt();
						byte[] channelBytes = new byte[len];
						bb.get(channelBytes);
						// Every channel is rebuilt through createChannel, so type 998 becomes a
						// time map again; types outside CHANNEL_TYPES found in the buffer are kept
						// as well.
						DvrChannelManifest channel = createChannel(type);
						channel.deserialize(channelBytes);
						this.channels.put(type, channel);
					}
				}
				finally
				{
					// Runs even when the buffer is truncated, so every standard type has a channel
					// afterwards, empty where nothing was read; the outer catch then logs the
					// exception.
					for (int type : CHANNEL_TYPES)
					{
						if (!this.channels.containsKey(type))
							this.channels.put(type, createChannel(type));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString(), e);
		}
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;
		// The codec entry in force at dvrTime, as found by getRecordedEntryStartingBeforeTime with
		// true; the cast expects only codec entries in channel 999.
		return (DvrManifestCodecEntry)channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;
		// The same lookup on the onMetaData channel, cast to its entry type.
		return (DvrManifestOnMetadataEntry)channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getRecordedEntryByTimeKey(dvrTime);
	}

	public long getClosestStartTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel the time comes back unchanged, as in the two expand methods below.
		return (channel == null) ? dvrTime : channel.getClosestStartTime(dvrTime);
	}

	public long expandStartTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? dvrTime : channel.expandStartTime(dvrTime);
	}

	public long expandEndTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? dvrTime : channel.expandEndTime(dvrTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list rather than null, as in every list query here.
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long dvrTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(dvrTime, limit);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getLiveEntries(int type, int fromIndex)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Takes an index: getLiveEntries(type, 5) picks this overload, while a long such as 5L
		// picks the time-based one below.
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveTailEntries(fromIndex);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long dvrTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(dvrTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel counts as 0 entries.
		return (channel == null) ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public String toString()
	{
		// Shows the store's stream name, or null without a store, and the channel types present.
		return "DvrManifestBase{store:" + (this.store == null ? null : this.store.getStreamName()) + " channels:" + this.channels.keySet() + "}";
	}
}
