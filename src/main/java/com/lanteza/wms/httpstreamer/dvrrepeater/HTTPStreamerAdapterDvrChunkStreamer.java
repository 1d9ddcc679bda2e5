/*
 * service treats type 3 requests as idle ticks that may close a quiet connection and passes all
 * others to onDvrChunks. onDvrChunks resolves the application context, gets or creates a shared
 * session and validates it. It then collects the requested chunks from the DVR store into a
 * DvrRawChunksHolder and writes the serialized bytes. A rejected session gets 403 and anything
 * else left unhandled gets 404. The adapter passes itself as the session factory, so new sessions
 * come from createHTTPSessionInstance.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoSession;

// the origin side of DVR repeating: answers an edge's request for the raw chunks of a DVR store (types and an index
// range of a stream) with the chunks' bytes, as HTTPDvrRawChunkReader reads them
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> ownClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Milliseconds, compared against the time since the session's last I/O.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(5);
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTime = System.currentTimeMillis();

		// idle: a connection that stays quiet past the keep-alive timeout is closed
		if (request.getType() == 3)
		{
			// A connection is closed only when nothing is queued to write, so a response still
			// going out is not cut off. For example, 6000 ms of silence with an empty queue closes
			// it.
			if (session.getScheduledWriteBytes() <= 0 && (nowTime - session.getLastIoTime()) >= tcpKeepAliveTimeout)
				session.close();
			return;
		}

		onDvrChunks(nowTime, request, new HTTPStreamerRequest(request), new HTTPStreamerResponse(response));
	}

	public void onDvrChunks(long nowTime, RtmpRequestMessage request, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Stays false on every failure path, including exceptions, so the code after the try sets
		// 404.
		boolean isHandled = false;
		String path = request.getPath();

		try
		{
			// the stream's path, then the chunk types and the index range
			DvrStreamingURL dvrUrl = new DvrStreamingURL(path, 2);
			DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(path);

			IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(request.getVHost(), dvrUrl.getAppName(), dvrUrl.getAppInstanceName(), getAdapterName(), true);
			// A missing context, or a URL with no chunk types, leaves the request unhandled, which
			// gives 404.
			if (httpStreamerAppContext == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn("HTTPStreamerAdapterDvrChunkStreamer.onDvrChunks: no application for " + path);
			}
			else if (fragmentId.getTypes() != null)
			{
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				// Set before the session and store lookups that follow.
				setThreadContext(appInstance);
				String streamName = dvrUrl.getStreamName();

				// edges send no session id: the requests for a stream share one session
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, null, getStreamDomainStr(appInstance, streamName), true, nowTime);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				if (httpSessionGetResponse.didCreate)
					httpStreamerSession.setStreamName(streamName);

				HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamName, streamName, streamName, path, httpStreamerSession, httpRequest.getRemoteAddr(), nowTime, true, false);
				if (!valid.isValidated || !valid.isActive)
				{
					// Marking the request handled keeps the 404 at the end from overwriting the
					// 403.
					httpResponse.setResponseCode(403);
					isHandled = true;
				}
				else
				{
					if (httpSessionGetResponse.didCreate)
						notifySessionCreate(httpStreamerSession, appInstance);

					// A null store stops the loop below at once, so no chunks are found and the
					// request gets 404.
					IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrPacketizer, streamName);
					DvrRawChunksHolder holder = new DvrRawChunksHolder();
					// The range is inclusive and index-major. Indices 3 to 4 with types a and b
					// give the order (3,a), (3,b), (4,a), (4,b). Missing chunks are skipped.
					for (int index = fragmentId.getStartIndex(); dvrStore != null && index <= fragmentId.getEndIndex(); index++)
					{
						for (Integer type : fragmentId.getTypes())
						{
							DvrChunk dvrChunk = dvrStore.getDvrChunkByIndex(type, index);
							if (dvrChunk != null)
								holder.addChunk(new DvrRawChunkBlock(type, index, dvrChunk));
						}
					}

					if (holder.getNumberChunks() > 0)
					{
						byte[] data = holder.serialize();
						// The cast requires the context to be an
						// HTTPStreamerApplicationContextDvrChunkStreamer; if it is not, the
						// exception handler logs the error and the request gets 404.
						httpResponse.setHeader("Cache-Control", ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
						httpResponse.getOutputStream().write(data);
						// Body bytes plus header bytes are counted as a single outgoing message.
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + httpResponse.getHeaderSize(), 1);
						isHandled = true;
					}
					else if (((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).isDvrChunkDebugFragmentRequestErrors())
						WMSLoggerFactory.getLogger(ownClass).info("HTTPStreamerAdapterDvrChunkStreamer.onDvrChunks[" + appInstance.getContextStr() + "/" + streamName + "]: no chunks for " + fragmentId + (dvrStore == null ? ", no DVR store" : ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("HTTPStreamerAdapterDvrChunkStreamer.onDvrChunks: " + path + ": " + e.toString(), e);
		}

		if (!isHandled)
			httpResponse.setResponseCode(404);
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// New sessions created for this adapter are always HTTPStreamerSessionDvrChunk.
		return new HTTPStreamerSessionDvrChunk();
	}
}
