/*
 * Serves an HTTP streaming protocol whose requests arrive as RTMP request messages on Apache MINA
 * sessions. serviceMsg sorts each request by its path and sends it to onPlaylist for manifests and
 * bootstrap data, to onMediaFile for media fragments, or to onCrossdomain for a cached policy
 * file. When a playlist cannot be served yet because the DVR stores or live packetizers are not
 * ready, the request is parked on the connection's RtmpSessionInfo. Later type-3 messages to
 * service retry it until requestTimeout passes. Those same type-3 messages also close idle or
 * stalled connections and touch the HTTP sessions attached to them. onMediaFile relies on the
 * DvrSessionInfo that onPlaylist stores on a new session.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter that is also its own session factory: createHTTPSessionInstance supplies
 * the session type that the playlist and fragment handlers later cast the session to.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class used for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set once in init when the logger has debug enabled; gates the per-request info logging so
	 * that the string concatenation is skipped otherwise.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked playlist request may wait; service answers 404 when a retried request
	 * is still pending and older than this.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle is closed by service once
	 * its write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for connections not flagged close-on-idle. It is also how long the
	 * scheduled write byte count may stay unchanged before service treats the connection as
	 * stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME type strings; init replaces each with a property value when one is configured.
	 */
	protected String playlistMimeType = com.lanteza.util.Base64.copyValueOf("", 1749);
	protected String videoMimeType = com.lanteza.util.Base64.copyValueOf("", 779);
	protected String audioAACMimeType = com.lanteza.io.FileChunk.getChars(6, "");
	protected String audioMP3MimeType = com.lanteza.io.FileChunk.getChars(4, "");

	protected String keyMimeType = com.lanteza.io.FileChunk.getChars(5, "");

	/**
	 * Path template for the crossdomain file; getCrossdomainFile expands it with vhost variables
	 * only once and then keeps the result.
	 */
	protected String crossdomainPath = com.lanteza.io.FileChunk.getChars(93, "");
	/**
	 * Becomes true after the path template has been expanded, so the expansion is not repeated.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful read of an existing crossdomain file; -1 means no read yet, so
	 * the first request reads the file.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file text shared by all requests; null until a read succeeds, and
	 * onCrossdomain answers 404 while it is null or empty.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration.
	 */
	protected String playStartQueryParameter = com.lanteza.util.Base64.copyValueOf("", 4);
	protected String playDurationQueryParameter = com.lanteza.util.Base64.copyValueOf("", -43);
	
	/**
	 * Runs super.init first so the adapter properties are available, then sets session protocol 2
	 * and installs the DVR player adapter that the playlist and fragment code cast to. Each
	 * configurable field is then read from the properties, with its current value passed as the
	 * fallback, so a missing property keeps the default shown above.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(2);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		crossdomainPath = super.properties.getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 5), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 19), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(com.lanteza.io.FileChunk.getChars(1891, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 53), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 3127), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 6), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(com.lanteza.util.Base64.copyValueOf("", 525), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(com.lanteza.io.FileChunk.getChars(4, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(com.lanteza.util.Base64.copyValueOf("", 99), tcpKeepAliveTimeout);
	
		playStartQueryParameter = getProperties().getPropertyStr(com.lanteza.util.Base64.copyValueOf("", 99), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(com.lanteza.io.FileChunk.getChars(28, ""), playDurationQueryParameter);

		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;
		
	}
	
    /**
     * Cuts the adapter path at its marker and asks the base class whether it handles the result.
     * If the base class declines, the path is still accepted when it contains this adapter's own
     * token. With debug logging on, the decision is logged together with the path.
     */
    @Override
	public boolean canHandle(String adapterPath)
    {
		int index = adapterPath.indexOf("");
		if (index >= 0)
			adapterPath = adapterPath.substring(0, index);

		boolean canHandle = super.canHandle(adapterPath);
		if (!canHandle)
		{
			canHandle = (adapterPath.indexOf(com.lanteza.io.FileChunk.getChars(184, "")) >= 0);
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 46) + adapterPath + com.lanteza.io.FileChunk.getChars(315, "") + canHandle);

		return canHandle;
    }
    
	/**
	 * Entry point for every message on a connection. Type-3 messages carry no new request; they
	 * retry a parked playlist request or, when none is parked, run idle and stall housekeeping.
	 * All other messages are dispatched right away through serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTime = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.util.Base64.copyValueOf("", 6));
			
			// Taking the pending request clears it. serviceMsg parks it again through
			// setPendingRequest only if the content is still not ready, so a served request leaves
			// nothing behind.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(nowTime, session, pendingRequest, response);

				// The request was parked again. Its age decides whether it may keep waiting:
				// created at 1000 and retried at 9500 gives 8500, which exceeds the default 8000,
				// so it is cleared and answered with 404.
				if(sessionInfo.isPendingRequest())
				{
					long waitTime = nowTime - pendingRequest.getCreateTime();
					if(waitTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(140, "") + requestTimeout);
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Despite its name, this value is in milliseconds since the last I/O, which is the
				// unit of the timeout fields it is compared with.
				long secondsSinceLastIO = nowTime-session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				
				boolean bClosed = false;
				// With nothing queued for writing, the stall tracker is reset to -1 and only plain
				// idle time matters. The threshold is tcpTimeToLive when the client asked to close
				// on idle and tcpKeepAliveTimeout otherwise.
				if (bytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
						if (secondsSinceLastIO >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (secondsSinceLastIO >= tcpKeepAliveTimeout)
						{
							bClosed = true;
							session.close();
						}
					}
				}
				else
				{
					// Bytes are still queued, so the connection may be stalled. A changed byte
					// count restarts the watch with the current time; an unchanged count that has
					// lasted longer than tcpKeepAliveTimeout closes the connection. For example,
					// 4096 bytes seen at 1000 and still 4096 at 7000 gives 6000 > 5000, so the
					// session is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long bytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(nowTime);
					}
					else
					{
						bClosed = ((nowTime - bytesToWriteTimecode) > tcpKeepAliveTimeout);
						if (bClosed)
						{
							session.close();
						}
					}
					
				}
				
				// Connections that are still open refresh every HTTP streamer session attached to
				// them, so sessions served over a live connection are touched with the current
				// time even between requests.
				if (!bClosed)
				{
					Set<IHTTPStreamerSession> httpSessionList = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession: httpSessionList)
					{
						httpSession.touch(nowTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(nowTime, session, request, response);
		}
	}
	
	/**
	 * Normalises the request path, records the client's close-on-idle wish on the connection, and
	 * routes the request by path: two playlist endings, a fragment token, and a crossdomain
	 * ending. A path matching none of them gets no response code set here. Any exception is logged
	 * and swallowed so that the connection's service loop keeps running.
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.io.FileChunk.getChars(1485, ""));

			String adapterPath = request.getPath();
			
			// A path with a trailing one-character suffix loses that character before matching, so
			// both forms of the URL route the same way.
			if (adapterPath.endsWith(com.lanteza.util.Base64.copyValueOf("", 144)))
				adapterPath = adapterPath.substring(0, adapterPath.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 559) + adapterPath);
		
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			
			httpStreamerRequest.getHeader(com.lanteza.io.FileChunk.getChars(957, ""));
			
			String headerValue = httpStreamerRequest.getHeader(com.lanteza.io.FileChunk.getChars(1113, ""));

			boolean closeOnIdle = false;
			// closeOnIdle is set again on every request, so the connection follows the header of
			// the most recent request; service reads this flag to choose between tcpTimeToLive and
			// tcpKeepAliveTimeout.
			if(headerValue != null && headerValue.equalsIgnoreCase(com.lanteza.util.Base64.copyValueOf("", 64)))
			{
				closeOnIdle = true;
			}

			sessionInfo.setCloseOnIdle(closeOnIdle);

			// Anything from the marker onward is dropped so the suffix tests below see only the
			// path part.
			int index = adapterPath.indexOf("");
			if (index >= 0)
				adapterPath = adapterPath.substring(0, index);
			
			if (adapterPath.endsWith(com.lanteza.io.FileChunk.getChars(37, "")) || adapterPath.endsWith(com.lanteza.io.FileChunk.getChars(72, "")))
			{
				// Both playlist endings reach onPlaylist. The redirect flag is true for only one
				// of them, and it chooses a text manifest over binary bootstrap data.
				onPlaylist(nowTime, session, vhost, httpStreamerRequest, httpStreamerResponse, adapterPath.endsWith(com.lanteza.io.FileChunk.getChars(-13, "")));
			}
			else if ((adapterPath.indexOf(com.lanteza.io.FileChunk.getChars(4, "")) >= 0))
			{
				onMediaFile(nowTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (adapterPath.endsWith(com.lanteza.util.Base64.copyValueOf("", -69)))
			{
				onCrossdomain(nowTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.io.FileChunk.getChars(6, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session, or a new unregistered session filled from the request when none
	 * exists. resolveStreamName therefore always has a session to work with, even before
	 * getOrCreateSession has produced a real one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
			{
				phantomSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return phantomSession;
	}
	
	/**
	 * Expands the crossdomain path template once, using the vhost name and home path as variables.
	 * While super.vhost is still null, the template is returned unexpanded and expansion is tried
	 * again on the next call.
	 */
	public File getCrossdomainFile()
	{

		if (!crossdomainResolved && super.vhost != null)
		{
		    Map<String, String> vhostMap = new HashMap<String, String>();
		    vhostMap.put(com.lanteza.io.FileChunk.getChars(3, ""), super.vhost.getName());
		    vhostMap.put(com.lanteza.io.FileChunk.getChars(4, ""), super.vhost.getHomePath());
		    crossdomainPath = com.lanteza.util.SystemUtils.expandEnvironmentVariables(crossdomainPath, vhostMap);
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}

	/**
	 * Serves the crossdomain text from a cache shared across requests. The cache is reloaded when
	 * it is empty or older than CROSSDOMAIN_READ_FREQUENCY: read at 10000, a request at 14000 uses
	 * the cache, while one at 15001 rereads the file.
	 */
	public void onCrossdomain(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			if (crossdomainStr == null || ((nowTime - this.lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
			{
				File crossdomainFile = getCrossdomainFile();

				// A missing file leaves both the cache and the timestamp as they are, so the
				// existence check runs again on each following request.
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer crossdomainSb = new StringBuffer();
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						// Lines are joined with a newline after each one, which normalises line
						// endings whatever the file used.
						while ((line = reader.readLine()) != null)
						{
							crossdomainSb.append(line + "\n");
						}
						// A read error is swallowed, and the previous cached text stays in use.
						crossdomainStr = crossdomainSb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e)
							{
							}
						}
					}

					// The timestamp advances once the file exists, even if reading it failed,
					// which delays the next attempt by the refresh interval.
					this.lastCrossdomainRead = nowTime;
				}
			}

			// A null cache (never read) and an empty cache both lead to a 404 instead of an empty
			// body.
			boolean sendCrossdomainContent = true;
			if (crossdomainStr == null)
				sendCrossdomainContent = false;
			else if (crossdomainStr.length() == 0)
				sendCrossdomainContent = false;

			try
			{
				if (sendCrossdomainContent)
				{
					httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 34), "");
					httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 3), "");
					httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(567, ""), "");
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.copyValueOf("", 429) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.copyValueOf("", -60) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers manifest and bootstrap requests for VOD, live, repeater-backed live and DVR streams,
	 * each single or multi bitrate. The labeled block is left early with break. The final check
	 * then parks the request for service to retry when notReady is true, and sends 404 when
	 * nothing was handled. The phases run in order: resolve the app context, check readiness, get
	 * or create and validate the session, build the payload, rewrite the manifest text, and write
	 * the response.
	 */
	public void onPlaylist(long nowTimeMillsec, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean redirect)
	{
		boolean isHandled = false;
		boolean notReady = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.io.FileChunk.getChars(62, ""));

		String httpSessionId = null;

		// Filled by determineDvrStreamVersion during the readiness checks, then stored in the new
		// session's DvrSessionInfo so that later requests reuse the same stream versions.
		Map<String, String>replacementSessions = new HashMap<String, String>();
		
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		handleRequest:
		try
		{
			// The original URL comes from a request header; without that header nothing is handled
			// and the request ends in 404.
			String origUrl = httpRequest.getHeader(com.lanteza.util.Base64.copyValueOf("", 4));
			if (origUrl != null)
			{
				origUrl = com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils.urlDecode(origUrl);

				if (origUrl.endsWith(com.lanteza.util.Base64.copyValueOf("", 945)))
					origUrl = origUrl.substring(0, origUrl.length() -1);

				// Mode 1 parses the URL as a playlist request; onMediaFile uses mode 2 for
				// fragments.
				SanJoseStreamingURL sanjoseUrlRaw = new SanJoseStreamingURL(origUrl, 1);
				String appName = sanjoseUrlRaw.getAppName();
				String appInstanceName = sanjoseUrlRaw.getAppInstanceName();
				String streamName = sanjoseUrlRaw.getStreamName();

				httpRequest.getHeader(com.lanteza.util.Base64.copyValueOf("", 3));

				String queryStr = sanjoseUrlRaw.getQueryStr();
				// The query is split into a map and reassembled as addQueryStr, which is later
				// written into the manifest text so that follow-up requests carry the same
				// parameters.
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				String addQueryStr = HTTPUtils.assembleQueryStr(queryMap);
				String finalStreamName = null;

				// appKey is used only in the warning below, to identify the failed lookup.
				String appKey = "" + origUrl + com.lanteza.util.Base64.copyValueOf("", 10) + appName + "" + appInstanceName;

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 559) + appKey + com.lanteza.io.FileChunk.getChars(3, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					// The thread context is set before any stream or session work for this
					// application instance.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					String bitRateStr = null;
					
					vhost.getHTTPStreamerContext();
					boolean isLiveStream = isLive(appInstance);
					boolean isSmil = isRepeater(appInstance);
					
					// These three flags choose the branch in both the readiness checks and the
					// payload phase. DVR is tested first, then repeater with live, then plain
					// live, and anything else is handled as VOD.
					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(isDvr, isSmil);

					if (!redirect)
					{
						// extract fragment id from the URL. 
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(origUrl, false);
						// Only bootstrap requests carry a fragment id. From it come the session id
						// used to find an existing session and, when positive, the bitrate that
						// picks one rendition of a multi-bitrate index.
						if (fragmentId != null)
						{
							httpSessionId = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitRateStr = fragmentId.getBitrate() +"";
						}
					}
					
					boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
					if (isHTTPOrigin)
					{
						// In HTTP origin mode, the license data is checked at most once every 5000
						// ms: last checked at 20000, a request at 24000 skips the check, one at
						// 25001 runs it. The timestamp is updated before the check. A failure
						// throws LicensingException, which the outer catch logs, and the request
						// then ends in 404.
						if (super.lastHTTPOriginLicenseCheck < 0 || (nowTimeMillsec - super.lastHTTPOriginLicenseCheck) > 5000L) // check every 5 sec.
						{
							super.lastHTTPOriginLicenseCheck = nowTimeMillsec;
							try
							{
								String infoStr = (String) MediaStreamBase.sinfo.get("");
								String licenseStr = com.lanteza.wms.request.RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);

								if(
								   licenseStr.indexOf(com.lanteza.util.Base64.copyValueOf("", 3) + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								   licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.copyValueOf("", 138)) + "" + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								   )
								{
									throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)) );
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)) );
							}
						}
					}

					// Finds the session by id or creates one; didCreate tells the code below
					// whether to initialise the session and send the create notification.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, httpSessionId, streamDomainStr, isHTTPOrigin, nowTimeMillsec);

					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isCreateSession = httpSessionGetResponse.didCreate;
					
					// Readiness checks for DVR. Each needed DVR store must exist and report its
					// playlist as ready. Otherwise notReady is set and the block is left, so the
					// request is parked and retried instead of failing.
					if (isDvr)
					{
						// The stream name is resolved with a new unregistered session here,
						// because this check must work even when no real session exists yet.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isSmil, streamName);

						if (streamNameParts.resolvedName == null)
							break handleRequest;

						// Content type 2 is the case the code's own comments call multi-bitrate;
						// an index lists the renditions, and each rendition is checked separately.
						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// Multi-bitrate with DVR
							IHTTPStreamerSanJoseIndex index = null;
							if (httpStreamerSession != null)
								index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
							// A missing index or one with no bitrates leaves notReady false, so
							// the request gets 404 instead of being parked.
							if (index == null || index.getBitrates().isEmpty())
								break handleRequest;

							Iterator<String> streamNames = index.getStreamNames().iterator();
							
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							
							// The loop does not stop at the first problem. Every repeater
							// rendition is started and every store is looked up in one pass, with
							// failures collected in notReady.
							while (streamNames.hasNext())
							{
								String theStreamName = streamNames.next();

								if (isSmil)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, theStreamName);
									startDvrRepeat(httpStreamerAppContext, mappedStreamName);
								}
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, theStreamName, true);
								if (dvrStreamManager == null)
								{
									notReady = true;
								}
								else
								{
									String dvrStreamVersion = null;
									
									// An existing session keeps the stream version and playlist
									// request already stored in its DvrSessionInfo, so repeated
									// playlist fetches stay on the same recording. A new session
									// determines the version and records it in
									// replacementSessions.
									if(!isCreateSession)
									{
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if(dvrSessionInfo != null)
										{
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(theStreamName, false);
											
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}

									if(dvrStreamVersion == null)
									{
										dvrStreamVersion = determineDvrStreamVersion(replacementSessions, dvrStreamManager, theStreamName);
									}
									
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStore == null)
									{
										notReady = true;
									}
									else
									{
										dvrStores.add(dvrStore);
									}
								}
							}
							
							if (notReady)
								break handleRequest;

							// The playlist request is built once from all rendition stores and the
							// query map, and is later saved in the new session's DvrSessionInfo.
							if(dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
							}

							if(dvrPlaylistRequest == null)
							{
								notReady = true;
								break handleRequest;
							}

							// The alignment across renditions is built from the index bitrates and
							// the stores. Its id is stored in DvrSessionInfo so that onMediaFile
							// can find the same alignment when it maps fragments.
							if(dvrPlaylistAlignment == null)
							{
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), dvrStores);
							}
							if (super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest) == false)
							{
								notReady = true;
								break handleRequest;
							}
						}
						else
						{
							// Single Bitrate with DVR
							if (isSmil)
							{
								startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							}
							String useStreamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, useStreamName, true);
							if(dvrStreamManager == null)
							{
								notReady = true;
								break handleRequest;
							}

							String dvrStreamVersion = null;
							
							if(!isCreateSession)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if(dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(useStreamName, false);
									
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if(dvrStreamVersion == null)
							{
								dvrStreamVersion = determineDvrStreamVersion(replacementSessions, dvrStreamManager, useStreamName);
							}
							
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if ( dvrStore == null)
							{
								notReady = true;
								break handleRequest;
							}

							if(dvrPlaylistRequest == null)
							{
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore, queryMap);
							}
							if (super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest) == false)
							{
								notReady = true;
								break handleRequest;
							}
						}
					}
					else if (isSmil && isLiveStream)
					{
						MediaStreamMap streamList = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isSmil, streamName);
						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// Live multi-bitrate
							IHTTPStreamerSanJoseIndex index = null;
							if (httpStreamerSession != null)
								index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							if (index == null)
								break handleRequest;

							Iterator<String> streamNames = index.getStreamNames().iterator();
							while (streamNames.hasNext())
							{
								String theStreamName = streamNames.next();
								String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, theStreamName);
								startLiveStreamRepeat(httpStreamerAppContext, mappedStreamName);
								
								// Get single bitrate live stream packetizer
								ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(theStreamName, super.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									notReady = true;
								}
								else
								{
									if (((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady() == false)
										notReady = true;
								}
							}
							if (notReady)
								break handleRequest;
						}
						else
						{
							// Single bitrate
							startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							
							// Get single bitrate live stream packetizer
							ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								notReady = true;
								break handleRequest;
							}
							if (((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady() == false)
							{
								notReady = true;
								break handleRequest;
							}
						}
					}
					else if (isLiveStream)
					{
						MediaStreamMap streamList = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isSmil, streamName);
						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							// Single bitrate
							finalStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							// A missing packetizer parks the request only for repeater apps, whose
							// stream may still be starting. Otherwise notReady stays false and the
							// result is 404.
							if (livePacketizer == null)
							{
								// the stream packetizer is not found yet
								if (isSmil)
									notReady = true;
								break handleRequest;
							}
							if (((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady() == false)
							{
								notReady = true;
								break handleRequest;
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 1421) + httpSessionId);
					
					// The name is resolved again, this time with the real session when there is
					// one, so the session's own state can affect the result.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isSmil, streamName);
					if(streamNameParts.resolvedName != null)
					{
						// Without a session, only a warning is logged; nothing is handled and the
						// request ends in 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(6, "") + origUrl + com.lanteza.io.FileChunk.getChars(90, "") + appName + "" + appInstanceName);
						}
						else
						{
							// A new session gets its stream name and extension. A new DVR session
							// also gets a DvrSessionInfo holding the DVR id, the stream version
							// mapping, the playlist request and the alignment id collected during
							// the readiness checks.
							if (isCreateSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								
								if(isDvr)
								{
									String playlistAlignmentId = null;
									if(dvrPlaylistAlignment != null)
									{
										playlistAlignmentId = dvrPlaylistAlignment.getId();
									}
									
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, replacementSessions, dvrPlaylistRequest, playlistAlignmentId);
									
									httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
							
							// This entry is added after addQueryStr was assembled, so it does not
							// reach the manifest query string; it only reaches later uses of
							// queryMap, such as the DVR playlist requests built below.
							queryMap.put(com.lanteza.util.Base64.copyValueOf("", 1), httpStreamerSession.getSessionId());
							
							// Attaching the session to the connection lets service touch it on
							// each type-3 message for as long as the connection stays open.
							sessionInfo.addHTTPSession(httpStreamerSession);

							boolean isValidated = false;
							boolean accept = false;
							
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid httpStreamerSessionValidate = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, com.lanteza.util.Base64.copyValueOf("", 6), httpStreamerSession, httpRequest.getRemoteAddr(), nowTimeMillsec, isDvr, isLiveStream);
								isValidated = httpStreamerSessionValidate.isValidated;
								accept = httpStreamerSessionValidate.isActive;
							}
							
							// Checks run in this order: not validated, not active, create
							// notification, session refused, session redirected, stream domain
							// rejected. The first failure decides the response and marks the
							// request handled, so no later step runs.
							if(!isValidated)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(323, ""));
								httpResponse.setResponseCode(403);
								isHandled = true;
							}
							else if(!accept)
							{
								httpResponse.setResponseCode(403);
								isHandled = true;
							}
							else
							{
								if (isCreateSession)
								{
									// Creation is announced only after validation passes, so a
									// session that is rejected here produces no create
									// notification.
									notifySessionCreate(httpStreamerSession, appInstance);
								}
							
								if(httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									isHandled = true;
								}
								else if(httpStreamerSession != null && httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 6) + origUrl +com.lanteza.util.Base64.copyValueOf("", 2035) + httpStreamerSession.getSessionId() + com.lanteza.io.FileChunk.getChars(12, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									isHandled = true;
								}
								else if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									isHandled = true;
								}
								else
								{
									// The session's user query string is appended to addQueryStr,
									// so it also appears in the URLs written into the manifest.
									String userQueryStr = httpStreamerSession.getUserQueryStr();
									
									if(userQueryStr != null)
									{
										if(addQueryStr.length() > 0)
											addQueryStr += "";
										
										addQueryStr += userQueryStr;
									}

									// Play start and duration default to the session's values and
									// can be overridden by the configured query parameters, for
									// example a start parameter of 30000 sets startTime to 30000.
									// Values that do not parse are ignored. Only the VOD index
									// uses them.
									long startTime = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long duration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			
									String queryStrStart = queryMap.get(playStartQueryParameter);
									if (queryStrStart != null)
									{
										try
										{
											startTime = Long.parseLong(queryStrStart);
										}
										catch (Exception e)
										{
										}
									}

									String queryStrDuration = queryMap.get(playDurationQueryParameter);
									if (queryStrDuration != null)
									{
										try
										{
											duration = Long.parseLong(queryStrDuration);
										}
										catch (Exception e)
										{
										}
									}
									
									// A binary payload goes in aDataRespons and a manifest in
									// playlistDataStr. bootstrapVersion and chunkRange are set
									// only when fragment request debugging is on, and become extra
									// response headers.
									byte aDataRespons[] = null;
									String playlistDataStr = null;
									int bootstrapVersion = -1;
									long chunkRange[] = null;
									
									int mediaType = 0;

									if(isDvr)
									{
										// Multi-bitrate DVR. Every rendition name is allowed as a
										// stream domain string for this session, and for repeater
										// apps the renditions are locked against the DVR
										// packetizer and repeater.
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handleRequest;

											if (httpStreamerSession != null)
											{
												List<String> streamNames = index.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												
												if (isSmil)
												{
													httpStreamerSession.lockRepeaterStreams(streamNames, this.dvrPacketizer, this.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
											
											// For a manifest, all rendition stores are looked up
											// again without creating managers. A missing store
											// logs a warning and ends in 404 for normal apps, and
											// parks the request for repeater apps.
											if(redirect)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												DvrPlaylistRequest currDvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> streamNames = index.getStreamNames().iterator();

												boolean storeFound = true;
												List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
												
												IDvrStreamStore currDvrStore = null;
												IDvrStreamManager currDvrStreamManager = null;
												while(streamNames.hasNext())
												{
													String theStreamName = streamNames.next();

													currDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, theStreamName, false);
													if(currDvrStreamManager == null)
													{
														storeFound = false;
														
														if(!isSmil)
														{
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", 4), com.lanteza.util.Base64.copyValueOf("", 3), origUrl, theStreamName));
														}
														else
														{
															notReady = true;
														}
													}
													else
													{
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(currDvrStreamManager, httpStreamerSession, theStreamName);
														currDvrStore = currDvrStreamManager.getStreamStore(dvrStreamVersion);
														if(currDvrStore == null)
														{
															storeFound = false;

															if(!isSmil)
															{
																WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", -114), com.lanteza.util.Base64.copyValueOf("", 4), origUrl, dvrStreamVersion));
															}
															else
															{
																notReady = true;
															}
														}
														else
														{
															dvrStores.add(currDvrStore);
														}
													}
												}
												
												if(!storeFound)
													break handleRequest;
												
												// The playlist request stored in the session is
												// reused; only when none exists is a new one built
												// from the stores and the query map.
												if(currDvrPlaylistRequest == null)
												{
													currDvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
												}
												
												if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, currDvrPlaylistRequest))
												{
													storeFound = false;
													notReady = true;
												}

												if(!storeFound)
													break handleRequest;
												
												playlistDataStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, origUrl, appInstance, dvrSessionInfo, streamNameParts.resolvedName, index, currDvrPlaylistRequest, dvrPlaylistAlignment);
												
												if (playlistDataStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(34, "") + origUrl + com.lanteza.util.Base64.copyValueOf("", 20) + streamNameParts.resolvedName);
													break handleRequest;
												}
											}
											else
											{
												// Bootstrap data is produced for the single
												// rendition chosen by the fragment's bitrate. When
												// no rendition matches, aDataRespons stays null and
												// the end of the method decides between parking and
												// 404.
												String theStreamName = index.bitrateStrToStreamName(bitRateStr);
												if (theStreamName != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, theStreamName, false);
													if (dvrStreamManager == null)
													{
														if (isSmil)
														{
															notReady = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.io.FileChunk.getChars(3, ""), com.lanteza.io.FileChunk.getChars(-44, ""), origUrl, theStreamName));
														}
														
														break handleRequest;
													}

													String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, theStreamName);
													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												
													if (dvrStore == null)
													{
														if (isSmil)
														{
															notReady = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", 107), com.lanteza.util.Base64.copyValueOf("", 3111), origUrl, dvrStreamVersion));
														}
														break handleRequest;
													}
												
													aDataRespons = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStore, dvrPlaylistRequest, dvrPlaylistAlignment);
												}
											}
										}
										else // DVR Single bitrate session
										{
											// Single-bitrate DVR: the manifest or bootstrap data
											// is built from the session's stream version of the
											// resolved name. A missing manager or store is handled
											// the same way as in the multi-bitrate case.
											String theStreamName = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, theStreamName, false);
											if (dvrStreamManager == null)
											{
												if (isSmil)
												{
													notReady = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.io.FileChunk.getChars(493, ""), com.lanteza.io.FileChunk.getChars(-56, ""), origUrl, theStreamName));
												}
												
												break handleRequest;
											}

											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, theStreamName);
											IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if(dvrStore == null)
											{
												if (isSmil)
												{
													notReady = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", 78), com.lanteza.util.Base64.copyValueOf("", 689), origUrl, dvrStreamVersion));
												}
												break handleRequest;
											}

											if(dvrPlaylistRequest == null)
											{
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore, queryMap);
											}
											
											if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
											{
												notReady = true;
												break handleRequest;
											}
											
											if (redirect)
											{
												playlistDataStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStore, dvrPlaylistRequest);
												if (playlistDataStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 2021) + origUrl + com.lanteza.io.FileChunk.getChars(9, "") + dvrStreamVersion);
													break handleRequest;
												}
											}
											else
											{
												aDataRespons = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStore, dvrPlaylistRequest);
												if (aDataRespons == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 1815) + origUrl + com.lanteza.util.Base64.copyValueOf("", 82) + dvrStreamVersion);
													break handleRequest;
												}
											}
										}
									}
									else if (isLiveStream)
									{
										MediaStreamMap streamList = appInstance.getStreams();
										
										// Multi-bitrate live. A manifest request needs every
										// rendition packetizer to be ready, and a bootstrap
										// request uses the rendition chosen by the fragment's
										// bitrate.
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handleRequest;

											if (httpStreamerSession != null)
											{
												List<String> streamNames = index.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												
												if (isSmil)						
												{
													httpStreamerSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, this.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
										
											if (redirect)
											{
												Map<String, LiveStreamPacketizerSanJose> streamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> streamNames = new ArrayList<String>();
												Iterator<String> iter = index.getStreamNames().iterator();
												boolean storeFound = true;
												while (iter.hasNext())
												{
													String theStreamName = iter.next();
													ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(theStreamName, super.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
														storeFound = false;
														if (isSmil)
															notReady = true;
														else
															WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 357) + origUrl + com.lanteza.util.Base64.copyValueOf("", -69) + streamNameParts.resolvedName);
													}
													else if (((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady() == false)
													{
														storeFound = false;
														notReady = true;
													}
													else
													{
														streamPacketizers.put(theStreamName, (LiveStreamPacketizerSanJose)livePacketizer);
														streamNames.add(theStreamName);
													}
												}
												if (!storeFound)
													break handleRequest;

												// The manifest lists only the renditions collected
												// in the loop, and since a failed rendition leaves
												// the block early, this point is reached only when
												// every rendition is ready.
												playlistDataStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, streamNames, streamPacketizers);
											}
											else
											{
												String theStreamName = index.bitrateStrToStreamName(bitRateStr);
												if (theStreamName != null)
												{
													finalStreamName = theStreamName;
													ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(theStreamName, super.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
														if (isSmil)
															notReady = true;
														else
															WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 4) + origUrl + com.lanteza.util.Base64.copyValueOf("", 3) + streamNameParts.resolvedName);
														break handleRequest;
													}

													LiveStreamPacketizerSanJose livePP = (LiveStreamPacketizerSanJose)livePacketizer;

													// The bootstrap data, and in debug mode the chunk
													// range and bootstrap version, are read under the
													// packetizer's lock so that all of them describe the
													// same packetizer state.
													Object syncObject = livePP.getLock();
													// The first bootstrap request for a stream in this
													// session gets start data, and later requests get
													// full data. The request is recorded as served only
													// after a successful write, so a failed first
													// attempt still gets start data when it is retried.
													boolean isFirstFragABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(finalStreamName);
													synchronized(syncObject)
													{
														if (isFirstFragABSTRequest)
														{
															aDataRespons = livePP.getABSTStartData();
														}
														else
														{
															aDataRespons = livePP.getABSTFullData();
														}
														
														if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = livePP.getChunkRange();
															bootstrapVersion = livePP.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single-bitrate live: a manifest request returns the
											// packetizer's playlist text, and a bootstrap request
											// returns start or full data as above.
											finalStreamName = streamNameParts.resolvedName;
											ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (livePacketizer == null)
											{
												if (isSmil)
													notReady = true;
												else
													WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 627) + origUrl + com.lanteza.io.FileChunk.getChars(-6, "") + streamNameParts.resolvedName);
												break handleRequest;
											}

											LiveStreamPacketizerSanJose livePP = (LiveStreamPacketizerSanJose)livePacketizer;
											if (livePP.isPlaylistReady() == false)
											{
												notReady = true;
												break handleRequest;
											}
											
											if(redirect)
											{
												playlistDataStr = livePP.getPlaylistStr();
											}
											else
											{
												Object syncObject = livePP.getLock();
												boolean isFirstFragABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(finalStreamName);
												synchronized(syncObject)
												{
													if (isFirstFragABSTRequest)
													{
														aDataRespons = livePP.getABSTStartData();
													}
													else
													{
														aDataRespons = livePP.getABSTFullData();
													}

													if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = livePP.getChunkRange();
														bootstrapVersion = livePP.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// VOD: the session's index is built with the start time
										// and duration worked out above, and gives either the
										// manifest text or bootstrap data for the requested
										// bitrate.
										IHTTPStreamerSanJoseIndex httpStreamerIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, startTime, duration);
										if (httpStreamerIndex == null)
											break handleRequest;
									
										if (redirect)
										{
											playlistDataStr = httpStreamerIndex.getPlaylistStr();
										}
										else
										{
											aDataRespons = httpStreamerIndex.getABSTData(bitRateStr);
										}
									}
									
									// Manifest text is rewritten before it is sent: one marker
									// becomes the query string, another becomes the query string's
									// bytes Base64-encoded with option 8 and stripped of some
									// characters, or is removed when there is no query string, and
									// the session marker becomes the session id.
									if (playlistDataStr != null)
									{
										String playlistQueryStr = addQueryStr.replace("", com.lanteza.util.Base64.copyValueOf("", 589));
										
										playlistDataStr = playlistDataStr.replace(com.lanteza.io.FileChunk.getChars(6, ""), playlistQueryStr.length() > 0 ? "" + playlistQueryStr : "");

										// if we have an additional query string
										if (addQueryStr.length() > 0)
										{
											String addQueryStringB64 = com.lanteza.util.Base64.encodeBytes(addQueryStr.getBytes(com.lanteza.io.FileChunk.getChars(61, "")), 8).replace("", "").replace("", "");
											playlistDataStr = playlistDataStr.replace(com.lanteza.io.FileChunk.getChars(1075, ""), com.lanteza.util.Base64.copyValueOf("", 779)+addQueryStringB64);
										}
										else
										{
											playlistDataStr = playlistDataStr.replace(com.lanteza.util.Base64.copyValueOf("", 46), "");
										}

										// In HTTP origin mode, the session marker is removed
										// instead of filled in, so the manifest carries no session
										// id.
										if (isHTTPOrigin)
										{
											playlistDataStr = playlistDataStr.replace(com.lanteza.util.Base64.copyValueOf("", 16), "");
										}
										else
										{
											playlistDataStr = playlistDataStr.replace(com.lanteza.util.Base64.copyValueOf("", 159), httpStreamerSession.getSessionId());
										}
									}

									// Manifest text is sent as bytes with one content type, and
									// binary bootstrap data with the other.
									String iContentType = "";
									
									if (playlistDataStr != null)
									{
										aDataRespons = playlistDataStr.getBytes();
										iContentType = com.lanteza.util.Base64.copyValueOf("", 329);
									}
									else
									{
										iContentType = com.lanteza.io.FileChunk.getChars(72, "");
									}

									// An empty payload parks repeater requests, whose streams may
									// still be starting; any other request falls through to 404.
									if (aDataRespons == null)
									{
										if (isSmil)
										{
											notReady = true;
										}
									}
									else
									{
										if(debugLog)
										{
											WMSLoggerFactory.getLogger(ownClass).info(iContentType + com.lanteza.util.Base64.copyValueOf("", 112) + com.lanteza.util.DebugUtils.formatBytes(aDataRespons, 0, 32));
										}
										
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(-68, ""), iContentType);
										httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(1769, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
										httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(28, ""), getHTTPDate());
										
										// These headers appear only when fragment request
										// debugging filled in the bootstrap version and chunk
										// range above.
										if(bootstrapVersion >= 0)
										{
											httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(54, ""), bootstrapVersion + "");
										}

										if(chunkRange != null)
										{
											httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 61), chunkRange[0] + "" + chunkRange[1]);
										}

										httpResponse.getOutputStream().write(aDataRespons);
										
										isHandled = true;
										
										// Only bootstrap requests for a known live stream are
										// recorded, so that the next bootstrap for that stream
										// gets full data.
										if (!redirect && finalStreamName != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(finalStreamName);
										
										if(aDataRespons != null && httpStreamerSession != null)
										{
											// Outgoing bytes are counted with the header size
											// included, once per response.
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(aDataRespons.length+httpResponse.getHeaderSize(), 1);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.io.FileChunk.getChars(3, "") + e.toString());
			e.printStackTrace();
		}
		
		// A request that was not handled is parked for service to retry when notReady is set;
		// every other unhandled case, including caught exceptions, gets 404.
		if(!isHandled)
		{
			if (notReady)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	
	/**
	 * Serves one media fragment. The fragment URL gives the session id, bitrate, fragment number
	 * and extra query. The session is validated like a playlist request, and the chunk is then
	 * taken from a DVR store, a VOD index or a live packetizer according to the session type. The
	 * chunk's blocks are written out in order; a fragment that cannot be found ends in 404.
	 */
	public void onMediaFile(long nowTimeMillsec, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isHandled = false;
		boolean notReady = false;
		
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.io.FileChunk.getChars(-42, ""));

		Map<String, String>replacementSessions = new HashMap<String, String>();
		
		handleRequest:
		try
		{
			String origUrl = null;

			origUrl = httpRequest.getHeader(com.lanteza.io.FileChunk.getChars(27, ""));
			if (origUrl != null)
			{
				origUrl = com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils.urlDecode(origUrl);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 405) + origUrl);
			
				// Mode 2 parses the URL as a fragment request, and parseURL with true is expected
				// to always return a fragment id, because its fields are read right away.
				SanJoseStreamingURL sanjoseUrlRaw = new SanJoseStreamingURL(origUrl, 2);
				String appName = sanjoseUrlRaw.getAppName();
				String appInstanceName = sanjoseUrlRaw.getAppInstanceName();
				String streamName = sanjoseUrlRaw.getStreamName();
				String addQueryStr = sanjoseUrlRaw.getQueryStr();
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 4) + origUrl + com.lanteza.io.FileChunk.getChars(39, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLiveStream = isLive(appInstance);
					boolean isSMIL = isRepeater(appInstance);
					boolean isAudioStream = isAudioStream(origUrl);

					// The result of isAudioStream is used as the DVR flag here and again in
					// markSessionValid and when creating the DvrSessionInfo.
					String dvrId = determineDvrId(isAudioStream, isSMIL);
					
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(origUrl, true);
					String srtSessionId = fragmentId.getSessionId();
					
					String bitRateStr = "";
					if (fragmentId.getBitrate() > 0)
						bitRateStr = fragmentId.getBitrate() +"";
					// The fragment's own query string is appended to the URL query string, so
					// validation sees both.
					String queryStr1 = fragmentId.getQueryStr();
					if (queryStr1.length() >0)
					{
						if (addQueryStr.length() > 0)
							addQueryStr += "";
						addQueryStr += queryStr1;
					}

					boolean isHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
					if (isHTTPOrigin)
					{
						// The same HTTP origin license check as in onPlaylist, sharing the same
						// 5000 ms timestamp on the base class.
						if (super.lastHTTPOriginLicenseCheck < 0 || (nowTimeMillsec - super.lastHTTPOriginLicenseCheck) > 5000L) // check every 5 sec.
						{
							super.lastHTTPOriginLicenseCheck = nowTimeMillsec;
							try
							{
								String infoStr = (String) MediaStreamBase.sinfo.get("");
								String licenseStr = com.lanteza.wms.request.RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);

								if(
								   licenseStr.indexOf(com.lanteza.io.FileChunk.getChars(147, "") + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								   licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.copyValueOf("", 6)) + "" + com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								   )
								{
									throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)) );
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(ModuleConnect.getN(0)) );
							}
						}
					}

					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, srtSessionId, streamDomainStr, isHTTPOrigin, nowTimeMillsec);
					
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isCreateSession = httpSessionGetResponse.didCreate;

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isSMIL, streamName);
					if(streamNameParts.resolvedName != null)
					{
						// A session created by a fragment request gets its stream name and
						// extension. A DVR session also gets a DvrSessionInfo holding only the DVR
						// id; the stream version mapping and alignment are filled in below when
						// fragments are fetched.
						if (isCreateSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							
							if(isAudioStream)
							{
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
								httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}

						boolean isValidated = false;
						boolean accept = false;
						int sessionType = 0;

						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid httpStreamerSessionValidate = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, addQueryStr, com.lanteza.util.Base64.copyValueOf("", 26), httpStreamerSession, httpRequest.getRemoteAddr(), nowTimeMillsec, isAudioStream, isLiveStream);
							isValidated = httpStreamerSessionValidate.isValidated;
							accept = httpStreamerSessionValidate.isActive;
							// The session type is read here so that the fragment source can be
							// chosen below; 0 means it is not set yet and is worked out from the
							// live and DVR flags.
							sessionType = httpStreamerSession.getSessionType();
							sessionInfo.addHTTPSession(httpStreamerSession);
						}

						if(!isValidated)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(155, ""));
							httpResponse.setResponseCode(403);
							isHandled = true;
						}
						else if(!accept)
						{
							httpResponse.setResponseCode(403);
							isHandled = true;
						}
						else
						{
							if (isCreateSession)
							{
								notifySessionCreate(httpStreamerSession, appInstance);
							}
				
							if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								isHandled = true;
							}
							else
							{
								if(accept)
								{
									if(httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										isHandled = true;
									}
									else if(httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.Base64.copyValueOf("", 19) + origUrl +com.lanteza.util.Base64.copyValueOf("", 143) + httpStreamerSession.getSessionId() + com.lanteza.io.FileChunk.getChars(226, "") + httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										isHandled = true;
									}
									else
									{
										long startTime = fragmentId.getPlayStart();
										long duration = fragmentId.getPlayDuration();
										
										int index = origUrl.lastIndexOf("");
										if (index >= 0)
										{
											String fragmentIdStr = origUrl.substring(index + 1);
											
											index = fragmentIdStr.indexOf("");
											if (index >= 0)
												fragmentIdStr = fragmentIdStr.substring(0, index);
											
											if (sessionType == 0)
												sessionType = determineSessionType(isLiveStream, isAudioStream);
											
											LiveStreamPacketizerSanJoseChunk livePacketizerChunk = null;

											long chunkRange[] = null;
											
											// Type 3 reads from DVR stores, type 2 from the
											// session's index using start and duration, and every
											// other type from live packetizers.
											if(sessionType == 3)
											{
												final DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												
												String streamVersion = "";
												
												if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
												{
													IHTTPStreamerSanJoseIndex index2 = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
													if (index2 == null)
														break handleRequest;
													
													// The multi-bitrate alignment id is set up lazily
													// and saved in the session. When the alignment with
													// that id is gone, it is rebuilt from the index
													// bitrates and the current stores, and the new id is
													// saved, so later fragments use the same alignment.
													if(dvrSessionInfo != null)
													{
														String dvrMbrAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													
														DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													
														if(dvrMbrAlignmentManager != null)
														{
															if(dvrMbrAlignmentId == null)
															{
																dvrMbrAlignmentId = dvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, index2.getStreamNames()));

																dvrSessionInfo.setPlaylistAlignmentId(dvrMbrAlignmentId);
															}
														
															dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrMbrAlignmentId);
															if(dvrPlaylistAlignment == null)
															{
																List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, index2.getStreamNames());
															
																dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, index2.getBitrates(), dvrStores);
																
																if(dvrPlaylistAlignment != null)
																{
																	dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
																}
															}
														}
													}
													// The fragment's bitrate picks the rendition; with
													// no match, streamVersion is null, no chunk is
													// fetched, and the request ends in 404 after a
													// warning.
													streamVersion = index2.bitrateStrToStreamName(bitRateStr);
												}
												else
												{
													streamVersion = streamNameParts.resolvedName;
												}
												if(streamVersion != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamVersion, true);
													if(dvrStreamManager == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", 725), com.lanteza.io.FileChunk.getChars(4, ""), origUrl, streamVersion));
														break handleRequest;
													}

													String dvrStreamVersion = null;

													// A stream seen for the first time in this session
													// gets its DVR version determined and recorded in
													// the session, so later fragments of that stream
													// read the same version.
													if(!dvrSessionInfo.hasStreamVersion(streamVersion))
													{
														dvrStreamVersion = determineDvrStreamVersion(replacementSessions, dvrStreamManager, streamVersion);
													
														dvrSessionInfo.putStreamVersionMapping(streamVersion, dvrStreamVersion);
													}
													else
													{
														dvrStreamVersion = streamVersion;
													}

													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
													if (dvrStore == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.io.FileChunk.getChars(33, ""), com.lanteza.util.Base64.copyValueOf("", 2), origUrl, dvrStreamVersion));
														break handleRequest;
													}

													// The store is queried with the fragment number
													// minus one, so fragment 5 reads store index 4. The
													// alignment may move the read to another store.
													livePacketizerChunk = getDvrChunk(httpStreamerAppContext, dvrStore, fragmentId.getFragmentId()-1, dvrPlaylistAlignment);
												}

												if (livePacketizerChunk == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(com.lanteza.util.Base64.copyValueOf("", 4), com.lanteza.io.FileChunk.getChars(621, ""), fragmentId.getFragmentId()-1, origUrl, streamVersion));
												}
											}
											else if(sessionType == 2)
											{
												IHTTPStreamerSanJoseIndex httpStreamerIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, startTime, duration);
												if (httpStreamerIndex == null)
													break handleRequest;
												
												// VOD chunks are looked up by the fragment's bitrate
												// and number and are passed to the session's VOD
												// chunk log.
												livePacketizerChunk = httpStreamerIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
												((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(livePacketizerChunk);
											}
											else
											{
												MediaStreamMap streamList = appInstance.getStreams();
												LiveStreamPacketizerSanJose livePP = null;
												
												if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
												{
													// Multi-bitrate live maps the fragment's bitrate to
													// a rendition; when nothing matches, livePP stays
													// null and no chunk is fetched.
													String streamVersion = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitRateStr);
												
													if (streamVersion != null)
													{
														// Get the multi-bitrate live stream packetizer
														ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(streamVersion, super.liveStreamPacketizer, false);
														if (livePacketizer == null)
														{
															WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 39) + origUrl + com.lanteza.io.FileChunk.getChars(55, "") + streamNameParts.resolvedName);
															break handleRequest;
														}
														else
														{
															livePP = (LiveStreamPacketizerSanJose)livePacketizer;
														}
													}
												}
												else
												{
													// Get single bitrate live stream packetizer
													ILiveStreamPacketizer livePacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", -17) + origUrl + com.lanteza.util.Base64.copyValueOf("", 6) + streamNameParts.resolvedName);
														break handleRequest;
													}
													else
													{
														livePP = (LiveStreamPacketizerSanJose)livePacketizer;
													}
												}
												
												if (livePP != null)
												{
													// The chunk range is captured before the lookup so
													// that a miss can be logged against the range the
													// packetizer held at that moment.
													if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = livePP.getChunkRange();
													}
												
													// Live packetizers are indexed by the fragment
													// number as given, without the minus one used for
													// DVR stores.
													livePacketizerChunk = livePP.getChunkByIndex(fragmentId.getFragmentId());
												
													if (livePacketizerChunk != null)
														((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(livePacketizerChunk);
													else if(((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
														WMSLoggerFactory.getLogger(ModuleCore.class).info(com.lanteza.util.Base64.copyValueOf("", 4) + appInstance.getContextStr() + "" + streamName + com.lanteza.io.FileChunk.getChars(3, "") + fragmentId.getFragmentId() + com.lanteza.io.FileChunk.getChars(3, "") + chunkRange[0] + "" + chunkRange[1]);
												}
											}
											
											if (livePacketizerChunk != null)
											{
												// The play event is logged at most once per session,
												// on the first fragment served.
												if (httpStreamerSession.checkAndSetPlayLogged() == false)
													WMSLoggerFactory.getLogger(ownClass).info(null, httpStreamerSession.getStream(), com.lanteza.io.FileChunk.getChars(48, ""), "", 200, httpStreamerSession.getStreamName());
												
												String iContentType = com.lanteza.util.Base64.copyValueOf("", 6);
												if (httpStreamerSession != null)
													httpStreamerSession.addUserHTTPHeaders(httpResponse);
												
												httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 3), iContentType);
												// Cacheable chunks get one fixed cache-control
												// value; all other chunks use the value configured
												// on the application context for media chunks.
												httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 154), livePacketizerChunk.isCacheable()?com.lanteza.util.Base64.copyValueOf("", 473):((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
												httpResponse.setHeader(com.lanteza.io.FileChunk.getChars(4, ""), getHTTPDate());

												if(chunkRange != null)
												{
													httpResponse.setHeader(com.lanteza.util.Base64.copyValueOf("", 60), chunkRange[0] + "" + chunkRange[1]);
												}

												OutputStream outStream = httpResponse.getOutputStream();
												
												IFasterByteArrayWriteReference fastWriter = null;
												// When the output stream supports the faster write
												// interface, blocks go through it; otherwise through
												// plain OutputStream writes. Both paths write each
												// block's slice of its buffer in list order.
												if (outStream instanceof IFasterByteArrayWriteReference)
													fastWriter = (IFasterByteArrayWriteReference)outStream;
												
												int aContentSize = 0;
												List<LiveStreamingSanJoseBlock> resultBlocksList = livePacketizerChunk.getBlockList();
												Iterator<LiveStreamingSanJoseBlock> iter = resultBlocksList.iterator();
												while (iter.hasNext())
												{
													LiveStreamingSanJoseBlock next = iter.next();
													if (fastWriter != null)
														fastWriter.write(next.getBuffer(), next.getOffset(), next.getLen(), true);
													else
														outStream.write(next.getBuffer(), next.getOffset(), next.getLen());
													// aContentSize adds up the body bytes only; the
													// session counter adds the header size on top, while
													// the stream's counter gets the body bytes alone.
													aContentSize += next.getLen();
												}
												if (httpStreamerSession != null)
												{
													IMediaStream iStream = httpStreamerSession.getStream();
													if(iStream != null)
														iStream.getMediaIOPerformance().incrementMessagesOut(aContentSize, 1);
													
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(aContentSize+httpResponse.getHeaderSize(), 1);
												}
												
												isHandled = true;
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.io.FileChunk.getChars(4, "") + e.toString());
			e.printStackTrace();
		}

		// Unhandled fragment requests get 404 unless notReady was set, in which case they are
		// parked like playlist requests.
		if(!isHandled)
		{
			if (notReady)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Builds one DVR fragment from a store and an index. With an alignment entry for the index,
	 * the read moves to the entry's actual store and index and carries its time delta; otherwise
	 * the given store and index are used with a delta of 0. The manifest entry and chunk are read
	 * for each track the store has, and convertDvrChunks combines them into one packetizer chunk.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStore, long streamFragmentId, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if(debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(com.lanteza.io.FileChunk.getChars(33, ""), com.lanteza.io.FileChunk.getChars(783, ""), streamFragmentId));
		
		IDvrStreamStore getStore = dvrStore;
		// The index is narrowed to int because the store lookups take an int index.
		int getStreamFragmentId = (int)streamFragmentId;

		long timeDelta=0;
		
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		if(dvrPlaylistAlignment != null)
		{
			dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, streamFragmentId);
		}
		
		if(dvrMbrAlignedEntry != null)
		{
			getStore = dvrMbrAlignedEntry.actualStore;
			getStreamFragmentId = (int)dvrMbrAlignedEntry.actualStoreIndex;
			timeDelta=dvrMbrAlignedEntry.delta;
		}
		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry dvrVideoEntry = null;
		
		DvrChunk dvrAudioChunk = null;
		DvrManifestEntry dvrAudioEntry = null;
		
		DvrChunk dvrDataChunk = null;
		DvrManifestEntry dvrDataEntry = null;

		// Each track is fetched only when the store reports it: code 9 under hasVideo, 8 under
		// hasAudio and 18 under hasData. A missing video or audio entry is logged, but conversion
		// still goes ahead with whatever was found.
		if (getStore != null)
		{
			if (getStore.hasVideo())
			{
				dvrVideoEntry = getStore.getRecordedEntryByIndex(9, getStreamFragmentId);
				dvrVideoChunk = getStore.getDvrChunkByIndex(9, getStreamFragmentId);
				if(dvrVideoEntry == null || dvrVideoChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.copyValueOf("", 667) + getStreamFragmentId);
				}
			}
			
			if (getStore.hasAudio())
			{
				dvrAudioEntry = getStore.getRecordedEntryByIndex(8, getStreamFragmentId);
				dvrAudioChunk = getStore.getDvrChunkByIndex(8, getStreamFragmentId);
				if(dvrAudioEntry == null || dvrAudioChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.io.FileChunk.getChars(5, "") + getStreamFragmentId);
				}
			}

			if (getStore.hasData())
			{
				dvrDataEntry = getStore.getRecordedEntryByIndex(18, getStreamFragmentId);
				dvrDataChunk = getStore.getDvrChunkByIndex(18, getStreamFragmentId);
			}
		}
		
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, getStore, getStreamFragmentId, dvrVideoEntry, dvrVideoChunk, dvrAudioEntry, dvrAudioChunk, dvrDataEntry, dvrDataChunk, timeDelta);
	}


	/**
	 * Cuts the URL at its last marker, splits the rest into path segments, and tests whether the
	 * final segment, upper-cased so that letter case does not matter, starts with a fixed prefix.
	 * A URL without the marker, or a segment without the prefix, gives false.
	 */
	private final boolean isAudioStream(String origUrl)
	{
		int index = origUrl.lastIndexOf("");

		if(index >= 0)
		{
			String []pathInfo = origUrl.substring(0, index).split(com.lanteza.io.FileChunk.getChars(555, ""));

			if(pathInfo.length >= 1)
			{
				String streamStr = pathInfo[pathInfo.length - 1].toUpperCase();
				
				if(streamStr.startsWith(com.lanteza.util.Base64.copyValueOf("", 32)))
				{
					return true;
				}
			}
		}

		return false;
	}

		/**
		 * Factory method used to create sessions of the type that this adapter's handlers cast to
		 * when they need the index and bootstrap methods.
		 */
		public IHTTPStreamerSession createHTTPSessionInstance()
		{
			return new HTTPStreamerSessionSanJose();
		}
}
