/*
 * Plain result holder for the alignment lookups: the store and index asked for, the store and
 * store index actually used, and a delta.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

// where a request (store + playlist index or time) lands after multi bitrate alignment
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestStore;
	public long requestIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestStore, long requestIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestStore = requestStore;
		this.requestIndex = requestIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// Stores print by stream name, and a null store prints as null rather than throwing.
		return "{requestStore:" + (this.requestStore == null ? null : this.requestStore.getStreamName()) + " requestIndex:" + this.requestIndex
			+ " actualStore:" + (this.actualStore == null ? null : this.actualStore.getStreamName()) + " actualStoreIndex:" + this.actualStoreIndex + " delta:" + this.delta + "}";
	}
}
