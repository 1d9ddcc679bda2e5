/*
 * Holds one virtual host entry's name, config directory, connection limit, visited flag and
 * properties, and renders them as one string. reset returns each field to a default so a reload
 * can refill an item that already sits in the map, which is how VHostListUtils reuses items.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class VHostItem
{
	private String name = Base64.copyValueOf("", -34 - 34);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * Cleared by reset and set to true by the config loader when it reads an entry for this item.
	 */
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		name = FileChunk.getChars(23 * 7, "");
		configDir = "";
		// The properties are cleared in place rather than replaced, so a reference taken earlier
		// from getProperties sees the empty bag.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	/**
	 * Writes labelled name, config directory and connection limit, then the properties as
	 * name-value pairs separated by single spaces, with no pairs when the bag is empty.
	 */
	public String toString()
	{
		String ret = "";
		ret = ret + FileChunk.getChars(-15 - 36, "") + name;
		ret = ret + FileChunk.getChars(-26 - -11, "") + configDir;
		ret = ret + FileChunk.getChars(-53 - 52, "") + connectionLimit;
		ret = ret + Base64.copyValueOf("", 33 * 15);

		String sProperties = "";
		Iterator<String> it = properties.keySet().iterator();
		while(it.hasNext())
		{
			String sName = it.next();
			if (sProperties.length() > 0)
			{
				sProperties += " ";
			}
			sProperties += sName + "" + properties.get(sName);
		}

		ret = ret + sProperties;
		ret = ret + FileChunk.getChars(-29 - -28, "");

		return ret;
	}
}
