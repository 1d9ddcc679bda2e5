package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Analyzes the chunks and indexes of the different encodings and creates the playlist alignments
 * 
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private int											minimumGapSize;

	private IDvrMbrPlaylistAlignment					playlistAlignment;

	private boolean										logSpans			= false;
	private boolean										logDebug			= false;
	private boolean										logGapChecks		= false;
	private boolean										logToSystem			= false;

	private static final Class<DvrMbrAlignmentResolver>	loggerClass			= DvrMbrAlignmentResolver.class;

	/**
	 * Constructor
	 * 
	 * @param playlistAlignment
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		super();
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();

		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(FileChunk.getChars(35 * 31, ""), logSpans);
		logDebug = props.getPropertyBoolean(Base64.copyValueOf("", 55 * 57), logDebug);
		logGapChecks = props.getPropertyBoolean(FileChunk.getChars(182 / 44, ""), logGapChecks);
		logToSystem = props.getPropertyBoolean(Base64.copyValueOf("", 80 - 10), logToSystem);
	}

	// DEBUG //
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDebug, boolean logGapChecks)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDebug = logDebug;
		this.logGapChecks = logGapChecks;
	}

	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}

	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];

		int n = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[n] = buildSpansFromManifest(store, playlistAlignment.getAlignmentType());
			spans[n].setBitrate(bitRate);

			if (logSpans)
			{
				String context = Base64.copyValueOf("", 962 / 154) + store.getContextStr();
				logSpans(context, spans[n]);
			}

			n++;
		}

		if (logSpans)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{

				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				String context = FileChunk.getChars(53 * 63, "") + store.getContextStr();
				logSpans(context, spans[n]);
				n++;
			}
		}

		return spans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];

		int n = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[n] = buildSpansFromAlignment(entry, store, playlistAlignment.getAlignmentType());
			spans[n].setBitrate(bitRate);

			if (logSpans)
			{
				String context = FileChunk.getChars(108 - 27, "") + store.getContextStr();
				logSpans(context, spans[n]);
			}

			n++;
		}

		if (logSpans)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{

				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				String context = Base64.copyValueOf("", 35 - -61) + store.getContextStr();
				logSpans(context, spans[n]);
				n++;
			}
		}

		return spans;
	}

	/**
	 * Log out the chunk spans and gaps
	 * 
	 * @param context
	 * @param spans
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int count = spans.size();
		for (int i = 0; i < count; i++)
		{
			DvrChunkSpan span = spans.get(i);
			String msg = String.format(FileChunk.getChars(1268 / 249, ""), context, spans.identifier, i, span);
			logMessage(msg);
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		String gapsPrefix = context + " " + spans.identifier;
		logGaps(gapsPrefix, gaps);
	}

	/**
	 * Log out the gaps
	 * 
	 * @param prefix
	 * @param gaps
	 */
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> giter = gaps.iterator();
		while (giter.hasNext())
		{
			DvrSpanGap gap = giter.next();
			String msg = String.format(Base64.copyValueOf("", 3 - 47), prefix, gap);
			logMessage(msg);
		}
	}

	/**
	 * Creates DvrChunkSpans from a manifest
	 * 
	 * @param store
	 * @param dvrStreamType
	 * @return
	 */
	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore store, int dvrStreamType)
	{
		// make sure it's not changing
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(dvrStreamType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(dvrStreamType);

			if (first == null || last == null)
				return spans;

			// grab spans, assign durations and indexes
			IDvrTimeMap map = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstMap = (DvrManifestTimeMapEntry) map.getRecordedEntryStartingBeforeTime(first.getStartTimecode(), true);
			List<DvrManifestTimeMapEntry> recorded = map.getRecordedEntriesInRange(firstMap.getIndex(), ((DvrManifestTimeMapEntry) map.getLastRecordedEntry()).getIndex());
			int count = recorded.size();

			long[] durations = new long[count];
			long[] indexes = new long[count + 1];

			long lastStart = first.getStartTimecode();
			indexes[0] = first.getIndex();

			for (int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry entry = recorded.get(i);
				TimeMapRecord tm = entry.getTimeMapping();
				long st = tm.dvrTime;

				int chunkIndex = entry.getChunkIndex();
				DvrManifestEntry chunk = manifest.getRecordedEntryByIndex(dvrStreamType, chunkIndex);

				if (logDebug)
				{
					String msg = String.format(Base64.copyValueOf("", 13 * 59), FileChunk.getChars(83 - 77, ""), tm, chunk);
					logMessage(msg);
				}

				// first check if it has been deleted
				if (chunk != null)
				{
					indexes[i] = chunkIndex;
					durations[i - 1] = st - lastStart;

					lastStart = st;
				}
			}

			// last one is missing the end
			durations[count - 1] = last.getStopTimecode() - lastStart;
			indexes[count] = last.getIndex() + 1;

			// adjust start and end indexes
			for (int i = 0; i < count; i++)
			{
				DvrManifestTimeMapEntry entry = recorded.get(i);
				TimeMapRecord tm = entry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(tm);

				span.duration = durations[i];
				span.startIndex = indexes[i];
				span.endIndex = indexes[i + 1] - 1;
				
				if (i == 0) 
				{
					span.dvrTime = Math.max(span.dvrTime, first.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, first.getUtcStartTime());					
					span.packetTimecode = Math.max(span.packetTimecode, first.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Creates DvrChunkSpans from a playlist alignment and manifest
	 * 
	 * @param store
	 * @param dvrStreamType
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int dvrStreamType)
	{
		// make sure it's not changing
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			long index = entry.getLastAlignmentStoreIndex() + 1;

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getRecordedEntryByIndex(dvrStreamType, (int) index);
			DvrManifestEntry last = manifest.getLastRecordedEntry(dvrStreamType);

			if (first == null || last == null)
				return spans;

			// grab spans, assign durations and indexes
			IDvrTimeMap map = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstMap = (DvrManifestTimeMapEntry) map.getRecordedEntryStartingBeforeTime(first.getStartTimecode(), true);
			List<DvrManifestTimeMapEntry> recorded = map.getRecordedEntriesInRange(firstMap.getIndex(), ((DvrManifestTimeMapEntry) map.getLastRecordedEntry()).getIndex());
			int count = recorded.size();

			long[] durations = new long[count];
			long[] indexes = new long[count + 1];

			long lastStart = first.getStartTimecode();
			indexes[0] = first.getIndex();

			for (int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry mapEntry = recorded.get(i);
				TimeMapRecord tm = mapEntry.getTimeMapping();
				long st = tm.dvrTime;

				int chunkIndex = mapEntry.getChunkIndex();
				DvrManifestEntry chunk = manifest.getRecordedEntryByIndex(dvrStreamType, chunkIndex);

				if (logDebug)
				{
					String msg = String.format(FileChunk.getChars(45 * 19, ""), FileChunk.getChars(50 - 12, ""), tm, chunk);
					logMessage(msg);
				}

				// first check if it has been deleted
				if (chunk != null)
				{
					indexes[i] = chunkIndex;
					durations[i - 1] = st - lastStart;

					lastStart = st;
				}
			}

			// last one is missing the end
			durations[count - 1] = last.getStopTimecode() - lastStart;
			indexes[count] = last.getIndex() + 1;

			// adjust start and end indexes
			for (int i = 0; i < count; i++)
			{
				DvrManifestTimeMapEntry mapEntry = recorded.get(i);
				TimeMapRecord tm = mapEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(tm);

				span.duration = durations[i];
				span.startIndex = indexes[i];
				span.endIndex = indexes[i + 1] - 1;

				if (i == 0) 
				{
					span.dvrTime = Math.max(span.dvrTime, first.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, first.getUtcStartTime());					
					span.packetTimecode = Math.max(span.packetTimecode, first.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Finds an alternate entry in a lower bitrate stream than the one specified, falling back to a higher one
	 * 
	 * @param dvrStreamType
	 * @param time
	 * @param timeScale
	 * @param bitRate
	 * @return
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int dvrStreamType, long time, DvrTimeScale timeScale, Long bitRate)
	{
		if (logDebug)
		{
			String msg = Base64.copyValueOf("", 948 / 199) + time + FileChunk.getChars(587 / 107, "") + timeScale + Base64.copyValueOf("", 21 * 37) + bitRate;
			logMessage(msg);
		}

		// get lower bitrates, try the highest first
		Set<Long> bitRates = playlistAlignment.getLowerBitRates(bitRate);
		if (!CollectionUtils.isEmpty(bitRates))
		{
			Long[] br = bitRates.toArray(new Long[0]);

			for (int i = br.length - 1; i >= 0; i--)
			{
				IDvrStreamStore bStore = playlistAlignment.getStore(br[i]);
				DvrManifestEntry entry = findEntryInStore(dvrStreamType, time, timeScale, bStore);
				if (entry != null)
				{
					if (logDebug)
					{
						String msg = String.format(Base64.copyValueOf("", 820 / 217), Base64.copyValueOf("", 55 - 8), bitRate, bStore.getStreamName(), entry);
						logMessage(msg);
					}

					return new DvrMbrAlternateEntry(entry, bStore);
				}
			}
		}

		// not found try a higher bitrate
		bitRates = playlistAlignment.getHigherBitRates(bitRate);
		if (!CollectionUtils.isEmpty(bitRates))
		{
			Iterator<Long> bitRateIter = bitRates.iterator();
			while (bitRateIter.hasNext())
			{
				Long higherBitrate = bitRateIter.next();
				IDvrStreamStore bStore = playlistAlignment.getStore(higherBitrate);
				DvrManifestEntry entry = findEntryInStore(dvrStreamType, time, timeScale, bStore);
				if (entry != null)
				{
					if (logDebug)
					{
						String msg = String.format(Base64.copyValueOf("", 26 + 31), FileChunk.getChars(215 / 66, ""), bitRate, bStore.getStreamName(), entry);
						logMessage(msg);
					}

					return new DvrMbrAlternateEntry(entry, bStore);
				}
			}
		}

		if (logDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 262 / 66), Base64.copyValueOf("", 35 * 3)));
		}

		return null;
	}

	/**
	 * Find an entry for the time in the store
	 * 
	 * @param dvrStreamType
	 * @param time
	 * @param timeScale
	 * @param bStore
	 * @return
	 */
	private final DvrManifestEntry findEntryInStore(int dvrStreamType, long time, DvrTimeScale timeScale, IDvrStreamStore bStore)
	{
		IDvrManifest manifest = bStore.getManifest();
		IDvrTimeMap map = manifest.getTimeMap();
		if (map.containsTime(time, timeScale))
		{
			long dvrTime = map.toDvr(time, timeScale);
			DvrManifestEntry first = manifest.getRecordedEntryByTimeKey(dvrStreamType, manifest.getClosestStartTime(dvrStreamType, dvrTime));
			return first;
		}

		return null;
	}

	/**
	 * Interior gap deducing. The chunk sets for each encoding stream are looped through to find gaps that are
	 * larger than the minimum gap size.
	 * 
	 * @param spans
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long nlast = 0;
		long pctLast = 0;

		long pctCurrent = 0;
		long nextCurrent = 0;

		long nlcurr = 0;
		long nextDur = 0;

		int spanIndex = 0;
		for (DvrChunkSpans span : spans)
		{
			if (span == null)
				continue;

			final int count = span.size();
			if (count == 0)
				continue;

			DvrChunkSpan spanFirst = span.get(0);

			pctLast = spanFirst.packetTimecode;
			nlast = spanFirst.utcTimecode;
			nlcurr = spanFirst.duration;

			// loop through to find gaps and move
			// the remaining time to the next set
			for (int i = 1; i < count; i++)
			{
				DvrChunkSpan spanCurrent = span.get(i);

				if (logDebug)
				{
					String msg = String.format(FileChunk.getChars(446 / 106, ""), Base64.copyValueOf("", 31 * 57), spanIndex, i, spanCurrent, timeScale);
					logMessage(msg);
				}

				// check current span
				pctCurrent = spanCurrent.packetTimecode;
				nextCurrent = spanCurrent.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					nextDur = pctLast + nlcurr;
					if (Math.abs(nextDur - pctCurrent) > minimumGapSize)
					{
						// hole found in 'this' span
						if (pctCurrent > nextDur)
						{
							// gap in this record from last
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextDur, pctCurrent);
							span.addGap(gap);

							if (logDebug)
							{
								String msg = String.format(Base64.copyValueOf("", 15 * 11), FileChunk.getChars(991 / 233, ""), gap);
								logMessage(msg);
							}
						}
						else
						{
							if (logDebug)
							{
								String msg = String.format(FileChunk.getChars(465 / 114, ""), FileChunk.getChars(1 + 63, ""), nextDur, pctCurrent);
								logMessage(msg);
							}
						}
					}
				}
				else
				{
					nextDur = nlast + nlcurr;
					if (Math.abs(nextDur - nextCurrent) > minimumGapSize)
					{
						// hole found in 'this' span
						if (nextCurrent > nextDur)
						{
							// gap in this record from last
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextDur, nextCurrent);
							span.addGap(gap);

							if (logDebug)
							{
								String msg = String.format(FileChunk.getChars(63 - -23, ""), FileChunk.getChars(92 - 61, ""), gap);
								logMessage(msg);
							}
						}
						else
						{
							if (logDebug)
							{
								String msg = String.format(FileChunk.getChars(45 - -5, ""), FileChunk.getChars(483 / 132, ""), nextDur, nextCurrent);
								logMessage(msg);
							}
						}
					}
				}

				pctLast = pctCurrent;
				nlast = nextCurrent;
				nlcurr = spanCurrent.duration;
			}

			spanIndex++;
		}
	}

	/**
	 * Exterior gap deducing. Finds the earliest start and the latest end over all spans, then adds gaps at the
	 * beginning and end of each stream that fall short of that range. A stream without spans gets one gap up to the
	 * latest end.
	 * 
	 * @param spans
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		// overall range
		long earliestStart = -1;
		long latestEnd = -1;

		boolean flag = false;

		for (DvrChunkSpans span : spans)
		{
			long lastSpanEnd = 0;

			if (span == null)
				continue;
							
			if (span.size() == 0)
			{
				// no new spans, use the end of the last alignment
				long bitrate = span.getBitrate();
				DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (entry != null)
				{
					DvrChunkSpan alignment = entry.getLastSpan();
					if (alignment != null)
					{
						long newDur = alignment.duration;

						long currentEnd = 0;

						if (timeScale == DvrTimeScale.PACKET_TIME)
							currentEnd = alignment.getPacketTimecode() + newDur;
						else if (timeScale == DvrTimeScale.UTC_TIME)
							currentEnd = alignment.getUtcTimecode() + newDur;
						else
							currentEnd = alignment.getDvrTime() + newDur;

						if (latestEnd == -1)
							latestEnd = currentEnd;
						else
							latestEnd = Math.max(latestEnd, currentEnd);
					}
				}

				continue;
			}

			flag = true;

			TimeMapRecord first = span.getFirstSpan();
			DvrChunkSpan last = span.getLastSpan();

			long currentStart = 0;
			long currentEnd = 0;

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				currentStart = first.packetTimecode;
				currentEnd = last.packetTimecode + last.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				currentStart = first.utcTimecode;
				currentEnd = last.utcTimecode + last.duration;
			}
			else
			{
				currentStart = first.dvrTime;
				currentEnd = last.dvrTime + last.duration;
			}

			if (earliestStart == -1)
				earliestStart = currentStart;
			else
				earliestStart = Math.min(earliestStart, currentStart);

			if (latestEnd == -1)
				latestEnd = currentEnd;
			else
				latestEnd = Math.max(latestEnd, currentEnd);
		}

		// no recordings
		if (!flag)
			return;

		for (DvrChunkSpans span : spans)
		{
			if (span == null)
				continue;

			long lastSpanEnd = -1;
			long spanEnd = 0;

			// get the last span end
			{
				long bitrate = span.getBitrate();
				DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (entry != null)
				{
					DvrChunkSpan alignment = entry.getLastSpan();
					if (alignment != null)
					{
						long newDur = alignment.duration;
						if (timeScale == DvrTimeScale.PACKET_TIME)
							lastSpanEnd = Math.max(alignment.getPacketTimecode() + newDur, lastSpanEnd);
						else if (timeScale == DvrTimeScale.UTC_TIME)
							lastSpanEnd = Math.max(alignment.getUtcTimecode() + newDur, lastSpanEnd);
						else
							lastSpanEnd = Math.max(alignment.getDvrTime() + newDur, lastSpanEnd);
					}
				}
			}

			// no alignment and last span, bring it to the level of the others
			if (lastSpanEnd == -1)
				lastSpanEnd = earliestStart;

			if (span.size() == 0)
			{
				if (Math.abs(lastSpanEnd - latestEnd) > minimumGapSize)
				{
					span.addGap(new DvrSpanGap(timeScale, lastSpanEnd, latestEnd));
				}

				continue;
			}

			TimeMapRecord first = span.get(0);
			DvrChunkSpan last = span.getLastSpan();

			long currentStart = first.packetTimecode;
			long currentEnd = first.utcTimecode;

			// first record start
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				// gap at beginning or middle?
				if (Math.abs(lastSpanEnd - currentStart) > minimumGapSize)
					span.addGap(new DvrSpanGap(timeScale, lastSpanEnd, currentStart));
			}
			else
			{
				// gap at beginning or middle?
				if (Math.abs(lastSpanEnd - currentEnd) > minimumGapSize)
					span.addGap(new DvrSpanGap(timeScale, lastSpanEnd, currentEnd));
			}

			// last record end
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				lastSpanEnd = last.packetTimecode + last.duration;
				if (Math.abs(lastSpanEnd - latestEnd) > minimumGapSize)
					span.addGap(new DvrSpanGap(timeScale, lastSpanEnd, latestEnd));
			}
			else
			{
				lastSpanEnd = last.utcTimecode + last.duration;
				if (Math.abs(lastSpanEnd - latestEnd) > minimumGapSize)
					span.addGap(new DvrSpanGap(timeScale, lastSpanEnd, latestEnd));
			}
		}
	}

	/**
	 * Removes gaps that are shared by ALL spans. Normally to create a stream that will play all encodings we need all
	 * encodings to be available at any point of time. If a gap exists in one encoding, but the corresponding time exists
	 * in every other encoding, that gap can be ignored.
	 * 
	 * @param spans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spans)
	{
		if (spans == null || spans.length == 0)
			return;

		if (logDebug)
		{
			String prefix = String.format(FileChunk.getChars(122 + 115, ""), Base64.copyValueOf("", 921 / 165));
			for (DvrChunkSpans span : spans)
			{
				if (span != null)
					logSpans(prefix, span);
			}
		}

		TreeSet<DvrSpanGap> duplicates = new TreeSet<DvrSpanGap>();

		// the spans fill the slots from the front, so no first span means no spans at all
		if (spans.length == 1 || spans[0] == null)
		{
			if (spans[0] != null)
				spans[0].getGaps().clear();
		}
		else
		{
			// get the first gap list
			TreeSet<DvrSpanGap> previousGaps = spans[0].getGaps();
			for (int n = 1; n < spans.length; n++)
			{
				// a bitrate without a store has no spans
				if (spans[n] == null)
					continue;

				// make a copy
				TreeSet<DvrSpanGap> copyGaps = new TreeSet<DvrSpanGap>();
				copyGaps.addAll(previousGaps);

				duplicates = intersectGaps(copyGaps, spans[n].getGaps());
				previousGaps = duplicates;
			}

			if (logSpans)
			{
				logGaps(FileChunk.getChars(1554 / 247, ""), duplicates);
			}

			// remove all duplicates from every span
			Iterator<DvrSpanGap> overlapIter = duplicates.iterator();
			while (overlapIter.hasNext())
			{
				DvrSpanGap overlap = overlapIter.next();

				for (DvrChunkSpans spanInfo : spans)
				{
					if (spanInfo == null)
						continue;

					if (logDebug)
					{
						String msg = String.format(Base64.copyValueOf("", 30 + 29), spanInfo.identifier);
						logMessage(msg);
					}

					TreeSet<DvrSpanGap> curSpanGaps = spanInfo.getGaps();
					TreeSet<DvrSpanGap> copyGaps = new TreeSet<DvrSpanGap>();
					copyGaps.addAll(curSpanGaps);

					Iterator<DvrSpanGap> spanGapsIter = copyGaps.iterator();
					while (spanGapsIter.hasNext())
					{
						DvrSpanGap cGap = spanGapsIter.next();

						if (logDebug)
						{
							String msg = String.format(Base64.copyValueOf("", 5 * 7), overlap, cGap);
							logMessage(msg);
						}

						if (overlaps(overlap, cGap))
						{
							if (logDebug)
							{
								String msg = String.format(FileChunk.getChars(26 - 36, ""), Base64.copyValueOf("", 10 + 51));
								logMessage(msg);
							}

							curSpanGaps.remove(cGap);

							List<DvrSpanGap> gapRemaining = subtractGap(cGap, overlap);
							if (!CollectionUtils.isEmpty(gapRemaining))
							{
								if (logDebug)
								{
									String msg = String.format(Base64.copyValueOf("", 130 / 36), gapRemaining);
									logMessage(msg);
								}

								curSpanGaps.addAll(gapRemaining);
							}
						}
						else
						{
							if (logDebug)
							{
								String msg = String.format(Base64.copyValueOf("", 31 - -5), Base64.copyValueOf("", 107 + 52));
								logMessage(msg);
							}
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String prefix = String.format(Base64.copyValueOf("", 41 * 25), Base64.copyValueOf("", -44 - -23));
			for (DvrChunkSpans span : spans)
			{
				if (span != null)
					logSpans(prefix, span);
			}
		}
	}

	/**
	 * Intersects two gap lists, returning the overlapping parts of their gaps.
	 * 
	 * @param gaps1
	 * @param gaps2
	 * @return
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> dups = new TreeSet<DvrSpanGap>();
		Iterator<DvrSpanGap> gaps1Iter = gaps1.iterator();
		while (gaps1Iter.hasNext())
		{
			DvrSpanGap gap1 = gaps1Iter.next();
			List<DvrSpanGap> overlaps = findOverlappingGaps(gap1, gaps2);
			Iterator<DvrSpanGap> overlapIter = overlaps.iterator();
			while (overlapIter.hasNext())
			{
				DvrSpanGap gap = intersectGap(overlapIter.next(), gap1);
				if (gap != null)
					dups.add(gap);
			}
		}

		if (logDebug)
		{
			String msg = String.format(Base64.copyValueOf("", 5 * 5), gaps1);
			logMessage(msg);

			msg = String.format(Base64.copyValueOf("", 665 / 173), gaps2);
			logMessage(msg);

			msg = String.format(FileChunk.getChars(-34 - -40, ""), dups);
			logMessage(msg);
		}

		return dups;
	}

	/**
	 * Determines if gaps intersect and returns the intersection
	 * 
	 * @param gap1
	 * @param gap2
	 * @return
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGapChecks)
		{
			String msg = String.format(Base64.copyValueOf("", 5 * 3), gap1, gap2);
			logMessage(msg);
		}

		DvrSpanGap gap = null;
		if (gap1 != null && gap2 != null)
		{
			if (overlaps(gap1, gap2))
			{
				long newStart = Math.max(gap1.startTime, gap2.startTime);
				long newEnd = Math.min(gap1.endTime, gap2.endTime);
				gap = new DvrSpanGap(gap1.timeScale, newStart, newEnd);
			}

			if (logGapChecks)
			{
				String msg = String.format(FileChunk.getChars(33 + 21, ""), gap1, gap2, gap);
				logMessage(msg);
			}
		}

		return gap;
	}

	/**
	 * Subtracts gap2 from gap1 returning the remaining pieces of gap1 that are still valid
	 * 
	 * @param gap1
	 * @param gap2
	 * @return
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logDebug)
		{
			String msg = String.format(Base64.copyValueOf("", -48 - -5), gap1, gap2);
			logMessage(msg);
		}

		List<DvrSpanGap> remaining = new ArrayList<DvrSpanGap>();

		if (gap2 == null)
			return remaining;

		if (!overlaps(gap1, gap2))
		{
			if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 49 * 17), gap1);
				logMessage(msg);
			}

			remaining.add(gap1);
			return remaining;
		}

		if ((gap2.startTime == gap1.startTime) && (gap2.endTime == gap1.endTime))
		{
			if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 12 + 123), FileChunk.getChars(356 / 75, ""));
				logMessage(msg);
			}

			return remaining;
		}

		// we have an overlap
		if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			// overlap from the right
			// [2 start [1 start 2 end] 1 end]
			// create a gap from 2 end to 1 end

			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);

			if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 13 * 33), gap);
				logMessage(msg);
			}

			if (isGapLargeEnough(gap1.timeScale, gap))
				remaining.add(gap);
			else if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 63 * 31), gap);
				logMessage(msg);
			}
		}
		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			// overlap from the left
			// [1 start [2 start 1 end] 2 end]
			// create a gap from 1 start to 2 start

			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);

			if (logDebug)
			{
				String msg = String.format(FileChunk.getChars(17 * 47, ""), gap);
				logMessage(msg);
			}

			if (isGapLargeEnough(gap1.timeScale, gap))
				remaining.add(gap);
			else if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 1225 / 211), gap);
				logMessage(msg);
			}
		}
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			// overwritten entirely nothing to do
			// [2 start [1 start 1 end] 2 end]

			if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", -13 - -35), Base64.copyValueOf("", 64 - 43));
				logMessage(msg);
			}
		}
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			// overwritten inside of gap, create two new gaps with the left and the right
			// [1 start [2 start 2 end] 1 end]
			// found at [1 start 2 start], [2 end 1 end]

			DvrSpanGap leftGap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap rightGap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);

			if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 41 * 57), leftGap, rightGap);
				logMessage(msg);
			}

			if (isGapLargeEnough(gap1.timeScale, leftGap))
			{
				remaining.add(leftGap);
			}
			else if (logDebug)
			{
				String msg = String.format(Base64.copyValueOf("", 11 - -53), leftGap);
				logMessage(msg);
			}

			if (isGapLargeEnough(gap1.timeScale, rightGap))
			{
				remaining.add(rightGap);
			}
			else if (logDebug)
			{
				String msg = String.format(FileChunk.getChars(3 + 18, ""), rightGap);
				logMessage(msg);
			}
		}

		return remaining;
	}

	/**
	 * Checks if a gap is larger than the minimum gap size
	 * 
	 * @param timeScale
	 * @param gap
	 * @return
	 */
	private final boolean isGapLargeEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}

		return false;
	}

	/**
	 * Finds any overlapping gaps in the list gap
	 * 
	 * @param gap1
	 * @param gaps
	 * @return
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap1, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlaps = new ArrayList<DvrSpanGap>();
		Iterator<DvrSpanGap> gapIter = gaps.iterator();
		while (gapIter.hasNext())
		{
			DvrSpanGap gap2 = gapIter.next();
			if (overlaps(gap1, gap2))
			{
				overlaps.add(gap2);
			}
		}

		if (logGapChecks)
		{
			String msg = String.format(Base64.copyValueOf("", 1008 / 242), gap1, gaps, overlaps);
			logMessage(msg);
		}

		return overlaps;
	}

	/**
	 * Determines if two gaps overlap
	 * 
	 * @param gap1
	 * @param gap2
	 * @return
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean bOverlap = true;

		// check if gap1 end overlaps gap2 start
		if (gap1.endTime <= gap2.startTime)
			bOverlap = false;

		// check if gap2 end overlaps gap1 start
		else if (gap2.endTime <= gap1.startTime)
			bOverlap = false;

		if (logGapChecks)
		{
			String msg = String.format(Base64.copyValueOf("", 63 * 23), gap1, bOverlap ? FileChunk.getChars(5 - -47, "") : Base64.copyValueOf("", 3 * 51), gap2);
			logMessage(msg);
		}

		return bOverlap;
	}

	/**
	 * Creates the playlist alignment maps from the gaps found from the interior and exterior gap deducing.
	 * 
	 * In this case we measure a outside the player timecode at 0. Spans are placed inline where as gaps are inserted
	 * from other encodings with a negative index. We find the playlist index for the request measured time from the
	 * start (0).
	 * 
	 * @param spans
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		String context = Base64.copyValueOf("", 25 * 37);

		Set<Long> bitrates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int dvrStreamType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			String msg = String.format(Base64.copyValueOf("", 1389 / 245), context, timeScale, dvrStreamType);
			logMessage(msg);
		}

		int index = -1;
		for (Long bitrate : bitrates)
		{
			++index;

			IDvrStreamStore curStore = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = curStore.getManifest();
			DvrChunkSpans curSpanInfo = spans[index];

			if (logSpans)
			{
				String msg = String.format(Base64.copyValueOf("", -40 - -18), context, bitrate, curStore.getStreamName());
				logMessage(msg);
			}

			DvrPlaylistAlignmentEntry pentry = new DvrPlaylistAlignmentEntry(playlistAlignment, curStore, bitrate);

			long playlistIndex = 0;
			long playlistTime = 0;

			DvrChunkSpan lastSpan = null;

			Collection<?> totalSpans = curSpanInfo.getSpansAndGaps(timeScale);
			for (Object spang : totalSpans)
			{
				if (logSpans)
				{
					String msg = String.format(FileChunk.getChars(-9 - -37, ""), context, playlistIndex, playlistTime);
					logMessage(msg);
				}

				if (spang instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) spang;
					lastSpan = span;

					if (logSpans)
					{
						String msg = String.format(FileChunk.getChars(-65 - 17, ""), context, span);
						logMessage(msg);
					}

					// append to pentry with appropriate index
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(dvrStreamType, (int) span.startIndex);
					if (entry == null)
					{
						// if it's been deleted then don't add the alignment
						String msg = String.format(Base64.copyValueOf("", 100 + 33), context, span);
						logMessage(msg);
						continue;
					}

					// offset between the playlist time and the chunk base
					long offset = playlistTime - entry.getStartTimecode();

					if (logSpans)
					{
						String msg = String.format(Base64.copyValueOf("", -56 - -49), context, playlistTime, entry,
								playlistIndex, span.startIndex, span.endIndex, offset);
						logMessage(msg);
					}

					pentry.addSpan(playlistIndex, span.startIndex, playlistTime, offset);
					playlistTime += span.duration;
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else if (spang instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) spang;

					if (logSpans)
					{
						String msg = String.format(Base64.copyValueOf("", 7 * 47), context, gap);
						logMessage(msg);
					}

					// walk through each time check looking for the alternate entry
					// then walk back through finding all the indexes for the
					// alternate bitrate
					DvrMbrAlternateEntry alternate;
					DvrManifestEntry gapEntry;
					long lastGap = gap.startTime;

					do
					{
						// the remaining gap is too small for another alternate
						if (lastGap + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								String msg = String.format(Base64.copyValueOf("", 7 * 39), context, lastGap, gap.endTime);
								logMessage(msg);
							}

							break;
						}

						alternate = findAlternateEntry(dvrStreamType, lastGap, gap.timeScale, bitrate);

						if (logSpans)
						{
							String msg = String.format(Base64.copyValueOf("", 1098 / 223), context, lastGap, alternate);
							logMessage(msg);
						}

						// make sure we have an alternate
						if (alternate == null || alternate.entry == null || alternate.store == null)
							break;

						gapEntry = alternate.entry;

						// offset between the playlist time and the chunk base
						long offset = playlistTime - gapEntry.getStartTimecode();

						if (logSpans)
						{
							String msg = String.format(Base64.copyValueOf("", -34 - -16), context, playlistTime, playlistIndex, -gapEntry.getIndex(),
									offset);
							logMessage(msg);
						}

						pentry.addGaps(playlistIndex, alternate, -gapEntry.getIndex(), playlistTime, offset);

						// increment to next alternate source
						lastGap += gapEntry.getDuration();
						playlistTime += gapEntry.getDuration();

						playlistIndex++;

						// stop once the next alternate won't fit or less than a third of this one's duration remains
					}
					while ((lastGap + minimumGapSize <= gap.endTime) && ((lastGap + (gapEntry.getDuration() / 3)) <= gap.endTime));
				}
			}

			if (logSpans)
			{
				String msg = String.format(FileChunk.getChars(239 / 37, ""), context, pentry);
				logMessage(msg);
			}

			pentry.markLastAlignment(playlistIndex, playlistTime, lastSpan);

			// keep track of the index and dvr time
			playlistAlignment.add(pentry);
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		String context = Base64.copyValueOf("", -91 + 120);

		Set<Long> bitrates = playlistAlignment.getBitRates();

		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int dvrStreamType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			String msg = String.format(Base64.copyValueOf("", 51 * 33), context, timeScale, dvrStreamType);
			logMessage(msg);
		}

		int index = -1;
		for (Long bitrate : bitrates)
		{
			++index;

			IDvrStreamStore curStore = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = curStore.getManifest();
			DvrChunkSpans curSpanInfo = spans[index];

			if (logSpans)
			{
				String msg = String.format(Base64.copyValueOf("", 123 - 71), context, bitrate, curStore.getStreamName());
				logMessage(msg);
			}

			DvrPlaylistAlignmentEntry pentry = playlistAlignment.getAlignmentByBitrate(bitrate);

			Collection<?> totalSpans = curSpanInfo.getSpansAndGaps(timeScale);
			if (totalSpans.isEmpty())
			{
				if (logSpans)
				{
					String msg = String.format(Base64.copyValueOf("", 72 - 30), context, pentry);
					logMessage(msg);
				}

				continue;
			}

			// remove anything at the end
			pentry.removeAlternatesOnEnd();

			long playlistIndex = pentry.getNextPlaylistIndex();
			long playlistTime = pentry.getNextPlaylistDvrTime();

			DvrChunkSpan lastSpan = null;

			for (Object spang : totalSpans)
			{
				if (logSpans)
				{
					String msg = String.format(FileChunk.getChars(17 + 77, ""), context, playlistIndex, playlistTime);
					logMessage(msg);
				}

				if (spang instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) spang;
					lastSpan = span;

					if (logSpans)
					{
						String msg = String.format(FileChunk.getChars(48 - 30, ""), context, span);
						logMessage(msg);
					}

					// append to pentry with appropriate index
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(dvrStreamType, (int) span.startIndex);
					if (entry == null)
					{
						// if it's been deleted then don't add the alignment
						String msg = String.format(Base64.copyValueOf("", 58 + 40), context, span);
						logMessage(msg);
						continue;
					}

					// offset between the playlist time and the chunk base
					long offset = playlistTime - entry.getStartTimecode();

					if (logSpans)
					{
						String msg = String.format(Base64.copyValueOf("", 25 * 9), context, playlistTime, entry,
								playlistIndex, span.startIndex, span.endIndex, offset);
						logMessage(msg);
					}

					pentry.addSpan(playlistIndex, span.startIndex, playlistTime, offset);
					playlistTime += span.duration;
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else if (spang instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) spang;

					if (logSpans)
					{
						String msg = String.format(FileChunk.getChars(-4 - -18, ""), context, gap);
						logMessage(msg);
					}

					// walk through each time check looking for the alternate entry
					// then walk back through finding all the indexes for the
					// alternate bitrate
					DvrMbrAlternateEntry alternate;
					DvrManifestEntry gapEntry;
					long lastGap = gap.startTime;

					do
					{
						// the remaining gap is too small for another alternate
						if (lastGap + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								String msg = String.format(Base64.copyValueOf("", 24 - 23), context, lastGap, gap.endTime);
								logMessage(msg);
							}

							break;
						}

						alternate = findAlternateEntry(dvrStreamType, lastGap, gap.timeScale, bitrate);

						if (logSpans)
						{
							String msg = String.format(FileChunk.getChars(53 * 35, ""), context, lastGap, alternate);
							logMessage(msg);
						}

						// make sure we have an alternate
						if (alternate == null || alternate.entry == null || alternate.store == null)
							break;

						gapEntry = alternate.entry;

						// offset between the playlist time and the chunk base
						long offset = playlistTime - gapEntry.getStartTimecode();

						if (logSpans)
						{
							String msg = String.format(Base64.copyValueOf("", 43 * 27), context, playlistTime, playlistIndex, -gapEntry.getIndex(),
									offset);
							logMessage(msg);
						}

						pentry.addGaps(playlistIndex, alternate, -gapEntry.getIndex(), playlistTime, offset);

						// increment to next alternate source
						lastGap += gapEntry.getDuration();
						playlistTime += gapEntry.getDuration();

						playlistIndex++;

						// stop once the next alternate won't fit or less than a third of this one's duration remains
					}
					while ((lastGap + minimumGapSize <= gap.endTime) && ((lastGap + (gapEntry.getDuration() / 3)) <= gap.endTime));

				}
			}

			if (logSpans)
			{
				String msg = String.format(FileChunk.getChars(45 - -19, ""), context, pentry);
				logMessage(msg);
			}

			pentry.markLastAlignment(playlistIndex, playlistTime, lastSpan);

			// keep track of the index and dvr time
			playlistAlignment.add(pentry);
		}
	}

	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
	}
}
