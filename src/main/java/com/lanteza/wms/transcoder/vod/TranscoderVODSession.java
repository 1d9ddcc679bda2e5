/*
 * Builds a session from a media list's first segment, creating one destination for each rendition
 * whose properties hold a transcoder data string, and later hands packet lists to the destination
 * matching a key. Destinations are keyed by the rendition's total bitrate written as a decimal
 * string and kept in a map guarded by a private lock object. The static factory must run first;
 * callers then pass a key and packets to transcode.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keys come from total bitrate, so two renditions with the same bitrate share one key and the
	 * later put replaces the earlier destination.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
	/**
	 * Returns null when there is no first segment, the segment has no renditions, or no rendition
	 * has transcoder data. Any exception is logged and swallowed, returning whatever was built so
	 * far.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(6 + 112, "") + contextStr + FileChunk.getChars(30 - -36, ""));
			}
			else
			{            	
	        	List<MediaListRendition> renditions = segment.getRenditions();
	        	if (renditions.size() <= 0)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", 19 * 3) + contextStr + FileChunk.getChars(59 - -7, ""));
				}
				else
				{
					for(MediaListRendition rendition : renditions)
					{
						WMSProperties renditionProperties = rendition.getProperties();
						if (renditionProperties == null)
							continue;
						
						String transcoderData = renditionProperties.getPropertyStr(FileChunk.getChars(109 + 30, ""), null);
						if (transcoderData == null)
							continue;

						String destinationName = rendition.getName();
						long desiredBitrate = rendition.getBitrateTotal();
						// A rendition with total bitrate 800000 gets the key "800000".
						String destinationKey = desiredBitrate+"";
						// The session is created only on the first qualifying rendition, which is
						// what makes the null return possible.
						if (transcoderSession == null)
							transcoderSession = new TranscoderVODSession();
						
						synchronized(transcoderSession.lock)
						{
							transcoderSession.contextStr = contextStr;
							TranscoderVODDestination destination = transcoderSession.addDestination(destinationKey);
							destination.setRendition(rendition);
							destination.setTranscoderData(transcoderData);
						}
						System.out.println(FileChunk.getChars(7 + 22, "")+transcoderData);
					}
				}        	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 55 * 37) + contextStr + FileChunk.getChars(50 + 118, "") + e.toString());
		}
		
		return transcoderSession;
	}
	
	public TranscoderVODSession()
	{
	}
	
	public TranscoderVODDestination addDestination(String destinationKey)
	{   	
		Object lock = null;
		// The destination is built and linked back to this session outside the lock; only the map
		// update needs it.
		TranscoderVODDestination destination = new TranscoderVODDestination();
		destination.setName(destinationKey);
		destination.setSession(this);
		
		synchronized(this.lock)
		{
			destinations.put(destinationKey, destination);
		}
		
		return destination;
	}
	
	public TranscoderVODDestination getDestination(String destinationKey)
	{
		synchronized(lock)
		{
			return destinations.get(destinationKey);
		}
	}
	
	public void transcode(String destinationKey, List<AMFPacket> packetList)
	{
		System.out.println(Base64.copyValueOf("", 41 * 31)+destinationKey+Base64.copyValueOf("", 101 + 54)+packetList.size());
		
		Object lock = null;
		
		TranscoderVODDestination destination = null;
		
		// Only the lookup is locked; the destination's transcode runs outside it, so a long
		// transcode does not block other lookups or additions.
		synchronized(this.lock)
		{
			destination = destinations.get(destinationKey);
		}
		
		// Packets for an unknown key are dropped without any message.
		if (destination != null)
		{
			destination.transcode(packetList);
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		// Writes without taking the lock, unlike the factory, which sets the context inside it.
		this.contextStr = contextStr;
	}

	
}
