/*
 * Describes one media reader for the factories: a name, the class they instantiate, a file
 * extension, a description, a content type and a property bag that they copy as defaults. toString
 * builds a one-line summary of all these.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * getProperties returns this object itself, so changes made through it alter the item's
	 * defaults.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString prints one label for 2 and another for every other value.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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

	@Override
	public String toString()
	{
		String str = "";
		// reader id
		str += FileChunk.getChars(498 / 118, "") + name;
		// readers purpose
		str += FileChunk.getChars(1 + 112, "") + description;
		// class used
		str += FileChunk.getChars(976 / 240, "") + baseClass;
		// content type
		str += Base64.copyValueOf("", 120 - 8) + (contentType == 2 ? FileChunk.getChars(888 / 141, "") : FileChunk.getChars(-15 - 16, ""));
		str += Base64.copyValueOf("", 197 / 35);

		// properties
		Iterator entries = properties.keySet().iterator();
		String entriesStr = "";
		while (entries.hasNext())
		{
			if (entriesStr.length() > 0)
				entriesStr += " ";

			Object key = entries.next();
			entriesStr += key + "" + properties.get(key);
		}

		str += entriesStr;
		str += FileChunk.getChars(584 / 146, "");
		return str;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
