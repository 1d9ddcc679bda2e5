/*
 * A named transcoder definition: the class to instantiate, a description, and the property set
 * that every transcoder built from it starts from.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = "";
	/**
	 * getProperties returns this set itself and there is no setter, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
