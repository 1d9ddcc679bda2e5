/*
 * Handles the RTSP methods for one RTPSession: each public static method takes a parsed request,
 * runs the session's matching hook, acts on the session's RTPStream, and queues a reply into the
 * shared RTSPResponseMessages. DESCRIBE and ANNOUNCE build the stream through createRTSPStream, in
 * play or publish mode. SETUP either reuses that stream, takes one cached in the RTPContext by a
 * session-less ANNOUNCE, or creates one itself, then binds a track. PLAY, RECORD and PAUSE then
 * drive that stream, and TEARDOWN detaches and shuts it down. Status travels in a per-call
 * RTPRequestStatus, and a failed status makes describe, announce and setup invalidate and shut
 * down the session and flag the responses as closing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore {

	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL. With no SDP the stream starts empty; with SDP the
	 * stream and its tracks come from RTPUtils.decodeStreamInfo. The stream is registered with the
	 * session before its name is resolved, so a 404 from the alias lookup still leaves a
	 * registered but unnamed stream, and that stream is returned. Any exception is logged and
	 * swallowed. The return value is then null if it happened before construction, or a partly
	 * configured stream if it happened after.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus requestStatus, RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String sdp, boolean logVerbose)
	{
		RTPStream rtpStream = null;
		try
		{
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(request, logVerbose);
			String urlId = url.getUrlId();
			// The context comes from the request's virtual host, so streams are looked up and
			// cached per host.
			RTPContext	rtpContext = request.getVHost().getRTPContext();
			
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(),rtpContext, urlId, sdp);
			
	        String clientIp = request.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(clientIp);

			session.addRTSPStream(rtpStream);
			
			// A host already set by the decoded SDP takes priority; the URL host is only a
			// fallback.
			String urlHost = rtpStream.getHost();
			if (urlHost == null)
				rtpStream.setHost(url.getHost());
			rtpStream.setAppName(url.getAppName());
			rtpStream.setAppInstanceName(url.getAppInstanceName());
			
			String query = url.getQueryStr();
			String streamName = url.getStreamName();
	
			// Delimiter handed to ModuleUtils.decodeStreamExtension, which returns the bare name
			// at index 0 and the extension at index 1.
			String streamExtDelim = Base64.copyValueOf("", 7 + 81);
			
            // The cast requires the concrete ApplicationInstance; any other IApplicationInstance
            // throws ClassCastException, which the catch below logs, returning the stream without
            // a name.
            String aliasedStreamName = ((ApplicationInstance) session.getAppInstance()).internalResolvePlayAlias(streamName, session);
			if (aliasedStreamName == null)
			{
				// A null alias means the name cannot be played, so the status becomes 404 and the
				// session is invalidated; createStream is not reached.
				RTSPStatics.setStatus(requestStatus, 404);
				session.setSessionValid(false);
			}
			else
			{
				String decodedStreamNames[] = ModuleUtils.decodeStreamExtension(aliasedStreamName, streamExtDelim);
				aliasedStreamName = decodedStreamNames[0];
				String streamExt = decodedStreamNames[1];
				rtpStream.setStreamName(aliasedStreamName);
				rtpStream.setStreamNameLogging(aliasedStreamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(query);
				// createStream runs last, once name, extension and query string are all set, and
				// reports its outcome through requestStatus.
				rtpStream.createStream(requestStatus);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 43 * 61)+e.toString());
			e.printStackTrace();
		}
		return rtpStream;
	}
	
	/**
	 * Wraps the single stream name in a list, because lockRepeaterStreams takes a list of names.
	 */
	private static void lockStreamNames(RTPStream stream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(stream.getStreamName());
		stream.lockRepeaterStreams(streamNames);
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. The do/while(false) block serves as a breakable
	 * section: each failure sets a status and breaks out to the shared tail. That tail either
	 * marks the request deferred, adding no response, or queues a single reply with the SDP as its
	 * body.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String sdp = null;
			boolean defer = false;
			IApplicationInstance appInstance = null;

			// get the request header
			String requestHeader = request.getHeader(Base64.copyValueOf("", -46 - 45));
			RTPStream rtpStream = session.getRTSPStream();
			if(rtpStream == null)
        		// play mode describes and plays out, publish mode announces and records in
				rtpStream = RTSPCore.createRTSPStream(requestStatus, session, request, responses,RTPStream.MODE_PLAY,null,false);		

			do {
				
				// The session hook may invalidate the session (answered with 403) or turn it into
				// a redirect.
				if (session != null)
				{
					session.onDescribe(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;
					}
					
					if (session.isRedirectSession())
					{
						RTSPStatics.setStatus(requestStatus, session.getRedirectSessionCode());
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(requestStatus.getResponseCode());
						
						String responseMessageStr = session.getRedirectSessionMessage();
						if (responseMessageStr != null)
							response.setResponseMessage(responseMessageStr);
						
						response.setCSeq(request.getCSeq());
						response.setHeader(FileChunk.getChars(-3 - -41, ""), "");

						String redirectSessionURL = session.getRedirectSessionURL(); 
						if (redirectSessionURL != null)
							response.setHeader(FileChunk.getChars(705 / 206, ""), redirectSessionURL);

						if (session != null)
							response.setSession(session.getSessionId());
						responses.addMessage(response);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.getChars(434 / 137, "")+requestHeader+FileChunk.getChars(39 - 53, "")+responseMessageStr+""+session.getRedirectSessionCode()+Base64.copyValueOf("", 77 + 121)+redirectSessionURL);
						break;
					}
				}
				// The stream name is locked before the application instance is checked and before
				// the SDP is produced.
				lockStreamNames(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				// No application instance means the URL names no loaded application, answered with
				// 403 and an invalid session.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-18 - -12, "")+rtpStream.getAppName()+FileChunk.getChars(53 + 50, ""));
					RTSPStatics.setStatus(requestStatus, 403);
					session.setSessionValid(false);
					break;
				}

				if (session != null)
					session.setDescribe(true);
	
				// Deferral is only chosen while isLastDefer() is false. On the last attempt the
				// describe goes ahead even if the publish stream is still not ready.
				if (!request.isLastDefer() && !rtpStream.isPublishStreamReady())
				{
					defer = true;
					break;
				}
				
				// stream.describe returns the SDP text or null, and may also set a failing status.
				sdp = rtpStream.describe(session, requestStatus);
	        	if (sdp != null)
	        	{
					if (session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(485 / 154, "")+sdp);
	        	}
	        	
			} while (false);
			
			// On failure the session is shut down and the responses flagged as closing. Clearing
			// sdp keeps an error reply from carrying a body.
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responses.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request gets no response here; only the defer flag is set on the request.
			if (defer)
				request.setDefer(true);
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(requestStatus.getResponseCode());
				response.setResponseMessage(requestStatus.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(FileChunk.getChars(444 / 143, ""), "");
	            Date currentTime = new Date();
	        	// The same formatted timestamp, in the system default time zone and locale, fills
	        	// two headers.
	        	String timestr = FastDateFormat.getInstance(FileChunk.getChars(7 * 13, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentTime);
	        	response.setHeader(FileChunk.getChars(7 * 5, ""), timestr);
	        	response.setHeader(Base64.copyValueOf("", -47 - 59), timestr);
				response.setHeader(FileChunk.getChars(58 + 76, ""), "");
	
				String connectionStrOut = null;
				// This reply header is only added when the request header read at the top contains
				// the tested token, and its value is derived from that request header's own text.
				if (requestHeader != null && requestHeader.indexOf(FileChunk.getChars(55 * 7, ""))>=0)
				{
					connectionStrOut = requestHeader.trim();
					int extIndex = connectionStrOut.indexOf("");
					if (extIndex >= 0)
						connectionStrOut = connectionStrOut.substring(0, extIndex);
					if (!connectionStrOut.endsWith(""))
						connectionStrOut+="";
				}
				
				if (connectionStrOut != null)
					response.setHeader(Base64.copyValueOf("", -18 - -16), connectionStrOut);
				
				if (session != null)
					response.setSession(session.getSessionId());
				
				if (sdp != null)
				{
					try	{
						// The SDP is written as the body using the platform default charset of
						// String.getBytes(). A write failure is only logged, and the reply is
						// still queued, without a complete body.
						response.getOutputStream().write(sdp.getBytes());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 532 / 89)+e.toString());
					}
				}
				
				responses.addMessage(response);
	
				// The access log line records status 200 whenever the session is still valid,
				// whatever code the reply itself carries.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(487 / 152, ""), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 53 * 43)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE by creating a publish-mode stream from the request body, taken as SDP. A
	 * reply carrying the final status is always queued after the do/while(false) block.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			do 
			{
				if (session != null)
				{
					session.onAnnounce(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				RTPContext rtpContext = request.getVHost().getRTPContext();
	
				// The body is passed to createRTSPStream even when null; that path then builds an
				// empty stream instead of decoding SDP.
				String body = request.getBodyAsString();
				if (body != null)
				{
					if (session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", -7 - 33)+body);
				}
				
				RTPStream rtpStream = RTSPCore.createRTSPStream(requestStatus, session, request, responses, RTPStream.MODE_PUBLISH,body,false);
				// Without a session the stream is cached in the RTPContext, where setup later
				// removes it by URL id through uncacheRTPStream.
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);
				
				// Dereferences rtpStream directly, so an exception in createRTSPStream before
				// construction leads here to a NullPointerException that the outer catch logs,
				// with no reply queued.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-55 - 5, "")+rtpStream.getAppName()+Base64.copyValueOf("", 7 * 13));
					RTSPStatics.setStatus(requestStatus, 403);
					session.setSessionValid(false);
					break;
				}
				
				if (session != null)
					session.setAnnounce(true);
				
				// announce reports its outcome through requestStatus, which decides below whether
				// the session is shut down.
				rtpStream.announce(requestStatus);
				
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, Base64.copyValueOf("", 1482 / 227),"",200,session.getSessionId());
					session.clearLoggingValues();
				}
			} while (false);
			
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responses.setIsDidClose(true);
			}
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.copyValueOf("", 35 * 63), "");
			if (session != null)
				response.setSession(session.getSessionId());
			responses.addMessage(response);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 329 / 77)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replies to GET_PARAMETER with only CSeq, a fixed header and the session id; no parameters
	 * are read or returned. When the hook invalidates the session, the break skips the reply
	 * entirely, so nothing is queued for this request.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onGetParameter(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setCSeq(request.getCSeq());
				response.setHeader(FileChunk.getChars(-40 - -57, ""), "");
				if (session != null)
					response.setSession(session.getSessionId());
				responses.addMessage(response);
			} while (false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(48 + 29, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Same shape as getParameter: no parameter is applied, and an invalidated session results in
	 * no queued reply at all.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onSetParameter(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setCSeq(request.getCSeq());
				response.setHeader(FileChunk.getChars(38 - -42, ""), "");
				if (session != null)
					response.setSession(session.getSessionId());
				responses.addMessage(response);
			} while (false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-66 - 43, "")+e.toString());
			e.printStackTrace();
		}
	}
 
	/**
	 * Builds the OPTIONS reply from CSeq, the session id and fixed headers. As with the parameter
	 * methods, an invalidated session leaves the request without any queued reply.
	 */
	public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onOptions(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
	
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setCSeq(request.getCSeq());
	        	response.setHeader(Base64.copyValueOf("", 204 / 46), "");
	        	if (session != null)
	        		response.setSession(session.getSessionId());
				response.setHeader(Base64.copyValueOf("", 15 * 25), "");
				response.setHeader(FileChunk.getChars(9 - 47, ""), "");
				responses.addMessage(response);
				
			} while (false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", -35 - 9)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the session's stream and always queues a reply with the resulting status, including
	 * the 403 from an invalidated session.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			// The returned track id is discarded; pause acts on the whole stream.
			request.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			
			do 
			{
				if (session != null)
				{
					session.onPause(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				RTPStream rtpStream = session.getRTSPStream();
				// A session without a stream is only logged, and the reply then goes out with the
				// status left at its initial value.
				if(rtpStream == null) {
					String requestHeader = request.getHeader(FileChunk.getChars(57 * 41, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(55 * 23, "")+requestHeader);
				}
				else {
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(requestStatus);
				}
			} while (false);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.copyValueOf("", 36 - 41), "");
			
			response.setSession(session.getSessionId());
			responses.addMessage(response);
			
			// appInstance stays null when no stream was found, and the log call still runs with
			// that null.
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, FileChunk.getChars(65 + 43, ""),"",200,session.getSessionId());
				session.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 55 * 51)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over an optional requested range and echoes the
	 * effective range back in the reply. rangeStart and rangeStop start at -1, meaning none, and
	 * any negative value keeps its range header out of the reply.
	 */
	public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{	
		
		try
		{
			request.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream		 rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null; 
			double rangeStart = -1;
			double rangeStop = -1;
			
			do 
			{
				if (session != null)
				{
					session.onPlay(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}

				rtpStream = session.getRTSPStream();
				if(rtpStream == null) {
					String requestHeader = request.getHeader(Base64.copyValueOf("", 12 - 13));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(102 + 55, "")+requestHeader);
				}
				else {

					String requestHeader = request.getHeader(FileChunk.getChars(1068 / 233, ""));
					// Example: a decoded range of [10.0, -1] on a 60-second stream becomes
					// play(10.0, 60.0). Without the header both values stay -1 and the stream
					// chooses the range.
					if (requestHeader != null) {
						double range[] = RTPUtils.decodeRangeHeader(requestHeader);
				        rangeStart = range[0];
				        rangeStop = range[1];
						if (rangeStop < 0.0)
				        	rangeStop = rtpStream.getDuration();
					}
					// The range reported in the reply is the one the stream actually used, taken
					// from the play result instead of the request.
					playResult = rtpStream.play(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					// Attaching to the WMS session info happens only after play has been called.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				} 
			} while (false);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.copyValueOf("", 43 * 51), "");
			
			response.setSession(session.getSessionId());
			// Exactly one range form is sent. Live streams get a fixed header, on-demand streams
			// get start and stop when both are non-negative, or just start otherwise.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(Base64.copyValueOf("", 63 * 45), "");
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
					response.setHeader(FileChunk.getChars(34 - 36, ""), Base64.copyValueOf("", 21 * 15)+rangeStart+""+rangeStop);
				else if (rangeStart >= 0.0)
					response.setHeader(Base64.copyValueOf("", 116 + 121), FileChunk.getChars(30 - -37, "")+rangeStart+"");
			}
			
			// RTP-Info-style per-track data is copied only when the play result supplies it.
			if (playResult != null && playResult.getRTPInfo() != null)
			{
				response.setHeader(Base64.copyValueOf("", -19 - -41), playResult.getRTPInfo());
			}
			
			responses.addMessage(response);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, FileChunk.getChars(33 - 7, ""),"",200,session.getSessionId());
				session.clearLoggingValues();
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(495 / 165, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as play, except the stream is started with record, for a publish-mode stream
	 * receiving media.
	 */
	public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		
		try
		{
			request.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream		 rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null; 
			double rangeStart = -1;
			double rangeStop = -1;
			do 
			{
				if (session != null)
				{
					session.onRecord(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				rtpStream = session.getRTSPStream();
				if(rtpStream == null) {
					String requestHeader = request.getHeader(FileChunk.getChars(126 + 53, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(63 * 5, "")+requestHeader);
				}
				else
				{
					String requestHeader = request.getHeader(Base64.copyValueOf("", 3 * 53));
					if (requestHeader != null) {
						double range[] = RTPUtils.decodeRangeHeader(requestHeader);
				        rangeStart = range[0];
				        rangeStop = range[1];
						// As in play, a negative end of range falls back to the stream duration
						// before record is called.
						if (rangeStop < 0.0)
				        	rangeStop = rtpStream.getDuration();
					}
					playResult = rtpStream.record(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			} while (false);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.getChars(829 / 124, ""), "");
			
			response.setSession(session.getSessionId());
			// The range reply follows the same live, start and stop, or start-only order as in
			// play.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(Base64.copyValueOf("", 158 / 31), "");
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
					response.setHeader(FileChunk.getChars(25 * 9, ""), Base64.copyValueOf("", -51 - -47)+rangeStart+""+rangeStop);
				else if (rangeStart >= 0.0)
					response.setHeader(FileChunk.getChars(23 * 25, ""), Base64.copyValueOf("", 57 + 3)+rangeStart+"");
			}
			
			if (playResult != null && playResult.getRTPInfo() != null)
				response.setHeader(Base64.copyValueOf("", 46 - 34), playResult.getRTPInfo());
			
			responses.addMessage(response);
						
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, Base64.copyValueOf("", 77 + 28),"",200,session.getSessionId());
				session.clearLoggingValues();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(584 / 111, "")+e.toString());
			e.printStackTrace();
		}
	}

	public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onRedirect(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setCSeq(request.getCSeq());
				response.setHeader(FileChunk.getChars(145 / 35, ""), "");
				if (session != null)
					response.setSession(session.getSessionId());
				responses.addMessage(response);
			} while (false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(920 / 160, "")+e.toString());
			e.printStackTrace();
		}
	}

	// play or publish (record) mode; a match only ends the scan of its own header part
	private static int getSetupMode(String requestHeader)
	{
		// Play is the result whenever the header is null or no part carries a recognised mode.
		// Parts are lowercased and stripped of spaces before matching, and since each break leaves
		// only the inner loop, a later matching part overrides an earlier one.
		int mode = RTPStream.MODE_PLAY;
		if (requestHeader != null) {
			String headers[] = requestHeader.split(FileChunk.getChars(986 / 190, ""));
			for(int i=0;i<headers.length;i++) {
				String subHeader[] = headers[i].split(Base64.copyValueOf("", 57 - 31));
				for(int j=0;j<subHeader.length;j++) {
					String subHead = subHeader[j].toLowerCase().trim();
					if (subHead.length() <= 0)
						continue;
					subHead = subHead.replace(" ", "");
					if (subHead.startsWith(FileChunk.getChars(60 - 38, ""))) {
						int startIndex = subHead.indexOf("");
						if(startIndex >= 0) {
							String setupModeStr = subHead.substring(startIndex+1);
							// Within one part the play test runs before the publish test, so a
							// part matching both yields play.
							if(setupModeStr.contains(FileChunk.getChars(11 + 3, ""))) {
								mode = RTPStream.MODE_PLAY;
								break;
							}
							if (setupModeStr.contains(Base64.copyValueOf("", -14 - 3))) {
								mode = RTPStream.MODE_PUBLISH;
								break;
							}
						}
					}
				}				
			}
		}
		return mode;
	}
	
	/**
	 * Binds one track of the session's stream to the transport asked for in the request. The
	 * stream is found in this order: the session's own, one cached by a session-less ANNOUNCE, or
	 * a new one whose mode comes from getSetupMode. On success the reply echoes the track's
	 * transport string and two timestamp headers.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String requestHeader = null;
			RTPStream rtpStream = null;
			RTPTrack rtpStreamTrack = null;
			boolean isSetupToMPEGTS = false;
			do 
			{
				if (session != null)
				{
					session.onSetup(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break;						
					}
				}
				
				rtpStream = session.getRTSPStream();
				
				// get the request header
				requestHeader = request.getHeader(Base64.copyValueOf("", 80 + 6));
				// With the header missing, only a warning is logged; the status stays good and an
				// ordinary reply is still queued.
				if (requestHeader == null)
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 34 + 32));
				else {
					String requestUrlHeader = request.getHeader(FileChunk.getChars(83 + 86, ""));
					if (rtpStream == null) {
		        		// reuse a stream cached by an earlier ANNOUNCE without session
		        		RTPContext	rtpContext = request.getVHost().getRTPContext();
		        		
		        		RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);  		

		        		rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
		        		
		        		if (rtpStream == null) {
			        		int setupMode = getSetupMode(requestHeader);
			        		// play mode describes and plays out, publish mode announces and records in
			        		rtpStream = RTSPCore.createRTSPStream(requestStatus,session,request,responses,setupMode,null,true);
			        		if(rtpStream != null) {
			        			// A stream created here goes through the step the client skipped,
			        			// describe for play or announce for publish, so later track setup
			        			// sees the same state as after DESCRIBE or ANNOUNCE.
			        			switch(setupMode) {
			        			case RTPStream.MODE_PLAY:
			        				lockStreamNames(rtpStream);
			        				session.setDescribe(true);
			        				rtpStream.describe(session,requestStatus);
			        				break;
			        			case RTPStream.MODE_PUBLISH:
			        				session.setAnnounce(true);
			        				rtpStream.announce(requestStatus);
			        				break;
			        			}
			        		}
		        		}
		        		if(rtpStream != null)
		        			session.addRTSPStream(rtpStream);
					}

					if (rtpStream == null)
					{
						String headerValue = request.getHeader(Base64.copyValueOf("", 682 / 223));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(49 - 43, "")+headerValue);
					}
					else
		        	{
						String trackIdStr = null;
						// Track choice: without prior ANNOUNCE or DESCRIBE, or without a track id,
						// the whole stream switches to MPEG-TS and its single stream track is
						// used. A track id equal to the stream name means that stream track, and
						// otherwise the id is looked up exactly, then loosely.
						if(!session.isAnnounceOrDescribe()) {
							// no ANNOUNCE or DESCRIBE: serve the stream as MPEG-TS
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							isSetupToMPEGTS = true;
							rtpStreamTrack = rtpStream.getStreamTrack();
						}
						else {
							trackIdStr = request.getTrackId();
							if(trackIdStr == null) {
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								isSetupToMPEGTS = true;
								rtpStreamTrack = rtpStream.getStreamTrack();
							}
							else if (trackIdStr.equals(rtpStream.getStreamName())) {
								rtpStreamTrack = rtpStream.getStreamTrack();
								// The isMPEGTSOut check keeps switchSetupToMPEGTS from running a
								// second time on a stream already switched.
								if(rtpStreamTrack == null && !rtpStream.isMPEGTSOut()) {
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									isSetupToMPEGTS = true;
									rtpStreamTrack = rtpStream.getStreamTrack();
								}
							}
							else {
								rtpStreamTrack = rtpStream.getTrack(trackIdStr);
								if (rtpStreamTrack == null)
									rtpStreamTrack = rtpStream.sloppyGetTrack(trackIdStr); 
							}
						}
						// Last fallback is a fixed track id. If that also fails, only a warning is
						// logged and no setup runs.
						if (rtpStreamTrack == null)
							rtpStreamTrack = rtpStream.getTrack(Base64.copyValueOf("", 29 * 59));
		        		if (rtpStreamTrack == null)	{
		    				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 15 + 104)+trackIdStr);
		        		}
		        		else
		        		{
							// A stream that came from the cache or was created above may not exist
							// yet, so it is created before its track is touched.
							if (!rtpStream.streamExists()) {
								rtpStream.createStream(requestStatus);
							}

			        		// Ports are cleared before setup so that ports bound by an earlier
			        		// SETUP of this track do not carry over.
			        		rtpStreamTrack.clearPorts();
							rtpStreamTrack.setRTSPSetupURL(requestUrlHeader);
							rtpStreamTrack.setup(requestStatus, requestHeader);
							if (requestStatus.isGood()) {
								// On success the request header value is replaced by the track's
								// transport string, and that replaced value is what the reply
								// echoes.
								requestHeader = rtpStreamTrack.getTransportStr(requestHeader);
							}
						
							// The track is started in the stream's mode; the false argument is
							// passed to both track play and record.
							if (rtpStream.getMode() == RTPStream.MODE_PLAY) {
								rtpStreamTrack.play(requestStatus, false);
							} else {
								rtpStreamTrack.record(requestStatus, false);
							}
							
							// An MPEG-TS setup also starts the whole stream and attaches it to the
							// WMS session here, since no separate per-track setup follows.
							if(isSetupToMPEGTS) {
								rtpStream.play(requestStatus);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());					
							}
		        		}
		        	}
				}
			} while (false);

			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responses.setIsDidClose(true);
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.getChars(25 * 3, ""), "");
			response.setSession(session.getSessionId());				

			// Transport and timestamp headers are only added on success; a failed setup reply
			// carries just status, CSeq and session.
			if (requestStatus.isGood())
			{
				Date currentTime = new Date();
				response.setHeader(FileChunk.getChars(51 - 40, ""), requestHeader);
            	String timestr = FastDateFormat.getInstance(Base64.copyValueOf("", 22 - 16), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentTime);
				response.setHeader(FileChunk.getChars(-44 - -54, ""), timestr);
				response.setHeader(FileChunk.getChars(-65 - 59, ""), timestr);
			}

			responses.addMessage(response);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(47 * 43, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the session unconditionally: the hook result is not checked, the stream is detached
	 * from the WMS session info, the session is shut down and the responses are always flagged as
	 * closing, before a reply with the final status is queued.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if (session != null)
				session.onTeardown(request, responses);

			RTPRequestStatus requestStatus = new RTPRequestStatus();

			// Detaching comes before shutdown, so the WMS session info is released while the
			// stream is still intact.
			RTPStream rtpStream = session.getRTSPStream();
			if(rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (session != null)
				session.shutdown(requestStatus);
			
			responses.setIsDidClose(true);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.getChars(41 * 29, ""), "");
			if (session != null)
				response.setSession(session.getSessionId());
			
			responses.addMessage(response);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(58 + 58, "")+e.toString());
			e.printStackTrace();
		}
	}
}
