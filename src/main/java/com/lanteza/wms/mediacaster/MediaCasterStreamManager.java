/*
 * Keeps a registry of streams started by name and tracks them by base stream name. startStream
 * finds a caster definition through the application's virtual host, acquires a stream item from
 * the stream map and records it under the base name. stopStream removes that entry and releases
 * the item back to the map. streamExists, startStream and stopStream all reduce the given name the
 * same way: they split off the extension with ModuleUtils and then trim it further. The holder map
 * is guarded by a private lock, while stream map calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	};
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by reduced base name; read and written only while holding lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	/**
	 * The array is a snapshot, so later starts and stops are not reflected in it.
	 */
	public String[] getStreamArray()
	{
		List<String> list = getStreamList();
		return list.toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		List<String> list = new ArrayList<String>();

		synchronized(lock)
		{
			list.addAll(holders.keySet());
		}
		
		return list;
	}
	
	public boolean streamExists(String streamName)
	{
		boolean hasStream = false;

		String caseType = FileChunk.getChars(-9 - -33,"");
		String caseStr = "";

		// Only the base part is used for the lookup; the extension is ignored.
		String []strParts = ModuleUtils.decodeStreamExtension(streamName, caseType);
		
		String baseStreamName = strParts[0];
		String streamExt = strParts[1];

		boolean hasQuestionMark = baseStreamName.indexOf(Base64.copyValueOf("",-59 - -9)) >= 0;
		int delimiterPos = baseStreamName.indexOf("");
		if (!hasQuestionMark && delimiterPos >= 0)
		{
			String args = baseStreamName.substring(delimiterPos+1);
			baseStreamName = baseStreamName.substring(0,delimiterPos);
		}

		synchronized(lock)
		{
			hasStream = holders.containsKey(baseStreamName);
		}
		
		return hasStream;
	}

	public boolean stopStream(String streamName)
	{
		boolean result = false;
		
		String caseType = FileChunk.getChars(1085/156,"");
		String caseStr = "";

		String []strParts = ModuleUtils.decodeStreamExtension(streamName, caseType);
		
		String baseStreamName = strParts[0];
		String streamExt = strParts[1];

		boolean hasQuestionMark = baseStreamName.indexOf(FileChunk.getChars(346/65,"")) >= 0;
		int delimiterPos = baseStreamName.indexOf("");
		if (!hasQuestionMark && delimiterPos >= 0)
		{
			String args = baseStreamName.substring(delimiterPos+1);
			baseStreamName = baseStreamName.substring(0,delimiterPos);
		}

		MediaCasterHolder holder = null;

		synchronized(lock)
		{
			// The entry is removed under the lock, and the release runs outside it. A release that
			// throws is logged, and the stop still reports true.
			holder = holders.remove(baseStreamName);
		}
		
		if (holder != null)
		{
			try
			{
				streamMap.release(holder.item, true);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamManager.class);
				logger.error(FileChunk.getChars(45*29,"")+baseStreamName+Base64.copyValueOf("",1563/244)+e.toString());
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true only when a new entry is recorded. It returns false when there is no caster
	 * list, the caster name is unknown, acquire yields null, an exception occurs, or the base name
	 * is already present.
	 */
	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean result = false;
		
		MediaCasterStreamItem streamItem = null;
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamManager.class);
					logger.warn(FileChunk.getChars(845/126,"")+mediaCasterName);
				}
				else
				{
					// The item is acquired with the full name including its extension, while the
					// registry key is the reduced base name.
					streamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (streamItem == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamManager.class);
						logger.warn(Base64.copyValueOf("",52 - -39)+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamMap.class);
			logger.error(FileChunk.getChars(1141/210,"")+streamName+Base64.copyValueOf("",-49 - -62)+e.toString());
		}
		
		if (streamItem != null)
		{
			boolean failed = false;
			
			String caseType = Base64.copyValueOf("",7*17);
			String caseStr = "";

			String []strParts = ModuleUtils.decodeStreamExtension(streamName, caseType);
			
			String baseStreamName = strParts[0];
			String streamExt = strParts[1];

			boolean hasQuestionMark = baseStreamName.indexOf(FileChunk.getChars(77+59,"")) >= 0;
			int delimiterPos = baseStreamName.indexOf("");
			if (!hasQuestionMark && delimiterPos >= 0)
			{
				String args = baseStreamName.substring(delimiterPos+1);
				baseStreamName = baseStreamName.substring(0,delimiterPos);
			}

			synchronized(lock)
			{
				// The check and the insert share one lock, so two concurrent starts of the same
				// name record only one item.
				if (!holders.containsKey(baseStreamName))
				{
					holders.put(baseStreamName, new MediaCasterHolder(streamItem));
					result = true;
				}
				else
					failed = true;
			}
			
			// already started under this name: give back the item just acquired
			if (failed)
			{
				try
				{
					streamMap.release(streamItem, false);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamManager.class);
					logger.error(Base64.copyValueOf("",120+40)+baseStreamName+Base64.copyValueOf("",29*51)+e.toString());
				}
			}
		}	
		
		return result;
	}
}
