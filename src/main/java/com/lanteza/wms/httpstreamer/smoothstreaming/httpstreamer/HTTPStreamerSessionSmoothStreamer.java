/*
 * Represents one Smooth Streaming client session and caches one fully built index per URL id, so
 * repeated requests for the same stream reuse the index made by the first request. getIndex builds
 * an index on first use while holding the map's lock. shutdown closes every cached index before
 * the base shutdown, and for validated sessions it writes a disconnect log entry. The session also
 * holds an optional live playlist and forwards session create and destroy events to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by its own monitor in every method here; an entry is stored only after its index has
	 * been opened and indexed.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexMap = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist				 livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		// The timeout is fixed at construction, before any request uses this session.
		setSessionTimeout(50000);
	}
	
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		// The entries are copied and the map cleared under the lock, and close runs outside it. A
		// slow close therefore never holds up getIndex or containsIndex on other threads.
		synchronized (indexMap)
		{
			indexList.addAll(indexMap.values());
			indexMap.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : indexList)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		// Only validated sessions log a disconnect; logging values are filled in for this one
		// entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.getChars(65+97, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String urlId)
	{
		synchronized (indexMap)
		{
			return indexMap.containsKey(urlId);
		}
	}

	/**
	 * Returns the cached index for urlId or builds a new one, and returns null when building
	 * fails. Stream name, timecodes and session are used only when nothing is cached, so a second
	 * call with the same urlId but another stream name still gets the first index.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamName, String urlId, long startTimecode,
			long endTimecode)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index;
		boolean found = false;

		synchronized (indexMap)
		{
			index = indexMap.get(urlId);
			if (index == null)
			{
				try
				{
					// content type 2 is a playlist
					if (appInstance.getMediaReaderContentType(streamName) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// The index is stored only after init, open and indexFile all succeed, so the
					// map never holds a half-built index. The whole build runs inside the lock and
					// holds up other lookups on this session until it ends.
					index.init(httpStreamerSession, appContext, streamName, urlId, startTimecode, endTimecode);
					index.open();
					index.indexFile();

					indexMap.put(urlId, index);
					
					found = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.getChars(541/120, "")+e.toString());
					e.printStackTrace();
				}
				
				// On failure, an index that was created is closed and any error from close is
				// ignored. Nothing is cached, so the next request for this urlId tries the build
				// again.
				if (!found)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e)
					{
					}
					index = null;
				}
			}
		}

		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(982/173, ""), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Empty hooks: calling them for each VOD or live fragment has no effect here.
	 */
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragments)
	{
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragments)
	{
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast expects the notified session to be of this class; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
