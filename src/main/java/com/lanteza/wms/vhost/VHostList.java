/*
 * Keeps the virtual-host items keyed by name, plus a list of listeners that hear about item
 * create, update and destroy events. reloadConfig does a mark-and-sweep pass: clearVisited resets
 * every item's flag, loadConfig reads the configured vhosts file, and removeUnvisited destroys
 * whatever the load did not mark. Both collections are guarded by locking on the collection
 * itself. Notifications run on a copy of the listener list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	/**
	 * Item name to item. Every access in this class synchronizes on this map, and callers of
	 * getVHostMap must do the same.
	 */
	private Map<String, VHostItem> vHostItemMap = new HashMap<String, VHostItem>();
	/**
	 * Listeners are added and removed under this list's lock and are called only from copies of
	 * it.
	 */
	private List<IVHostItemNotify> vHostItemListeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String vHostsXMLURL = Bootstrap.getVHostsXMLURL();
		
		// With no URL nothing is loaded, so a following removeUnvisited in reloadConfig destroys
		// every item.
		if (vHostsXMLURL != null)
			VHostListUtils.loadConfigFile(this, vHostsXMLURL);
		else
			System.out.println(FileChunk.getChars(792 / 212, ""));
	}
	
	/**
	 * Order matters: flags must be cleared before the load so that only items touched by this load
	 * stay visited. Without the clear, items left over from earlier loads would survive.
	 */
	public void reloadConfig()
	{
		clearVisited();		
		loadConfig();
		removeUnvisited();
	}

	private final void clearVisited()
	{
		synchronized (vHostItemMap)
		{
			for (VHostItem vhi : vHostItemMap.values())
			{
				vhi.setVisited(false);
			}

		}
	}

	// destroys every item that was not visited by the last config load
	private final void removeUnvisited()
	{
		synchronized (vHostItemMap)
		{
			// The keys are copied first because removing from the map while iterating its key set
			// would throw ConcurrentModificationException.
			List<String> vhostNames = new ArrayList<String>(vHostItemMap.keySet());
			for (String vHostName : vhostNames)
			{
				VHostItem vhi = vHostItemMap.get(vHostName);
				if (!vhi.isVisited())
				{
					// Listeners are told before removal, while the map lock is still held, so
					// during the callback the item is still in the map.
					notifyVHostItemDestroy(vhi);
					vHostItemMap.remove(vHostName);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so iteration must synchronize on it.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostItemMap;
	}

	public void addVHostItemListener(IVHostItemNotify vhi)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.add(vhi);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify vhi)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.remove(vhi);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhi)
	{
		ArrayList<IVHostItemNotify> notifiers = null;
		
		synchronized(vHostItemListeners)
		{
			// Listeners are called on a copy, outside the lock, so a callback can add or remove
			// listeners without a ConcurrentModificationException.
			notifiers = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify notifier : notifiers)
		{
			notifier.onVHostItemCreate(vhi);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhi)
	{
		ArrayList<IVHostItemNotify> notifiers = null;
		
		synchronized(vHostItemListeners)
		{
			notifiers = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify notifier : notifiers)
		{
			notifier.onVHostItemUpdate(vhi);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhi)
	{
		ArrayList<IVHostItemNotify> notifiers = null;
		
		synchronized(vHostItemListeners)
		{
			notifiers = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify notifier : notifiers)
		{
			notifier.onVHostItemDestroy(vhi);
		}
	}

	public List<String> getVHostNames()
	{
		synchronized(vHostItemMap)
		{
			return new ArrayList<String>(vHostItemMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized(vHostItemMap)
		{
			return new ArrayList<VHostItem>(vHostItemMap.values());
		}
	}
}
