/*
 * Registry of de-packetizer items by name; each access locks the map, so loading and lookup can
 * run on different threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	// kept in load order: the first de-packetizer that can handle a track wins
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public RTPDePacketizerItem getDePacketizerItem(String name)
	{
		synchronized(dePacketizerItems)
		{
			return dePacketizerItems.get(name);
		}
	}

	public List<String> getDePacketizerItemNames()
	{
		synchronized(dePacketizerItems)
		{
			// Returns a copy, so callers can iterate without holding the lock while others put.
			return new ArrayList<String>(dePacketizerItems.keySet());
		}
	}

	public boolean exists(String name)
	{
		synchronized(dePacketizerItems)
		{
			return dePacketizerItems.containsKey(name);
		}
	}

	public void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		synchronized(dePacketizerItems)
		{
			// Putting an existing name replaces its item but keeps its first position in the
			// order.
			dePacketizerItems.put(name, dePacketizerItem);
		}
	}
}
