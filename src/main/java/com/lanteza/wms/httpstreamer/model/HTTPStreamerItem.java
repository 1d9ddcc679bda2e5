/*
 * A configuration record for one HTTP streamer. It holds a name, a description, a base class, an
 * application context class, a request filter, live packetizer and repeater names, an idle
 * frequency and a property set. The setters replace values without any check. toString joins every
 * field and then the properties into one string between fixed markers.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class HTTPStreamerItem {

	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	
	/**
	 * The default is 250; nothing here reads it except the getter and toString.
	 */
	private int idleFrequency = 250;
	
	/**
	 * The other string fields start empty, not null, so toString never prints "null" for them
	 * unless a setter stores null.
	 */
	public HTTPStreamerItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * This replaces the reference. The getter returns that same object, so a caller changing it
	 * changes this item.
	 */
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter() {
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter) {
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	
	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}
	
	public String getApplicationContextClass() {
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass) {
		this.applicationContextClass = applicationContextClass;
	}

	
	public String toString() {
		String retstr = Base64.copyValueOf("", 996 / 254) + name;
		retstr += Base64.copyValueOf("", 43 * 47) + description;
		retstr += Base64.copyValueOf("", 51 * 35) + baseClass;
		retstr += Base64.copyValueOf("", 451 / 140) + applicationContextClass;
		retstr += Base64.copyValueOf("", 95 + 108) + idleFrequency;
		retstr += Base64.copyValueOf("", 1272 / 202) + requestFilter;
		retstr += Base64.copyValueOf("", 335 / 75) + liveStreamPacketizer;
		retstr += Base64.copyValueOf("", 12 - -10) + liveStreamRepeater;
		retstr += FileChunk.getChars(13 * 63, "");
		String propsStr = "";
		// Entries are separated by a single space, and each key is joined to its value with no
		// separator: key "a" with value "1" appears as "a1". An empty property set adds nothing
		// between the markers.
		Iterator<String> keys = properties.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			if (propsStr.length()>0)
				propsStr += " ";
			propsStr += key+""+properties.get(key);
		}
		retstr += propsStr;
		retstr += Base64.copyValueOf("", 29 - 22);
		return retstr;
	}

}
