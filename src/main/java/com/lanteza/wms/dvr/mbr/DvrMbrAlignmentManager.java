/*
 * Process-wide registry that builds a multi bitrate playlist alignment the first time a set of
 * stores is requested and returns the same object afterwards. Requests are keyed by a string
 * naming the stores in bitrate order. All map access is synchronized on the map itself.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// keeps one playlist alignment per set of DVR stores that are played together (multi bitrate)
public class DvrMbrAlignmentManager
{
	/**
	 * Created lazily in the synchronized getInstance, so there is one manager per class loader.
	 */
	private static DvrMbrAlignmentManager instance = null;

	private final Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static synchronized DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
			instance = new DvrMbrAlignmentManager();
		return instance;
	}

	// the id names the stores in their order (lowest bitrate first)
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		StringBuilder id = new StringBuilder();
		// A null collection gives the empty id and null stores are skipped: stores with context
		// strings a and b give "a|b".
		if (stores == null)
			return id.toString();
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (id.length() > 0)
				id.append('|');
			id.append(store.getContextStr());
		}
		return id.toString();
	}

	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId)
	{
		if (alignmentId == null)
			return null;
		synchronized(this.alignments)
		{
			return this.alignments.get(alignmentId);
		}
	}

	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		if (bitRates == null || stores == null || stores.isEmpty() || bitRates.size() != stores.size())
			return null;

		// same order as the alignment keeps its stores: by bitrate
		TreeMap<Long, IDvrStreamStore> ordered = new TreeMap<Long, IDvrStreamStore>();
		// When two entries share a bitrate, only the later store is kept, so the id then names
		// fewer stores than were passed.
		for (int i = 0; i < bitRates.size(); i++)
			ordered.put(bitRates.get(i), stores.get(i));
		String id = determineId(ordered.values());
		synchronized(this.alignments)
		{
			IDvrMbrPlaylistAlignment alignment = this.alignments.get(id);
			// Building and resolving happen inside the lock, so concurrent callers for the same
			// set wait and share one alignment. Later lookups only hit if newAlignment.getId()
			// equals the id built here.
			if (alignment == null)
			{
				DvrMbrSimplePlaylistAlignment newAlignment = new DvrMbrSimplePlaylistAlignment(bitRates, stores);
				new DvrMbrSimpleAlignmentResolver(newAlignment).createAlignment();
				this.alignments.put(newAlignment.getId(), newAlignment);
				alignment = newAlignment;
			}
			return alignment;
		}
	}
}
