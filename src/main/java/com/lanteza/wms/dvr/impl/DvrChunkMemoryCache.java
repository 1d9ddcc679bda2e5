/*
 * Holds up to 30 chunks in memory, keyed by the type and index of their manifest entry, and drops
 * the one least recently added or read once a 31st arrives. addToCache and retrieveRawChunk share
 * one map and lock it, and init keeps no state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

// keeps the chunks of a DVR store that were last added or used in memory, by type and index, so that they are found before the store is read
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	private static final int MAX_CHUNKS = 30;

	/**
	 * In access order (the true flag), so a get moves its entry to the end and eviction takes the
	 * least recently used one, not the oldest inserted.
	 */
	protected Map<Long, DvrChunk> chunks = new LinkedHashMap<Long, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		// Runs after each put, so the map never holds more than MAX_CHUNKS entries.
		protected boolean removeEldestEntry(Map.Entry<Long, DvrChunk> eldest)
		{
			return size() > MAX_CHUNKS;
		}
	};

	public void init(IDvrStreamStore store)
	{
	}

	private static Long key(DvrManifestChunkEntry entry)
	{
		// The type goes in the high 32 bits and the index in the low 32. The mask keeps a negative
		// index from sign-extending over the type; for example, type 9 with index -1 gives
		// 0x00000009FFFFFFFF.
		return Long.valueOf(((long)entry.getType() << 32) | (entry.getIndex() & 0xFFFFFFFFL));
	}

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		synchronized(this.chunks)
		{
			this.chunks.put(key(entry), chunk);
		}
	}

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		// Reads lock too, because a get in an access-ordered map reorders it.
		synchronized(this.chunks)
		{
			return this.chunks.get(key(entry));
		}
	}
}
