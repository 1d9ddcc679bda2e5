/*
 * Describes a named stream entry by base and play class names, a description and a WMSProperties
 * bag, and renders them as one string. The property methods forward to the bag, and getProperties
 * returns the bag itself, so changes through either path reach the same entries.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * The description starts empty and the properties start with no entries.
	 */
	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public void setProperty(String sName, String sValue)
	{
		properties.setProperty(sName, sValue);
	}

	/**
	 * Removes the key from the bag; an absent key is not an error.
	 */
	public void clearProperty(String sName)
	{
		properties.remove(sName);
	}

	public String getProperty(String sName)
	{
		return properties.getPropertyStr(sName);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Fixed labels precede each field, then the properties are written as name-value pairs in
	 * keySet iteration order, with no pairs at all when the bag is empty.
	 */
	public String toString()
	{
		String ret = "";
		ret = ret + Base64.copyValueOf("", 745 / 127) + name;
		ret = ret + Base64.copyValueOf("", 31 * 11) + description;
		ret = ret + FileChunk.getChars(124 + 69, "") + baseClass;
		ret = ret + FileChunk.getChars(27 * 9, "") + playClass;
		ret = ret + Base64.copyValueOf("", 26 + 57);

		String sProperties = "";
		Iterator<String> it = properties.keySet().iterator();
		while(it.hasNext())
		{
			String sName = it.next();
			// A space goes only before the second and later pairs, so there is no leading space.
			if (sProperties.length() > 0)
			{
				sProperties += " ";
			}
			sProperties += sName + "" + properties.get(sName);
		}

		ret = ret + sProperties;
		ret = ret + Base64.copyValueOf("", 37 * 15);

		return ret;
	}
}
