/*
 * Live variant of the index that reads no file. It builds a MediaStreamDisconnected named after
 * the request. When the extension's content type is a media list, it turns the renditions of the
 * list's first segment into live index items. Items are kept both in a map keyed by bitrate string
 * for lookup and in a list in rendition order, and both are guarded by the map's monitor. open,
 * close and indexFile do nothing here, and getChunk, getPlaylistStr and getABSTData return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string, for example 800000 becomes "800000". A second
	 * rendition with the same bitrate replaces the first in this map while both remain in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Rendition order as parsed, guarded by the items monitor.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamParam1, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base init runs first so appInstance is set before getStreams() is called.
		super.init(appContext, httpStreamerSession, streamParam1, streamExt, streamName, playStart, playDuration);
			
	    MediaStreamMap streams = appInstance.getStreams();
	    // Gives getStream() an object carrying the requested name, extension and session.
	    stream = new MediaStreamDisconnected();
	    stream.init(streams, 0, new WMSProperties());
	    stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
	    stream.setHTTPStreamerSession(httpStreamerSession);

	    // content type 2 marks a media list (SMIL) source
	    if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
			
	}

	/**
	 * The method returns after a warning when the list is null, has no first segment, or has no
	 * renditions. Any exception is logged, and items added before the failure remain.
	 */
	public void indexPlaylist()
	{
		// Built from application name, instance name, extension and stream name, and used only in
		// log messages.
		String streamIndexName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf("", 27*51)+streamIndexName+Base64.copyValueOf("", 668/158));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(49*47, "")+streamIndexName+FileChunk.getChars(46+52, ""));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf("", -30 - 41)+streamIndexName+Base64.copyValueOf("", 33+19));
				return;
			}	
			
			// Skips renditions whose type is not 9 and those marked audio-only; each remaining
			// rendition becomes one item carrying its name and total bitrate.
			for(MediaListRendition rendition : renditions)
			{
				if (rendition.getType() != 9)
					continue;
				if (rendition.isWowzaAudioOnly())
					continue;

				String renditionName = rendition.getName();
				long renditionBitrate = rendition.getBitrateTotal();
				HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
				
				item.setStreamName(renditionName);
				item.setBitrate(renditionBitrate);
				
				synchronized(items)
				{
					items.put(renditionBitrate+"", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", 45*13)+streamIndexName+FileChunk.getChars(37*13, "")+e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		
	}
	
	public void close()
	{
		
	}
	
	public void open()
	{
		
	}
	
	/**
	 * Names as stored, in rendition order, with no alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : snapshotItems())
		{
			list.add(item.getStreamName());
		}
		return list;
	}

	/**
	 * Names whose adjustment returns null are dropped, so this list can be shorter than
	 * getBitrates() and then no longer lines up with it by position.
	 */
	public List<String> getStreamNames()
	{ 
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : snapshotItems())
		{
			String itemName = adjustStreamName(item.getStreamName());
			if (itemName != null)
				list.add(itemName);
		}
		return list;
	}

	/**
	 * Copies under the lock so callers iterate without holding it and without seeing items added
	 * meanwhile.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> list = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}

	/**
	 * Same order as getStreamNamesRaw, so position i in both lists describes the same item.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem item : snapshotItems())
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}
	
	/**
	 * The argument must match the key form exactly: "800000" finds the item and "800k" returns
	 * null. The result is also null when adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrate);
		}
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		return streamName;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkId, long timecode)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String streamPath)
	{
		return null;
	}
}
