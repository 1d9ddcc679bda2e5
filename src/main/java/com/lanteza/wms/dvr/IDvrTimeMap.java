/*
 * Time map of a recording. DvrTimeMapChannelManifest implements it, and DvrTimeScaleUtils uses
 * toDvr to turn packet or UTC times into DVR time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
	@SuppressWarnings("rawtypes")
	public List getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getLastRecordedEntry();
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
