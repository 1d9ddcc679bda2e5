/*
 * Manifest of a recorded stream, split into channels picked by an int type. The time-map channel
 * uses type 998. It serializes in full or index only, and deserializes back. It also hands out
 * next index values, codec and metadata lookups by DVR time, and recorded or live entry lists cut
 * by time, index or limit.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest sourceManifest, boolean clearExisting);
	public byte[] serialize(boolean indexOnly);
	public void deserialize(byte[] buffer);

	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils passes this map to its conversion, and that conversion leaves requests
	 * unchanged when the map is null.
	 */
	public IDvrTimeMap getTimeMap();

	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();

	/**
	 * These are the index counters for the next chunk, time-map, codec and metadata entries.
	 */
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public long getDvrTime(int type);

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * Takes the range group built by getEntriesToPurge and returns the entries it removed.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup);
	/**
	 * Collects the entries below minTimecode into a range group for purgeEntries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long minTimecode);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long dvrTime);
	public long getClosestStartTime(int type, long dvrTime);
	public long expandStartTime(int type, long dvrTime);
	public long expandEndTime(int type, long dvrTime);

	/**
	 * The overloads narrow the channel's recorded entries by start time, by start and end time, by
	 * a limit, or by a range object.
	 */
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long dvrTime, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getLiveEntries(int type, int fromIndex);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long dvrTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
}
