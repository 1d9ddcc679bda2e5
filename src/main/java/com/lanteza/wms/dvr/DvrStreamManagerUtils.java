/*
 * Static helpers that find a stream's DVR manager and stores through the application's stream map,
 * and that split versioned stream names into a base and a version. Lookups strip a valid version
 * suffix first, so a versioned name and its base reach the same manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private final static Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;

	private static final Object lock = Base64.copyValueOf("", 39 * 21);
	
	/**
	 * Looks up without creating, so it returns null when no DVR manager exists yet for the base
	 * name.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String appName, String streamName)
	{
		IDvrStreamManager streamManager = getStreamManager(appInstance, appName, streamName, false);
		if (streamManager == null)
			return null;
		
		return streamManager.getStreamStore(streamName);
	}

	
	/**
	 * A name whose suffix fails the base parse is used whole as the base.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String appName, String streamName, boolean create)
	{
		IDvrStreamManager streamMgr = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		String base = parseVersionedStreamForBase(streamName);
		if (base == null)
			base = streamName;
		
		streamMgr = getDvrManagerByStreamName(streamMap, appName, base, create);
		
		return streamMgr;
	}


	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String appName, String baseStreamName, boolean create)
	{
		IDvrStreamManager streamManager = null;
		if (baseStreamName != null)
		{
			ILiveStreamPacketizer tmpLivePacketizer = streams.getLiveStreamPacketizer(baseStreamName, appName, create);
			// Only a packetizer that is also a DVR manager is returned; a null or any other kind
			// of packetizer gives null.
			if (tmpLivePacketizer instanceof IDvrStreamManager)
				streamManager = (IDvrStreamManager)tmpLivePacketizer;
		}
		return streamManager;
	}
	
	
	/**
	 * Unlike getDvrStore, this passes create as true, so the lookup may create the packetizer. It
	 * returns null when the application has no stream map.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String appName, String streamName)
	{
		IDvrStreamStore playbackStreamStore = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		if(streamMap == null)
			return null;
	
		IDvrStreamManager streamMgr = getStreamManager(appInstance, appName, streamName, true);
		if(streamMgr != null)
		{
			if(streamName != null)
				playbackStreamStore = streamMgr.getDefaultStreamingStore();
		}
	
		return playbackStreamStore;
	}

	/**
	 * Returns the text before the last dot only when something follows the dot and that suffix
	 * matches the pattern. A name with no dot, or with a trailing dot, gives null.
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int dotIndex = streamName.lastIndexOf('.');
		if (dotIndex == -1)
			return null;
		
		if (streamName.length() <= dotIndex + 1)
			return null;
		
		if (!streamName.substring(dotIndex + 1).matches(FileChunk.getChars(11 * 21, "")))
			return null;
		
		return streamName.substring(0, dotIndex);
	}
	
	/**
	 * Parses everything after the last dot as an int, giving -1 when there is no dot or the suffix
	 * is not a valid int. A suffix such as 12 gives 12, while a suffix such as -3 also comes back
	 * negative, and discoverStreams rejects any negative result.
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		int dotIndex = streamName.lastIndexOf('.');
		if (dotIndex != -1)
		{
			String substr = streamName.substring(dotIndex+1);
			try
			{
				version = Integer.parseInt(substr);
			}
			catch (Exception e)
			{
				version = -1;
			}
		}
		
		return version;
	}
}
