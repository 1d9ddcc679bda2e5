/*
 * Definition of a live packetizer. Name and base class are fixed at construction, and the
 * description defaults to empty. LiveStreamPacketizerBase.init copies this properties set into
 * each packetizer, along with the repeater flag, which turns off that packetizer's stream timeout.
 * The repeater player and receiver class names stay null until set.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = "";
	private WMSProperties properties = new WMSProperties();
	private boolean isRepeater = false;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;

	public LiveStreamPacketizerItem(String name, String baseClass)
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

	public boolean isRepeater()
	{
		return this.isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return this.liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return this.liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
}
