/*
 * Describes a media writer by name and base class name, with a description that starts empty, an
 * optional file extension and a property map, all changed through setters. toString joins the
 * name, description and base class with fixed text pieces, then appends the properties as one
 * space-separated run.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null; 
	/**
	 * Created with the item, so the property accessors work without a null check; getProperties
	 * hands out this same map, so changes made through it show up in toString and getProperty.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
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
	
	public void setProperty(String key, String value)	{   properties.setProperty(key,value);	}

	public void clearProperty(String key) {   properties.remove(key);  }

	public String getProperty(String key)   {	return properties.getPropertyStr(key);  }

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
	
	public String toString()
	{
		String listStr = "";
		
		listStr += Base64.copyValueOf("", 805 / 127) + name;
		listStr += FileChunk.getChars(255 / 64, "") + description;
		listStr += Base64.copyValueOf("", 18 - 30) + baseClass;
		listStr += FileChunk.getChars(-67 + 122, "");
		
		String propsStr = "";
		// A space goes in only once propsStr is non-empty, so entries are separated without a
		// leading space, and an empty map adds nothing before the closing text.
		for (String key : properties.keySet())
		{
			if(propsStr.length() > 0)
			{
				propsStr += " ";
			}

			propsStr += key + "" + properties.get(key);			
		}
		
		return listStr + propsStr + FileChunk.getChars(24 - -28, "");
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	
	

}
