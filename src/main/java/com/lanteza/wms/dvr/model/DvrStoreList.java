/*
 * Keeps store definitions in a map keyed by name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

// the DVR store definitions of a virtual host, by name
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, and with no add method here, definitions are put through this map.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return this.dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return this.dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return this.dvrStoreDefs.containsKey(name);
	}
}
