/*
 * Per-client HTTP streaming session for VOD and live chunks. It builds each index once per
 * playback path, start and duration, running create, init, open and index with a listener notice
 * after each step, then caches it and closes all cached indexes on shutdown. Each served chunk
 * moves the session's stream position, and a VOD chunk that skips or repeats an index is logged as
 * a seek. The indexes map has its own lock, while position tracking uses the inherited lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed as playbackPath|playStart|playDuration, e.g. "sample.mp4|0|0"; only fully indexed
	 * entries are stored.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Stays -1 until the first VOD chunk is logged, so that chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);
		this.setSessionProtocol(1);
		this.setSessionTimeout(25000);
	}

	private final void closeAllIndexes()
	{
		// The map is copied and cleared under its lock, and the copies are closed outside it.
		// Listener callbacks and slow closes therefore don't block getIndex, and a getIndex racing
		// with shutdown builds a fresh index instead of receiving one being closed.
		List<IHTTPStreamerCupertinoIndex> closeIndexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			closeIndexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : closeIndexList)
		{
			// Only cupertino streamer contexts get the destroy notice, but every index is closed.
			if (index.getApplicationContext() instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				((HTTPStreamerApplicationContextCupertinoStreamer)index.getApplicationContext()).notifyVODListenerOnDestroy(index);
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		// Only validated sessions log a disconnect; logging values are loaded just for this entry
		// and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "session", "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	// true if the stream's file is in the application's content folder
	public static boolean doesFileExist(HTTPStreamerApplicationContextCupertinoStreamer appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		String name = (resolvedName != null) ? resolvedName : streamName;
		if (appInstance == null || name == null)
			return false;

		// The resolved name wins over the stream name. Example: "clip" with extension mp4 checks
		// clip, then clip.mp4. "clip.mov" is never retried with an extension, and a directory
		// counts as missing.
		File file = new File(appInstance.getStreamStoragePath(), name);
		if (!file.exists() && streamExt != null && name.indexOf('.') < 0)
			file = new File(appInstance.getStreamStoragePath(), name + "." + streamExt);
		return file.exists() && file.isFile();
	}

	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String playbackPath, String streamExt, String streamName, long playStart, long playDuration)
	{
		String key = playbackPath + "|" + playStart + "|" + playDuration;
		IHTTPStreamerCupertinoIndex index = null;

		// The whole build runs under the map lock, so concurrent requests for the same key wait
		// and get one shared index, while requests for other keys are held up meanwhile.
		synchronized(indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				boolean isOpen = false;
				try
				{
					// content type 2 is a playlist
					if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();

					// Listeners hear onCreate before init, onInit before open, onOpen before
					// indexFile and onIndex before caching. Any throw, including one from open,
					// skips the remaining steps.
					appContext.notifyVODListenerOnCreate(index, appContext, httpSession, playbackPath, getQueryStr(), null);
					index.init(appContext, httpSession, playbackPath, streamExt, streamName, playStart, playDuration);
					appContext.notifyVODListenerOnInit(index, appContext, httpSession, playbackPath, getQueryStr(), null);
					index.open();
					appContext.notifyVODListenerOnOpen(index, appContext, httpSession, playbackPath, getQueryStr(), null);
					index.indexFile(httpSession);
					appContext.notifyVODListenerOnIndex(index, appContext, httpSession, playbackPath, getQueryStr(), null);
					// Cached only after indexing succeeded, so a failed build is retried by the
					// next request.
					indexes.put(key, index);
					isOpen = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
				}

				// A partly built index is closed quietly and null is returned; the error is only
				// logged as a warning.
				if (!isOpen)
				{
					try {if (index != null) index.close();} catch (Exception e) {};
					index = null;
				}
			}
		}

		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position moves to the chunk's end: a start of 10000 plus a duration of 6000
				// gives 16000.
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Example: after chunk 4, chunk 7 starting at 42000 with duration 6000 sets 42000,
				// logs a seek, then sets 48000. Chunk 5 would only set its end, and repeating
				// chunk 4 also counts as a seek.
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();

				// a chunk that does not follow the previous one means the player seeked
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTimecode);
					// The seek position is set even when no stream is attached; only the log entry
					// needs one.
					if (this.stream != null)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).info(null, this.stream, "stream", "seek", 200, this.stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode+chunk.getDuration());
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Passes the given session, not this one, cast to HTTPStreamerSessionCupertino, so another
		// session type throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Uses the same cast as the create notice.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
