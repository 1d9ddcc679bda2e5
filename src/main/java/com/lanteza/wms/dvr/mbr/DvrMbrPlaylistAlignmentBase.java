/*
 * Maps playlist positions and times across several bitrate renditions of one DVR recording, so
 * that a request against one rendition can be answered from another when the first lacks the
 * segment. The constructor pairs bitrates with stores, registers this object as a recording
 * listener on each store's DVR manager, and reads tuning and debug settings from the application's
 * DVR properties. Per-stream alignment entries arrive through add and are indexed both by stream
 * name and by bitrate. The synchronized lookups first check whether the entries have drifted apart
 * and call the subclass's recalculateAlignment before resolving. When the requested stream cannot
 * serve a segment, they search lower bitrates nearest-first, then higher ones.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Default gap sizes; the constructor may replace them from properties, and getMinimumGapSize
	 * picks one by the current time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * A later entry with the same stream name replaces the earlier one here, just as a later entry
	 * with the same bitrate does in sortedMap; the two maps are only filled together, in add.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Starts at 9 and becomes 8 in the constructor if any store lacks video; it is passed to every
	 * manifest lookup by index or time.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;

	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Bitrates and stores are paired by position, so stores must have at least as many elements as
	 * bitRates; a repeated bitrate keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i=0;
		for (Long bitRate : bitRates)
			this.orderedStores.put(bitRate, stores.get(i++));
		
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// Only the first store's application instance supplies properties; the loop keeps running
		// so that every store is checked for video.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			// Values are copied into this object's own property set, so getProperties exposes that
			// copy rather than the application's.
			this.properties.putAll(appProps);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.getChars(30 - 48, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.getChars(313 / 97, ""), minimumUtcTimeGapSize);
		// This flag is read before doDebug is set, so its fallback is doDebug's initial false, not
		// the configured debug value.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(FileChunk.getChars(1138 / 195, ""), doDebug);
		this.doDebug = properties.getPropertyBoolean(FileChunk.getChars(-15 - 11, ""), doDebug);
		
		// A true value for this property forces UTC alignment; otherwise the stores themselves
		// decide the time scale.
		if (properties.getPropertyBoolean(FileChunk.getChars(83 - 10, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	@Override
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	@Override
	public int size()
	{
		return streamMap.size();
	}

	@Override
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> rv = new ArrayList<DvrPlaylistAlignmentEntry>();

		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			else
				rv.add(entry);
		}
		return rv;
	}
	
	@Override
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> rv = new ArrayList<DvrPlaylistAlignmentEntry>();

		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				found = true;
			else if (found)
				rv.add(entry);
		}
		return rv;
	}
	
	@Override
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.copyValueOf("", 31 - 24), store.getStreamName(), index));
			for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
			{
				logManifestBounds(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 248 / 48) + entry);
			}
		}
		
		// The lookup assumes an entry was added for this stream name.
		return get(store.getStreamName()).getPlaylistIndex(index);
	}


	@Override
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long adjustedIndex = 0L;
		IDvrStreamStore revisedStore = null;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.copyValueOf("", 41 * 55), store.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
			{
				logManifestBounds(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 48 - 28) + entry);
			}
		}
		
		// Runs before the entry lookup so that a recalculation can refresh the mappings first.
		recalculateIfMissing(playlistIndex);
				
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		long revisedIndex = playlistIndex;
		if (entry != null)
		{
			boolean needsAlt = entry.hasAlternative(playlistIndex);
			if (!needsAlt)
			{
				revisedIndex = entry.getStoreIndex(playlistIndex);
				adjustedIndex = entry.getStoreDelta(playlistIndex);
				revisedStore = store;
				// A negative store index skips the manifest check and is returned as it is.
				if (revisedIndex >= 0)
				{
					DvrManifestEntry manifestEntry = revisedStore.getRecordedEntryByIndex(alignmentType, (int)revisedIndex);
					if (manifestEntry == null)
					{
						if (doDebug)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(
									Base64.copyValueOf("", 32 + 124),
									playlistIndex, store.getStreamName(), revisedIndex));
						}
						needsAlt = true;
						// The own-store mapping pointed at a missing segment, so alignment is
						// rebuilt and the result is cleared before the fallback search.
						recalculateAlignment();
						adjustedIndex = 0;
						revisedIndex = -1;
						revisedStore = null;
					}
				}
			}

			if (needsAlt)
			{
				DvrPlaylistAlignmentEntry altEntry = findEntryByIndex(store, playlistIndex);
				if (altEntry != null)
				{
					revisedStore = altEntry.getStore();
					revisedIndex = altEntry.getStoreIndex(playlistIndex);
					adjustedIndex = altEntry.getStoreDelta(playlistIndex);
					
					DvrManifestEntry manifestEntry = revisedStore.getRecordedEntryByIndex(alignmentType, (int)revisedIndex);
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(
								Base64.copyValueOf("", 278 / 71),
								playlistIndex, revisedStore, revisedIndex, adjustedIndex, manifestEntry));
					}

					// When the alternative store also lacks the segment, the result reverts to no
					// store, index -1 and delta 0.
					if (manifestEntry == null)
					{
						 revisedStore = null;
						 revisedIndex = -1;
						 adjustedIndex = 0;
					}
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							Base64.copyValueOf("", 406 / 64), store, playlistIndex));
				}
			}
		}
		
		// With no entry for the stream, the result keeps the initial values: no revised store,
		// index equal to the playlist index, and delta 0.
		DvrMbrAlignedEntry rv = new DvrMbrAlignedEntry(store, playlistIndex, revisedStore, revisedIndex, adjustedIndex);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					FileChunk.getChars(441 / 82, ""), store.getStreamName(), playlistIndex, rv));
		
		return rv;
	}

	@Override
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long searchTime)
	{
		long adjustedTime = searchTime;
		int alignedIndex = -1;
		IDvrStreamStore alignedStore = null;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.copyValueOf("", 48 - -41), store.getStreamName(), searchTime));
			for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
			{
				logManifestBounds(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(227 / 67, "") + entry);
			}
		}
		
		recalculateIfNeeded();
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			boolean needsAlt = entry.hasAlternativeByTime(searchTime);
			if (!needsAlt)
			{
				adjustedTime = entry.getStoreAdjustedTime(searchTime);
				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
				// Snaps to the nearest recorded start if it lies under 500 units away; for
				// example, an adjusted time of 10000 with a closest start of 10320 gives a delta
				// of 320, so the segment at 10320 is used.
				if (manifestEntry == null)
				{
					long closestTime = store.getClosestStartTime(alignmentType, adjustedTime);
					long delta = Math.abs(closestTime - adjustedTime);
					if (delta < 500L)
						manifestEntry = store.getRecordedEntryByTime(alignmentType, closestTime);
				}
				
				if (manifestEntry != null)
				{
					alignedStore = store;
					alignedIndex = manifestEntry.getIndex();
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(
								Base64.copyValueOf("", 29 * 43),
								searchTime, store.getStreamName(), adjustedTime));
					}
					
					needsAlt = true;
					recalculateAlignment();
					alignedStore = null;
					alignedIndex = -1;
				}
			}
			if (needsAlt)
			{
				DvrPlaylistAlignmentEntry altEntry = findEntryByTime(store, searchTime);
				if (altEntry != null)
				{
					// Once an alternative entry is chosen, its adjusted time is kept even if its
					// store has no segment there, and that time feeds the returned offset.
					adjustedTime = altEntry.getStoreAdjustedTime(searchTime);
					alignedStore = altEntry.getStore();
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, adjustedTime);
					if (manifestEntry == null)
					{
						alignedStore = null;
						alignedIndex = -1;
					}
					else
					{
						alignedIndex = manifestEntry.getIndex();
					}
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(
								Base64.copyValueOf("", -3 - 40),
								searchTime, alignedStore, adjustedTime, manifestEntry));
					}						
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							FileChunk.getChars(55 - -30, ""), 
							store, searchTime));					
				}
			}
		}
		
		// The last argument is how far the chosen store's timeline is shifted from the requested
		// time; it stays 0 when no entry exists for this stream.
		DvrMbrAlignedEntry rv = new DvrMbrAlignedEntry(store, searchTime, alignedStore, alignedIndex, searchTime - adjustedTime);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.copyValueOf("", 69 + 24), store.getStreamName(),searchTime, rv));

		return rv;
	}

	
	private final void logManifestBounds(IDvrStreamStore store)
	{
		if (doDebug)
		{
			// Reads manifest channel 9 whatever alignmentType is.
			DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry startEntry = channelManifest.getFirstEntry();
			DvrManifestEntry endEntry = channelManifest.getLastRecordedEntry();
	
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					Base64.copyValueOf("", 54 - 26),
					store.getStreamName(),
					startEntry.getIndex(), endEntry.getIndex(),
					startEntry, endEntry));
		}
	}
	

	/**
	 * With two or more entries, triggers a recalculation when some entry's last playlist index is
	 * below the requested index and that entry reports no entry for it.
	 */
	private final void recalculateIfMissing(long playlistIndex)
	{
		DvrPlaylistAlignmentEntry[] alignments = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		boolean needsRecalc = false;
		if (alignments.length > 1)
		{
			for (int i = 0; i < alignments.length; i++)
			{
				DvrPlaylistAlignmentEntry base = alignments[i];
				if (playlistIndex > base.getLastPlaylistIndex())
				{
					if (!base.hasEntry(playlistIndex))
					{
						needsRecalc = true;
						break;
					}
				}
			}
		}
		
		if (needsRecalc)
			recalculateAlignment();
	}
	
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();
	}
		
	public abstract void recalculateAlignment();

	/**
	 * Compares each entry's drift since the last alignment with the lowest-bitrate entry's; for
	 * example, a base of 4000 and another entry at 4150 differ by 150, which exceeds 100 and
	 * returns true. With zero or one entry it returns false.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] alignments = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (alignments.length <= 1)
			return false;
		
		long base = alignments[0].getDeltaSinceLastAlignment(alignmentType);
		
		for (int i = 1; i < alignments.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = alignments[i];
			long delta = entry.getDeltaSinceLastAlignment(alignmentType);
			long fuzz = Math.abs(delta - base);
			
			if (fuzz > 100)
				return true;
		}

		return false;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry altEntry = null;

		List<DvrPlaylistAlignmentEntry> prevEntries = getAlignmentsBefore(store);

		if (!prevEntries.isEmpty())
		{
			// Reversed so that the nearest lower bitrate is tried first, then the next lower,
			// before any higher bitrate.
			Collections.reverse(prevEntries);
			altEntry = findEntryByIndexIn(playlistIndex, prevEntries);
		}
		
		if (altEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterEntries = getAlignmentsAfter(store);

			if (!afterEntries.isEmpty())
			{
				altEntry = findEntryByIndexIn(playlistIndex, afterEntries);
			}
		}
		return altEntry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(IDvrStreamStore store, long searchTime)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		
		List<DvrPlaylistAlignmentEntry> prevEntries = getAlignmentsBefore(store);

		if (!prevEntries.isEmpty())
		{
			Collections.reverse(prevEntries);
			altEntry = findEntryByTimeIn(searchTime, prevEntries);
		}
		
		if (altEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterEntries = getAlignmentsAfter(store);

			if (!afterEntries.isEmpty())
			{
				altEntry = findEntryByTimeIn(searchTime, afterEntries);
			}
		}
		return altEntry;
	}

	/**
	 * Returns the first entry in list order that holds the time, or null when none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTimeIn(long searchTime, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry rv = null;
		for(DvrPlaylistAlignmentEntry alt : entries)
		{
			if (alt.hasEntryByTime(searchTime))
			{
				rv = alt;
				break;
			}
		}

		return rv;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndexIn(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry rv = null;
		for(DvrPlaylistAlignmentEntry alt : entries)
		{
			if (alt.hasEntry(playlistIndex))
			{
				rv = alt;
				break;
			}
		}

		return rv;
	}

	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		// This is the map's live key view, in ascending order.
		return orderedStores.keySet();
	}
	
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes the given bitrate; the keys are copied so the caller cannot change
		// orderedStores through the result.
		Set<Long> existingBitRates = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> bitRates = new TreeSet<Long>();
		bitRates.addAll(existingBitRates);
		return bitRates;
	}
	
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards, leaving only strictly
		// higher rates.
		Set<Long> existingBitRates = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> bitRates = new TreeSet<Long>();
		bitRates.addAll(existingBitRates);
		bitRates.remove(bitRate);
		return bitRates;
	}
	
	public IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	@Override
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public int getMinimumGapSize()
	{
		// Returns the configured UTC gap size under the UTC time scale and the packet-time gap
		// size under any other scale.
		return this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	/**
	 * A time reset in any watched store may shift one rendition against the others, so drift is
	 * checked again here; the other listener callbacks do nothing.
	 */
	@Override
	public void timeReset(IDvrStreamStore target, long packetTC, long timecodeShift, TimeMapRecord options)
	{
		recalculateIfNeeded();
	}
}
