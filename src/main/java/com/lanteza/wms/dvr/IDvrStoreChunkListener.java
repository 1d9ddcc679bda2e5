/*
 * Hooks called before and after a chunk is added to a store and around purges; the post-purge call
 * also gets the removed entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> removedEntries);
}
