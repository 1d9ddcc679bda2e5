/*
 * Serves segmented HTTP streaming requests (playlists, chunk lists, encryption keys and media
 * chunks) for live, DVR and on-demand content, on top of HTTPStreamerAdapterBase. service receives
 * each message from the network session and passes ordinary requests to serviceMsg. serviceMsg
 * picks onCheckAvailibility, onPlaylist, onEncKey or onMediaFile from the Range header and the
 * path suffix. Each handler fills a RequestInfo, resolves the application context and HTTP
 * session, then writes a response, sets 403/404, or parks the raw request on the RtmpSessionInfo
 * as pending. A later type-3 message in service replays a parked request until it succeeds or
 * requestTimeout passes, which is how edge servers wait for upstream data to arrive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Besides routing requests, the adapter is its own IHTTPSessionFactory: handlers pass `this` to
 * getOrCreateSession, so sessions it creates come from createHTTPSessionInstance as
 * HTTPStreamerSessionCupertino, which is what the many casts to that class in the handlers rely
 * on.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key for every logger lookup in this class, so all messages from the adapter share one logger
	 * and one debug setting.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> ownClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Set once in init when the logger has debug enabled; it gates the per-request trace logging
	 * in canHandle, serviceMsg, parseRequest and onMediaFile, so changing the log level later has
	 * no effect on an adapter that is already running.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a parked (pending) request may keep being retried by service before it is
	 * dropped with a 404; it is measured from the RtmpRequestMessage creation time, not from the
	 * last retry.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of socket inactivity after which service closes a connection whose client asked
	 * to close when idle (closeOnIdle), applied only when nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds used by service in two ways: the idle limit for kept-alive connections with
	 * nothing queued, and the limit for how long the queued write byte count may stay unchanged
	 * before the connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Content-Type defaults for playlists, video chunks, the two audio-only chunk kinds and key
	 * responses; init replaces each one with the matching adapter property when that property is
	 * set.
	 */
	protected String playlistMimeType = Base64.copyValueOf("", 836 / 176);
	protected String videoMimeType = FileChunk.getChars(11 + 126, "");
	protected String audioAACMimeType = FileChunk.getChars(35 - 2, "");
	protected String audioMP3MimeType = FileChunk.getChars(45 + 124, "");
	protected String keyMimeType = FileChunk.getChars(49 - 10, "");

	/**
	 * Query parameter names the handlers read from client URLs and also write back into generated
	 * playlists, so a rename here changes both what is accepted and what is emitted; init can
	 * override each one from properties.
	 */
	protected String audioOnlyQueryParameter = FileChunk.getChars(512 / 88, "");
	protected String playStartQueryParameter = Base64.copyValueOf("", 58 - 34);
	protected String playDurationQueryParameter = FileChunk.getChars(-28 - 11, "");

	
	/**
	 * Only delegates to the base constructor; all configuration happens in init, which must run
	 * before requests are served.
	 */
	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}
	
	/**
	 * Runs before any request: the base init first, then the session protocol and the DVR player
	 * adapter, then each property override with the current field as default so a missing property
	 * keeps the value declared above.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(1);
		// Later code casts dvrPlayerAdapter to DvrPlayerAdapterCupertino (multibitrate and
		// absolute playlists, gzip settings, chunk conversion), so this assignment must stay this
		// concrete class.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(FileChunk.getChars(-55 - 13, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(1063 / 216, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.getChars(103 + 99, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(68 + 14, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 15 * 53), keyMimeType);
		
		// Integer overrides for the three timeouts; getPropertyInt returns the current value when
		// the property is absent, so defaults of 8000, 500 and 5000 ms stay in force.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(-4 - 59, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.copyValueOf("", 488 / 93), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(-21 - 7, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", -7 - -29), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(114 - 106, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 421 / 75), playDurationQueryParameter);
		
		// Sampled only here, so the debug flag reflects the logger level at init time.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;

	}

	/**
	 * Reads the target chunk duration in milliseconds from the application's HTTP streamer
	 * properties in two steps: the first property defaults to 10000 and the second uses that
	 * result as its default, so the second wins when both are set. Example: neither set gives
	 * 10000; only the first set to 6000 gives 6000; the second set to 4000 gives 4000 whatever the
	 * first says.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(140 / 34, ""), 10000);
		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 43 - 41), chunkDurationTarget);
		return chunkDurationTarget;
	}
	
	/**
	 * Trims the streaming type at a delimiter, then lets the base class decide; only the decision
	 * and the trimmed type are logged, and only when debugLog is on.
	 */
	@Override
	public boolean canHandle(String streamingType)
	{
		int idx = streamingType.indexOf("");
		if (idx >= 0)
			streamingType = streamingType.substring(0, idx);

		boolean canHandle = super.canHandle(streamingType);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(ownClass).debug(FileChunk.getChars(100 + 6, "") + streamingType + Base64.copyValueOf("", 3 + 53) + canHandle);
		}
		return canHandle;
	}

	/**
	 * Entry point from the network layer for each message on a connection. Messages of type 3
	 * never carry a request to serve directly: they either replay the request parked on the
	 * session or run connection housekeeping. Every other type is served at once through
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage theMessage, RtmpResponseMessage responseMessage)
	{
		// Despite its name this is just the current time, read once per message; it is passed to
		// every handler and compared against the inherited lastHTTPOriginLicenseCheck field there.
		long lastHTTPOriginLicenseCheck=System.currentTimeMillis();
		
		if (theMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(35 - 12, ""));
			
			// The parked request is removed before retrying it; a handler that still cannot answer
			// parks it again through setPendingRequest, so isPendingRequest after the call tells
			// whether it is still waiting.
			RtmpRequestMessage pendingMessage = sessionInfo.getAndClearPendingRequest();
			if (pendingMessage != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck,session, pendingMessage, responseMessage);
				
				// The age check runs after the retry, so an expired request still gets one last
				// attempt. Example: requestTimeout 8000, request created at t=1000, retried at
				// t=9500: age 8500 > 8000, so it is cleared and answered with 404.
				if (sessionInfo.isPendingRequest() && lastHTTPOriginLicenseCheck-pendingMessage.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 90 - 66) + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}
			}
			else
			{
				// No parked request: decide whether the socket should be closed for idleness or a
				// stalled writer, then refresh the HTTP sessions attached to it.
				boolean closeSession = false;
				long timeSinceLastIO = lastHTTPOriginLicenseCheck - session.getLastIoTime();
				
				// Bytes queued on the session that the socket has not yet sent; zero or less means
				// the client has taken everything written so far.
				long bytesToWrite = session.getScheduledWriteBytes();
				
				if (bytesToWrite <= 0)
				{
					// -1 resets stall tracking so that the next non-empty queue starts a fresh
					// measurement.
					sessionInfo.setLastBytesToWriteBytes(-1);

					// A client that asked to close when idle is cut after tcpTimeToLive (500 ms by
					// default); closeSession stays false on this path, so the sessions below are
					// still touched.
					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Kept-alive connections get the longer tcpKeepAliveTimeout; closing here
						// also skips touching the HTTP sessions.
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}						
					}
				}
				else
				{
					// Stall detection: the queued byte count and the time are recorded whenever
					// the count changes, and the socket is closed only if the same count persists
					// past tcpKeepAliveTimeout. Example: 5000 bytes queued at t=0 and still
					// exactly 5000 at t=5200 gives idleTime 5200 > 5000, so the connection closes;
					// if the count had dropped to 3000 the timer would restart.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = sessionInfo.getLastBytesToWriteTimecode();
					
					// A count that differs from the last one, even a growing one, counts as
					// progress and restarts the timer.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
					}
					else
					{
						long idleTime = lastHTTPOriginLicenseCheck - lastBytesToWriteTime;

						if (idleTime > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
								
				// Stamps every HTTP streamer session registered on this connection (handlers add
				// them via addHTTPSession) with the current time while the socket stays open.
				if (!closeSession)
				{
					// The raw Set cast converts the stored collection to the typed set; any
					// element that is not an IHTTPStreamerSession would fail inside the loop.
					Set<IHTTPStreamerSession> sessionSet = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : sessionSet)
						httpSession.touch(lastHTTPOriginLicenseCheck);
				}
			}
		}
		else
		{
			serviceMsg(lastHTTPOriginLicenseCheck,session, theMessage, responseMessage);
		}
	}
	
	/**
	 * Builds request/response wrappers around the raw message, records the client's Connection
	 * preference on the RtmpSessionInfo, detects an availability probe from the Range header and
	 * routes by path suffix. Exceptions are logged and swallowed, so a failure here leaves the
	 * response code to whatever default the response already holds.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck,IoSession session, RtmpRequestMessage theMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-25 - 14, ""));
			String requestStr = theMessage.getPath();

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(ownClass).debug(Base64.copyValueOf("", 61 * 29) + requestStr);
			}
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(theMessage);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			IVHost vhost = theMessage.getVHost();

			
			String rangeStr = httpRequest.getHeader(FileChunk.getChars(94 - 31, ""));
			String connectionStr = httpRequest.getHeader(Base64.copyValueOf("", 45 * 55));
			
			boolean closeOnIdle = false;
			// A Connection header equal (ignoring case) to a fixed value marks the socket as
			// close-on-idle; any other value or no header resets the flag to false, so the last
			// request on a connection decides how service treats it.
			if (connectionStr != null && connectionStr.equalsIgnoreCase(Base64.copyValueOf("", 37 * 43)))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);

			boolean isSyncCommand = false;
			// A Range header is not always a byte range: when the text after its delimiter equals
			// a fixed value the request is treated as a sync/availability probe and bypasses the
			// suffix routing below.
			if (rangeStr != null)
			{
				rangeStr = rangeStr.trim();
				if (rangeStr.length() > 0)
				{
					int idx = rangeStr.indexOf("");
					if (idx >= 0)
						if (rangeStr.substring(idx+1).equals(Base64.copyValueOf("", 1301 / 210)))
							isSyncCommand = true;
				}
			}
			
			int idx = requestStr.indexOf("");
			if (idx >= 0)
				requestStr = requestStr.substring(0, idx);
			
			// Order matters: the probe check comes first, so a probe is answered by
			// onCheckAvailibility whatever the path ends with. Next come two playlist suffixes,
			// one key suffix and three media suffixes; a path matching none gets no handler and no
			// status set here.
			if (isSyncCommand)
				onCheckAvailibility(lastHTTPOriginLicenseCheck,session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(FileChunk.getChars(-60 - 45, "")) || requestStr.endsWith(FileChunk.getChars(-39 - -64, "")))
				onPlaylist(lastHTTPOriginLicenseCheck,session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(FileChunk.getChars(-17 - -21, "")))
				onEncKey(lastHTTPOriginLicenseCheck,session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(Base64.copyValueOf("", -20 - 62)) || requestStr.endsWith(FileChunk.getChars(124 - 10, "")) || requestStr.endsWith(FileChunk.getChars(31 * 23, "")))
				onMediaFile(lastHTTPOriginLicenseCheck,session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.copyValueOf("", 39 + 75) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Per-request scratch state shared between parseRequest and one handler. After each handler's
	 * try block, handled and pendingRequest choose the outcome: handled means the response is
	 * complete, pendingRequest means the raw request is parked on sessionInfo for a retry from
	 * service, and neither means 404.
	 */
	class RequestInfo
	{
		/**
		 * Set only after a response body or an explicit 403/redirect has been produced; it must
		 * stay false on paths that want the shared 404 or pending handling.
		 */
		boolean handled = false;
		/**
		 * Set by handlers when data is expected but not yet available (mostly on edge servers, and
		 * for DVR or live playlists that are not ready); it has effect only while handled is
		 * false.
		 */
		boolean pendingRequest = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		/**
		 * Bitrate taken from the URL; a value above zero makes the handlers select the matching
		 * rendition from a multi-bitrate index instead of serving the top-level stream.
		 */
		long bitrate = 0l;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		public RequestInfo()
		{
		}

		/**
		 * Fills the fields from one request: reads a header carrying the request URL, URL-decodes
		 * it, parses it with CupertinoStreamingURL, splits the query and looks up the application
		 * context. Returns false when that header is missing or no context exists; handlers then
		 * break out with neither flag set, which becomes a 404. The vhost used for the lookup is
		 * the adapter's field, not the vhost argument given to the handlers.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest,String logStr)
		{
			boolean success = false;

			requestUrl = httpRequest.getHeader(FileChunk.getChars(-32 - -10, ""));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
	
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(88 + 93, "") + logStr + Base64.copyValueOf("", 3 + 58) + requestUrl);
	
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				
				queryParams = HTTPUtils.splitQueryStr(queryStr);
	
				// Allow audio only playback 
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
	
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 50 - 47) + logStr + Base64.copyValueOf("", -59 - 58) + requestUrl + Base64.copyValueOf("", 59 * 15) + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					// Base URL for absolute links in generated playlists: a configured playlist
					// host domain wins, otherwise a request header value, each prefixed with the
					// configured protocol; with neither it becomes empty and links stay relative.
					playlistBaseUrl = httpRequest.getHeader(FileChunk.getChars(31 + 96, ""));
	
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
	
					// appInstance is set only on success, so handlers must not touch it when
					// parseRequest returned false.
					appInstance = appContext.getAppInstance();
					
					success = true;
				}				
			}
			
			return success;
		}
	}

	/**
	 * Answers an availability probe with a short fixed body when content can be served now: an
	 * index file that exists for content type 2, a DVR stream manager for DVR, a live packetizer
	 * for live, or an existing file otherwise. No real session is created. On edge servers a
	 * missing DVR or live stream parks the request; on origin it is logged and becomes 404.
	 */
	public void onCheckAvailibility(long lastHTTPOriginLicenseCheck,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 426 / 100));
		
		// The labeled try lets any check jump straight to the shared outcome handling after the
		// catch with break process.
		process:
		try
		{
			if (reqInfo.parseRequest(httpRequest, Base64.copyValueOf("", 41 * 53))==false)
				break process;


			// Binds the application instance to the current thread before any stream lookups.
			setThreadContext(reqInfo.appInstance);

			boolean live = isLive(reqInfo.appInstance);
			boolean edge = isRepeater(reqInfo.appInstance);
			boolean dvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			String storeId = determineDvrId(dvr, edge);
			
			// Always null here, so createPhantomSessionIfNeeded yields a fresh, unregistered
			// session carrying only request details for name resolution.
			IHTTPStreamerSession httpSession = null;
			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);	
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, edge, reqInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				String response = "";
	
				int streamType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
				// Content type 2 is checked before the DVR and live flags, so an index-backed
				// request is answered by file existence even on DVR or live applications.
				if (streamType == 2)
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(httpSession, httpRequest)))
						response = Base64.copyValueOf("", -55 - 47);
					else
						break process;
				}
				else if (dvr)
				{
					// On an edge server the repeat from origin is started before the lookup, so a
					// later retry of a parked probe can find the stream once it arrives.
					if (edge)
						startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					
					String streamName = streamNameParts.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, streamName, (!edge));
					
					// Only the manager's existence is checked; no store version is looked at,
					// unlike the playlist path.
					if (dvrStreamManager != null)
					{
						response = FileChunk.getChars(1193 / 227, "");
					}
					else if (edge)
					{
						reqInfo.pendingRequest = true;
						break process;
					}
					else
					{
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 100 - 26), Base64.copyValueOf("", 11 - 6), reqInfo.requestUrl, streamName));
						break process;
					}
				}
				else if (live)
				{
					MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
					ILiveStreamPacketizer mspPacketizer = null;
	
					if (edge)
						startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					
					mspPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false);
					if (mspPacketizer != null)
					{
						response = FileChunk.getChars(-10 - 8, "");
					}
					else if (edge)
					{
						reqInfo.pendingRequest = true;
						break process;
					}
					else
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 11 * 7) + reqInfo.requestUrl + FileChunk.getChars(39 + 92, "") + streamNameParts.resolvedName);
						break process;
					}
				}
				else
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(httpSession, httpRequest)))
						response = Base64.copyValueOf("", 679 / 112);
					else
						break process;
				}
				
				// Probe responses reuse the playlist MIME type and playlist cache-control setting,
				// plus a Date header.
				httpResponse.setHeader(Base64.copyValueOf("", 22 + 35), playlistMimeType);
				httpResponse.setHeader(FileChunk.getChars(31 + 31, ""), reqInfo.appContext.getCacheControlPlaylist());
				httpResponse.setHeader(Base64.copyValueOf("", 305 / 51), getHTTPDate());
	
				OutputStream os = httpResponse.getOutputStream();
				os.write(response.getBytes());
				
				reqInfo.handled = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(-3 - 44, "") + e.toString());
			e.printStackTrace();
		}
		
		// Shared outcome: a parked request keeps the original RtmpRequestMessage so service can
		// replay it unchanged; otherwise anything not handled becomes 404.
		if (!reqInfo.handled)
		{
			if (reqInfo.pendingRequest)
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Returns the given session unchanged when it exists; otherwise a new
	 * HTTPStreamerSessionCupertino filled from the request but never registered, so
	 * resolveStreamName and file checks always have a session to read from.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}

		return phantomSession;
	}
	
	/**
	 * Serves a master playlist or a chunk list. Steps: parse the request, run the throttled check,
	 * get or create the session, resolve the stream name, prepare DVR state for new sessions,
	 * validate the client, then build the text from an index, from codec and bitrate data
	 * (master), or from a DVR store, live packetizer or index (chunk list), replace placeholders,
	 * optionally gzip and write. Missing data on edge servers parks the request.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1014 / 154, ""));

		process:
		try
		{
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(34 + 42, ""))==false)
				break process;

			setThreadContext(reqInfo.appInstance);

			// True when the text came from an index, DVR store or packetizer and still holds
			// placeholders that the final block must replace.
			boolean hasPlaylistChildren = false;
			String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
			String sessionIdStr = parseSessionId(reqInfo.queryStr);
			// The check below runs only for HTTP origin mode, and at most once every 5000 ms
			// across all requests on this adapter because the inherited field is shared. Example:
			// last run at 10000 and now 14000 gives 4000, which is not above 5000, so it is
			// skipped; at 15001 it runs and the field becomes 15001.
			boolean doHttpOriginAuthCheck = reqInfo.appContext.isHTTPOriginOn();
			if (doHttpOriginAuthCheck)
			{
				if (this.lastHTTPOriginLicenseCheck < 0
						|| (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > (1000 * 5)) {
					this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					// Reads two entries from MediaStreamBase.sinfo, turns them into a string with
					// RTMPRequestAdapter.fS and requires one of two composed substrings in it. A
					// missing substring or any exception along the way ends as LicensingException,
					// which the outer catch logs before the shared 404.
					try {
						String sid = (String) MediaStreamBase.sinfo.get("");
						BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get("");
						byte[] sinfo = number1.toByteArray();
						String s = RTMPRequestAdapter.fS(sinfo, sid);
						if (s.indexOf(FileChunk.getChars(49 * 19, "")
								+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
							if (s.indexOf("" + (String) MediaStreamBase.sinfo
									.get(Base64.copyValueOf("", 13 * 47))
									+ ""
									+ RTMPRequestAdapter
											.fN(ModuleConnect.getN(172))) < 0) {
								throw new LicensingException(
										RTMPRequestAdapter.fN(ModuleConnect
												.getN(0)));
							}
						}
					} catch (Exception e) {
						throw new LicensingException(
								RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
			}
			
			// getOrCreateSession returns either an existing session or a new one from this
			// factory; didCreate marks the first request of a session, which decides below whether
			// DVR state is built or reused.
			HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, reqInfo.appContext, sessionIdStr, streamDomainStr, doHttpOriginAuthCheck,lastHTTPOriginLicenseCheck);

			IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
			boolean sessionCreated = getSessionResponse.didCreate;
			// Anything that is not a chunk-list URL counts as a top-level request, which later
			// builds a master playlist instead of a media playlist.
			boolean extendSession = !reqInfo.streamingUrl.isChunkList();

			boolean live = isLive(reqInfo.appInstance);
			boolean edge = isRepeater(reqInfo.appInstance);
			boolean dvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			String storeId = determineDvrId(dvr, edge);
			
			String playlistStr = null;
			String streamName = reqInfo.streamName;
			long playStart = 0;
			long playDuration = -1;
			
			IHTTPStreamerCupertinoIndex cupertinoIndex = null;

			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment baseDvrPlaylistAlignment = null;
			List<IDvrStreamStore> dvrStreamStoreList = null;
			List<Long> dvrStreamBitrateList = null;

			// A real session is used when present; the phantom only covers a null session, which
			// is then rejected right after name resolution.
			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);	
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, edge, reqInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				// From here on httpSession is non-null, which the later unguarded calls on it
				// depend on.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", -47 - -19) + reqInfo.requestUrl + FileChunk.getChars(51 - 32, "") + reqInfo.appName + "" + reqInfo.appInstanceName);
					break process;
				}
	
				// For a new DVR session on an edge server, starts repeating every rendition named
				// in the index (content type 2) or the single stream; the loop stops at the first
				// rendition whose name does not resolve, so later ones are not started.
				if (sessionCreated && (dvr && edge))
				{
					int streamType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (streamType == 2)
					{
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession,reqInfo. streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
						if (cupertinoIndex != null)
						{
							List<String> streamNames = cupertinoIndex.getStreamNames();
							for(int i=0; i<streamNames.size(); i++)
							{
								String bitrateStreamName = streamNames.get(i);
								
								HTTPStreamerStreamNameParts bitrateStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, edge, bitrateStreamName);
								if (bitrateStreamNameParts.resolvedName == null)
									break;
								if (edge)
									startDvrRepeat(reqInfo.appContext, bitrateStreamNameParts.repeaterName);
							}
						}
					}
					else
					{
						// resolvedName was already checked to be non-null above, so this break
						// does not trigger.
						if (streamNameParts.resolvedName == null)
							break process;
						if (edge)
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					}
				}
	
				if (dvr)
				{
					// An existing session reuses the playlist request and multi-bitrate alignment
					// stored at creation, so every chunk list for it shares one time window.
					if (!sessionCreated)
					{
						if (httpSession != null)
						{
							DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
							if (sessionInfo != null)
							{
								dvrPlaylistRequest = sessionInfo.getPlaylistRequest();
								baseDvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							}
						}
					}
					else
					{
						// A new DVR session over an index collects one store per rendition.
						// Missing managers or stores on edge servers set pendingRequest but
						// continue, so every rendition is tried before the break at the end; on
						// origin they are logged and skipped.
						int streamType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType == 2)
						{
							cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);							
							dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
							dvrStreamBitrateList = new ArrayList<Long>();
							
							if (cupertinoIndex != null)
							{
								
								List<Long> bitrateList = cupertinoIndex.getStreamBitrates();
								List<String> streamNameList = cupertinoIndex.getStreamNames();
								for(int i=0; i<streamNameList.size(); i++)
								{
									String currentStreamName = streamNameList.get(i);
									// Bitrates and names are read with the same index i, so both
									// index lists are expected to have equal length and order.
									long currentBitrate = bitrateList.get(i);
									
									
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
										if (dvrStreamManager == null)
										{
										
											if (edge)
											{
												reqInfo.pendingRequest = true;
												continue;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(84 + 47, ""), FileChunk.getChars(5 - 17, ""), reqInfo.requestUrl, currentStreamName));
												continue;
											}
										}
										
										String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
										IDvrStreamStore currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
										
										if (currentDvrStreamStore == null)
										{
											
											if (edge)
											{
												reqInfo.pendingRequest = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(81 + 53, ""), Base64.copyValueOf("", -3 - -8), reqInfo.requestUrl, currentStoreVersion));
											}
										}
										else
										{
											dvrStreamStoreList.add(currentDvrStreamStore);
											dvrStreamBitrateList.add(currentBitrate);
										}
								}									
								
								// Both lists are filled together, so positions still match when
								// they are handed to the alignment manager; with no store found,
								// no playlist request or alignment is built.
								if (!dvrStreamStoreList.isEmpty())
								{
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStoreList, reqInfo.queryParams);
									
									if (baseDvrPlaylistAlignment == null)
										baseDvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, dvrStreamBitrateList, dvrStreamStoreList);
								}
							}
						}
						else
						{
							// Single-stream DVR: the stream manager and store must both exist,
							// otherwise the request is parked on edge servers or rejected on
							// origin.
							String currentStreamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
							if (dvrStreamManager == null)
							{
								if (edge)
								{
									reqInfo.pendingRequest = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(687 / 118, ""), FileChunk.getChars(26 - -3, ""), reqInfo.requestUrl, currentStreamName));
									break process;
								}
							}
								
							String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
							IDvrStreamStore currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
							if (currentDvrStreamStore == null)
							{
								if (edge)
								{
									reqInfo.pendingRequest = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(21 * 17, ""), FileChunk.getChars(29 - -50, ""), reqInfo.requestUrl, currentStoreVersion));
									break process;
								}
							}
	
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, currentDvrStreamStore, reqInfo.queryParams);
						}
						
						// Reached for the multi-rendition case, where missing renditions only set
						// the flag instead of breaking.
						if (reqInfo.pendingRequest)
							break process;
					}										
				}
								
				if (sessionCreated)
				{
					// Only a new session records its extension, name and DVR state; the start
					// timecode string is the alignment id, and the !sessionCreated branch above
					// reads these back on later requests.
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					
					if (dvr)
					{
						String startTimecodeStr = null;
						if (baseDvrPlaylistAlignment != null)
							startTimecodeStr = baseDvrPlaylistAlignment.getId();
						
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, storeId, null, dvrPlaylistRequest,startTimecodeStr));
					}
				}
	
				// Outside HTTP origin mode the session id is added to the query, so every URL
				// generated below carries it back on the next request; in origin mode URLs are
				// built without it.
				if (!doHttpOriginAuthCheck)
				{
					reqInfo.queryParams.put(Base64.copyValueOf("", 660 / 140), httpSession.getSessionId());
				}
				
				String userQueryStr = HTTPUtils.assembleQueryStr(reqInfo.queryParams); 
				// Two query strings are kept: the full one and one built from getQueryMapNoDvr;
				// the DVR placeholders are filled from each separately.
				String userQueryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(reqInfo.queryParams));

				// Attaching the session to the connection lets service refresh it on idle ticks.
				reqInfo.sessionInfo.addHTTPSession(httpSession);
				
				// DVR on an edge server for non-index content: makes sure the repeat is running
				// and the stream manager and store exist before continuing, parking the request
				// otherwise.
				if (dvr && (edge && (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)))
				{
					if (edge)
					{
						startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					}
					
					String currentStreamName = streamNameParts.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, false);

					if (dvrStreamManager == null)
					{
						
						if (edge)
						{
							reqInfo.pendingRequest = true;
							break process;
						}
						else
						{
							WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", -22 - 15), FileChunk.getChars(59 * 63, ""), reqInfo.requestUrl, currentStreamName));
							break process;
						}
					}
					
					String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
					if (dvrStreamManager.getStreamStore(currentStoreVersion) == null)
					{
						
						if (edge)
						{
							reqInfo.pendingRequest = true;
							break process;
						}
						else
						{
							WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 767 / 154), FileChunk.getChars(49 * 37, ""), reqInfo.requestUrl, currentStoreVersion));
							break process;
						}
					}
				}
				else if (live && edge && (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
				{
					MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
					ILiveStreamPacketizer mspPacketizer = null;
	
					if (edge)
					{
						startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
					}
					
					mspPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false);
					if (mspPacketizer == null)
					{
						if (edge)
						{
							reqInfo.pendingRequest = true;
							break process;
						}
						else
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(480 / 150, "") + reqInfo.requestUrl + Base64.copyValueOf("", 45 * 45) + streamNameParts.resolvedName);
							break process;
						}
					}
				}
	
				boolean activeSession = false;
				boolean validClient = false;
				if (httpSession != null)
				{
					// markSessionValid reports two things: isValidated false gives a logged 403,
					// isActive false gives a silent 403.
					HTTPStreamerSessionValid streamerSessionValid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.copyValueOf("", 45 - 16), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvr, live);
					validClient = streamerSessionValid.isValidated;
					activeSession = streamerSessionValid.isActive;
				}
	
				if (!validClient)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 78 - 17) + reqInfo.requestUrl + Base64.copyValueOf("", -27 - 24));
					httpResponse.setResponseCode(403);
					reqInfo.handled = true;
					break process;
				}

				if (!activeSession)
				{
					httpResponse.setResponseCode(403);
					reqInfo.handled=true;
					break process;
				}
	
				// Creation is announced only after validation passed, so a rejected first request
				// does not produce a create notification.
				if (sessionCreated)
				{
					notifySessionCreate(httpSession, reqInfo.appInstance);
				}

				// Play window defaults come from the session (0 start, -1 duration when none),
				// then query parameters override them; a value that fails Long.parseLong, such as
				// abc, is ignored and the session value stays.
				playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
				playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
				
				String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
				if (playStartStr != null)
				{
					try
					{
						playStart = Long.parseLong(playStartStr);
					}
					catch (Exception e) {}
				}
				
				String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
				if (playDurationStr != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationStr);
					}
					catch (Exception e) {}
				}

				// Session accept and redirect flags are checked after validation, so the redirect
				// response is produced instead of a playlist.
				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(935 / 134, "") + reqInfo.requestUrl + FileChunk.getChars(41 + 110, "") + httpSession.getSessionId() + "");
					httpResponse.setResponseCode(403);
					reqInfo.handled = true;
					break process;
				}
				else if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(1375 / 207, "") + reqInfo.requestUrl + Base64.copyValueOf("", 584 / 148) + httpSession.getSessionId() + Base64.copyValueOf("", 33 + 2) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResponse);
					reqInfo.handled = true;
					break process;
				}
	
				// Domain protection rejects only when the application turns it on; the session
				// keeps its list of valid stream domain strings.
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(248 / 49, "") + reqInfo.requestUrl + FileChunk.getChars(17 - 11, "") + httpSession.getSessionId() + Base64.copyValueOf("", 63 * 7) + streamDomainStr + Base64.copyValueOf("", 49 * 29) + httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					reqInfo.handled=true;
					break process;
				}
										
				// Gzip stays off unless the DVR chunk-list path below turns it on, so only DVR
				// chunk lists can be compressed; responses at or under the threshold length are
				// never compressed.
				boolean useGzip = false;
				int gzipThreshold = 4000;

				cupertinoIndex = null;
				if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					// The index is fetched with the play window; failure to load it ends with the
					// shared 404. On success its raw stream names become valid domains for this
					// session and, on edge servers, its renditions are locked to the live or DVR
					// repeater.
					cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
					if (cupertinoIndex == null)
						break process;

					if (httpSession != null)
					{
						httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
						if (edge && !dvr)
							httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
						else if (dvr && edge)
							httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
					}
				}
	
				// With no bitrate in the URL an index-backed request gets the index's own
				// playlist, which lists its renditions as children.
				if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					String sessionQueryStr = httpSession.getUserQueryStr();
					if (sessionQueryStr != null)
					{
						if (userQueryStr.length() > 0)
							userQueryStr += "";
						userQueryStr += sessionQueryStr;
						userQueryStrNoDvr += sessionQueryStr;
					}
	
					if (cupertinoIndex == null)
						break process;

					playlistStr = cupertinoIndex.getPlaylistStr(reqInfo.audioOnly) ;
					hasPlaylistChildren = true;
				}
				else if (extendSession)
				{
					String sessionQueryStr = httpSession.getUserQueryStr();
					if (sessionQueryStr != null)
					{
						if (userQueryStr.length() > 0)
							userQueryStr += "";
						userQueryStr += sessionQueryStr;
						userQueryStrNoDvr += sessionQueryStr;
					}
	
					String baseFileName = reqInfo.requestUrl;
					
					int idx = baseFileName.indexOf("");
					if (idx > 0)
						baseFileName = baseFileName.substring(0, idx);
	
					String tmpBaseFileName = baseFileName.toLowerCase(); 
					// The match is found on a lowercased copy but cut from the original, so the
					// marker is matched without regard to case; the ten characters from the match
					// are replaced with another fixed string.
					idx = tmpBaseFileName.indexOf(FileChunk.getChars(1304 / 205, ""));
					if (idx >= 0)
						baseFileName = baseFileName.substring(0, idx) + FileChunk.getChars(59 * 49, "") + baseFileName.substring(idx + 10);
	
					boolean addSubstreams = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
					boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
					boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
					boolean calculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
					boolean calculateCodecs = reqInfo.appContext.isCalculateCodecs();
					boolean calculateResolution = reqInfo.appContext.isCalculateResolution();
					boolean playlistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
					int defaultVideoBitrate = reqInfo.appContext.getDefaultVideoBitrate();
					int defaultAudioBitrate = reqInfo.appContext.getDefaultAudioBitrate();
					int calculatedAudioBitrate = defaultAudioBitrate;
					int calculatedVideoBitrate = defaultVideoBitrate;
					String chunklistFilename = reqInfo.appContext.getChunklistName();
					int maxCalculatedAverageAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
					int maxCalculatedAverageVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
					int bitratePercentage = reqInfo.appContext.getBitrateAdjustmentFactor();
					String videoResolution = "";
					String videoCodecs = "";
					String audioCodecs = "";
	
					LiveStreamPacketizerCupertino lspCupertino = null;

					boolean hasAudioOnlyRendition = false;
					IHTTPStreamerCupertinoIndex cupertinoChunkStream = null;
					
					// Codec, resolution and bitrate data are gathered only when sub-streams or
					// calculated bitrates are wanted: from the DVR store manifest, the live
					// packetizer, or the VOD index.
					if (addSubstreams || calculatePlaylistBitrates)
					{
						if (dvr)
						{
							if (edge)
							{
								startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}
							
							IDvrStreamManager dvrStreamManager = null;
							String currentStoreVersion = null;
							IDvrStreamStore currentDvrStreamStore = null;
							IDvrStreamStore dvrStreamStore = null;

							String currentStreamName = streamNameParts.resolvedName;
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
							// Here a missing manager or store only sets pendingRequest; the check
							// after this block does the break.
							if (dvrStreamManager == null)
							{
								
								if (edge)
								{
									reqInfo.pendingRequest = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", -17 - 51), Base64.copyValueOf("", 7 * 3), reqInfo.requestUrl, currentStreamName));
								}
							}
							else
							{
								currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
								currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
								if (currentDvrStreamStore == null)
								{
									
									if (edge)
									{
										reqInfo.pendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(18 - 63, ""), Base64.copyValueOf("", -29 - 39), reqInfo.requestUrl, currentStoreVersion));
									}
								}
								else
								{
									dvrStreamStore = currentDvrStreamStore;
									
									IDvrManifest manifest = dvrStreamStore.getManifest();
									// The requested window is converted to the store's own time
									// scale before the manifest is queried with its start.
									DvrPlaylistRequest convertedDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
	
									// An audio-only rendition is offered only when auto
									// multi-bitrate playlists are on and the store has video; a
									// store with only audio has nothing to split off.
									hasAudioOnlyRendition = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
									if (!dvrStreamStore.hasVideo())
										hasAudioOnlyRendition = false;
									
									// get audio codec info
									String audioCodecsStr = null;
									if (dvrStreamStore.hasAudio())
									{
										DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(convertedDvrPlaylistRequest.getPlaylistStart());
										if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
											audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
										
										// Audio bitrate is computed first and copied into the
										// video figure so that the video result is a total. 8 and
										// 9 are the same selectors getDvrCupertinoFragments uses
										// with hasAudio and hasVideo. Example: audio 128000 plus
										// video 1000000 gives calculatedVideoBitrate 1128000.
										calculatedAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, convertedDvrPlaylistRequest.getPlaylistStart());
										calculatedVideoBitrate = calculatedAudioBitrate;
									}
										
									// get video codec info
									String videoCodecsStr = null;
									String videoResolutionStr = null;
									if (dvrStreamStore.hasVideo())
									{
										// The video codec entry is read at time 0, while the audio
										// entry is read at the converted playlist start.
										DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
										if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
										{
											MediaCodecInfoVideo codecInfoVideo = codecEntry.getVideoCodec();
											videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo,false);
											videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
										}
									
										calculatedVideoBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9,convertedDvrPlaylistRequest.getPlaylistStart());
									}
	
									// The combined codec string puts video first and then audio;
									// either one alone is used when the other is missing.
									String codecsStr = null;
									if (videoCodecsStr != null && audioCodecsStr != null)
										codecsStr = videoCodecsStr + FileChunk.getChars(274 / 59, "") + audioCodecsStr;
									else if (videoCodecsStr != null)
										codecsStr = videoCodecsStr;
									else if (audioCodecsStr != null)
										codecsStr = audioCodecsStr;
	
									if (audioCodecsStr != null)
										audioCodecs = Base64.copyValueOf("", 1126 / 189) + audioCodecsStr + "";
									
									if (codecsStr != null)
										videoCodecs = FileChunk.getChars(1145 / 202, "") + codecsStr + "";
									
									if (videoResolutionStr != null)
										videoResolution = Base64.copyValueOf("", 1008 / 233) + videoResolutionStr;
								}
							}
						}
						else if (live)
						{
							MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
							ILiveStreamPacketizer mspPacketizer = null;
	
							if (edge)
							{
								startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}
							
							mspPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,false);
							if (mspPacketizer == null)
							{
								if (edge)
								{
									reqInfo.pendingRequest = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 222 / 34) + reqInfo.requestUrl + FileChunk.getChars(41 * 47, "") + streamNameParts.resolvedName);
								}
	
							}
							else
							{
								// The packetizer is cast to LiveStreamPacketizerCupertino; this
								// adapter's liveStreamPacketizer name is expected to yield that
								// type.
								lspCupertino = (LiveStreamPacketizerCupertino)mspPacketizer;
								hasAudioOnlyRendition = lspCupertino.isAudioOnlyRendition();
								String cupertinoCodecs = lspCupertino.getCodecsStr();
								if (cupertinoCodecs != null)
									videoCodecs = FileChunk.getChars(521 / 113, "") + cupertinoCodecs + "";
								String cupertinoCodecsAudio = lspCupertino.getCodecsAudioStr();
								if (cupertinoCodecsAudio != null)
									audioCodecs = FileChunk.getChars(13 * 19, "") + cupertinoCodecsAudio + "";
								String cupertinoVideoResolution = lspCupertino.getResolutionStr();
								if (cupertinoVideoResolution != null)
									videoResolution = Base64.copyValueOf("", 1688 / 252) + cupertinoVideoResolution;
							}
						}
						else
						{
							cupertinoChunkStream = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (cupertinoChunkStream != null)
							{
								// For on-demand content an audio-only rendition is offered only
								// when the index reports both audio and video bitrates above zero.
								hasAudioOnlyRendition = cupertinoChunkStream.getAudioBitrate() > 0 && cupertinoChunkStream.getVideoBitrate() > 0;
		
								String cupertinoCodecs = cupertinoChunkStream.getCodecsStr();
								if (cupertinoCodecs != null)
									videoCodecs = Base64.copyValueOf("", 17 * 19) + cupertinoCodecs + "";
								String cupertinoCodecsAudio = cupertinoChunkStream.getCodecsAudioStr();
								if (cupertinoCodecsAudio != null)
									audioCodecs = Base64.copyValueOf("", -50 - 44) + cupertinoCodecsAudio + "";
								String cupertinoVideoResolution = cupertinoChunkStream.getResolutionStr();
								if (cupertinoVideoResolution != null)
									videoResolution = Base64.copyValueOf("", 49 * 37) + cupertinoVideoResolution;
							}
						}	
					}
					
					// Any missing DVR store or live packetizer found while gathering data parks
					// the request here instead of building a playlist without it.
					if (reqInfo.pendingRequest)
					{
						break process;
					}

					// Calculated video bitrate source order: the live packetizer, then the DVR
					// total, then the index's audio+video+ID3 sum. It is scaled by the adjustment
					// percentage and capped when a maximum is set. Example: 2000000 at 110% gives
					// 2200000, capped at a maximum of 2000000. A result of 0 keeps the configured
					// default.
					if (useCalculatedVideoBitrate)
					{
						long calculatedBitrate = 0;
						
						if (lspCupertino != null)
							calculatedBitrate = lspCupertino.getCalculatedBitrate();
						else if (dvr)
							calculatedBitrate = calculatedVideoBitrate;
						else if (cupertinoChunkStream != null)
							calculatedBitrate = cupertinoChunkStream.getAudioBitrate() + cupertinoChunkStream.getVideoBitrate() + cupertinoChunkStream.getID3Bitrate(false);
	
						// Multiplying in long before dividing by 100 keeps precision and avoids
						// int overflow for large bitrates.
						if (calculatedBitrate > 0)
							calculatedBitrate = (calculatedBitrate*bitratePercentage) / 100;

						if (calculatedBitrate > 0)
						{
							defaultVideoBitrate = (int)calculatedBitrate;
							if (maxCalculatedAverageVideoBitrate > 0 && defaultVideoBitrate > maxCalculatedAverageVideoBitrate)
								defaultVideoBitrate = maxCalculatedAverageVideoBitrate;
						}
					}

					// Same scaling and capping for audio; the index source adds the ID3 bitrate
					// (audio variant) to the audio bitrate.
					if (useCalculatedAudioBitrate)
					{
						long calculatedBitrate = 0;
						
						if (lspCupertino != null)
							calculatedBitrate = lspCupertino.getCalculatedAudioBitrate();
						else if (dvr)
							calculatedBitrate = calculatedAudioBitrate;
						else if (cupertinoChunkStream != null)
							calculatedBitrate = cupertinoChunkStream.getAudioBitrate() + cupertinoChunkStream.getID3Bitrate(true);
	
						if (calculatedBitrate > 0)
							calculatedBitrate = (calculatedBitrate*bitratePercentage) / 100;

						if (calculatedBitrate > 0)
						{
							defaultAudioBitrate = (int)calculatedBitrate;
							if (maxCalculatedAverageAudioBitrate > 0 && defaultAudioBitrate > maxCalculatedAverageAudioBitrate)
								defaultAudioBitrate = maxCalculatedAverageAudioBitrate;
						}
					}
					
					// Turning codec or resolution calculation off blanks those attributes after
					// they were gathered, so the entries carry only bandwidth.
					if (!calculateCodecs)
					{
						videoCodecs = "";
						audioCodecs = "";
					}
					if (!calculateResolution)
					{
						videoResolution = "";
					}
					
					// Version 3 unless the application context supplies another; a version of 0 or
					// below leaves the version tag out entirely.
					int playlistVersion = 3;
					if (reqInfo.appContext != null && reqInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
						playlistVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)reqInfo.appContext).getExtXVersion();
					
					StringBuffer m3u8BaseFileBuffer = new StringBuffer();
					m3u8BaseFileBuffer.append(FileChunk.getChars(-11 - 10, ""));
					if (playlistVersion > 0) {
						String extXVersionTag = FileChunk.getChars(37 * 23, "");
						extXVersionTag = extXVersionTag.replace("", playlistVersion + "");
						m3u8BaseFileBuffer.append(extXVersionTag + "\n");
					}
					// Main entry: bandwidth, codecs and resolution on one line, then the URL on
					// the next. The URL is the relative chunklist name when relative playlists are
					// on, else the base URL plus the encoded base file name, followed by the user
					// query when present.
					m3u8BaseFileBuffer.append(Base64.copyValueOf("", -2 - -61) + defaultVideoBitrate + videoCodecs
							+ videoResolution + "\n");
					m3u8BaseFileBuffer
							.append((playlistPlaylists ? chunklistFilename
									+ FileChunk.getChars(25 * 21, "") : reqInfo.playlistBaseUrl + ""
									+ HTTPStreamerUtils.urlEncode(baseFileName))
									+ (userQueryStr.length() > 0 ? "" + userQueryStr
											: "") + "\n");
					// The audio-only entry repeats the URL with audioOnlyQueryParameter added, so
					// a client following it reaches the audioOnly path in parseRequest.
					if (addSubstreams && hasAudioOnlyRendition) {
						m3u8BaseFileBuffer.append(FileChunk.getChars(35 * 3, "")
								+ defaultAudioBitrate
								+ audioCodecs + "\n");
						m3u8BaseFileBuffer
								.append((playlistPlaylists ? chunklistFilename
										+ Base64.copyValueOf("", 1136 / 218) : reqInfo.playlistBaseUrl
										+ "" + HTTPStreamerUtils.urlEncode(baseFileName))
										+ "" + audioOnlyQueryParameter
										+ (userQueryStr.length() > 0 ? "" + userQueryStr
												: "") + "\n");
					}

					playlistStr = m3u8BaseFileBuffer.toString();
				}
				else
				{
					// Chunk list for one rendition; with a bitrate in the URL, the index maps it
					// to a rendition name that replaces the requested one.
					HTTPStreamerStreamNameParts playlistStreamNameParts = streamNameParts;
					String cupertinoStreamName = streamName;
					
					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (cupertinoIndex != null)
						{
							String bitrateStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate);
							if (bitrateStreamName != null)
							{
								cupertinoStreamName = bitrateStreamName;
								playlistStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, edge, cupertinoStreamName);
							}
						}
					}
					
					if (dvr)
					{
						if (edge)
						{
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}
						
						String currentStreamName = playlistStreamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
						if (dvrStreamManager == null)
						{
							if (edge)
							{
								reqInfo.pendingRequest = true;
								break process;
							}
							else
							{
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(19 * 53, ""), Base64.copyValueOf("", 5 + 97), reqInfo.requestUrl, currentStreamName));
								break process;
							}
						}
							
						String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
						IDvrStreamStore currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
						if (currentDvrStreamStore == null)
						{
							if (edge)
							{
								reqInfo.pendingRequest = true;
								break process;
							}
							else
							{
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 63 * 43), Base64.copyValueOf("", 33 - 11), reqInfo.requestUrl, currentStoreVersion));
								break process;
							}
						}

						// A DVR store that cannot yet cover the session's playlist request is not
						// an error: the request is parked and retried until requestTimeout.
						if (!dvrPlayerAdapter.isPlaylistReady(currentDvrStreamStore, dvrPlaylistRequest))
						{
							reqInfo.pendingRequest = true;
							break process;
						}
						

						//
						// get the data from the store
						//
						byte absolutePlaylistBytes[] = null;
						// An alignment with more than one entry means several renditions share
						// chunk numbering, so the multi-bitrate variant of the playlist is
						// produced.
						if (baseDvrPlaylistAlignment != null && baseDvrPlaylistAlignment.size() > 1)
						{
							absolutePlaylistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, currentDvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, baseDvrPlaylistAlignment);
						}
						else
						{
							absolutePlaylistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, currentDvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, baseDvrPlaylistAlignment);
						}
						
						// An empty byte array also parks the request instead of returning an empty
						// playlist.
						if (ArrayUtils.isEmpty(absolutePlaylistBytes))
						{
							reqInfo.pendingRequest = true;
							break process;
						}
						
						//
						// replace placeholders
						//
						playlistStr = new String(absolutePlaylistBytes);
						// The two query placeholders are filled with the no-DVR and the full query
						// string respectively; replaceToken removes a placeholder together with
						// its surroundings when the query is empty.
						playlistStr = replaceToken(playlistStr, FileChunk.getChars(-8 - -46, ""), userQueryStrNoDvr);						
						playlistStr = replaceToken(playlistStr, FileChunk.getChars(325 / 87, ""), userQueryStr);						

						DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
						// Only the DVR path reads gzip settings, from the DVR adapter context for
						// this application.
						useGzip = dvrPlayerAdapterContext.useGzip;
						gzipThreshold = dvrPlayerAdapterContext.gzipThreshold;
					}
					else if (live)
					{
						MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
						ILiveStreamPacketizer mspPacketizer = null;
	
						if (edge)
						{
							startLiveStreamRepeat(reqInfo.appContext, playlistStreamNameParts.repeaterName);
						}
						
						mspPacketizer = streamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer,false);
						if (mspPacketizer == null)
						{
							if (edge)
							{
								reqInfo.pendingRequest = true;
								break process;
							}
							else
							{
								WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(1560 / 228, "") + reqInfo.requestUrl + Base64.copyValueOf("", 44 + 126) + playlistStreamNameParts.resolvedName);
								break process;
							}
						}
	
						// The audio-only flag from the URL selects the audio playlist of the
						// packetizer; an empty playlist parks the request on origin and edge
						// servers alike.
						playlistStr = reqInfo.audioOnly
								? ((LiveStreamPacketizerCupertino) mspPacketizer)
										.getPlaylistAudioStr()
								: ((LiveStreamPacketizerCupertino) mspPacketizer)
										.getPlaylistStr();
						if (((LiveStreamPacketizerCupertino)mspPacketizer).isEmptyPlaylist())
						{
							reqInfo.pendingRequest = true;
							break process;
						}
					}
					else
					{
						// On-demand chunk list from the index of the selected rendition, using the
						// possibly bitrate-resolved name and extension.
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, cupertinoStreamName, playlistStreamNameParts.streamExt, playlistStreamNameParts.resolvedName, playStart, playDuration);
						if (cupertinoIndex == null)
							break process;
						
						playlistStr = cupertinoIndex.getPlaylistStr(reqInfo.audioOnly) ;
					}
					hasPlaylistChildren = true;
				}
				
				// A null or empty playlist is never written; edge servers park the request, origin
				// gets 404.
				if (playlistStr != null && playlistStr.length() > 0)
				{
					// Placeholders for base URL, application, instance, stream name, bitrate
					// suffix and the three configured query parameter names are replaced in that
					// order, and the query placeholders last via replaceToken.
					if (hasPlaylistChildren)
					{
						String strStreamBitrate = "";
						// The bitrate suffix is empty when the URL had no bitrate, so the
						// placeholder simply disappears.
						if (reqInfo.bitrate > 0)
							strStreamBitrate = FileChunk.getChars(27 * 35, "") + reqInfo.bitrate;
						
						playlistStr = playlistStr.replace(FileChunk.getChars(9 * 49, ""), reqInfo.playlistBaseUrl);
						playlistStr = playlistStr.replace(Base64.copyValueOf("", 15 * 27), HTTPStreamerUtils.urlEncode(reqInfo.appName));
						playlistStr = playlistStr.replace(FileChunk.getChars(1 - 40, ""), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName));
						playlistStr = playlistStr.replace(Base64.copyValueOf("", 57 * 43), HTTPStreamerUtils.urlEncode(reqInfo.streamName));
						
						playlistStr = playlistStr.replace(Base64.copyValueOf("", 39 * 29), strStreamBitrate);
						playlistStr = playlistStr.replace(FileChunk.getChars(897 / 136, ""), "" + audioOnlyQueryParameter);
						playlistStr = playlistStr.replace(FileChunk.getChars(23 * 31, ""), "" + playStartQueryParameter);
						playlistStr = playlistStr.replace(FileChunk.getChars(-56 - 14, ""), "" + playDurationQueryParameter);

						playlistStr = replaceToken(playlistStr, Base64.copyValueOf("", 28 + 75), userQueryStrNoDvr);
						playlistStr = replaceToken(playlistStr, Base64.copyValueOf("", 47 * 3), userQueryStr);
					}

					if (httpSession != null)
						httpSession.addUserHTTPHeaders(httpResponse);
	
					boolean acceptGzipResponse = acceptsGzipEncoding(httpRequest);
					// Compression needs both the client's Accept-Encoding and the DVR setting.
					// Example: threshold 4000 and a playlist of 5200 characters gives a gzipped
					// body with a Content-Encoding header when the client accepts it.
					boolean doGzipResponse = useGzip && playlistStr.length() > gzipThreshold;
					
					if (acceptGzipResponse && doGzipResponse)
						httpResponse.setHeader(FileChunk.getChars(3 * 57, ""), "");
					httpResponse.setHeader(FileChunk.getChars(45 * 63, ""), playlistMimeType);
					httpResponse.setHeader(Base64.copyValueOf("", 4 - 59), reqInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(FileChunk.getChars(715 / 149, ""), getHTTPDate());
	
					byte[] responseBytes = playlistStr.getBytes();
					if (acceptGzipResponse && doGzipResponse) {
						responseBytes = ZipUtils.toGzip(responseBytes);
					}

					OutputStream os = httpResponse.getOutputStream();
					os.write(responseBytes);
	
					reqInfo.handled = true;
					
					if (responseBytes != null && httpSession != null)
					{
						// Counted bytes include the response header size, so the session counter
						// reflects wire size, not only the body.
						httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + httpResponse.getHeaderSize(), 1);
					}
				}
				else if (edge)
				{
					reqInfo.pendingRequest = true;
				}
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(729 / 145, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pendingRequest)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest()); 
			else
				httpResponse.setResponseCode(404);
		}
		
		return;
	}

	/**
	 * Replaces token with replacement. When the replacement is empty, up to three passes run, each
	 * removing the token together with a different fixed form of its surroundings, and each runs
	 * only while the token is still present; a non-empty replacement is a plain replace of every
	 * occurrence.
	 */
	private final String replaceToken(String str, String token, String replacement)
	{
		if (replacement.length() <= 0)
		{
			for(int i=0; i<3; i++)
			{
				if (str.indexOf(token) >= 0)
				{
					switch (i)
					{
						case 0:
							if (str.indexOf("" + token + "") >= 0)
								str = str.replace("" + token + "", replacement);
							break;
						case 1:
							if (str.indexOf("" + token + "")>= 0)
								str = str.replace("" + token + "", replacement);
							break;
						case 2:
							if (str.indexOf("" + token)>= 0)
								str = str.replace("" + token, replacement);
							break;
					}
				}
			}
		}
		else
		{
			str = str.replace(token, replacement);
		}
		
		return str;
	}
	
	/**
	 * Serves an encryption key. The application must enable key requests (otherwise 403). The key
	 * info comes from a fixed DVR value, the live packetizer or the VOD index for the selected
	 * rendition; only key info marked internal is served, after module hooks may reject or
	 * redirect the session. Anything else, including external keys, ends as 404.
	 */
	public void onEncKey(long lastHTTPOriginLicenseCheck,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();
		IHTTPStreamerCupertinoIndex cupertinoIndex = null;
		
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 48 + 71));
		
		process:
		try
		{
			if (reqInfo.parseRequest(httpRequest, Base64.copyValueOf("", 764 / 223))==false)
				break process;

			setThreadContext(reqInfo.appInstance);

			if (!reqInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 35 * 37) + reqInfo.requestUrl + FileChunk.getChars(29 * 15, ""));
				httpResponse.setResponseCode(403);
				reqInfo.handled = true;
				break process;
			}

			String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
			boolean live = isLive(reqInfo.appInstance);
			boolean edge = isRepeater(reqInfo.appInstance);
			boolean dvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			String storeId = determineDvrId(dvr, edge);			
			String sessionIdStr = parseSessionId(reqInfo.queryStr);
			boolean doHttpOriginAuthCheck = reqInfo.appContext.isHTTPOriginOn();
			// Same throttled check as in onPlaylist, sharing the same instance-wide timestamp, so
			// a check done by any handler counts for all.
			if (doHttpOriginAuthCheck)
			{
				if (this.lastHTTPOriginLicenseCheck < 0
						|| (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > (1000 * 5)) {
					this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try {
						String sid = (String) MediaStreamBase.sinfo.get("");
						BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get("");
						byte[] sinfo = number1.toByteArray();
						String s = RTMPRequestAdapter.fS(sinfo, sid);
						if (s.indexOf(FileChunk.getChars(14 + 16, "")
								+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
							if (s.indexOf("" + (String) MediaStreamBase.sinfo
									.get(Base64.copyValueOf("", -63 - -12))
									+ ""
									+ RTMPRequestAdapter
											.fN(ModuleConnect.getN(172))) < 0) {
								throw new LicensingException(
										RTMPRequestAdapter.fN(ModuleConnect
												.getN(0)));
							}
						}
					} catch (Exception e) {
						throw new LicensingException(
								RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, reqInfo.appContext, sessionIdStr, streamDomainStr, doHttpOriginAuthCheck,lastHTTPOriginLicenseCheck);

			IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
			boolean sessionCreated = getSessionResponse.didCreate;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);	
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, edge, reqInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				if (sessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					
					if (dvr)
					{
						// Key requests store DVR state without a playlist request or alignment,
						// unlike a session created by onPlaylist.
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, storeId));
					}
				}

				boolean activeSession = false;
				boolean validClient = false;
				if (httpSession != null)
				{
					HTTPStreamerSessionValid streamerSessionValid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, FileChunk.getChars(127 + 120, ""), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvr, live);
					validClient = streamerSessionValid.isValidated;
					activeSession = streamerSessionValid.isActive;
					reqInfo.sessionInfo.addHTTPSession(httpSession);
				}
				
				
				// With no session, nothing below runs and the request ends as 404.
				if (httpSession != null)
				{
					if (!validClient)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 888 / 243) + reqInfo.requestUrl + Base64.copyValueOf("", 2 + 76));
						httpResponse.setResponseCode(403);
						reqInfo.handled = true;
						break process;
					}

					if (!activeSession)
					{
						httpResponse.setResponseCode(403);
						reqInfo.handled=true;
						break process;
					}

					long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
					
					String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch (Exception e) {}
					}
					
					String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch (Exception e) {}
					}

					// Unlike onPlaylist, the session id is put into the query parameters here
					// whatever the origin mode.
					reqInfo.queryParams.put(Base64.copyValueOf("", 374 / 74), httpSession.getSessionId());
					

					HTTPStreamerStreamNameParts bitrateStreamNameParts = streamNameParts;
					String streamName = reqInfo.streamName;
					// A bitrate in the URL selects the rendition name via the index and
					// re-resolves it; the same block also registers valid domains and repeater
					// locks.
					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (cupertinoIndex != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
								if (edge && !dvr)
									httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								else if (dvr && edge)
									httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
							}
							
							String tmpStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate);
							if (tmpStreamName != null)
							{
								streamName = tmpStreamName;
								bitrateStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, edge, tmpStreamName);
							}
						}
					}
					
					CupertinoEncInfo encInfo = null;

					if (dvr)
					{
						String currentStreamName = bitrateStreamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
						// A missing DVR manager or store is logged and gives 404 even on edge
						// servers; key requests are never parked.
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(34 - 46, "") + reqInfo.requestUrl + Base64.copyValueOf("", 27 * 21) + currentStreamName);
							break process;
						}
							
						String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
						IDvrStreamStore currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
						if (currentDvrStreamStore == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(37 + 65, "") + reqInfo.requestUrl + Base64.copyValueOf("", -35 - 41) + currentStoreVersion);
							break process;
						}
						
						// DVR keys are built from a fixed string and marked internal, so they
						// always go through the module hooks below.
						String encKeyStr = Base64.copyValueOf("", 4 - -5);
						encInfo = new CupertinoEncInfo(encKeyStr, encKeyStr.getBytes(), Base64.copyValueOf("", 77 + 58));
						encInfo.setInternal(true);
					}
					else if (live)
					{
						MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
						ILiveStreamPacketizer mspPacketizer = streamMap.getLiveStreamPacketizer(bitrateStreamNameParts.resolvedName, liveStreamPacketizer,false);
						if (mspPacketizer == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", -44 - 63) + reqInfo.requestUrl + FileChunk.getChars(24 + 25, "") + liveStreamPacketizer);
							break process;
						}
						else
						{
							encInfo = ((LiveStreamPacketizerCupertino)mspPacketizer).getEncryptionInfo();
						}
					}
					else
					{
						cupertinoIndex = null;
						if (httpSession != null)
							cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamName, bitrateStreamNameParts.streamExt, bitrateStreamNameParts.resolvedName, playStart, playDuration);
						if (cupertinoIndex == null)
							break process;
						encInfo = cupertinoIndex.getEncInfo();
					}

					// External key info (not internal) and a missing key are left unhandled, so
					// they become 404 instead of exposing anything.
					if (encInfo != null && encInfo.isInternal())
					{
						// Module hook runs before the accept and redirect checks, so a module can
						// reject or redirect the session for this key request.
						reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
						
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 39 * 59) + reqInfo.requestUrl + FileChunk.getChars(-52 - 10, ""));
							httpResponse.setResponseCode(403);
							reqInfo.handled = true;
							break process;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(29 - -24, "") + reqInfo.requestUrl + Base64.copyValueOf("", 14 - 62) + httpSession.getSessionId() + Base64.copyValueOf("", 293 / 73) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							reqInfo.handled = true;
							break process;
						}
											
						byte[] encKeyBytes = encInfo.getEncKeyBytes();
						if (encKeyBytes != null)
						{
							// A second hook receives the key bytes before they are written, with
							// the same session, request and response.
							reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, encKeyBytes);
							
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpResponse);
							
							httpResponse.setHeader(Base64.copyValueOf("", 17 - 41), keyMimeType);
							httpResponse.setHeader(FileChunk.getChars(30 + 81, ""), reqInfo.appContext.getCacheControlEncKey());
							httpResponse.setHeader(Base64.copyValueOf("", 21 * 33), getHTTPDate());

							OutputStream os = httpResponse.getOutputStream();
							os.write(encKeyBytes);
							
							if (encKeyBytes != null && httpSession != null)
							{
								httpSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + httpResponse.getHeaderSize(), 1);
							}
							
							reqInfo.handled = true;
						}
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(-59 - 56, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pendingRequest)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest()); 
			else
				httpResponse.setResponseCode(404);
		}

		return;
	}
	

	/**
	 * Serves one media chunk. After the shared validation steps the chunk file name is cut from
	 * the URL and the session type chooses the source: type 3 a DVR store, type 2 an index,
	 * anything else a live packetizer. The chunk's blocks are then written, either whole or
	 * narrowed by a byte range with status 206.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();

		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(29 * 15, ""));

		// Sum of block lengths actually written; used for the debug log and the stream and session
		// counters.
		int bytesWritten = 0;
		process:
		try
		{
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(41 * 19, ""))==false)
			break process;

			setThreadContext(reqInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
			boolean live = isLive(reqInfo.appInstance);
			boolean edge = isRepeater(reqInfo.appInstance);
			boolean dvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			String storeId = determineDvrId(dvr, edge);
			
			String sessionIdStr = parseSessionId(reqInfo.queryStr);
			boolean doHttpOriginAuthCheck = reqInfo.appContext.isHTTPOriginOn();
			if (doHttpOriginAuthCheck)
			{
				if (this.lastHTTPOriginLicenseCheck < 0
						|| (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > (1000 * 5)) {
					this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try {
						String sid = (String) MediaStreamBase.sinfo.get("");
						BigInteger number1 = (BigInteger) MediaStreamBase.sinfo.get("");
						byte[] sinfo = number1.toByteArray();
						String s = RTMPRequestAdapter.fS(sinfo, sid);
						if (s.indexOf(Base64.copyValueOf("", -61 - 27)
								+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
							if (s.indexOf("" + (String) MediaStreamBase.sinfo
									.get(Base64.copyValueOf("", -63 - -17))
									+ ""
									+ RTMPRequestAdapter
											.fN(ModuleConnect.getN(172))) < 0) {
								throw new LicensingException(
										RTMPRequestAdapter.fN(ModuleConnect
												.getN(0)));
							}
						}
					} catch (Exception e) {
						throw new LicensingException(
								RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, reqInfo.appContext, sessionIdStr, streamDomainStr, doHttpOriginAuthCheck,lastHTTPOriginLicenseCheck);

			IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
			boolean sessionCreated = getSessionResponse.didCreate;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpRequest);	
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, edge, reqInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				if (sessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					
					if (dvr)
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, storeId));
					}
				}

				
				// activeSession starts true here, unlike the other handlers, but validClient
				// starts false, so a missing session still ends with a 403.
				boolean activeSession = true;
				boolean validClient = false;
				int sessionStreamerType = 0;
				
				if (httpSession != null)
				{
					HTTPStreamerSessionValid streamerSessionValid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.copyValueOf("", 22 - -53), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvr, live);
					validClient = streamerSessionValid.isValidated;
					activeSession = streamerSessionValid.isActive;
					// The session remembers its type; 0 means none is stored yet and
					// determineSessionType is used from the live and DVR flags.
					sessionStreamerType = httpSession.getSessionType();
					reqInfo.sessionInfo.addHTTPSession(httpSession);
				}
				
				if (!validClient)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(26 - 50, "") + reqInfo.requestUrl + FileChunk.getChars(13 - 18, ""));
					httpResponse.setResponseCode(403);
					reqInfo.handled = true;
					break process;
				}

				if (!activeSession)
				{
					httpResponse.setResponseCode(403);
					reqInfo.handled=true;
					break process;
				}

				if (sessionCreated)
				{
					notifySessionCreate(httpSession, reqInfo.appInstance);
				}

				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 26 - -27) + reqInfo.requestUrl + Base64.copyValueOf("", 27 * 37) + streamDomainStr + Base64.copyValueOf("", 11 * 5) + httpSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					reqInfo.handled = true;
					break process;
				}

				if (activeSession)
				{
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 76 + 29) + reqInfo.requestUrl + FileChunk.getChars(35 * 45, ""));
						httpResponse.setResponseCode(403);
						reqInfo.handled = true;
						break process;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("", 10 - 41) + reqInfo.requestUrl + Base64.copyValueOf("", -22 - -38) + httpSession.getSessionId() + FileChunk.getChars(116 + 30, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
						reqInfo.handled = true;
						break process;
					}
					
					// The chunk file name is the last path segment of the request URL with any
					// query stripped.
					int lastCh = reqInfo.requestUrl.lastIndexOf("");
					
					if (lastCh >= 0)
					{
						String encodedChunkFileName = reqInfo.requestUrl.substring(lastCh+1);
						String chunkFileName = encodedChunkFileName;
						
						int queryStrDelIdx = chunkFileName.indexOf("");
						if (queryStrDelIdx >= 0)
							chunkFileName = chunkFileName.substring(0, queryStrDelIdx);
						
						if (sessionStreamerType == 0)
							sessionStreamerType = determineSessionType(live, dvr);
						
						
						long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
						long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
						
						String playStartStr = reqInfo.queryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch (Exception e) {}
						}
						
						String playDurationStr = reqInfo.queryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch (Exception e) {}
						}

						HTTPStreamerStreamNameParts bitrateStreamNameParts = streamNameParts;
						String streamName = reqInfo.streamName;
						if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (cupertinoIndex != null)
							{
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
									if (edge && !dvr)
										httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
									else if (dvr && edge)
										httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
								}
								
								String tmpStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate);
								if (tmpStreamName != null)
								{
									streamName = tmpStreamName;
									bitrateStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, edge, tmpStreamName);
								}
							}
						}
							
						LiveStreamPacketizerCupertinoChunk chunk = null;

						// Type 3 sessions read from a DVR store; the session's multi-bitrate
						// alignment lets a chunk index from one rendition map onto another store.
						if (sessionStreamerType == 3)
						{
							if (edge)
							{
								startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}
							
							String currentStreamName = bitrateStreamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, storeId, currentStreamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", -41 - 2), FileChunk.getChars(96 + 44, ""), reqInfo.requestUrl, currentStreamName));
								break process;
							}
								
							String currentStoreVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, currentStreamName);
							IDvrStreamStore currentDvrStreamStore = dvrStreamManager.getStreamStore(currentStoreVersion);
							if (currentDvrStreamStore == null)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(13 * 5, ""), Base64.copyValueOf("", -44 - -60), reqInfo.requestUrl, currentStoreVersion));
								break process;
							}
							
							IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
							if (httpSession != null)
								dvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

							// getDvrCupertinoFragments returns null when neither audio nor video
							// data exists for the index, which leads to the shared 404.
							chunk = getDvrCupertinoFragments(reqInfo.appContext, currentDvrStreamStore, chunkFileName, dvrPlaylistAlignment);
						}
						else if (sessionStreamerType == 2)
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = null;
							if (httpSession != null)
								cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamName , bitrateStreamNameParts.streamExt, bitrateStreamNameParts.resolvedName, playStart, playDuration);
							if (cupertinoIndex == null)
								break process;
							
							// Type 2 sessions take the chunk from the index by file name; the
							// audio-only flag picks the audio variant, and the result is logged on
							// the session even when null.
							chunk = cupertinoIndex.getChunk(chunkFileName, reqInfo.audioOnly);
							((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
						}
						else
						{
							IApplicationInstance appInstance = reqInfo.appInstance;
							MediaStreamMap streamMap = appInstance.getStreams();
							ILiveStreamPacketizer mspPacketizer = null;

							if (edge)
							{
								startLiveStreamRepeat(reqInfo.appContext, bitrateStreamNameParts.repeaterName);
							}
							
							mspPacketizer = streamMap.getLiveStreamPacketizer(bitrateStreamNameParts.resolvedName, liveStreamPacketizer,false);
							if (mspPacketizer != null)
							{
								// Live chunks come from the packetizer's audio or full chunk set
								// by file name; a chunk that has rolled out of the packetizer
								// yields null and so 404.
								chunk = reqInfo.audioOnly
										? ((LiveStreamPacketizerCupertino) mspPacketizer)
												.getChunkAudioByFilename(chunkFileName)
										: ((LiveStreamPacketizerCupertino) mspPacketizer)
												.getChunkByFilename(chunkFileName);
								((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
							}
							else
							{
								WMSLoggerFactory.getLogger(ownClass).warn(Base64.copyValueOf("", 55 - -29) + reqInfo.requestUrl + FileChunk.getChars(11 - 1, "") + bitrateStreamNameParts.resolvedName );
								break process;
							}
						}
						
						if (chunk != null)
						{
							// The play is logged once per session; checkAndSetPlayLogged flips the
							// flag on its first call.
							if (!httpSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(ownClass).info(null , httpSession.getStream(), Base64.copyValueOf("", 489 / 100) , "", 200, httpSession.getStreamName());

							String contentType = videoMimeType;
							// Video MIME type unless the chunk is one of the two audio-only modes.
							switch (chunk.getStreamMode())
							{
							  case 2: // audio-only MP3
								  contentType = audioMP3MimeType;
								  break;
							  case 3: // audio-only AAC
								  contentType = audioAACMimeType;
								  break;							  
							}
							
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpResponse);
							
							httpResponse.setHeader(Base64.copyValueOf("", -43 - -59), contentType);
							// Cacheable chunks get a fixed cache-control value; others use the
							// application's configured media chunk setting.
							httpResponse.setHeader(FileChunk.getChars(33 + 27, ""), chunk.isCacheable() ? Base64.copyValueOf("", 20 - 25) : reqInfo.appContext.getCacheControlMediaChunk());
							httpResponse.setHeader(Base64.copyValueOf("", 28 - -32), getHTTPDate());

							OutputStream os = httpResponse.getOutputStream();
							
							// When the output stream supports it, blocks are handed over with the
							// extra flag through the faster write interface instead of the plain
							// OutputStream write.
							IFasterByteArrayWriteReference fastOs = null;
							if (os instanceof IFasterByteArrayWriteReference)
								fastOs = (IFasterByteArrayWriteReference)os;
							
							List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
							Iterator<LiveStreamingCupertinoBlock> itr = blockList.iterator();
							
							if (httpRequest instanceof HTTPStreamerRequest)
							{
								// Range rules: a negative start with a positive length is a suffix
								// range (size 1000, length 200 gives start 800, clamped at 0); a
								// negative start with no length, or any start with no length,
								// reads to the end. A range that yields no bytes leaves the full
								// block list and the default status.
								HTTPStreamerByteRange httpByteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
								if (httpByteRange != null)
								{
									List<LiveStreamingCupertinoBlock> blockListToWrite = new ArrayList<LiveStreamingCupertinoBlock>();
									int writeCount = 0;
									
									int readOffset = (int)httpByteRange.getRangeStart();
									int bytesToRead = (int)httpByteRange.getRangeLen();
									
									if (readOffset < 0)
									{
										if (bytesToRead > 0)
										{
											readOffset = chunk.getSize() - bytesToRead;
											if (readOffset < 0)
												readOffset = 0;
										}
										else
										{
											bytesToRead = Integer.MAX_VALUE;
											readOffset = 0;
										}
									}
									else if (bytesToRead <= 0)
									{
										bytesToRead = Integer.MAX_VALUE;
									}
										
									// Walks the blocks, first consuming readOffset, then taking up
									// to bytesToRead from each. Example: blocks of 500 and 500
									// bytes with start 600 and length 300: block one is fully
									// skipped (readOffset 100 left), block two skips 100 and
									// contributes 300 bytes from offset 100, and the loop stops.
									while(itr.hasNext())
									{
										LiveStreamingCupertinoBlock block = itr.next();
										byte buf[] = block.getBuffer();
										int offset = block.getOffset();
										int len = block.getLen();
										
										// scan for rangeStart
										if (readOffset > 0)
										{
											int skip = readOffset;
											if (skip > len)
												skip = len;
											
											readOffset -= skip;
											offset += skip;
											len -= skip;
										}
										
										// if we skipped past the end of the block then continue to the next block
										if (readOffset > 0)
											continue;
										
										// scan for rangeLen 
										if (bytesToRead > 0)
										{
											int limit = bytesToRead;
											if (limit > len)
												limit = len;
											
											bytesToRead -= limit;
											
											writeCount += limit;
											
											// create new block map
											blockListToWrite.add(new LiveStreamingCupertinoBlock(buf, offset, limit));
										}
										
										if (bytesToRead <= 0)
											break;
									}
									
									// if we have some data then write it out
									if (writeCount > 0)
									{
										// Partial content: the range header reports the requested
										// start, the start plus bytes written minus 1, and the
										// full chunk size, e.g. 600, 899 and 1000 for the example
										// above.
										httpResponse.setResponseCode(206);
										httpResponse.setHeader(Base64.copyValueOf("", 73 + 105), Base64.copyValueOf("", 482 / 141) + httpByteRange.getRangeStart() + "" + (httpByteRange.getRangeStart() + writeCount - 1L) + "" + chunk.getSize());
										
										itr = blockListToWrite.iterator();
									}									
								}
							}
							
							// Writes either the full chunk or the narrowed block list chosen
							// above.
							while(itr.hasNext())
							{
								LiveStreamingCupertinoBlock block = itr.next();
								if (fastOs != null)
									fastOs.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
								else
									os.write(block.getBuffer(), block.getOffset(), block.getLen());
								
								bytesWritten += block.getLen();
							}
							
							if (debugLog)
								WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("", 15 * 25) + bytesWritten);
							
							if (httpSession != null)
							{
								// Bytes are counted twice: on the media stream without headers and
								// on the session counter with the header size added.
								IMediaStream stream = httpSession.getStream();
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

								httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1);
							}

							reqInfo.handled = true;
						}
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(823 / 172, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pendingRequest)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest()); 
			else
				httpResponse.setResponseCode(404);
		}

		return;
	}

	/**
	 * Maps a chunk file name to DVR data. The index and stream mode come from the name; modes 2
	 * and 3 mean audio-only, so video is not fetched. With an alignment the requested index is
	 * redirected to the aligned store, index and time delta. Audio and video chunks are fetched by
	 * index and converted into one packetizer chunk; returns null when the store is missing or
	 * neither chunk exists.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, String fileName, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int expectedIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		int requestedStreamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fileName);

		boolean audioOnly = (requestedStreamMode == 3 || requestedStreamMode == 2);
		
		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualIndex = expectedIndex;
		long timeDelta = 0;
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		// Without an aligned entry the requested store and index are used as they are, with a zero
		// time delta.
		if (playlistAlignment != null)
		{
			dvrMbrAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, expectedIndex);
		}

		if (dvrMbrAlignedEntry != null)
		{
			actualDvrStreamStore = dvrMbrAlignedEntry.actualStore;
			actualIndex = (int)dvrMbrAlignedEntry.actualStoreIndex;
			timeDelta = dvrMbrAlignedEntry.delta; 
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrChunkEntry = null;

		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrChunkEntry = null;
		
		// The user-defined chunk and entry stay null here and are passed as such to the
		// conversion.
		DvrChunk userDefinedDvrChunk = null;
		DvrManifestEntry userDefinedDvrChunkEntry = null;
		
		if (actualDvrStreamStore != null)
		{
			if (!audioOnly)
			{
				if (actualDvrStreamStore.hasVideo())
				{
					videoDvrChunkEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, actualIndex);
					videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualIndex);
				}
			}

			if (actualDvrStreamStore.hasAudio())
			{
				audioDvrChunkEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, actualIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualIndex);
			}
			
			if (videoDvrChunk != null || audioDvrChunk != null)
			{
				DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino)dvrPlayerAdapter;
				// convertDvrChunks gets the requested mode plus the delta, so the output chunk is
				// shifted by the alignment offset between renditions.
				chunk = (LiveStreamPacketizerCupertinoChunk)dvrPlayerAdapterCupertino.convertDvrChunks(appCtx, actualDvrStreamStore, requestedStreamMode, videoDvrChunkEntry, videoDvrChunk, audioDvrChunkEntry, audioDvrChunk,
						userDefinedDvrChunkEntry, userDefinedDvrChunk, timeDelta);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.copyValueOf("", 47 * 17), FileChunk.getChars(344 / 82, ""), actualDvrStreamStore.getContextStr(), actualIndex, audioDvrChunkEntry , videoDvrChunkEntry) );
			}
		}
		
		return chunk;
	}
	
	/**
	 * Factory method used by getOrCreateSession with this adapter, so every session it creates is
	 * an HTTPStreamerSessionCupertino.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}	
	
	/**
	 * Reads one file under a fixed root, takes 8 bytes at offset 20 as the decryption start data
	 * and everything from offset 1178 to the end as payload, runs it through PlayReadyEncryptor
	 * with a fixed content key, and writes the result to a second file after deleting any existing
	 * one. The loop runs once; errors are printed.
	 */
	public void authentec()
	{
		System.out.println(Base64.copyValueOf("", -64 - 42));
		String fileRoot = Base64.copyValueOf("", 59 + 54);
		for(int idx=0; idx<1 ; idx++)
		{
			String inFilename = fileRoot + Base64.copyValueOf("", 52 - -4);
			String outFilename = fileRoot + Base64.copyValueOf("", 51 - -45);
			
			File inFile = new File(inFilename);
			File outFile = new File(outFilename);
			
			try {
				if (outFile.exists())
					outFile.delete();
				
				int delta = 1178;
				// Payload size is the file length minus 1178; e.g. a 5000-byte file gives 3822
				// bytes. A file shorter than 1178 bytes makes the size negative, and the array
				// allocation then throws into the catch below.
				int size = (int)(inFile.length()-delta);
				byte[]data  = new byte[size];
				byte[]drmData = new byte[8];
				
				RandomAccessFile inSrc = new RandomAccessFile(inFile, "");
				RandomAccessFile outSrc = new RandomAccessFile(outFile, Base64.copyValueOf("", 118 - 16));
				
				inSrc.seek(20);
				inSrc.read(drmData);
				inSrc.seek(delta);
				inSrc.read(data);
				inSrc.close();
					
				byte contentKey[] = BufferUtils.decodeHexString(FileChunk.getChars(482 / 77, ""));
				byte keyData[] = Base64.decode(FileChunk.getChars(-19 - 1, ""));
				System.out.println(Base64.copyValueOf("", -17 - 35) + BufferUtils.encodeHexString(keyData));
				
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setContentKey(contentKey);
				
				PlayReadyEncryptor drmDecryptor = new PlayReadyEncryptor();
				// Decryption must follow init, start, chunk, stop in that order on the same
				// decryptor; the whole payload is decrypted in place as one chunk.
				drmDecryptor.initDecrypt(keyInfo);			
				drmDecryptor.startDecrypt(drmData);
				
				drmDecryptor.decryptChunk(data, 0, data.length);
	
				drmDecryptor.stopDecrypt();
				
				outSrc.write(data);
				outSrc.close();			
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.getChars(38 - 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
