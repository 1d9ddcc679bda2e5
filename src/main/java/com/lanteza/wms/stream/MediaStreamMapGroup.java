/*
 * Holds a named, numbered group of stream names with an optional media list and properties that
 * can be created on demand. The member set is guarded by synchronizing on it, and each mutation
 * clears a cached string that toHashString rebuilds from the group name and the sorted members.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private Set<String> names = new HashSet<String>();
	private String name = Base64.copyValueOf("", 115 - 107);
	private long id = -1;
	/**
	 * A null value means the cached string is stale and must be rebuilt.
	 */
	private String hashCache = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	
	public MediaStreamMapGroup()
	{		
	}
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(name);
		}
	}
	
	public boolean addAll(Collection<String> names)
	{
		synchronized(this.names)
		{
			hashCache = null;
			return this.names.addAll(names);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}
	
	
	public void addNamesToSet(Set<String> out)
	{
		synchronized(names)
		{
			out.addAll(names);
		}
	}
	
	/**
	 * The caller gets a copy, so changing it does not affect the group.
	 */
	public Set<String> getNames()
	{
		Set<String> clone = new HashSet<String>();
		
		synchronized(names)
		{
			clone.addAll(names);
		}
		
		return clone;
	}
	
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashCache != null)
				return hashCache;
		}
	
		// Example: group "g" with members {"b","a"} gives "|g|a|b|"; sorting makes equal member
		// sets give equal strings whatever the set's iteration order.
		String hash = "|" + name + "|";
		
		List<String> clone = new ArrayList<String>();
		
		// The sorted copy and the stored cache are produced under the names lock, so a concurrent
		// add or remove cannot interleave with the rebuild.
		synchronized(names)
		{
			clone.addAll(names);
			Collections.sort(clone);
			
			for(String name : clone)
			{
				hash += name + "|";
			}
			
			hashCache = hash;
		}
		
		return hash;
	}
	


	public String getName()
	{
		return name;
	}




	public void setName(String name)
	{
		this.name = name;
	}




	public long getId()
	{
		return id;
	}




	public void setId(long id)
	{
		this.id = id;
	}




	public MediaList getMediaList()
	{
		return mediaList;
	}




	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public WMSProperties getProperties(boolean createIfNull)
	{
		// Properties are created only on request, so getProperties() may return null until this is
		// called with true.
		if (createIfNull && properties == null)
			properties = new WMSProperties();
		
		return properties;
	}
}
