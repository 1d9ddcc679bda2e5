/*
 * Exposes a channel's manifest entries keyed by integer index.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
}
