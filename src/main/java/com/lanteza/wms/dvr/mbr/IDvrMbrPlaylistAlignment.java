/*
 * Alignment of several DVR stores played together, keyed by bitrate. It gives each bitrate's store
 * and entry, and maps a store plus a playlist index or time to a DvrMbrAlignedEntry. The manager
 * caches instances under getId, so that id must stay fixed once the alignment is registered.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();
	public WMSProperties getProperties();
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);
	public int getMinimumGapSize();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long searchTime);
}
