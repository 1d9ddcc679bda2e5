/*
 * Pairs a manifest entry with the store it came from. toString shows the store by stream name and
 * tolerates a null store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

// a manifest entry found in another bitrate's store
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return "{entry:" + this.entry + " store:" + (this.store == null ? null : this.store.getStreamName()) + "}";
	}
}
