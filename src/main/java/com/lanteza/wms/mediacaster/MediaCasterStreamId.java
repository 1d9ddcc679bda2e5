/*
 * Plain holder for a stream name plus packetizer and repeater strings, with a toString that joins
 * all three between fixed labels.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public MediaCasterStreamId()
	{
		
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	@Override
	public String toString()
	{
		// String concatenation prints any unset field as "null".
		String str = FileChunk.getChars(45*37,"")+name+FileChunk.getChars(726/171,"")+liveStreamPacketizer+Base64.copyValueOf("",96+107)+liveStreamRepeater+"";
		return str;
	}
}
