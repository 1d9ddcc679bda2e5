/*
 * Answers time-map queries from the recorded entries of this channel. getTimeMap gathers their
 * records in stored order. findRecord walks that list from the newest record back. Each record's
 * span is measured in DVR time and laid onto the requested scale. A span ends where the next newer
 * record begins, and the newest one ends at the parent's recorded end time. containsTime and toDvr
 * both rest on that search, and the parent is read on every call.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

// the channel (998) of time map entries: each maps a DVR time to the packet and UTC time of a recording session
public class DvrTimeMapChannelManifest extends DvrChannelManifest implements IDvrTimeMap
{
	private DvrManifestBase parent;

	public DvrTimeMapChannelManifest(DvrManifestBase parent)
	{
		super(998, false, 10, 2);
		this.parent = parent;
	}

	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		for (DvrManifestEntry entry : getRecordedEntries())
		{
			// Every recorded entry in this channel is cast to DvrManifestTimeMapEntry, so any
			// other entry type throws ClassCastException; entries without a mapping are skipped.
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			if (record != null)
				records.add(record);
		}
		return records;
	}

	// the record whose span (up to the next record or the end of the recording) holds the time
	private final TimeMapRecord findRecord(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		List<TimeMapRecord> records = getTimeMap();
		// With no parent, the newest span has no end, so any time at or after its start matches.
		long spanEndDvr = (this.parent == null) ? Long.MAX_VALUE : this.parent.getRecordedEndTime();
		for (int i = records.size() - 1; i >= 0; i--)
		{
			TimeMapRecord record = records.get(i);
			long start = record.getTime(timeScale);
			// The span length comes from DVR time and is added to the start in the asked scale: a
			// record at dvr 5000 and utc 1000000, with the next record at dvr 8000, covers utc
			// 1000000 up to 1003000.
			long end = (spanEndDvr == Long.MAX_VALUE) ? Long.MAX_VALUE : start + (spanEndDvr - record.dvrTime);
			if (time >= start && time < end)
				return record;
			// The next older record's span stops where this one begins.
			spanEndDvr = record.dvrTime;
		}
		return null;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			DvrManifestEntry first = getFirstEntry();
			// DVR time needs no record lookup; it only has to lie between the first entry's start
			// and the parent's recorded end.
			return first != null && time >= first.getStartTimecode() && (this.parent == null || time < this.parent.getRecordedEndTime());
		}
		return findRecord(time, timeScale) != null;
	}

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;

		TimeMapRecord record = findRecord(time, timeScale);
		if (record == null)
		{
			// outside every span: use the latest record that starts before the time, else the first one
			List<TimeMapRecord> records = getTimeMap();
			for (TimeMapRecord r : records)
			{
				if (r.getTime(timeScale) <= time)
					record = r;
			}
			if (record == null)
				return records.isEmpty() ? time : records.get(0).dvrTime;
		}
		// A record at dvr 5000 and packet 200 maps packet 700 to 5500; a fallback record extends
		// the same offset past its own span.
		return record.dvrTime + (time - record.getTime(timeScale));
	}
}
