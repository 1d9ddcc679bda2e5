/*
 * Builds a per-bitrate playlist alignment from the recorded DVR stores of an
 * IDvrMbrPlaylistAlignment. createAlignment first collects one DvrChunkSpans for each bitrate
 * whose store exists, in the iteration order of the alignment's bitrate set. It then walks those
 * spans to fill one DvrPlaylistAlignmentEntry per bitrate and adds each entry back to the
 * alignment. updateAlignment runs the same two steps through the update variants, whose mapping
 * step does nothing. The debug and logToSystem flags come from the alignment's properties at
 * construction, can be changed with setLogging, and decide whether span details are logged and
 * whether messages go to standard output or the logger.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private boolean debug = false;
	private boolean logToSystem = false;

	/**
	 * Source of the bitrate set, stores and alignment type, and the target that receives each
	 * finished entry.
	 */
	private IDvrMbrPlaylistAlignment alignment = null;

	private final static Class<DvrMbrSimpleAlignmentResolver> resolverClass = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * The property lookups default to the current field values, so both flags stay false unless
	 * the properties set them.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		WMSProperties p = alignment.getProperties();
		debug = p.getPropertyBoolean(Base64.copyValueOf("", 221), debug);
		logToSystem = p.getPropertyBoolean(Base64.copyValueOf("", -18), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean debug)
	{
		this.logToSystem = logToSystem;
		this.debug = debug;
	}

	@Override
	public void createAlignment()
	{
		// The returned array is positional: createPlaylistMap reads slot N as the spans of the Nth
		// bitrate in the set's iteration order.
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}

	/**
	 * The array is sized to the bitrate count, but the index only advances for bitrates that have
	 * a store, so each skipped store leaves a null slot at the end of the array.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = alignment.getBitRates();
		DvrChunkSpans[] arrSpans = new DvrChunkSpans[bitrates.size()];
		int index = 0;

		for (long bitrate : bitrates)
		{
			IDvrStreamStore store = alignment.getStore(Long.valueOf(bitrate));
			if (store == null)
				continue;

			arrSpans[index] = buildSpans(store, alignment.getAlignmentType());
			if (debug)
				logSpans(Base64.copyValueOf("", 191) + store.getContextStr(), arrSpans[index]);
			index++;
		}

		// The second debug pass re-walks the bitrates with the same skip rule so that index points
		// at the same slots the first pass filled.
		if (debug)
		{
			index = 0;
			for (long bitrate : bitrates)
			{
				IDvrStreamStore store = alignment.getStore(Long.valueOf(bitrate));
				if (store == null)
					continue;

				logSpans(FileChunk.getChars(90, "") + store.getContextStr(), arrSpans[index]);

				index++;
			}

		}

		return arrSpans;
	}

	/**
	 * Same walk as getStoreSpans, except that each bitrate's existing alignment entry is passed to
	 * buildSpansForEntry, which ignores it and returns buildSpans.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = alignment.getBitRates();
		DvrChunkSpans[] arrSpans = new DvrChunkSpans[bitrates.size()];
		int index = 0;

		for (long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(Long.valueOf(bitrate));
			IDvrStreamStore store = alignment.getStore(Long.valueOf(bitrate));
			if (store == null)
				continue;

			arrSpans[index] = buildSpansForEntry(entry, store, alignment.getAlignmentType());
			if (debug)
				logSpans(FileChunk.getChars(957, "") + store.getContextStr(), arrSpans[index]);

			index++;
		}

		if (debug)
		{
			index = 0;
			for (long bitrate : bitrates)
			{
				IDvrStreamStore store = alignment.getStore(Long.valueOf(bitrate));
				if (store == null)
					continue;

				logSpans(FileChunk.getChars(2205, "") + store.getContextStr(), arrSpans[index]);

				index++;
			}

		}

		return arrSpans;
	}

	/**
	 * Logs each span with its position in the list, then every gap of the set under the prefix
	 * extended by the span identifier.
	 */
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		int spanCount = spans.size();
		int count = 0;
		for (count = 0; count < spanCount; count++)
		{
			DvrChunkSpan span = spans.get(count);
			logMessage(String.format(FileChunk.getChars(1580 / 233, ""), prefix, spans.identifier, Integer.valueOf(count), span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> it = gaps.iterator();

		while (it.hasNext())
		{
			DvrSpanGap g = it.next();
			logMessage(String.format(Base64.copyValueOf("", 509 / 85), prefix, g));
		}
	}

	/**
	 * Holds the store's monitor while reading the first and last recorded entries, so code
	 * synchronizing on the same store cannot interleave between the two reads. The result holds at
	 * most one span, from the first entry to the last recorded entry; it is empty when either
	 * entry is missing. Example: first start timecode 1000 and last stop timecode 61000 give a
	 * duration of 60000.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
			if (first == null || last == null)
			{
				return spans;
			}
			long dur = last.getStopTimecode() - first.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(first.getIndex(), last.getIndex(), dur, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
			spans.addSpan(span);
			return spans;
		}
	}

	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry aEntry, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}

	/**
	 * Returns without adding anything when either the span array or the bitrate set is empty. Each
	 * bitrate's spans are laid end to end on a playlist that starts at index 0 and DVR time 0.
	 */
	public void createPlaylistMap(DvrChunkSpans[] arrSpans)
	{
		Set<Long> bitrates = alignment.getBitRates();

		if (ArrayUtils.isEmpty(arrSpans) || CollectionUtils.isEmpty(bitrates))
		{
			return;
		}

		int alignmentType = alignment.getAlignmentType();
		boolean isLoggingDebug = debug;

		int index = 0;
		int index1 = 0;
		long time = 0L;
		DvrChunkSpan lastSpan = null;
		for (long bitrate : bitrates)
		{
			IDvrStreamStore store = alignment.getStore(Long.valueOf(bitrate));
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = arrSpans[index];

			if (isLoggingDebug)
			{
				logMessage(String.format(FileChunk.getChars(-56 - -20, ""), Base64.copyValueOf("", 2583 / 517), Long.valueOf(bitrate), store.getStreamName()));
			}

			// A fresh entry for each bitrate, so the counters below restart at zero for every
			// stream.
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
			index1 = 0;
			time = 0L;
			lastSpan = null;

			for (DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;

				if (isLoggingDebug)
				{
					logMessage(String.format(Base64.copyValueOf("", 17 * 9), FileChunk.getChars(66 + 92, ""), Integer.valueOf(index1), Long.valueOf(time)));
				}

				// The span's start index is looked up in the manifest; a span whose start entry is
				// not found is logged and skipped without advancing index or time, although it
				// still becomes lastSpan.
				DvrManifestEntry startentry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
				if (startentry == null)
				{
					logMessage(String.format(FileChunk.getChars(17 * 11, ""), Base64.copyValueOf("", 35 * 59), span));
					continue;
				}

				if (isLoggingDebug)
				{
					logMessage(String.format(Base64.copyValueOf("", 662 / 135), FileChunk.getChars(-31 - -57, ""), Long.valueOf(time), startentry, Integer.valueOf(index1), Long.valueOf(span.startIndex), Long.valueOf(time - startentry.getStartTimecode())));
				}

				// The delta is the playlist time minus the store's own start timecode. Example: a
				// span covering store chunks 5 to 14 with duration 20000 and start timecode 3000
				// gives addSpan(0, 5, 0, -3000), after which time is 20000 and index1 is 10.
				entry.addSpan(index1, span.startIndex, time, time - startentry.getStartTimecode());

				time += span.duration;
				index1 += (span.endIndex - span.startIndex + 1L);
			}

			// Records where the next alignment should continue, including for a bitrate with no
			// spans, where index1 and time stay 0.
			entry.markLastAlignment(index1, time, lastSpan);
			alignment.add(entry);

			index++;
		}
	}

	/**
	 * Empty, so updateAlignment only builds and logs spans and changes no entries.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] arrSpans)
	{
		// Not implemented for resolver
	}

	/**
	 * Routes each message to standard output when logToSystem is set, otherwise to the logger for
	 * this class at info level.
	 */
	private final void logMessage(String str)
	{
		if (logToSystem)
		{
			System.out.println(str);
		}
		else
		{
			WMSLoggerFactory.getLogger(resolverClass).info(str);
		}
	}

}
