/*
 * Keeps streamer definitions by name in a map, alongside a separate list of names for their order.
 * The getters hand out the collections themselves, which is the only way entries get added.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return this.httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return this.order;
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return this.httpStreamerDefs.containsKey(name);
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return this.httpStreamerDefs.get(name);
	}
}
