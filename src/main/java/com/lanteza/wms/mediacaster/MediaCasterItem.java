/*
 * Describes one kind of media caster: its name, description and stream type, the class name that
 * MediaCasterFactory creates, a connection timeout, a keep-alive time, and a property set that
 * MediaCaster.init copies into each caster. Static helpers build and parse id strings that join a
 * type and id with a stream key, and toString puts all fields and properties on one line.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * getProperties hands back this object itself, so changes made through it change this
	 * definition.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both times default to 2000, and getConnectionTimeout is the value MediaCaster.getIdleTimeout
	 * returns.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Class name passed to Class.forName by MediaCasterFactory.
	 */
	private String baseClass = "";
	
	
	public MediaCasterItem(String name,String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	
	public static String getIdString(String key, String type, String id)
	{
		String idStr = key;
		// When both type and id are null the key comes back unchanged; otherwise type, id and key
		// are joined in that order, and a null type or id appears as the text null.
		if (type != null || id != null)
			idStr = ""+type+""+id+""+key;
		return idStr;
	}
	
	public static MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId mediaCasterStreamId = new MediaCasterStreamId();
		
		if (idStr.startsWith(""))
		{
			int ndx = idStr.indexOf("");
			mediaCasterStreamId.name = idStr.substring(ndx+1);
			String idstr = idStr.substring(1, ndx);
			String[] idParts = idstr.split(Base64.copyValueOf("", 23 * 47));
			// With two or more parts, the first becomes liveStreamPacketizer and the second
			// liveStreamRepeater, and any more are ignored; with fewer, both keep the values
			// MediaCasterStreamId starts with.
			if (idParts.length >= 2)
			{ 
				mediaCasterStreamId.liveStreamPacketizer = idParts[0];
				mediaCasterStreamId.liveStreamRepeater = idParts[1];
			}
		}
		else
		{
			mediaCasterStreamId.name = idStr;
		}
		
		return mediaCasterStreamId;
	}

	/**
	 * Gives idString back unchanged in this class.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Field values are added in the order name, description, baseClass, streamType,
		// connectionTimeout and keepAliveTime, with text from helper calls between them.
		sb.append(FileChunk.getChars(7 * 35, ""));
		sb.append(name);
		sb.append(Base64.copyValueOf("", 17 * 31));
		sb.append(description);
		sb.append(FileChunk.getChars(-48 - 37, ""));
		sb.append(baseClass);
		sb.append(Base64.copyValueOf("", 690 / 164));
		sb.append(streamType);
		sb.append(FileChunk.getChars(739 / 203, ""));
		sb.append(connectionTimeout);
		sb.append(Base64.copyValueOf("", 23 * 25));
		sb.append(keepAliveTime);
		sb.append(FileChunk.getChars(47 + 22, ""));

		// Properties follow in keySet order, each key followed by its value and a single space
		// between pairs; each key is cast to String, so a key of any other type throws
		// ClassCastException.
		Set propKeys = properties.keySet();
		StringBuilder propStr = new StringBuilder();
		for(Object key: propKeys)
		{
			if (propStr.length() > 0)
				propStr.append(" ");
			propStr.append((String)key);
			propStr.append("");
			propStr.append(properties.get(key));
		}
		
		sb.append(propStr);
		sb.append(Base64.copyValueOf("", -40 - -29));
		return sb.toString();
	}	

}
