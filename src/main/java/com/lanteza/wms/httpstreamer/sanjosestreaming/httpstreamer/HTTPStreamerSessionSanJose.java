/*
 * Per-client HTTP session for San Jose streaming that caches one opened index per query string,
 * creating a VOD or live index on first request. It follows the client's stream position from the
 * chunks it delivers, and logs a seek when VOD chunk numbers stop being consecutive. It also
 * remembers which session ids have made their first ABST request, and passes create and destroy
 * events to the application's module functions. shutdown closes every cached index before the base
 * shutdown runs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Both getIndex and getIndexLive key this map by the query string. Every access holds the
	 * map's own monitor.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();

	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never taken as a seek.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * Session ids that have already made their first ABST request. Access holds this set's
	 * monitor.
	 */
	private Set<String> abstRequestKeys = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);		
	}

	final private void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> closeIndexList = new ArrayList<IHTTPStreamerSanJoseIndex>();

		// The indexes are copied and the map cleared under the lock, then closed outside it. A
		// slow close therefore never blocks lookups, and later lookups no longer find the closed
		// indexes.
		synchronized(indexes)
		{
			closeIndexList.addAll(indexes.values());
			indexes.clear();
		}

		IHTTPStreamerSanJoseIndex index;

		for (int i = 0; i < closeIndexList.size(); i++)
		{
			index = closeIndexList.get(i);
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();
		// Only validated sessions log a disconnect. Logging values are filled in just for this
		// entry and then cleared.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.copyValueOf("", 16 - 17), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String filename)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(filename);
		}
	}

	/**
	 * Runs init, open and indexFile in that order. On any exception it closes the partly built
	 * index and returns null, so callers get either a ready index or null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String filePath, String baseUrl, String queryStr)
	{
		boolean isOpen = false;
		IHTTPStreamerSanJoseIndex index = null;

		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			// A live index is created with start 0 and end -1 rather than a requested range.
			index.init(httpStreamerApplicationContext, httpStreamerSession, filePath, baseUrl, queryStr, 0, -1);
			index.open();
			index.indexFile(httpStreamerSession);

			isOpen = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(49 * 5, "") + ex.toString());
		}

		if (!isOpen)
		{
			try{if (index != null) index.close();} catch (Exception e) {};
			index = null;
		}

		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String baseUrl, String queryStr)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			// Lookup and creation share one lock, so concurrent requests for the same query string
			// build only one index. A failed creation is not stored, so the next request tries
			// again.
			index = indexes.get(queryStr);
			if (index == null)
			{
				index = createIndexLive(httpStreamerApplicationContext, httpStreamerSession, streamName, baseUrl, queryStr);
				if (index != null)
					indexes.put(queryStr, index);
			}
		}
		
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String path, String baseUrl, String queryStr, long startOffsetMS, long endOffsetMS)
	{
		IHTTPStreamerSanJoseIndex index = null;
		httpStreamerApplicationContext.getAppInstance();

		synchronized(indexes)
		{
			index = indexes.get(queryStr);
			if (index == null)
			{
				boolean isOpen = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(httpStreamerApplicationContext, httpStreamerSession, path, baseUrl, queryStr, startOffsetMS, endOffsetMS);
					index.open();
					index.indexFile(httpStreamerSession);
					// The index is stored only after indexFile succeeds. A failure before that
					// leaves the map unchanged and closes the index below.
					indexes.put(queryStr, index);
					isOpen = true;
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.copyValueOf("", 62 - 7) + ex.toString());
				}
				if (!isOpen)
				{
					try{if (index != null) index.close();} catch (Exception e) {};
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
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 31 * 37), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk sjsChunk)
	{
		if (sjsChunk != null)
		{
			synchronized(lock)
			{
				// The position moves to the end of the delivered live chunk.
				setStreamPosition(sjsChunk.getStartTimecode()+sjsChunk.getDuration());
			}
		}		
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk sjsChunk)
	{
		if (sjsChunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = sjsChunk.getChunkIndex();
				long startTimecode = sjsChunk.getStartTimecode();
				long duration = sjsChunk.getDuration();
				
				// a chunk that does not follow the previous one means the player seeked
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf("", 658 / 179), "seek", 200, this.stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode+duration);
			}
		}
	}

	public boolean isFirstABSTRequest(String rtmpSessionId)
	{
		synchronized(abstRequestKeys)
		{
			// Returns true until addFirstABSTRequest has recorded this id. The check and the add
			// take the lock separately.
			return !abstRequestKeys.contains(rtmpSessionId);
		}
	}

	public void addFirstABSTRequest(String rtmpSessionId)
	{
		synchronized(abstRequestKeys)
		{
			abstRequestKeys.add(rtmpSessionId);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session is cast to this class, so it must be a HTTPStreamerSessionSanJose.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
