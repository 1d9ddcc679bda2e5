/*
 * Holds one depacketizer's configuration: name, description, the class name the factory
 * instantiates, its properties and an optional created instance. toString renders all of these
 * plus each property key and value, separated by spaces.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	/**
	 * The factory merges these entries into a new map before configuring a depacketizer.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name,String baseClass)
	{
		this.name = name;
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
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Replaces the map reference, unlike RTPDePacketizerBase.setProperties, which merges.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		String outStr = ""+Base64.copyValueOf("", 54-(-59))+name;
		outStr += Base64.copyValueOf("", -30-(-27))+description;
		outStr += FileChunk.getChars(1364/218, "")+baseClass;
		outStr += Base64.copyValueOf("", 12+69)+instance;
		outStr += FileChunk.getChars(1312/196, "");
		String propStr = "";
		// Pairs are joined with a single space, and the first pair gets no leading space.
		for(String key:(Set<String>)properties.keySet())
		{
			if(propStr.length() > 0)
				propStr += ' ';
			propStr += key+""+properties.get(key);
		}
		outStr += propStr+Base64.copyValueOf("", 1256/253);
		
		return outStr;
	}
}
