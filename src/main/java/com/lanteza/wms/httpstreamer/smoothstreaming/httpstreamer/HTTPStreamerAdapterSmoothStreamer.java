/*
 * Serves HTTP adaptive-streaming requests that arrive as messages on a MINA IoSession, turning
 * them into manifests, media fragments, data fragments, a client access policy file or publish
 * acknowledgements. service either replays a request parked on the connection's RtmpSessionInfo or
 * does idle and stalled-write housekeeping; any other message goes to serviceMsg, which picks a
 * handler from the request path. The manifest and fragment handlers share one pattern: resolve the
 * application context, run a throttled license check under HTTP origin, get or create an HTTP
 * streamer session, validate and authorize it, then read content from DVR stores, live packetizers
 * or a VOD index. When content is not ready yet a handler parks the request so a later tick
 * replays it; otherwise an unanswered request gets 404. Shared state is the cached policy file,
 * the timeouts and query parameter names read in init, and the base class's last license check
 * time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the request adapter and, through IHTTPSessionFactory, as the factory passed to
 * getOrCreateSession, which gets new HTTPStreamerSessionSmoothStreamer objects from
 * createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key for every WMSLoggerFactory.getLogger call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so setting it turns on console and info tracing for all instances at once; it is
	 * read by canHandle, onManifest, onISMVData, onISMDData and onPublish.
	 */
	public static boolean doDebug = false;

	// client access policy
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Default policy path, replaceable by a property in init; it may hold environment variables
	 * that getClientAccessPolicyFile expands once and writes back into this field.
	 */
	protected String clientAccessPolicyPath = FileChunk.getChars(-44 - -36, "");
	/**
	 * Set once expansion has run so the path is expanded only one time; it stays false while
	 * super.vhost is null, and expansion is retried on the next call.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in milliseconds of the last read attempt on an existing file; -1 means none yet, though
	 * the null clientAccessPolicyStr already forces the first read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text with a newline after each line read; while it is null or empty the policy
	 * request is answered with 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may keep waiting; service checks it after a replay has parked
	 * the request again.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections whose last request asked to be closed when idle
	 * (see serviceMsg).
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for persistent connections, and also the longest time the count of scheduled
	 * write bytes may stay unchanged before service closes the connection as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Debug table of outstanding fragment requests per client session id; each access synchronizes
	 * on the map itself and first checks it for null, so null switches the tracking off.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Background printer of the debug table, started by the constructor only when debugSessions is
	 * non-null.
	 */
	private DebugThread debugThread = null;

	/**
	 * Name of the query parameter that overrides the session's play start; replaceable in init,
	 * read from the query in onManifest and onISMVData, and written into manifest templates.
	 */
	protected String playStartQueryParameter = Base64.copyValueOf("", 114 - 25);
	/**
	 * Name of the query parameter that overrides the session's play duration; used the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = Base64.copyValueOf("", 953 / 210);

	/**
	 * One outstanding fragment request kept for the debug printout, with its fragment type and
	 * start timecode.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Debug record of one client session, holding its outstanding requests keyed by start timecode
	 * string.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Prints the debug table once a second for as long as the process runs.
	 */
	class DebugThread extends Thread
	{
		/**
		 * Adapter whose dumpDebugRequests is called on each pass of the loop.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter;

		@Override
		public void run()
		{
			System.out.println(FileChunk.getChars(60 - -35, ""));
			// An InterruptedException from sleep is caught like any other exception and printed,
			// so the loop keeps going and the thread does not end on interrupt.
			while (true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(FileChunk.getChars(59 * 49, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Starts the debug printer only when debug tracking is on, which is decided by the
	 * debugSessions field.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();

		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * Runs super.init first so the base class's properties exist, then sets the session protocol,
	 * installs the DVR adapter and reads each property, each one falling back to the field's
	 * current value when absent.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(0);

		// The manifest and fragment handlers cast dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so this must stay that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Read here, before any policy request, because getClientAccessPolicyFile expands the path
		// only once and would not see a later change.
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.getChars(1283 / 229, ""), clientAccessPolicyPath);

		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(65 + 83, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.copyValueOf("", 15 * 57), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(472 / 77, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 39 * 31), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", -49 - -60), playDurationQueryParameter);
	}

	/**
	 * Cuts the path at the position found by indexOf before asking the base class, so the check
	 * sees only the part before that point; with doDebug on, the path and the answer are logged.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int ridx = path.indexOf("");
		if (ridx >= 0)
			path = path.substring(0, ridx);
		boolean ret = super.canHandle(path);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 1269 / 239) + path + Base64.copyValueOf("", 43 * 11) + ret);
		return ret;
	}

	/**
	 * Builds the whole printout while holding the debugSessions lock, one line per outstanding
	 * request with session key, request key and fragment type, then prints after the lock is
	 * released to keep the lock short; synchronizing on a null map throws NullPointerException, so
	 * this needs debug tracking on.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer output = new StringBuffer();
		output.append(FileChunk.getChars(19 * 39, ""));

		synchronized (debugSessions)
		{
			for (String sessionKey : debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(sessionKey);
				// A key can map to null, since HashMap allows null values; such entries are
				// skipped.
				if (session == null)
					continue;

				for (String requestKey : session.requests.keySet())
				{
					DebugRequest request = session.requests.get(requestKey);
					output.append(Base64.copyValueOf("", 899 / 225) + sessionKey + "" + requestKey + "" + request.fragmentType + "\n");
				}
			}
		}

		if (output.length() > 0)
			System.out.println(output.toString());
	}

	/**
	 * Type 3 messages carry no request of their own: they either replay the request parked on the
	 * connection's RtmpSessionInfo or, when none is parked, run housekeeping on the connection;
	 * every other type is served at once, with the current time passed down as the handlers'
	 * clock.
	 */
	public void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		long currentTime = System.currentTimeMillis();

		if (message.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(47 + 12, ""));
			// getAndClearPendingRequest removes the parked request before it is replayed, so a
			// handler that still cannot answer parks it again through setPendingRequest, which is
			// what isPendingRequest then sees.
			RtmpRequestMessage request = rtmpSessionInfo.getAndClearPendingRequest();
			if (request != null)
			{
				serviceMsg(currentTime, session, request, response);

				// Clear out old requests
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Gives up on a request parked again if it is older than requestTimeout.
					// Example: created at 1000, tick at 13500, limit 12000 gives 12500 > 12000, so
					// it is cleared and answered 404; at 12500 the age is 11500 and it stays
					// parked.
					if (currentTime - request.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(5 * 63, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the connection last read or wrote.
				long idleTime = currentTime - session.getLastIoTime();
				long currentBytesToWriteBytes = session.getScheduledWriteBytes();
				boolean closed = false;
				// Nothing queued to write: the stall tracker is reset to -1 and the connection is
				// closed once idle long enough, using tcpTimeToLive when the last request asked
				// for close-on-idle and tcpKeepAliveTimeout otherwise. Example: keep-alive, idle
				// 5200 ms >= 5000 closes it.
				if (currentBytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				else
				{
					// Bytes still queued: the byte count and the time are saved whenever the count
					// changes; if it stays the same for more than tcpKeepAliveTimeout the
					// connection is closed. Example: 8000 bytes queued at 1000 and still 8000 at
					// 6500 gives 5500 > 5000, so it is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != currentBytesToWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(currentBytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else
					{
						if (currentTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				if (!closed)
				{
					// Refreshes the activity time of each HTTP streamer session the handlers
					// attached to this connection through addHTTPSession.
					Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionSet)
					{
						httpSession.touch(currentTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(currentTime, session, message, response);
		}
	}

	/**
	 * The first parameter, despite its name, holds the current time from service and is passed on
	 * as each handler's clock. Any exception is logged and swallowed here, so the response keeps
	 * whatever state the handler left.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", -29 - -12));

			// Chunked messages go straight to onPublishChunked with the raw message and response,
			// without the HTTP wrappers.
			if (request.isChunkedMsg())
			{
				onPublishChunked(lastHTTPOriginLicenseCheck, session, request.getVHost(), request, response);
			}
			else
			{
				String path = request.getPath();
				int ridx = path.indexOf("");
				if (ridx >= 0)
					path = path.substring(0, ridx);

				// The wrappers give the handlers the IHTTPRequest and IHTTPResponse view; handlers
				// later cast the request back to HTTPStreamerRequest to get the underlying message
				// when they park it.
				HTTPStreamerRequest base_request = new HTTPStreamerRequest(request);
				HTTPStreamerResponse base_response = new HTTPStreamerResponse(response);

				IVHost vhost = request.getVHost();

				String httpConnHeaderStr = base_request.getHeader(FileChunk.getChars(3 * 3, ""));

				// The close-on-idle flag is set again on each request from its connection header,
				// so the latest request decides which idle limit service applies.
				boolean isCloseOnIdle = false;
				if (httpConnHeaderStr != null && httpConnHeaderStr.equalsIgnoreCase(Base64.copyValueOf("", 69 + 111)))
					isCloseOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

				// Picks the handler by path suffix; the first matching test wins, the publish test
				// also matches when its marker appears anywhere in the path, and a path matching
				// none of them gets no handler and leaves the response untouched.
				if (path.endsWith(Base64.copyValueOf("", 139 / 41)))
				{
					onManifest(lastHTTPOriginLicenseCheck, session, vhost, base_request, base_response);
				}
				else if (path.endsWith(Base64.copyValueOf("", 59 * 47)) || path.endsWith(Base64.copyValueOf("", 13 * 47)))
				{
					onISMVData(lastHTTPOriginLicenseCheck, session, vhost, base_request, base_response);
				}
				else if (path.endsWith(Base64.copyValueOf("", 47 * 15)))
				{
					onISMDData(lastHTTPOriginLicenseCheck, session, vhost, base_request, base_response);
				}
				else if (path.endsWith(FileChunk.getChars(15 * 15, "")))
				{
					onClientAccessPolicy(lastHTTPOriginLicenseCheck, session, vhost, base_request, base_response);
				}
				else if (path.endsWith(FileChunk.getChars(620 / 198, "")) || path.indexOf(Base64.copyValueOf("", 36 - -58)) >= 0)
				{
					onPublish(lastHTTPOriginLicenseCheck, session, vhost, base_request, base_response);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-33 - 48, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands the path once, when the vhost is known, with two variables built from the vhost's
	 * name and home path; it returns a new File on each call without checking that it exists.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.getChars(9 * 39, ""), super.vhost.getName());
			envMap.put(Base64.copyValueOf("", 543 / 150), super.vhost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * The first parameter is the current time. The file is read again when nothing is cached or
	 * the last read is more than CLIENTACCESSPOLICY_READ_FREQUENCY old. Example: read at 10000,
	 * request at 14000 uses the cache, request at 15001 reads again. A missing file leaves both
	 * the cache and the read time unchanged.
	 */
	public void onClientAccessPolicy(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			if ((clientAccessPolicyStr == null) || (lastHTTPOriginLicenseCheck - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File file = getClientAccessPolicyFile();
				if (file.exists())
				{
					BufferedReader br = null;
					try
					{
						// The text is built in a local buffer and stored only after the whole file
						// has been read, so a read error keeps the previous cached contents.
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(file));
						String line = null;
						while ((line = br.readLine()) != null)
						{
							// Each line is ended with a newline whatever line ending the file
							// used, so the output can differ from the file byte for byte.
							sb.append(line + "\n");
						}
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
							try
							{
								br.close();
							}
							catch (Exception e)
							{
							}
					}
					// Updated even when the read failed, so a failing file is tried again only
					// after the read frequency has passed.
					lastClientAccessPolicyRead = lastHTTPOriginLicenseCheck;
				}
			}

			// Both null (never read) and empty (empty file) count as unavailable and lead to 404.
			boolean isClientAccessPolicyAvailable = true;

			if (clientAccessPolicyStr == null)
				isClientAccessPolicyAvailable = false;
			else if (clientAccessPolicyStr.length() == 0)
				isClientAccessPolicyAvailable = false;

			try
			{
				if (isClientAccessPolicyAvailable)
				{
					response.setHeader(Base64.copyValueOf("", 27 - 60), "");
					response.setHeader(Base64.copyValueOf("", 1102 / 236), "");
					response.setHeader(FileChunk.getChars(41 - -50, ""), "");
					// getBytes uses the platform default charset to encode the cached text.
					response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 1 - 14) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 41 * 55) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged when there is one; otherwise it builds a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request, which is only returned and not
	 * stored, so resolveStreamName always has a protocol provider.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		IHTTPStreamerSession phantomHTTPSession = httpSession;
		if (phantomHTTPSession == null)
		{
			phantomHTTPSession = new HTTPStreamerSessionSmoothStreamer();
			if (request != null)
				phantomHTTPSession.extractHTTPRequestInfo(request);
		}
		return phantomHTTPSession;
	}

	/**
	 * Builds and sends the manifest. After the common preamble it checks that content is ready in
	 * one of four modes (DVR or live, each either a single stream or a bitrate list read by the
	 * media reader), sets up a newly created session, runs validation and authorization, renders
	 * the manifest for the mode or from a VOD index, fills template tokens and writes it with
	 * playlist cache headers.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// didComplete turns true once a response is decided (200, 403 or redirect); when it stays
		// false, sendPendingRequest chooses between parking the request and 404.
		boolean didComplete = false;
		boolean sendPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(724 / 118, ""));

		// Labelled try block: each break process jumps straight to the fallback after the catch,
		// leaving didComplete false.
		process:
		try
		{
			// The header holds the request path with its query; after URL decoding
			// SmoothStreamingURL splits it into application, instance, stream name and query
			// string.
			String filePath = request.getHeader(Base64.copyValueOf("", 477 / 142));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				if (doDebug)
					System.out.println(FileChunk.getChars(1055 / 254, "") + filePath);

				SmoothStreamingURL pathMeta = new SmoothStreamingURL(filePath, true);

				String appName = pathMeta.getAppName();
				String appInstance = pathMeta.getAppInstanceName();
				String streamName = pathMeta.getStreamName();
				String queryStr = pathMeta.getQueryStr();
				Map<String, String> queryList = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				// No application context: only a warning is logged here, and the fallback answers
				// 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 13 - 44) + filePath + FileChunk.getChars(1060 / 221, "") + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					// The Smooth Streaming context is kept only when the context is that type;
					// here it supplies the minimum live playlist duration.
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstObj = appContext.getAppInstance();
					// Binds the application instance to the current thread before the calls below
					// that use it.
					setThreadContext(appInstObj);

					String clientPrimaryDomainStr = getStreamDomainStr(appInstObj, streamName);

					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					boolean isHTTPStreamerLiveOn = isLive(appInstObj);
					boolean isHTTPStreamerRepeaterOn = isRepeater(appInstObj);
					// DVR is decided per request from both the application instance and the query,
					// so one application can serve DVR and non-DVR manifests.
					boolean isDvr = isDvr(appInstObj, queryList);

					// dvr
					Map dvrStreamStoreList = new HashMap();
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;
					String dvrAppName = determineDvrId(isDvr, isHTTPStreamerRepeaterOn);

					// get the session:
					String globalSessionId = null;
					// check license
					if (isHTTPOriginOn)
					{
						// Throttled license check under HTTP origin: it runs when none has run yet
						// (negative time) or more than 5000 ms have passed. The time is stored
						// before checking, so a failed check is not repeated for five seconds; any
						// exception while checking counts as unlicensed and the thrown
						// LicensingException ends in 404.
						if (super.lastHTTPOriginLicenseCheck < 0 || ((lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
						{
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

							boolean isLicensed = false;
							try
							{
								String privateKey = (String) MediaStreamBase.sinfo.get("");
								byte[] eb = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
								String licenseStr = RTMPRequestAdapter.fS(eb, privateKey);
								int hostIdx = licenseStr.indexOf(Base64.copyValueOf("", 100 + 47) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
								if (hostIdx >= 0)
									isLicensed = true;
								else
								{
									String serverName = (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 35 * 27));
									hostIdx = licenseStr.indexOf("" + serverName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
									if (hostIdx >= 0)
										isLicensed = true;
								}
							}
							catch (Exception e)
							{
							}

							if (isLicensed == false)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// getOrCreateSession returns the session and whether it was created now; only
					// a new session gets its stream name, extension and DVR info set below.
					HTTPSessionGetResponse output = getOrCreateSession(request, this, appContext, globalSessionId, clientPrimaryDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpSession = output.httpStreamerSession;
					boolean didCreateSession = output.didCreate;

					// A fresh provider is built here even when a session exists, since null is
					// passed instead of httpSession.
					IHTTPStreamerSession httpProtocolProvider = createPhantomSessionIfNeeded(null, request);

					HTTPStreamerStreamNameParts streamNameRes = resolveStreamName(httpProtocolProvider, appInstObj, isHTTPStreamerRepeaterOn, streamName);

					String resolvedStreamName = streamNameRes.resolvedName;
					// An unresolved stream name skips all rendering; didComplete stays false and
					// nothing is parked, so the reply is 404.
					if (resolvedStreamName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isMediaReader = false;
						if (isDvr)
						{
							// When the extension maps to media reader content type 2, the stream
							// name names a list of bitrate entries that is parsed into
							// livePlaylist; otherwise it is a single stream.
							isMediaReader = appInstObj.getMediaReaderContentType(streamNameRes.streamExt) == 2;
							if (isMediaReader)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameRes.resolvedName, streamNameRes.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(30 - 36, "") + filePath);
									break process;
								}

								boolean bitratesNotResolved = false;

								// For each bitrate entry the stream name is resolved, a repeater
								// started if enabled, and its DVR stream store looked up. A
								// missing manager or store marks the request unresolved: a
								// repeater parks it to retry, otherwise a warning is logged. An
								// entry whose name does not resolve ends the loop without marking
								// anything, leaving dvrStreamStores shorter.
								List<String> bitrateNames = livePlaylist.getBitrates();
								List<Long> bitrates = bitratesToLongs(bitrateNames);
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								for (Iterator<String> biterator = bitrateNames.iterator(); biterator.hasNext();)
								{
									String rateStr = biterator.next();
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(rateStr);

									HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
									if (item.resolvedName != null)
									{
										if (isHTTPStreamerRepeaterOn)
											startDvrRepeat(appContext, item.repeaterName);

										String dvrStreamName = item.resolvedName;

										// for stream versions
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
										if (dvrStreamManager != null)
										{
											String streamVersion = determineDvrStreamVersion(dvrStreamStoreList, dvrStreamManager, dvrStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore != null)
												dvrStreamStores.add(dvrStreamStore);
											else
											{
												bitratesNotResolved = true;
												if (isHTTPStreamerRepeaterOn)
													sendPendingRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(11 - 32, ""), FileChunk.getChars(9 * 7, ""), filePath, streamVersion != null ? streamVersion : dvrStreamName));
											}
										}
										else
										{
											bitratesNotResolved = true;
											if (isHTTPStreamerRepeaterOn)
											{
												sendPendingRequest = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 19 + 13), FileChunk.getChars(37 * 3, ""), filePath, dvrStreamName));
											}
										}

									}
									else
									{
										break;
									}
								}

								if (bitratesNotResolved)
									break process;

								// The playlist request is built once from all the collected stores
								// and the query; until the DVR adapter says the playlist is ready
								// the request is parked.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryList);

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
								{
									sendPendingRequest = true;
									bitratesNotResolved = true;
								}
									
								if (bitratesNotResolved)
									break process;

								// The alignment across bitrates is fetched after all stores are
								// ready; its id is stored in the DvrSessionInfo of a new session
								// and the alignment feeds getMultibitratePlaylist.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrates, dvrStreamStores);
							}
							else
							{
								if (streamNameRes.resolvedName == null)
									break process;

								if (isHTTPStreamerRepeaterOn)
									startDvrRepeat(appContext, streamNameRes.repeaterName);

								String dvrStreamName = streamNameRes.resolvedName;

								// for stream versions
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
								if (dvrStreamManager != null)
								{
				
									String streamVersion = determineDvrStreamVersion(dvrStreamStoreList, dvrStreamManager, dvrStreamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore != null)
									{
										if (playlistRequest == null)
											playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryList);

										if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
										{
											sendPendingRequest = true;
											break process;
										}
									}
									else
									{
										if (isHTTPStreamerRepeaterOn)
											sendPendingRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(4 - 12, ""), FileChunk.getChars(83 + 14, ""), filePath, streamVersion));
										
										break process;
									}
								}
								else
								{
									if (isHTTPStreamerRepeaterOn)
									{
										sendPendingRequest = true;
										break process;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -38 - 1), Base64.copyValueOf("", 110 + 59), filePath, dvrStreamName));
										break process;
									}
								}
							}
						}
						else if (isHTTPStreamerLiveOn)
						{
							// Live readiness: each packetizer must have at least
							// playlistMinDuration ms of content before the manifest is served,
							// with 20000 ms as the default when the context is not the Smooth
							// Streaming type; until then the request is parked.
							MediaStreamMap streams = appInstObj.getStreams();

							isMediaReader = appInstObj.getMediaReaderContentType(streamNameRes.streamExt) == 2;
							int playlistMinDuration = 20000;
							if (httpStreamerApplicationContext != null)
								playlistMinDuration = httpStreamerApplicationContext.getMinPlaylistStartDuration();
							
							if (isMediaReader)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameRes.resolvedName, streamNameRes.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 387 / 58) + filePath);
									break process;
								}

								// check duration
								boolean bitratesNotResolved = false;
								for (Iterator<String> biterator = livePlaylist.getBitrates().iterator(); biterator.hasNext();)
								{
									String rateStr = biterator.next();
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(rateStr);

									HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
									if (item.resolvedName == null)
										break;
									if (isHTTPStreamerRepeaterOn)
										startLiveStreamRepeat(appContext, item.repeaterName);

									// A missing packetizer uses continue rather than break, so
									// every entry is still checked and every repeater started
									// before the request is parked or refused.
									ILiveStreamPacketizer itemPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
									if (itemPacketizer == null)
									{
										if (isHTTPStreamerRepeaterOn)
											sendPendingRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 29 * 53) + item.resolvedName + FileChunk.getChars(107 - 15, "") + super.liveStreamPacketizer);
										bitratesNotResolved = true;
										continue;
									}

									boolean durationCheckOK = ((LiveStreamPacketizerSmoothStreaming) itemPacketizer).testPlaylistDuration(playlistMinDuration);
									if (!durationCheckOK)
									{
										sendPendingRequest = true;
										bitratesNotResolved = true;
									}
								}

								if (bitratesNotResolved)
									break process;
							}
							else
							{
								// Single live stream: the packetizer found here is reused later to
								// render the manifest, and a missing one is parked only under a
								// repeater.
								if (streamNameRes.resolvedName == null)
									break process;

								if (isHTTPStreamerRepeaterOn)
									startLiveStreamRepeat(appContext, streamNameRes.repeaterName);

								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameRes.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isHTTPStreamerRepeaterOn)
									{
										sendPendingRequest = true;
										break process;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(672 / 113, "") + filePath + FileChunk.getChars(50 - 51, "") + super.liveStreamPacketizer);
										break process;
									}
								}

								boolean durationCheckOK = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(playlistMinDuration);
								if (!durationCheckOK)
								{
									sendPendingRequest = true;
									break process;
								}
							}
						}

						// Only a session created by this request gets its stream identity set
						// here, plus for DVR a DvrSessionInfo holding the version map, the
						// playlist request and the alignment id; an existing session keeps what it
						// already had.
						if (didCreateSession)
						{
							httpSession.setStreamExt(streamNameRes.streamExt);
							httpSession.setStreamName(streamNameRes.resolvedName);
							if (isDvr)
							{
								String dvrAlignmentKey = null;
								if (playlistAlignment != null)
									dvrAlignmentKey = playlistAlignment.getId();
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstObj, dvrAppName, dvrStreamStoreList, playlistRequest, dvrAlignmentKey);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-37 - -17, "") + filePath + FileChunk.getChars(74 + 35, "") + appName + "" + appInstance);
						}
						else
						{
							// verify stream and secure tokens
							boolean isValidSession = false;
							boolean isActiveSession = false;
							if (httpSession != null)
							{
								// markSessionValid decides both validity and activity; the session
								// is also attached to this connection so service ticks keep
								// touching it.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstObj, streamNameRes.resolvedName, streamNameRes.streamExt, queryStr, 
										Base64.copyValueOf("", 61 * 59), httpSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isHTTPStreamerLiveOn);
								isValidSession = sessionValid.isValidated;
								isActiveSession = sessionValid.isActive;
								rtmpSessionInfo.addHTTPSession(httpSession);
							}
							// An invalid session (logged) and an inactive one both get 403 and
							// count as complete, so they are never parked.
							if (!isValidSession)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(11 * 25, "") + filePath + FileChunk.getChars(678 / 176, ""));
								response.setResponseCode(403);
								didComplete = true;
							}
							else if (!isActiveSession)
							{
								response.setResponseCode(403);
								didComplete = true;
							}
							else
							{
								// onCreateHTTPStreamerSession event
								if (didCreateSession)
									notifySessionCreate(httpSession, appInstObj);

								// The checks run in this order: refused session gets 403, redirect
								// session is redirected, then stream domain protection gives 403
								// only when the client's domain string is not valid for the
								// session and protection is on.
								if (!httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									didComplete = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(626 / 94, "") + filePath + Base64.copyValueOf("", 93 + 99) + httpSession.getSessionId() + FileChunk.getChars(-19 - -35, "")
											+ httpSession.getRedirectSessionURL());

									httpSession.doSessionRedirect(response);

									didComplete = true;
								}
								else if (!httpSession.isValidStreamDomainStr(clientPrimaryDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									response.setResponseCode(403);
									didComplete = true;
								}
								else
								{
									httpSession.touch(lastHTTPOriginLicenseCheck);

									// The parsed bitrate list is stored on the session because the
									// fragment handlers read it back with getLivePlaylist to map
									// fragment requests to streams.
									if (isMediaReader)
										((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);

									if (isActiveSession)
									{
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

										// The overrides are removed from the query map so they are
										// not copied into the query string written into the
										// manifest; a value that does not parse as a long leaves
										// the session's value. Example: start=abc keeps the
										// session's play start.
										String queryStartStr = queryList.remove(playStartQueryParameter);
										if (queryStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(queryStartStr);
											}
											catch (Exception e)
											{
											}
										}
										String queryDurationStr = queryList.remove(playDurationQueryParameter);
										if (queryDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(queryDurationStr);
											}
											catch (Exception e)
											{
											}
										}

										// The remaining parameters are reassembled and the
										// session's user query is added after them with a
										// separator when both are present.
										String appendQueryStr = HTTPUtils.assembleQueryStr(queryList);
										String userQueryStr = httpSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (appendQueryStr.length() > 0)
												appendQueryStr = appendQueryStr + "";
											appendQueryStr = appendQueryStr + userQueryStr;
										}

										String manifestInfo = "";
										boolean doReplaceTemplate = true;
										if (isHTTPStreamerLiveOn || isDvr)
										{
											if (isDvr)
											{
												if (isMediaReader)
												{
													if (livePlaylist != null)
													{
														DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
														DvrPlaylistRequest currentPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

														// DVR bitrate list: each entry's label is its SMIL
														// rate (the entry's video bitrate when positive,
														// else its key) when SMIL bitrates are configured,
														// otherwise calcBitrate measured on the store at the
														// clip start converted to the DVR time scale.
														// clipStartTime keeps the previous entry's value
														// when no conversion is made.
														long clipStartTime = 0;
														// Get a set of unique
														// bitrates, converting if
														// needed to a dvr time scale
														Map<String, String> lookup = new HashMap<String, String>();
														boolean uniqueBitrates = true;
														boolean useBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
														for (Iterator<String> biterator = livePlaylist.getBitrates().iterator(); biterator.hasNext();)
														{
															String rateStr = biterator.next();
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(rateStr);

															HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
															if (item.resolvedName == null)
																break;

															// for stream versions
															String dvrStreamName = item.resolvedName;
															IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
															if (dvrStreamManager != null)
															{
																String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
																IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
																if (dvrStreamStore != null)
																{
																	String rate = rateStr;
																	if(entry.getEntryBitrateVideo() > 0)
																		rate = entry.getEntryBitrateVideo() + "";
																	if (currentPlaylistRequest != null)
																	{
																		DvrPlaylistRequest clonePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, currentPlaylistRequest);
																		if (clonePlaylistRequest != null)
																			clipStartTime = clonePlaylistRequest.getPlaylistStart();
																	}

																	String bitrate = useBitrates ? rate : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, clipStartTime) + "";
																	// lookup maps original rate keys to new labels;
																	// containsKey tests whether the new label already
																	// exists among those keys, and a single hit turns
																	// off remapping for the whole list. Example: keys
																	// 800000 then 400000, where the second's label is
																	// 800000, finds 800000 and skips remapBitrates.
																	if (lookup.containsKey(bitrate))
																	{
																		uniqueBitrates = false;
																	}
																	else
																	{
																		lookup.put(rateStr, bitrate);
																	}
																}
																else
																{
																	continue;
																}

															}
															else
															{
																continue;
															}
														}
														if (uniqueBitrates)
														{
															livePlaylist.remapBitrates(lookup);
														}

														// Passes !useBitrates to getMultibitratePlaylist
														// together with the playlist, its request and the
														// alignment.
														manifestInfo = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryList, appInstObj, dvrSessionInfo, streamNameRes.resolvedName, !useBitrates, livePlaylist, currentPlaylistRequest, playlistAlignment);
														if (httpSession != null)
														{
															// The playlist's stream names are added to the
															// session's stream domain strings, and under a
															// repeater those streams are locked through the DVR
															// packetizer and repeater.
															List<String> streamNames = livePlaylist.getStreamNames();
															httpSession.addStreamDomainStrs(streamNames);
															if (isHTTPStreamerRepeaterOn)
																httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
														}
													}
												}
												else
												{
	
													// Single-stream DVR manifest: the stored version is
													// used again and the absolute playlist bytes become
													// the manifest; a missing manager or store or an
													// empty playlist ends in 404.
													String dvrStreamName = streamNameRes.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
													if (dvrStreamManager == null)
														break process;
	
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null)
														break process;
	
													if (playlistRequest == null)
														playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryList);
	
													byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest);
													if (ArrayUtils.isEmpty(absolutePlaylist))
														break process;
	
													manifestInfo = new String(absolutePlaylist);
												}
											}
											else if (isHTTPStreamerLiveOn)
											{
												if (isMediaReader)
												{
													if (livePlaylist != null)
													{
														// Live bitrate list: the manifest is assembled from
														// XML pieces the packetizers produce. A first pass
														// computes unique labels and picks the audio source,
														// a second emits one video quality level per entry
														// and takes the shared pieces from the audio source
														// stream.
														String xmlSmoothStreamingMedia = "";
														boolean xmlIsVideo = false;
														String xmlStreamIndexVideo = "";
														String xmlQualityVideo = "";
														String xmlSamplesVideo = "";
														boolean xmlIsAudio = false;
														boolean xmlIsData = false;
														boolean xmlIsProtection = false;
														String xmlStreamIndexAudio = "";
														String xmlQualityAudio = "";
														String xmlSamplesAudio = "";
														String xmlData = "";
														String xmlProtection = "";
														
														MediaStreamMap streams = appInstObj.getStreams();
														Map<String,String> lookup = new HashMap<String, String>();
														boolean uniqueBitrates = true;
														boolean useBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
														String audioStreamName = null;
														String audioRequestStreamName = livePlaylist.getAudioStreamName();
														String firstStreamName = null;

														// First pass: the audio source is the playlist's
														// named audio stream if it has a packetizer, else
														// the first entry with a packetizer; entries without
														// a packetizer are skipped and an unresolved name
														// stops the pass.
														for (Iterator<String> biterator = livePlaylist.getBitrates().iterator(); biterator.hasNext();)
														{
															String rateStr = biterator.next();
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(rateStr);

															HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
															if (item.resolvedName == null)
																break;

															liveStreamPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
															if (liveStreamPacketizer == null)
																continue;

															LiveStreamPacketizerSmoothStreaming smoothStreamingLiveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

															if (firstStreamName == null)
																firstStreamName = item.resolvedName;
															
															if(item.resolvedName.equals(audioRequestStreamName))
																audioStreamName = item.resolvedName;
															
															String rate = rateStr;
															if(entry.getEntryBitrateVideo() > 0)
																rate = entry.getEntryBitrateVideo() + "";
															
															String bitrate = useBitrates ? rate : smoothStreamingLiveStreamPacketizer.getVideoBitrate() + "";
				
															// Determine if we have
															// duplicate values, if so,
															// skip remapping the values
															if (lookup.containsKey(bitrate))
															{
																uniqueBitrates = false;
															}
															else
															{
																lookup.put(rateStr, bitrate);
															}
														}

														if (uniqueBitrates)
														{
															livePlaylist.remapBitrates(lookup);
														}

														// If no audio stream name was
														// specified, use the first
														// stream that has a packetizer.
														if (audioStreamName == null)
															audioStreamName = firstStreamName;

														// Counts the video quality levels emitted; the final
														// count goes into the video stream index header.
														// Example: three entries with packetizers get
														// indexes 0, 1 and 2 and the header gets 3.
														int streamIndexVideo = 0;
														for (Iterator<String> biterator = livePlaylist.getBitrates().iterator(); biterator.hasNext();)
														{
															String rateStr = biterator.next();
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(rateStr);

															// The second pass runs after remapBitrates, so
															// rateStr here is the remapped label that goes into
															// each quality level.
															HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
															if (item.resolvedName == null)
																break;

															liveStreamPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
															if (liveStreamPacketizer == null)
																continue;

															LiveStreamPacketizerSmoothStreaming smoothStreamingLiveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

															String xmlPartQualityVideo = smoothStreamingLiveStreamPacketizer.getXMLQualityLevelVideo();
															xmlPartQualityVideo = xmlPartQualityVideo.replace(FileChunk.getChars(95 + 123, ""), rateStr);
															xmlPartQualityVideo = xmlPartQualityVideo.replace(Base64.copyValueOf("", 20 - 62), FileChunk.getChars(41 * 33, "") + streamIndexVideo + "");
															streamIndexVideo++;

															// Only the audio source stream supplies the media
															// header, stream index headers, samples, audio
															// quality level, data and protection parts; other
															// entries add just their video quality level.
															if(item.resolvedName.equals(audioStreamName))
															{
																xmlIsVideo = smoothStreamingLiveStreamPacketizer.isXMLIsVideo();
																xmlIsAudio = smoothStreamingLiveStreamPacketizer.isXMLIsAudio();
																xmlIsData = smoothStreamingLiveStreamPacketizer.isXMLIsData();
																xmlIsProtection = smoothStreamingLiveStreamPacketizer.isXMLIsProtection();
				
																String xmlPartQualityAudio = smoothStreamingLiveStreamPacketizer.getXMLQualityLevelAudio();
																int smoothStreamingLiveStreamPacketizerAudioBitrate = smoothStreamingLiveStreamPacketizer.getAudioBitrate();
																String audioBitrateToUse = smoothStreamingLiveStreamPacketizerAudioBitrate + "";
																
																// Audio label: the playlist entry's audio bitrate
																// when positive, else the playlist's audio bitrate
																// string; it replaces the packetizer's measured
																// audio bitrate only when SMIL bitrates are
																// configured.
																String audioBitrateText = null;
																if(livePlaylist.getEntryBitrateAudio() > 0)
																	audioBitrateText = livePlaylist.getEntryBitrateAudio() + "";
																else if(livePlaylist.getAudioBitrate() != null)
																	audioBitrateText = livePlaylist.getAudioBitrate();
																
																if(useBitrates && audioBitrateText != null)
																	audioBitrateToUse = audioBitrateText; 
																
																xmlQualityAudio = xmlPartQualityAudio.replace(Base64.copyValueOf("", 26 - 47), audioBitrateToUse);
																xmlSmoothStreamingMedia = smoothStreamingLiveStreamPacketizer.getXMLSmoothStreamingMedia();
																xmlStreamIndexVideo = smoothStreamingLiveStreamPacketizer.getXMLStreamIndexVideo();
				
																// append the video quality tags
																// for the current item
																xmlQualityVideo += xmlPartQualityVideo;
				
																xmlSamplesVideo = smoothStreamingLiveStreamPacketizer.getXMLSamplesVideo();
																xmlStreamIndexAudio = smoothStreamingLiveStreamPacketizer.getXMLStreamIndexAudio();
																xmlSamplesAudio = smoothStreamingLiveStreamPacketizer.getXMLSamplesAudio();
																xmlData = smoothStreamingLiveStreamPacketizer.getXMLData();
																xmlProtection = smoothStreamingLiveStreamPacketizer.getXMLProtection();
															}
															else
															{
																// append the video quality tags
																// for the current item
																xmlQualityVideo += xmlPartQualityVideo;
															}
														}

														// The document is written as an opening, the media
														// header, then the audio block, the video block,
														// data and protection, each only when the audio
														// source stream reports it, then the closing text.
														StringBuffer xmlsb = new StringBuffer();
														xmlsb.append(Base64.copyValueOf("", 17 * 21));
														xmlsb.append(xmlSmoothStreamingMedia);
														if (xmlIsAudio)
														{
															xmlsb.append(xmlStreamIndexAudio);
															xmlsb.append(xmlQualityAudio);
															xmlsb.append(xmlSamplesAudio);
															xmlsb.append(Base64.copyValueOf("", 20 + 43));
														}

														if (xmlIsVideo)
														{
															xmlsb.append(xmlStreamIndexVideo.replace(Base64.copyValueOf("", 1334 / 243), streamIndexVideo + ""));
															xmlsb.append(xmlQualityVideo);
															xmlsb.append(xmlSamplesVideo);
															xmlsb.append(Base64.copyValueOf("", 103 - 86));
														}

														if (xmlIsData)
														{
															xmlsb.append(xmlData);
														}

														if (xmlIsProtection)
														{
															xmlsb.append(xmlProtection);
														}

														xmlsb.append(FileChunk.getChars(33 - -16, ""));

														manifestInfo = xmlsb.toString();
													}

													if (httpSession != null)
													{
														List<String> streamNames = livePlaylist.getStreamNames();
														httpSession.addStreamDomainStrs(streamNames);
														if (isHTTPStreamerRepeaterOn)
															httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
													}
												}
												else
												{
													// Single live stream: the packetizer found during
													// the readiness check supplies its ISMC template,
													// into which the measured video and audio bitrates
													// are put.
													if (liveStreamPacketizer == null)
														break process;

													String xmlISMC = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
													int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
													int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();
													xmlISMC = xmlISMC.replace(FileChunk.getChars(43 * 21, ""), videoBitrate + "");
													xmlISMC = xmlISMC.replace(Base64.copyValueOf("", 100 + 85), audioBitrate + "");
													manifestInfo = xmlISMC;
												}
											}
										}
										else
										{
											// VOD: the session builds or returns the index for
											// this extension, name and play window; a missing
											// index ends in 404.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameRes.streamExt, streamNameRes.resolvedName, playStart,
													playDuration);
											if (index == null)
												break process;
	
											List<String> streamNames = index.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
	
											manifestInfo = index.getPlaylistStr();
										}
	
										httpSession.touch(lastHTTPOriginLicenseCheck);
	
										if (doReplaceTemplate)
										{
											// Fills the template tokens: the query string with one
											// character replaced, the start and duration parameter
											// names, and two query tokens that become empty when
											// there is no query. Under HTTP origin the session id
											// token gets fixed text instead of the session id.
											queryStr = appendQueryStr.replace("", Base64.copyValueOf("", 57 * 61));
	
											manifestInfo = manifestInfo.replace(Base64.copyValueOf("", 322 / 81), playStartQueryParameter);
											manifestInfo = manifestInfo.replace(Base64.copyValueOf("", 336 / 76), playDurationQueryParameter);
											manifestInfo = manifestInfo.replace(Base64.copyValueOf("", 18 + 58), queryStr.length() > 0 ? "" + queryStr : "");
											manifestInfo = manifestInfo.replace(FileChunk.getChars(49 * 43, ""), queryStr.length() > 0 ? "" + queryStr + Base64.copyValueOf("", 825 / 168) : "");
											if (isHTTPOriginOn)
											{
												manifestInfo = manifestInfo.replace(FileChunk.getChars(-12 - 48, ""), "");
											}
											else
											{
												manifestInfo = manifestInfo.replace(Base64.copyValueOf("", 688 / 160), httpSession.getSessionId());
											}
										}
	
										if (doDebug)
											System.out.println(FileChunk.getChars(-63 - -16, "") + manifestInfo);
	
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(response);
	
										// Sets the manifest headers, with both cache headers taken
										// from the context's playlist cache control value, plus
										// the current HTTP date.
										response.setHeader(FileChunk.getChars(-33 - 13, ""), "");
										response.setHeader(Base64.copyValueOf("", 49 * 43), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										response.setHeader(FileChunk.getChars(395 / 124, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										response.setHeader(FileChunk.getChars(58 + 103, ""), getHTTPDate());
	
										// getBytes uses the platform default charset.
										byte[] sendBuffer = manifestInfo.getBytes();
										response.getOutputStream().write(sendBuffer);
	
										didComplete = true;
	
										httpSession.touch(lastHTTPOriginLicenseCheck);
	
										// Counts the body plus the response header size as one
										// outgoing message on the session.
										if (sendBuffer != null && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(sendBuffer.length + response.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(61 * 25, "") + e.toString());
			e.printStackTrace();
		}

		// Nothing was sent: a request waiting for content is parked on the connection for service
		// to replay; anything else gets 404.
		if (!didComplete)
		{
			if (sendPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves one audio or video fragment. The fragment URL gives the client session id, fragment
	 * type, bitrate, start timecode and info flag; after the same preamble as onManifest the
	 * fragment comes from DVR stores, the VOD index or a live packetizer. A null fragment parks
	 * the request for a later replay, otherwise the parts are written with media chunk cache
	 * headers.
	 */
	public void onISMVData(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean didSendResponse = false;
		boolean sendPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", -8 - 8));

		process:
		try
		{
			String filePath = request.getHeader(Base64.copyValueOf("", 547 / 98));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				SmoothStreamingURL pathMeta = new SmoothStreamingURL(filePath, true);

				String appName = pathMeta.getAppName();
				String appInstance = pathMeta.getAppInstanceName();
				String streamName = pathMeta.getStreamName();
				String queryStr = pathMeta.getQueryStr();
				Map<String, String> queryList = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(33 * 21, "") + filePath + Base64.copyValueOf("", 41 * 39) + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstObj = appContext.getAppInstance();
					setThreadContext(appInstObj);
	
					String clientPrimaryDomainStr = getStreamDomainStr(appInstObj, streamName);
	
					boolean isHTTPStreamerLiveOn = false;
					isHTTPStreamerLiveOn = isLive(appInstObj);
					boolean isHTTPStreamerRepeaterOn = isRepeater(appInstObj);
					boolean isDvr = isDvr(appInstObj, queryList);

					String dvrAppName = determineDvrId(isDvr, isHTTPStreamerRepeaterOn);

					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(filePath);
	
					// A URL that does not parse as a fragment is only logged here and ends in 404.
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 1393 / 245) + filePath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
	
						// Debug tracking: a session record is made on first sight; the request is
						// looked up by chunk id but stored under the start timecode, and it is
						// removed under that timecode once its data is sent.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
	
								debugRequest = debugSession.requests.get((smoothStreamerFragmentId.getChunkId() + ""));
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
	
						// get the session:
						String globalSessionId = smoothStreamerFragmentId.getSessionId();
						// check license
						boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
						if (isHTTPOriginOn)
						{
							// Same throttled license check as in onManifest, sharing the base
							// class's last check time, so manifest and fragment requests together
							// run it at most once per five seconds.
							if (super.lastHTTPOriginLicenseCheck < 0 || ((lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
	
								boolean isLicensed = false;
								try
								{
									String privateKey = (String) MediaStreamBase.sinfo.get("");
									byte[] eb = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String licenseStr = RTMPRequestAdapter.fS(eb, privateKey);
									int hostIdx = licenseStr.indexOf(FileChunk.getChars(840 / 220, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
									if (hostIdx >= 0)
										isLicensed = true;
									else
									{
										String serverName = (String) MediaStreamBase.sinfo.get(FileChunk.getChars(-10 - 55, ""));
										hostIdx = licenseStr.indexOf("" + serverName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
										if (hostIdx >= 0)
											isLicensed = true;
									}
								}
								catch (Exception e)
								{
								}
	
								if (isLicensed == false)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
	
						HTTPSessionGetResponse output = getOrCreateSession(request, this, appContext, globalSessionId, clientPrimaryDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpSession = output.httpStreamerSession;
						boolean didCreateSession = output.didCreate;

						// Here the real session is reused as the protocol provider, and a fresh
						// one is built only when there is none.
						IHTTPStreamerSession httpProtocolProvider = createPhantomSessionIfNeeded(httpSession, request);
	
						HTTPStreamerStreamNameParts streamNameRes = resolveStreamName(httpProtocolProvider, appInstObj, isHTTPStreamerRepeaterOn, streamName);
	
						if (streamNameRes.resolvedName != null)
						{
	
							if (didCreateSession)
							{
								httpSession.setStreamExt(streamNameRes.streamExt);
								httpSession.setStreamName(streamNameRes.resolvedName);
								if (isDvr)
								{
									// A session first created by a fragment request gets DVR info
									// with only the application instance and DVR id, without
									// stores, playlist request or alignment.
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstObj, dvrAppName);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
	
							if (httpSession != null)
							{
								boolean isActiveSession = false;
								boolean isValidSession = false;
								if (httpSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstObj, streamNameRes.resolvedName, streamNameRes.streamExt, queryStr, FileChunk.getChars(8 - -35, ""), httpSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isHTTPStreamerLiveOn);
									isValidSession = sessionValid.isValidated;
									isActiveSession = sessionValid.isActive;
									httpSession.getSessionType();
									rtmpSessionInfo.addHTTPSession(httpSession);
								}
	
								if (!isValidSession)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(490 / 108, "") + filePath + Base64.copyValueOf("", 623 / 154));
									response.setResponseCode(403);
									didSendResponse = true;
								}
								else if (!isActiveSession)
								{
									response.setResponseCode(403);
									didSendResponse = true;
								}
								else
								{
									// onCreateHTTPStreamerSession event
									if (didCreateSession)
										notifySessionCreate(httpSession, appInstObj);
	
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										didSendResponse = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(17 + 38, "") + filePath + FileChunk.getChars(625 / 120, "") + httpSession.getSessionId() + FileChunk.getChars(5 * 51, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
	
										didSendResponse = true;
									}
									else if (!httpSession.isValidStreamDomainStr(clientPrimaryDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										didSendResponse = true;
									}
									else
									{
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	
										// Unlike onManifest the overrides are only read, not
										// removed; playStart and playDuration matter only to the
										// VOD index below.
										String queryStartStr = queryList.get(playStartQueryParameter);
										if (queryStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(queryStartStr);
											}
											catch (Exception e)
											{
											}
										}
										String queryDurationStr = queryList.get(playDurationQueryParameter);
										if (queryDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(queryDurationStr);
											}
											catch (Exception e)
											{
											}
										}
	
										PacketFragmentList packetFragmentList = null;
	
										if (isDvr)
										{
											IDvrStreamStore dvrStreamStore = null;
	
											boolean isMediaReader = appInstObj.getMediaReaderContentType(streamNameRes.streamExt) == 2;
	
											// DVR serves only fragment types 9 and 8, the types
											// the live code below serves as video and audio; any
											// other type ends in 404.
											int fragmentType = smoothStreamerFragmentId.getFragmentType();
											if (fragmentType != 9 && fragmentType != 8)
												break process;

											// Scales the fragment's start timecode down by 10000
											// for the DVR lookups. Example: 20000000 becomes 2000.
											long fragmentTimecode = smoothStreamerFragmentId.getStartTimecode() / 10000L;
	
											if (!isMediaReader)
											{
												// Single DVR stream: the fragment is found by time
												// in the store version the session already uses.
												if (isHTTPStreamerRepeaterOn)
													startDvrRepeat(httpStreamerApplicationContext, streamNameRes.repeaterName);
	
												// for stream versions
												String dvrStreamName = streamNameRes.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(19 * 63, ""), FileChunk.getChars(434 / 131, ""), filePath, dvrStreamName));
													break process;
												}
	
												String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
												dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 1639 / 250), FileChunk.getChars(37 * 41, ""), filePath, streamVersion));
													break process;
												}
	
												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, fragmentTimecode);
											}
											else
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if (livePlaylist == null)
													break process;
	
												// Audio type: taken from the playlist's first entry
												// whatever bitrate was requested; with an alignment
												// on the session the time is mapped to a playlist
												// index, otherwise the lookup is by time.
												if (fragmentType == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
	
													HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
													if (item.resolvedName == null)
														break process;
													if (isHTTPStreamerRepeaterOn)
														startDvrRepeat(httpStreamerApplicationContext, item.repeaterName);
	
													String dvrStreamName = item.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
													if (dvrStreamManager == null)
														break process;
	
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
	
													dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null)
														break process;
	
													IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrMbrPlaylistAlignment != null)
													{
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrMbrPlaylistAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment);
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, fragmentTimecode);
													}
												}
												else if (fragmentType == 9)
												{
													// Video type: the entry is matched by the requested
													// bitrate as a string, falling back to the first
													// entry when there is no match.
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(smoothStreamerFragmentId.getBitrate() + "");
													if (entry == null)
														entry = livePlaylist.get(0);
	
													HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
													if (item.resolvedName == null)
														break process;
													if (isHTTPStreamerRepeaterOn)
														startDvrRepeat(httpStreamerApplicationContext, item.repeaterName);

													String dvrStreamName = item.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
													if (dvrStreamManager == null)
														break process;

													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

													dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null)
														break process;

													IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrMbrPlaylistAlignment != null)
													{
														long playlistIndex = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrMbrPlaylistAlignment);
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment);
													}
													else
													{
														packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, fragmentTimecode);
													}

													// If the chosen entry had no fragment and is not the
													// first one (index > 0), the whole lookup is
													// repeated once on the first entry. Example: a
													// request for the second bitrate at a time that
													// bitrate lacks gets the first bitrate's fragment.
													if (packetFragmentList == null)
													{
														if (entry.getIndex() > 0)
														{
															entry = livePlaylist.get(0);

															item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
															if (item.resolvedName == null)
																break process;

															dvrStreamName = item.resolvedName;
															dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrAppName, dvrStreamName, true);
															if (dvrStreamManager == null)
																break process;

															streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

															dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
															if (dvrStreamStore == null)
																break process;

															dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
															if (dvrMbrPlaylistAlignment != null)
															{
																long playlistIndex = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, fragmentTimecode, dvrMbrPlaylistAlignment);
																packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment);
															}
															else
															{
																packetFragmentList = ((DvrPlayerAdapterSmoothStreaming) dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, fragmentTimecode);
															}
														}
													}
												}
											}
										}
										else if (!isHTTPStreamerLiveOn)
										{
											// VOD: the fragment comes from the session's index by
											// type, bitrate, start timecode and info flag, and is
											// logged on the session even when null.
											IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, appContext, streamNameRes.streamExt, streamNameRes.resolvedName, playStart, playDuration);
											if (streamIndex == null)
												break process;
	
											packetFragmentList = streamIndex.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
	
											((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(smoothStreamerFragmentId, packetFragmentList);
										}
										else
										{
											ILiveStreamPacketizer liveStreamPacketizer = null;
	
											boolean isMediaReader = appInstObj.getMediaReaderContentType(streamNameRes.streamExt) == 2;
	
											MediaStreamMap streams = appInstObj.getStreams();
	
											// The tolerance comes from the Smooth Streaming
											// context and is passed to each getVideoPacket call
											// below.
											int keyFrameAlignmentTolerance = httpStreamerApplicationContext.getKeyFrameAlignmentTolerance();
	
											if (isMediaReader)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if (livePlaylist == null)
													break process;
	
												// Live bitrate list: the same entry choice as the
												// DVR branch, audio from the first entry and video
												// from the matching bitrate with one retry on the
												// first entry, read from live packetizers instead.
												if (smoothStreamerFragmentId.getFragmentType() == 8)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
	
													HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
													if (item.resolvedName == null)
														break process;
	
													liveStreamPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														break process;
													packetFragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
												}
												else if (smoothStreamerFragmentId.getFragmentType() == 9)
												{
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(smoothStreamerFragmentId.getBitrate() + "");
													if (entry == null)
														entry = livePlaylist.get(0);
	
													HTTPStreamerStreamNameParts item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
													if (item.resolvedName == null)
														break process;
	
													liveStreamPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														break process;
	
													packetFragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
	
													if (packetFragmentList == null)
													{
														if (entry.getIndex() > 0)
														{
															entry = livePlaylist.get(0);
	
															item = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstObj, isHTTPStreamerRepeaterOn, entry.getStreamName());
															if (item.resolvedName == null)
																break process;
	
															liveStreamPacketizer = streams.getLiveStreamPacketizer(item.resolvedName, super.liveStreamPacketizer, false);
															if (liveStreamPacketizer == null)
																break process;
	
															packetFragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
														}
													}
												}
											}
											else
											{
												// Single live stream: type 9 reads a video packet,
												// type 8 an audio packet, and any other type leaves
												// the list null so the request is parked.
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameRes.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 5 * 35) + filePath + FileChunk.getChars(55 * 7, "") + super.liveStreamPacketizer);
													break process;
												}
	
												if (smoothStreamerFragmentId.getFragmentType() == 9)
													packetFragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
												else if (smoothStreamerFragmentId.getFragmentType() == 8)
													packetFragmentList = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
											}
	
											((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(smoothStreamerFragmentId, packetFragmentList);
										}
	
										// A null fragment list in any mode, VOD included, parks
										// the request instead of answering 404.
										if (packetFragmentList == null)
										{
											if (doDebug)
												System.out.println(Base64.copyValueOf("", 38 - -64) + filePath + "");
											sendPendingRequest = true;
										}
										else
										{
	
											// checkAndSetPlayLogged makes the play event get
											// logged only on a session's first fragment sent.
											if (httpSession.checkAndSetPlayLogged() == false)
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.copyValueOf("", 74 - 7), "", 200, httpSession.getStreamName());
	
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(response);
	
											// Sets the fragment headers, with both cache headers
											// taken from the context's media chunk cache control
											// value, plus the current HTTP date.
											response.setHeader(Base64.copyValueOf("", 508 / 129), "");
											response.setHeader(FileChunk.getChars(35 * 39, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
											response.setHeader(FileChunk.getChars(-30 - 48, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
											response.setHeader(Base64.copyValueOf("", 788 / 139), getHTTPDate());
	
											OutputStream os = response.getOutputStream();
											IFasterByteArrayWriteReference fastWrite = null;
											// When the output stream supports the faster write
											// interface each fragment part goes through it,
											// otherwise through the plain OutputStream write.
											if (os instanceof IFasterByteArrayWriteReference)
												fastWrite = (IFasterByteArrayWriteReference) os;
	
											int totalByteSend = 0;
											List<IPacketFragment> fragments = packetFragmentList.getFragments();
											for (IPacketFragment fragment : fragments)
											{
												if (fastWrite != null)
													fastWrite.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
												else
													os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
												// Sums only the payload lengths; the header size is
												// added only for the session counter below.
												totalByteSend += fragment.getLen();
											}
	
											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												// The stream's counter gets the payload bytes, the
												// session's counter payload plus header size, each
												// as one message.
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(totalByteSend, 1);
												httpSession.getIOPerformanceCounter().incrementMessagesOut(totalByteSend + response.getHeaderSize(), 1);
											}
	
											if (doDebug)
												System.out.println(Base64.copyValueOf("", -31 - -60) + filePath + FileChunk.getChars(1445 / 244, "") + totalByteSend);
	
											didSendResponse = true;
	
											if (debugSessions != null)
											{
												synchronized (debugSessions)
												{
													if (debugRequest != null)
													{
														debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode() + "");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(32 - 42, "") + e.toString());
			e.printStackTrace();
		}

		if (!didSendResponse)
		{
			if (sendPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves data track chunks, only for live streams without DVR; DVR, VOD and non-live requests
	 * pass validation and then end in 404. The preamble matches onISMVData, and a missing data
	 * packet parks the request for a later replay.
	 */
	public void onISMDData(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean didSendResponse = false;
		boolean sendPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(791 / 212, ""));

		try
		{
			String filePath = request.getHeader(Base64.copyValueOf("", 49 * 57));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				SmoothStreamingURL pathMeta = new SmoothStreamingURL(filePath, true);

				String appName = pathMeta.getAppName();
				String appInstance = pathMeta.getAppInstanceName();
				String streamName = pathMeta.getStreamName();
				String queryStr = pathMeta.getQueryStr();
				Map<String, String> queryList = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-47 - 59, "") + filePath + Base64.copyValueOf("", 8 + 40) + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstObj = appContext.getAppInstance();
					setThreadContext(appInstObj);
	
					String clientPrimaryDomainStr = getStreamDomainStr(appInstObj, streamName);
	
					boolean isHTTPStreamerLiveOn = false;
					isHTTPStreamerLiveOn = isLive(appInstObj);
					boolean isHTTPStreamerRepeaterOn = isRepeater(appInstObj);
					boolean isDvr = isDvr(appInstObj, queryList);

					String dvrAppName = determineDvrId(isDvr, isHTTPStreamerRepeaterOn);

					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(filePath);
	
					// A URL that does not parse as a fragment is only logged here and ends in 404.
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 31 * 55) + filePath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
	
						// Same debug tracking as in onISMVData.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
	
								debugRequest = debugSession.requests.get((smoothStreamerFragmentId.getChunkId() + ""));
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
	
						// get the session:
						String globalSessionId = smoothStreamerFragmentId.getSessionId();
						// check license
						boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
						if (isHTTPOriginOn)
						{
							// Same throttled license check as in the other handlers.
							if (super.lastHTTPOriginLicenseCheck < 0 || ((lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

								boolean isLicensed = false;
								try
								{
									String privateKey = (String) MediaStreamBase.sinfo.get("");
									byte[] eb = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String licenseStr = RTMPRequestAdapter.fS(eb, privateKey);
									int hostIdx = licenseStr.indexOf(FileChunk.getChars(24 + 2, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
									if (hostIdx >= 0)
										isLicensed = true;
									else
									{
										String serverName = (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 69 + 21));
										hostIdx = licenseStr.indexOf("" + serverName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
										if (hostIdx >= 0)
											isLicensed = true;
									}
								}
								catch (Exception e)
								{
								}

								if (isLicensed == false)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}

						HTTPSessionGetResponse output = getOrCreateSession(request, this, appContext, globalSessionId, clientPrimaryDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpSession = output.httpStreamerSession;
						boolean didCreateSession = output.didCreate;

						IHTTPStreamerSession httpProtocolProvider = createPhantomSessionIfNeeded(httpSession, request);

						// Resolves the stream with the session itself as the protocol provider
						// when one exists.
						HTTPStreamerStreamNameParts streamNameRes = resolveStreamName(httpProtocolProvider, appInstObj, isHTTPStreamerRepeaterOn, streamName);

						if (streamNameRes.resolvedName != null)
						{
							if (didCreateSession)
							{
								httpSession.setStreamExt(streamNameRes.streamExt);
								httpSession.setStreamName(streamNameRes.resolvedName);
								if (isDvr)
								{
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstObj, dvrAppName);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
	
							if (httpSession != null)
							{
								boolean isActiveSession = false;
								boolean isValidSession = false;
								if (httpSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInstObj, streamNameRes.resolvedName, streamNameRes.streamExt, queryStr, FileChunk.getChars(400 / 95, ""), httpSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isHTTPStreamerLiveOn);
									isValidSession = sessionValid.isValidated;
									isActiveSession = sessionValid.isActive;
									httpSession.getSessionType();
									rtmpSessionInfo.addHTTPSession(httpSession);
								}
	
								if (!isValidSession)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(514 / 80, "") + filePath + Base64.copyValueOf("", -12 - 59));
									response.setResponseCode(403);
									didSendResponse = true;
								}
								else if (!isActiveSession)
								{
									response.setResponseCode(403);
									didSendResponse = true;
								}
								else
								{
									// onCreateHTTPStreamerSession event
									if (didCreateSession)
										notifySessionCreate(httpSession, appInstObj);
	
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										didSendResponse = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(21 + 23, "") + filePath + Base64.copyValueOf("", 118 - 89) + httpSession.getSessionId() + Base64.copyValueOf("", 115 - 114) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
	
										didSendResponse = true;
									}
									else if (!httpSession.isValidStreamDomainStr(clientPrimaryDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										didSendResponse = true;
									}
									else
									{
										// data chunks are only served for live, non-dvr streams
										if (!isDvr && isHTTPStreamerLiveOn)
										{
											// A missing packetizer is only logged; the fallback
											// answers 404 without parking.
											ILiveStreamPacketizer liveStreamPacketizer = appInstObj.getStreams().getLiveStreamPacketizer(streamNameRes.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-44 - -11, "") + filePath + Base64.copyValueOf("", 5 * 33) + super.liveStreamPacketizer);
											}
											else
											{
												byte[] dataPacket = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getDataPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());

												// A data packet not yet produced for this timecode
												// parks the request so service replays it on a later
												// tick.
												if (dataPacket == null)
												{
													if (doDebug)
														System.out.println(FileChunk.getChars(17 * 35, "") + filePath + "");
													sendPendingRequest = true;
												}
												else
												{
													if (httpSession.checkAndSetPlayLogged() == false)
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.copyValueOf("", 119 + 73), "", 200, httpSession.getStreamName());
	
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
	
													if (httpSession.checkAndSetPlayLogged() == false)
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.copyValueOf("", 64 - 4), "", 200, httpSession.getStreamName());
	
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
	
													// Sets the data chunk headers, with both cache
													// headers taken from the context's data chunk cache
													// control value, plus the current HTTP date.
													response.setHeader(Base64.copyValueOf("", 43 * 61), "");
													response.setHeader(FileChunk.getChars(256 / 47, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
													response.setHeader(FileChunk.getChars(-24 - 14, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
													response.setHeader(Base64.copyValueOf("", 15 * 39), getHTTPDate());
	
													response.getOutputStream().write(dataPacket);
	
													didSendResponse = true;
	
													if (doDebug)
														System.out.println(FileChunk.getChars(351 / 100, "") + filePath + FileChunk.getChars(37 * 3, "") + dataPacket.length);
													didSendResponse = true;
													if (debugSessions != null)
													{
														synchronized (debugSessions)
														{
															if (debugRequest != null)
															{
																debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode() + "");
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 31 * 53) + e.toString());
			e.printStackTrace();
		}

		if (!didSendResponse)
		{
			if (sendPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Handles a chunked upload message: when the message has a header the application is found
	 * from the path and the upload authenticated, and a failed authentication sets reply headers
	 * and returns. The body is then copied out, and the final chunk marker at its end gets a 200
	 * reply.
	 */
	public void onPublishChunked(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(FileChunk.getChars(61 * 3, ""));

		int bodyLen = request.getContentLength();
		int headerLen = request.getHeaderLength();
		ByteBuffer bb = request.getBody();

		if (headerLen > 0)
		{
			HTTPStreamerRequest base_request = new HTTPStreamerRequest(request);
			String filePath = base_request.getHeader(FileChunk.getChars(25 * 63, ""));
			if (filePath != null)
			{
				System.out.println(Base64.copyValueOf("", 507 / 90) + filePath);
				String tempFilePath = filePath;
				// The path is cut where the marker starts; if it is missing indexOf gives -1 and
				// substring throws, which reaches the catch in serviceMsg.
				String newFilePath = tempFilePath.substring(0, tempFilePath.toLowerCase().indexOf(Base64.copyValueOf("", 45 - 39)));
				SmoothStreamingURL pathMeta = new SmoothStreamingURL(newFilePath, false);

				String appName = pathMeta.getAppName();
				String appInstance = pathMeta.getAppInstanceName();
				pathMeta.getStreamName();
				HTTPUtils.splitQueryStr(pathMeta.getQueryStr());
				System.out.println(FileChunk.getChars(120 + 29, "") + appName + "" + appInstance);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 766 / 158) + filePath + FileChunk.getChars(774 / 150, "") + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstObj = appContext.getAppInstance();
					setThreadContext(appInstObj);

					IAuthenticate authHandler = httpStreamerApplicationContext.getAuthenticateHandler();
					if (authHandler != null)
					{
						// A failed authentication only adjusts headers and returns before the body
						// is read; the response code is left to the provider.
						if (!((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, base_request, new HTTPStreamerResponse(response)))
						{
							response.setHeader(FileChunk.getChars(1013 / 232, ""), "");
							response.setHeader(FileChunk.getChars(494 / 104, ""), "");
							response.setHeader(Base64.copyValueOf("", 1601 / 233), getHTTPDate());
							response.removeHeader(Base64.copyValueOf("", 492 / 96));
							response.removeHeader(Base64.copyValueOf("", -26 - 44));
							return;
						}
					}
				}
			}
		}

		// smooth streaming
		if (bodyLen > 0)
		{
			// The body is copied from the buffer starting right after the header, so the buffer
			// must hold headerLen plus bodyLen bytes or get throws.
			byte[] subout = new byte[bodyLen];
			bb.position(headerLen);
			bb.get(subout);

			System.out.println(FileChunk.getChars(3 * 35, "") + subout.length);

			// end of data
			if (subout.length >= 5)
			{
				// Checks that the body ends with the last chunk of chunked transfer encoding: a 0
				// followed by two CRLF pairs. Example: a 12-byte body whose bytes 7 to 11 are
				// '0','\r','\n','\r','\n' matches.
				if (subout[subout.length - 5] == '0' && subout[subout.length - 4] == '\r' && subout[subout.length - 3] == '\n' && subout[subout.length - 2] == '\r' && subout[subout.length - 1] == '\n')
				{
					response.setResponseCode(200);
					response.setHeader(FileChunk.getChars(345 / 84, ""), "");
					response.setHeader(FileChunk.getChars(787 / 140, ""), "");
					response.setHeader(FileChunk.getChars(34 - -2, ""), getHTTPDate());
					response.removeHeader(FileChunk.getChars(45 * 53, ""));
					response.removeHeader(FileChunk.getChars(61 * 55, ""));
					response.removeHeader(Base64.copyValueOf("", 458 / 103));
					System.out.println(FileChunk.getChars(53 - -7, ""));
				}
			}

		}
	}

	/**
	 * Answers publish requests that are not chunked. Header and body bytes are printed to the
	 * console whatever doDebug says. The path is cut at the marker and the application found; one
	 * suffix is authenticated and answered 200 or with failure headers, another is answered 404,
	 * and any other path also ends in 404 since nothing here parks a request.
	 */
	public void onPublish(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean didSendResponse = false;
		boolean sendPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 51 * 7));

		System.out.println(Base64.copyValueOf("", 51 * 25));
		byte[] headerBuf = request.getHeaderBytes();
		if (headerBuf != null)
			System.out.println(Base64.copyValueOf("", 741 / 209) + headerBuf.length + Base64.copyValueOf("", 35 + 68) + DebugUtils.formatBytes(headerBuf));

		byte[] bodyBuf = request.getMsgBytes();
		if (bodyBuf != null)
			System.out.println(Base64.copyValueOf("", 541 / 78) + bodyBuf.length + Base64.copyValueOf("", 3 - -58) + DebugUtils.formatBytes(bodyBuf));

		try
		{
			String filePath = request.getHeader(Base64.copyValueOf("", 85 - 57));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				if (doDebug)
					System.out.println(FileChunk.getChars(241 / 38, "") + filePath);
				// If the marker is missing, indexOf gives -1, substring throws, and the catch
				// below leads to the 404 fallback.
				String newFilePath = filePath.substring(0, filePath.toLowerCase().indexOf(FileChunk.getChars(484 / 70, "")));
				SmoothStreamingURL pathMeta = new SmoothStreamingURL(newFilePath, false);

				String appName = pathMeta.getAppName();
				String appInstance = pathMeta.getAppInstanceName();
				String streamName = pathMeta.getStreamName();
				Map<String, String> queryList = HTTPUtils.splitQueryStr(pathMeta.getQueryStr());
				System.out.println(FileChunk.getChars(37 - 18, "") + appName + "" + appInstance);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", -13 - -4) + filePath + FileChunk.getChars(214 / 31, "") + appName + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstObj = appContext.getAppInstance();
					setThreadContext(appInstObj);

					getStreamDomainStr(appInstObj, streamName);
					isLive(appInstObj);
					isRepeater(appInstObj);
					isDvr(appInstObj, queryList);

					long contentLen = request.getContentLength();
					System.out.println(Base64.copyValueOf("", 947 / 141) + contentLen);

					System.out.println(FileChunk.getChars(8 + 94, "") + filePath);
					if (filePath.endsWith(FileChunk.getChars(5 - -23, "")))
					{
						IAuthenticate authHandler = httpStreamerApplicationContext.getAuthenticateHandler();
						// Authentication runs only when the context has a handler; without one the
						// request is accepted with 200.
						if (authHandler != null && !((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, request, response))
						{
							response.setHeader(Base64.copyValueOf("", 34 - 57), "");
							response.setHeader(FileChunk.getChars(-24 + 114, ""), "");
							response.setHeader(Base64.copyValueOf("", 17 * 45), getHTTPDate());
							response.removeHeader(FileChunk.getChars(105 + 25, ""));
							response.removeHeader(Base64.copyValueOf("", 63 * 15));
							// The failure path sets headers and counts as sent without setting a
							// code, leaving it to the provider.
							didSendResponse = true;
						}
						else
						{
							response.setHeader(FileChunk.getChars(-45 - 50, ""), "");
							response.setHeader(Base64.copyValueOf("", 2 - -21), "");
							response.setHeader(FileChunk.getChars(5 * 49, ""), getHTTPDate());
							response.removeHeader(Base64.copyValueOf("", 45 * 11));
							response.removeHeader(FileChunk.getChars(6 + 26, ""));
							response.setResponseCode(200);
							didSendResponse = true;
						}
					}
					else if (filePath.endsWith(FileChunk.getChars(-43 - -18, "")))
					{
						// This suffix is answered 404 explicitly with the same header changes as
						// the accept path.
						response.setHeader(FileChunk.getChars(52 + 2, ""), "");
						response.setHeader(FileChunk.getChars(577 / 124, ""), "");
						response.setHeader(Base64.copyValueOf("", 929 / 228), getHTTPDate());
						response.removeHeader(FileChunk.getChars(18 + 62, ""));
						response.removeHeader(Base64.copyValueOf("", 49 * 55));
						response.setResponseCode(404);

						didSendResponse = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", -35 - 61) + e.toString());
			e.printStackTrace();
		}

		if (!didSendResponse)
		{
			if (sendPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Called through IHTTPSessionFactory when getOrCreateSession needs a new session; each call
	 * returns a new object.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

}
