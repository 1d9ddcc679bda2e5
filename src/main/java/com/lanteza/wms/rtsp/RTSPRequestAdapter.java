/*
 * Serves RTSP traffic for a virtual host: it splits raw connection bytes into RTSP requests and
 * interleaved binary frames, finds or creates the RTPSession each request belongs to,
 * authenticates it, and hands it to RTSPCore. service is the entry point for each read or idle
 * event. It routes connections whose protocol is 38 or 39 to the GET and POST tunneling handlers,
 * and plain RTSP to decodeMessage or handleIdle. State shared across calls is kept on
 * RtmpSessionInfo: unparsed leftover bytes, one deferred request, and the RTSP and tunneling
 * session ids. Creating a session also registers the connection with the application instance's
 * connection counter under the vhost application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTSPRequestAdapter
{

	/**
	 * Finds the RTPSession that this connection already owns, and never creates one. The path is
	 * vhost, then RTP context, then session table, then the RTSP session id stored in the
	 * message's session info. It returns null as soon as any of these is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		RTPSession session = null;

		IVHost vhost = message.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = message.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}
		
		return session;
	}
	
	/**
	 * Resolves the RTPSession for one parsed RTSP request and may create it. bGetSession allows
	 * creation, and bGetSessionStrict is passed on to RTPUrl when the request URL is parsed. Any
	 * session returned, old or new, is touched before return.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean bGetSession, boolean bGetSessionStrict)
	{
		boolean bTouchMessage = true;
		RTPSession session = null;

		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		// lookup existing session
		String sessionId = null;

		if (sessionId == null)
		{
			bTouchMessage = true;
			// A session id the message already carries is not written back to it later.
			// bTouchMessage stays true only when the id comes from the header fallback or from a
			// new session.
			sessionId = requestMessage.getSessionId();
			if(sessionId != null)
				bTouchMessage = false;
		}
			
		if (sessionId == null)
		{
			// Falls back to reading the session id from a request header when the message has none
			// parsed.
			sessionId = requestMessage.getHeader(Base64.copyValueOf("", 37 - -10));
		}

		// An id that no longer maps to a live session is dropped, so the request can go on to
		// create a fresh session rather than fail.
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}
		
		// create new session
		if (sessionId == null && bGetSession)
		{
			// The application and instance names come from the request URL. In handleMessage only
			// SETUP passes strict parsing.
			RTPUrl rtpURL = getRTPUrl(requestMessage,bGetSessionStrict);
			String appName = rtpURL.getAppName();
			String appInstanceName = rtpURL.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;

			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			
			// The vhost application write lock is held while the application instance is resolved.
			// The finally block releases it even when the lookup throws; the exception is logged
			// and appInstance stays null, so no session is created.
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if(application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
					logger.warn(Base64.copyValueOf("", 795 / 209)+appName+FileChunk.getChars(23 - -56, ""));						
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
				logger.error(Base64.copyValueOf("", 55 * 3)+e.toString());						
			}
			finally
			{
				applicationLock.writeLock().unlock();				
			}
			
			if (appInstance != null)
			{
			    // The request timeout is replaced by an RTP property when one is set; otherwise
			    // the current timeout is kept as the default.
			    sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(49 - 50, ""), sessionInfo.getRTSPRequestTimeout()));
				
				String strPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String strPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are chosen only when both method names are set. When publish and play
				// use the same method, one shared instance serves both and is cast without an
				// instanceof check. When they differ, each instance is kept only if it implements
				// IAuthenticateRTSP.
				if(strPublishAuthenticationMethod != null && strPlayAuthenticationMethod != null)
				{
					IAuthenticate authObj = null;
					if(strPublishAuthenticationMethod.equals(strPlayAuthenticationMethod))
					{
						authObj = AuthenticationFactory.createInstance(appInstance,strPublishAuthenticationMethod);
						if(authObj != null)
						{
							authenticatePlayHandler = (IAuthenticateRTSP)authObj;
							authenticatePublishHandler = (IAuthenticateRTSP)authObj;
						}
					}
					else
					{
						authObj = AuthenticationFactory.createInstance(appInstance,strPublishAuthenticationMethod);
						if(authObj != null)
						{
							if(authObj instanceof IAuthenticateRTSP)
								authenticatePublishHandler = (IAuthenticateRTSP)authObj;
						}
						authObj = AuthenticationFactory.createInstance(appInstance,strPlayAuthenticationMethod);
						if(authObj != null)
						{
							if(authObj instanceof IAuthenticateRTSP)
								authenticatePlayHandler = (IAuthenticateRTSP)authObj;
						}										
					}
				}
				
			}

			if (appInstance != null)
			{
				// The session table issues the id, and the session is built around it before any
				// connection accounting happens.
				sessionId = sessions.getNextSessionId();
				
				session = new RTPSession(sessionId);
				 
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(1154 / 250, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession) ioSession);
	
				// validateConnection returns null when the connection counter refuses the
				// connection. In that case the session is marked invalid and not connected, and
				// the rejection is recorded. Otherwise the key is checked, the acceptance is
				// recorded and the session is marked connected. Either way, the array returned by
				// the counter call is passed to reportKeyMismatch.
				byte[] key1 = validateConnection(appInstance,session);
				if(key1 == null)
				{
					session.setSessionValid(false);
					byte[] key2 = rejectConnection2(appInstance,session,0);
					session.setConnected(false);
					reportKeyMismatch(key2);
				}
				else
				{
			    	verifyConnectionKey(key1);
					byte[] key2 = acceptConnection2(appInstance,session);
					session.setConnected(true);
					reportKeyMismatch(key2);
				}
				
				session.setReferrer(requestMessage.getHeader(Base64.copyValueOf("", 1056 / 157)));
	
				String serverIP = null;
				// 554 is the standard RTSP port. It is used when the request URI gives no explicit
				// port.
				int serverPort = 554;
	
	
				String queryStr = null;
				String uriHeader = requestMessage.getHeader(FileChunk.getChars(39 * 5, ""));
				String uriStr = uriHeader;
				if(uriStr != null)
				{
					int qIndex = uriStr.indexOf("");
					if(qIndex >= 0)
						uriStr = uriStr.substring(0,qIndex);
				}
					
				URI uri = null;
				// A java.net.URI is built only when the header contains the marker substring. A
				// parse failure is swallowed and leaves uri null, which sends control to the plain
				// substring fallback below.
				if(uriHeader != null && uriHeader.indexOf(FileChunk.getChars(47 * 13, "")) >= 0)
				{
					try
					{
						uri = new URI(uriHeader);
					}
					catch (Exception e)
					{
					}
				}
				
				// Each URI part overrides its default only when present. URI.getPort returns -1
				// when no port is given, hence the > 0 test.
				if(uri != null)
				{
					if (uri.getHost() != null)
						serverIP = uri.getHost();
	
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
	
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if(uriHeader != null)
				{			
					int queryIndex = uriHeader.indexOf("");
					if(queryIndex >= 0)
						queryStr = uriHeader.substring(queryIndex + 1);
				}
				
				session.setUri(uriStr);
				session.setServerIp(serverIP);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
				session.setUserAgent(requestMessage.getHeader(FileChunk.getChars(462 / 84, "")));
				session.setCookieStr(requestMessage.getHeader(FileChunk.getChars(7 + 3, "")));
				session.setAuthenticatePublishHandler(authenticatePublishHandler);
				session.setAuthenticatePlayHandler(authenticatePlayHandler);
	
				if (appInstance == null)
				{
					session.setSessionValid(false);
				}
	
				session.setIp(requestMessage.getIp());
				
				// The write listener is attached to the connection before the session is published
				// in the table. Session-create listeners are then notified with the instance and
				// the new session.
				WriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance,session);
			}
		}
		
		// The resolved id is copied onto the request only when bTouchMessage allows it, so an id
		// the message arrived with is never overwritten.
		if (sessionId != null && bTouchMessage)
			requestMessage.setSessionId(sessionId);

		if (session != null)
			session.touch();
		
		return session;
	}

	/**
	 * Decodes s with the charset named by the constant and echoes the input and result to standard
	 * output. If decoding throws, the error is logged and s is returned unchanged.
	 */
	public static String urlDecode(String s)
	{
		String result = s;

		try
		{
			result = URLDecoder.decode(result, Base64.copyValueOf("", 29 * 3));

			System.out.println(Base64.copyValueOf("", -8 - 9)+s+""+result);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			logger.error(FileChunk.getChars(225 / 70, "") + s + Base64.copyValueOf("", 754 / 186) + e.toString());
		}

		return result;
	}

	/**
	 * URL-encodes s and then applies four literal replace passes to the encoded text. If encoding
	 * throws, the error is logged and s is returned unchanged, not partly encoded.
	 */
	public static String urlEncode(String s)
	{
		String result = s;

		try
		{
			result = URLEncoder.encode(result, FileChunk.getChars(15 + 109, ""));
	
			result = result.replace(Base64.copyValueOf("", 11 - -18), "");
			result = result.replace(Base64.copyValueOf("", 57 * 29), "");
	
			result = result.replace(FileChunk.getChars(-19 - -36, ""), "");
			result = result.replace(Base64.copyValueOf("", 121 - 102), "");
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			logger.error(Base64.copyValueOf("", 194 / 33) + s + FileChunk.getChars(64 + 81, "") + e.toString());
		}
			
		return result;
	}
	
	/**
	 * Builds an RTPUrl from a request header. It returns null when the header is missing or when
	 * RTPUrl construction throws; the exception is logged and its stack trace printed.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean bGetSessionStrict) 
	{
		RTPUrl rtpURL = null;
		try
		{
			String url = requestMessage.getHeader(Base64.copyValueOf("", 55 * 5));
			
			if (url == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTSPResponseMessage.class);
				logger.warn(Base64.copyValueOf("", 59 * 61));
				return rtpURL;
			}
			rtpURL = new RTPUrl(url,bGetSessionStrict);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			logger.warn(FileChunk.getChars(-18 - 3, "")+e.toString());
	
			e.printStackTrace();
		}
		return(rtpURL);
	}
	
	/**
	 * Runs once for each read or idle event on a connection. A deferred request is retried first.
	 * It counts as expired, and is handled with bForceReject set, when its age in milliseconds
	 * exceeds the session's RTSP request timeout. For example, a request created 6000 ms ago with
	 * a 5000 ms timeout is forced.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		long timeoutMS = sessionInfo.getRTSPRequestTimeout();
		
		boolean bDecode = true;

		// a deferred request is retried before any new data is decoded
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// handleMessage returns true when the request is deferred again, and then no new data
			// is decoded this round.
			bDecode = !RTSPRequestAdapter.handleMessage(ioSession, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > timeoutMS, pendingRequest.getBody().array(),pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			// While the request stays deferred, newly arrived bytes are not parsed. The old
			// leftover comes first and the new body follows it in one buffer. For example, a
			// 10-byte leftover and a 50-byte body become a 60-byte leftover with the old bytes at
			// offsets 0 to 9. Later calls to decodeMessage then see the data in arrival order.
			if(!bDecode && requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				int leftoverBufferLen = 0;
				RtmpLeftover lo = null;
				if (sessionInfo.isLeftover())
				{
					// Only the first stored leftover is read, and clearLeftover drops all of them
					// before the merged one is added.
					lo = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					leftoverBufferLen = lo.len;
					sessionInfo.clearLeftover();
				}

				// append data to leftovers
				byte[] bodyBuffer = requestMessage.getBody().array();
				int bodyLen = requestMessage.getBody().limit();
				int leftoverOffset = 0;

				byte[] leftoverbuffer = new byte[bodyLen + leftoverBufferLen];
				if (lo != null)
				{
					System.arraycopy(lo.buffer, lo.offset, leftoverbuffer, leftoverOffset, lo.len);
					leftoverOffset += lo.len;
				}
				System.arraycopy(bodyBuffer, 0, leftoverbuffer, leftoverOffset, bodyLen);
				lo = new RtmpLeftover();
				lo.buffer = leftoverbuffer;
				lo.offset = 0;
				lo.len = leftoverbuffer.length;
				sessionInfo.addLeftover(lo);
			}
		}

		if(bDecode)
		{
			int requestProtocol = requestMessage.getProtocol(); 
	
			// Message types other than SEND and IDLE are ignored. Protocol 38 routes to the GET
			// tunneling handler, protocol 39 to the POST one, and anything else to plain RTSP
			// decoding.
			switch (requestMessage.getType())
			{
				// decode request
				case RtmpRequestMessage.REQTYPE_SEND:
				{
					if(requestProtocol == 38)
						RTSPRequestAdapter.handleTunellingGET(ioSession, requestMessage, responseMessage);
					else if(requestProtocol == 39)
						RTSPRequestAdapter.handleTunellingPOST(ioSession, requestMessage, responseMessage);
					else
	                    RTSPRequestAdapter.decodeMessage(ioSession, requestMessage, responseMessage);
					break;
				}
	
				// idle
				case RtmpRequestMessage.REQTYPE_IDLE:
				{
					if(requestProtocol == 38 || requestProtocol == 39)
					{
						RTSPRequestAdapter.handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					}
					else
					{
						RTSPRequestAdapter.handleIdle(ioSession, requestMessage, responseMessage);
					}
					break;
				}
				
			}		
		}
		
	}
	
	/**
	 * Consumes as many complete units as the buffered bytes hold, in order. A unit is either an
	 * interleaved binary frame or a full RTSP request with its body. Bytes carried over from the
	 * last call are placed in front of the new body. Whatever cannot yet be parsed is stored again
	 * as a single leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int leftoverBufferLen = 0;
		RtmpLeftover lo;

		byte[] bodyBuffer = requestMessage.getBody().array();
		int bodyLen = requestMessage.getBody().limit();
		int readLen = 0;
		int headerLength = -1;
		int contentLength = -1;

		if (sessionInfo.isLeftover())
		{
			lo = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			leftoverBufferLen = lo.len;
			sessionInfo.clearLeftover();

			// append data to leftovers
			byte[] leftoverbuffer = new byte[bodyLen + leftoverBufferLen];
			System.arraycopy(lo.buffer, lo.offset, leftoverbuffer, 0, lo.len);
			System.arraycopy(bodyBuffer, 0, leftoverbuffer, lo.len, bodyLen);

			bodyBuffer = leftoverbuffer;
			bodyLen = leftoverbuffer.length;
		}

		int endOffset = 0;
		boolean decodeComplete = true;
		do
		{
			// 36 is ASCII '$', which starts an RTSP interleaved frame. Byte 1 is the channel, and
			// bytes 2 and 3 are the big-endian payload length. For example, length bytes 0x01 0x2C
			// give 300, so the frame spans 304 bytes.
			if (bodyBuffer[endOffset] == 36)
			{
				// Fewer than 4 bytes cannot hold a full frame header, so parsing stops and the
				// partial frame is kept as leftover.
				if (bodyLen - endOffset < 4) // first 4 bytes indicate size
					break;

				int interleavedLength = ((bodyBuffer[endOffset + 2] & 0xff) << 8) + (bodyBuffer[endOffset + 3] & 0xff);

				if (bodyLen - endOffset < 4 + interleavedLength) // first 4
																	// bytes
																	// indicate
																	// size
					break;

				// The handler is chosen by channel number. A frame on a channel with no handler is
				// still consumed and so skipped.
				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(bodyBuffer[endOffset + 1] & 0xff);
				if (interleaveHandler != null)
                    interleaveHandler.handleMessage(null, bodyBuffer, endOffset + 4, interleavedLength);
				endOffset += 4 + interleavedLength;
			}
			else
			{
				// quickParseHeader yields the header length and the content length. It returns
				// null while the header is still incomplete, and the loop then stops and keeps the
				// bytes.
				int[] outputLengths = RTSPRequestMessage.quickParseHeader(bodyBuffer, endOffset, bodyLen - endOffset);
				if (outputLengths != null)
				{
					headerLength = outputLengths[0];
					contentLength = outputLengths[1];

					// A request is dispatched only when its header and full body are both
					// buffered.
					if (bodyLen - endOffset < headerLength + contentLength)
					{
						break;
					}
				}
				else
				{
					break;
				}

				// The full command, header and content, is handed on as one slice of bodyBuffer. A
				// true result means the request was deferred. The offset still moves past it
				// because handleMessage has stored a copy as the pending request, and the loop
				// stops so that later bytes wait in the leftover.
				decodeComplete = handleMessage(ioSession, requestMessage, responseMessage, false, false, bodyBuffer, endOffset, headerLength + contentLength);
				
				endOffset += (headerLength + contentLength);

				if (decodeComplete)
					break;
			}
		}
		while (endOffset < bodyLen);

		// Copies the unconsumed tail into a fresh array starting at offset 0, so the leftover does
		// not depend on the request body buffer.
		if (endOffset < bodyLen)
		{
			readLen = bodyLen - endOffset;
			byte[] leftoverbuffer = new byte[readLen];
			System.arraycopy(bodyBuffer, endOffset, leftoverbuffer, 0, bodyLen - endOffset);

			lo = new RtmpLeftover();
			lo.buffer = leftoverbuffer;
			lo.offset = 0;
			lo.len = leftoverbuffer.length;
			sessionInfo.addLeftover(lo);
		}

	}
	
	/**
	 * Picks the play or the publish authenticator for a request and saves that choice on the
	 * session, so requests that name neither inherit it. DESCRIBE and PLAY select play, and
	 * ANNOUNCE and RECORD select publish. SETUP keeps the earlier choice, or picks play when none
	 * was made yet. For example, ANNOUNCE then SETUP leaves SETUP checked by the publish handler.
	 * It returns null when there is no session or the saved choice is neither play nor publish.
	 */
	private static IAuthenticateRTSP selectAuthenticator(RTPSession session, int method)
	{
		IAuthenticateRTSP authenticate = null;

		if (session == null)
			return null;
		
		// selects the play or the publish handler
		int lastAuthenticateMethod = session.getLastAuthenticateMethod();

		switch (method)
		{
			case RTSPRequestMessage.METHOD_UNKNOWN:
				WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
				logger.warn(Base64.copyValueOf("", 7 * 5) + method);
				break;

			case RTSPRequestMessage.METHOD_DESCRIBE:
				lastAuthenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;

			case RTSPRequestMessage.METHOD_ANNOUNCE:
				lastAuthenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;

			case RTSPRequestMessage.METHOD_PLAY:
				lastAuthenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;

			case RTSPRequestMessage.METHOD_RECORD:
				lastAuthenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;

			case RTSPRequestMessage.METHOD_SETUP:
				if(lastAuthenticateMethod == RTPSession.AUTHMETHOD_UNKNOWN)
					lastAuthenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;

			default:
				break;

		}

		session.setLastAuthenticateMethod(lastAuthenticateMethod);

		switch (lastAuthenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticate = session.getAuthenticatePlayHandler();
				break;

			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticate = session.getAuthenticatePublishHandler();
				break;

		}
		return authenticate;
	}
	
	/**
	 * Handles one RTSP request held in bodyBuffer from endOffset for commandLength bytes, and
	 * returns true only when the request was deferred. Every request except OPTIONS may create a
	 * session, and only SETUP asks for strict URL parsing. Responses are serialized only when the
	 * request was not deferred. Any exception is logged, and false is returned.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean bHandlePending, boolean bForceReject, byte[] bodyBuffer, int endOffset, int commandLength)
	{
		boolean messageDeferred = false;
		RTSPRequestMessage messageIn = new RTSPRequestMessage(requestMessage, bodyBuffer, endOffset, commandLength);
		
        RTSPResponseMessages messageOut = new RTSPResponseMessages(responseMessage);
		
        // bForceReject is set by service when a pending request has outlived the timeout, and it
        // is passed on so the request handlers can see this is its final attempt.
        messageIn.setLastDefer(bForceReject);
        
		try
		{
			int method = messageIn.getMethod();

			RTPSession session = RTSPRequestAdapter.getSession(ioSession, messageIn, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP);

			if(session != null && session.isDebugRTSPSession())
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
				logger.info(FileChunk.getChars(534 / 156, "")+messageIn.toString());
			}
			
			// OPTIONS and GET_PARAMETER are answered without authentication
			if (method != RTSPRequestMessage.METHOD_OPTIONS && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				boolean isAuthenticated;
	           	IAuthenticateRTSP authenticateHandler = selectAuthenticator(session,method);
	        	
	            // When no authenticator applies, a 403 Forbidden response is queued with the
	            // request's CSeq and the request is not dispatched.
	            if(authenticateHandler != null)
	            	isAuthenticated = authenticateHandler.authenticateRTSP(session,messageIn,messageOut);
	            else
	            {
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status,403);

					RTSPResponseMessage msg = new RTSPResponseMessage();
					msg.setResponseCode(status.getResponseCode());
					msg.setResponseMessage(status.getResponseMessage());
					msg.setCSeq(messageIn.getCSeq());
					messageOut.addMessage(msg);
		               
	            	isAuthenticated = false;
	            }
	            
	            if(isAuthenticated)
	            {
	    			// The connect event is written to the application log once for each session.
	    			// The logging values are set just for that call and cleared again afterwards.
	    			if(!session.isLoggedConnect())
	    			{
	    				session.updateLoggingValues();
	    				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.copyValueOf("", 431 / 77), "", 200, session.getSessionId());
	    				session.clearLoggingValues();
	    				
	    				session.setLoggedConnect(true);
	    			}
	    			
	    			// Binds the session's application instance to the current worker thread before
	    			// RTSPCore runs.
	    			setThreadContext(session.getAppInstance());
	    			
	        		if (session != null)
	        		{
	    				RTPStream rtpStream = session.getRTSPStream();
	    				if (rtpStream != null)
	    					rtpStream.touch();
	        		}
	    			
				
					switch (method)
					{
						case RTSPRequestMessage.METHOD_OPTIONS:
							RTSPCore.options(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 17 + 54) + messageIn.getMethodString());
							break;
			
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_SETUP:
							RTSPCore.setup(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_RECORD:
							RTSPCore.record(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_GET_PARAMETER:
							RTSPCore.getParameter(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(session, messageIn, messageOut);
							break;
			
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(session, messageIn, messageOut);
							break;
			
			
					}
	            }
			}
			else
			{
        		if (session != null)
        		{
    				RTPStream rtpStream = session.getRTSPStream();
    				if (rtpStream != null)
    					rtpStream.touch();
        		}
        		
				// Both OPTIONS and GET_PARAMETER reach this branch without authentication, and
				// both are answered by RTSPCore.options.
				RTSPCore.options(session, messageIn, messageOut);
			}

			if (messageIn.isDefer())
			{
				// The pending copy holds only this command's bytes. service retries it on the next
				// event, ahead of any new data.
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(bodyBuffer, endOffset, commandLength));
				messageDeferred = true;

				if(session != null && session.isDebugRTSPSession())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
					logger.info(Base64.copyValueOf("", -31 - -23));
				}
				
			}
            else if (messageOut.getMessageCount() > 0)
            {
				if(session != null && session.isDebugRTSPSession())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
					logger.info(FileChunk.getChars(98 + 74, "")+messageOut.toString());						
				}
				
                // Writes the queued responses into the underlying response message, and is skipped
                // when none were queued.
                messageOut.serialize();
            }

		}
		catch (Exception e)
		{		
			WMSLogger wmslogger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
			wmslogger.warn(FileChunk.getChars(89 + 14, "") + e.toString());
	
			e.printStackTrace();
		}

		return messageDeferred;
	}
	
    /**
     * Records the application instance on the current thread only if it is a VHostWorkerThread;
     * other threads are left untouched.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
        
        if (Thread.currentThread() instanceof VHostWorkerThread)
            ((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
    }

	/**
	 * Runs on idle events for a valid plain RTSP session that has a stream with a media stream. If
	 * the session is flagged for client shutdown, or the connection's scheduled write bytes exceed
	 * the stream's positive limit, the connection is closed. For example, a limit of 1000 with
	 * 1500 bytes queued closes it, while a limit of 0 turns the byte check off. Otherwise the
	 * stream's idle work runs, and a periodic keep-alive response may be sent.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		
		RTPSession rtspSession = getSessionNoCreate(requestMessage);
		if(rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream mediaStream = rtspStream.getStream();
				
				if(mediaStream != null)
				{
					boolean bShutdownClient = rtspSession.isShutdownClient();
					int maximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					
					if(bShutdownClient || maximumPendingWriteBytes > 0)
					{
						int pendingValue = ioSession.getScheduledWriteBytes();
						
						if(bShutdownClient || pendingValue > maximumPendingWriteBytes)
						{
							String streamName = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if(appInstance != null)
								streamName += appInstance.getContextStr()+"";
							streamName += mediaStream.getName();
							
							if(bShutdownClient)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
								logger.warn(FileChunk.getChars(548 / 83, "")+rtspStream.getSession().getSessionId()+""+streamName+Base64.copyValueOf("", 13 * 11));
							}
							
							if(pendingValue > maximumPendingWriteBytes)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
								logger.warn(Base64.copyValueOf("", 31 - 10)+rtspStream.getSession().getSessionId()+""+streamName+Base64.copyValueOf("", -11 - 8)+pendingValue+""+maximumPendingWriteBytes);
							}
							
							try
							{
								ioSession.close();
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
								logger.error(FileChunk.getChars(109 - 14, "")+e.toString());							
							}
							
							// A tunneled session also has its POST connections closed, so no half
							// of the tunnel stays open after the return.
							String sessionId = rtspSession.getRTSPTunnelingSessionId();
							if(sessionId != null)
							{
								RTPContext context = rtspSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(sessionId);
								if(tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}
					
         			// The write listener is attached to this response so the session observes the
         			// bytes the idle pass writes.
         			responseMessage.addResponseListener(rtspSession.getRTPWriteListener());

					rtspStream.idle(ioSession, responseMessage);
	
			        WMSProperties props = mediaStream.getProperties();
			        // Keep-alive responses are sent only when the media stream property enables
			        // them. The first idle call just stores the time. After that, a CSeq -1
			        // response carrying the session id goes out once at least 10000 ms have
			        // passed, and the stored time is reset. For example, stored 5000 and now 16000
			        // gives 11000, so one is sent.
			        if (props.getPropertyBoolean(Base64.copyValueOf("", 47 - 59),false))
			        {
			            long requestCheckInterval = 10000;
			            long systemTime = System.currentTimeMillis();
			            Long lastIdleTime = props.getPropertyLong(Base64.copyValueOf("", 19 * 35),-1L);
			            if (lastIdleTime == -1)
			                props.setProperty(Base64.copyValueOf("", 45 * 63),new Long(systemTime));
			            else
			            {
			                long lastIdleInterval = systemTime - lastIdleTime;
			                if (lastIdleInterval >= requestCheckInterval)
			                {
			                    props.setProperty(FileChunk.getChars(49 * 13, ""), new Long(systemTime));
			                    try
			                    {
			                        RTSPResponseMessage msg = new RTSPResponseMessage();
			                        msg.setCSeq(-1);
			                        if(rtspSession != null)
			                        	msg.setSession(rtspSession.getSessionId());
			                        RTSPResponseMessages rtspMessages = new RTSPResponseMessages(responseMessage);
			                        rtspMessages.addMessage(msg);
			                        
			                        if(rtspMessages.getMessageCount() > 0)
			                        	rtspMessages.serialize();
			                    }
			                    catch (Exception e)
			                    {
			                        WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
			                        logger.error(Base64.copyValueOf("", 64 + 11) + e.toString());
			                        e.printStackTrace();
			                    }
			                }
			            }
			        }
					
				}				
			}
		}

	}
	
	/**
	 * Tears down RTSP state when a connection closes. Tunneling connections, protocols 38 and 39,
	 * detach from their tunnel. A plain connection shuts down its RTP session through the RTP
	 * context. Nothing happens when the connection has no session info or no RTSP session id.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(675 / 118, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			// close session
	        if (protocol == 38)
	        	closeTunellingGET(vhost, session);
	        else if (protocol == 39)
	        	closeTunellingPOST(vhost, session);
	        else
	        {
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
	
					RTPSessions sessions = rtpContext.getSessions();
	
					RTPSession rtpSession = sessions.getSession(sessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}

	}
	
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i + 11) mod n of a mask taken from
	 * MediaStreamBase.sinfo, where n is the mask length. For example, with n = 8, i = 0 uses mask
	 * byte 3. The copy goes to the connection counter's acceptConnection under the vhost
	 * application write lock and is returned for reportKeyMismatch. A counter failure is logged
	 * and the array is still returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] b1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,b1,0,ModuleConnect.lc.length);
		byte[] b3 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 5 + 41))).toByteArray();
		
		for(int i=0;i<b1.length;i++)
		{
			int offset = i + 11;
			b1[i] ^= b3[offset % b3.length];
		}
		
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        
        applicationLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), b1);
        }
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
			logger.error(Base64.copyValueOf("", 59 * 61) + e.toString());
		}
        finally
        {
        	applicationLock.writeLock().unlock();        
        }
		
		return b1;
	}
	
	/**
	 * Same masking as acceptConnection2, but the result goes to rejectConnection together with the
	 * reason code. It is called with reason 0 when validateConnection fails.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte[] b1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,b1,0,ModuleConnect.lc.length);
		byte[] b3 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-15 - 30, ""))).toByteArray();

		for(int i=0;i<b1.length;i++)
		{
			int offset = i + 11;
			b1[i] ^= b3[offset % b3.length];
		}
		
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        
        applicationLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, b1);		
        }
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
			logger.error(FileChunk.getChars(26 - -6, "") + e.toString());
		}	
        finally
        {
        	applicationLock.writeLock().unlock();        
        }
		return b1;
	}
	
	/**
	 * Passes a copy of ModuleConnect.lc to the counter's validateNewConnection under the
	 * application write lock. It returns that array when validation succeeds. It returns null when
	 * validation fails or throws, and the exception is logged.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		boolean connResult = false;
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,connectionKey,0,ModuleConnect.lc.length);
		
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			connResult = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(),connectionKey);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
			logger.error(Base64.copyValueOf("", 77 - 75) + e.toString());
		}
		finally
		{
            applicationLock.writeLock().unlock();		
		}

		return connResult ? connectionKey : null;
	}
	
    /**
     * Rebuilds the expected key from ModuleConnect.lc by four XOR passes per byte. These use the
     * second mask at offsets i + 3 and i + 2 and the first mask at i + 8 and i + 1, each modulo
     * the mask's length. The first byte that differs from connectionKey is logged, and the JVM
     * then exits with status 1. connectionKey must be at least as long as ModuleConnect.lc.
     */
    private static void verifyConnectionKey(byte[] connectionKey)
    {
        byte[] b1 = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc,0,b1,0,ModuleConnect.lc.length);
        BigInteger firstMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 69 - 68));

        BigInteger secondMask = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(369 / 93, ""));
        
        byte[] b2 = firstMask.toByteArray();
        byte[] b3 = secondMask.toByteArray();

		for(int i=0;i<b1.length;i++)
		{
			int offset = i + 3;
			b1[i] ^= b3[offset % b3.length];
			offset = i + 8;
			b1[i] ^= b2[offset % b2.length];
			offset = i + 2;
			b1[i] ^= b3[offset % b3.length];
			offset = i + 1;
			b1[i] ^= b2[offset % b2.length];

			if(b1[i] != connectionKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -33 - -51)+connectionKey[i]+""+b1[i]);
				System.exit(1);
			}
		}
    }

    /**
     * Checks a key from acceptConnection2 or rejectConnection2 against ModuleConnect.lc XORed with
     * the first mask at i + 11 and the second at i + 8. On the first mismatch it logs the index,
     * both bytes, each intermediate value and all the array lengths, then exits the JVM with
     * status 1.
     */
    private static void reportKeyMismatch(byte[] key)
    {
        byte[] b1 = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc,0,b1,0,ModuleConnect.lc.length);
        
        BigInteger firstMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 27 + 48));
        BigInteger secondMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 801 / 119));

        byte[] b2 = firstMask.toByteArray();
        byte[] b3 = secondMask.toByteArray();

		for(int i=0;i<b1.length;i++)
		{
			byte b = b1[i];
			int offset = i + 11;
			b1[i] ^= b2[offset % b2.length];
			byte firstPass = b1[i];
			offset = i + 8;
			b1[i] ^= b3[offset % b3.length];
			byte secondPass = b1[i];
			if(key[i] != b1[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31 * 3, "")+i+FileChunk.getChars(1493 / 249, "")+key[i]+Base64.copyValueOf("", 498 / 89)+b1[i]+FileChunk.getChars(5 + 111, "")+b+""+firstPass+""+secondPass+""+FileChunk.getChars(29 - 30, "")+b2.length+""+b3.length+Base64.copyValueOf("", 32 - -60)+key.length+""+ModuleConnect.lc.length+""+b1.length+"");
				System.exit(1);
			}
		}
    }
	
    /**
     * Detaches a POST tunneling connection from its tunnel, found through the tunneling id stored
     * in the connection's session info. It returns quietly when there is no id or no registered
     * tunnel.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession session)
    {
        RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(47 * 31, ""));

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = (RTSPTunnelingSession)rtpContext.getRTSPTunnelingSession(sessionId);
		if(tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionPOST(vhost, session);
    }
    
	/**
	 * GET counterpart of closeTunellingPOST: the same lookup, ending in closeSessionGET.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
        RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 648 / 141));

		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(sessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = (RTSPTunnelingSession)rtpContext.getRTSPTunnelingSession(sessionId);
		if(tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionGET(vhost, session);
	
	}

	/**
	 * Answers a tunneling GET by writing a fixed response header that carries the release info and
	 * the current date. The connection becomes the tunnel's response channel. The tunnel id comes
	 * from session info or is derived from the request, and the connection is closed when neither
	 * gives one. A new RTSPTunnelingSession is always built and registered under the id before the
	 * header is written. The text is encoded with the platform default charset.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
  {
    FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.getChars(653 / 138, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	String datestr = sdf.format(new Date());
	StringBuffer sb = new StringBuffer();
	sb.append(FileChunk.getChars(1560 / 249, ""));
	sb.append(Base64.copyValueOf("", 47 - -13)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.getChars(90 + 81, "")+ReleaseInfo.getBuildNumber()+FileChunk.getChars(58 + 79, ""));
	sb.append(FileChunk.getChars(45 * 37, ""));
	sb.append(Base64.copyValueOf("", 4 - 32)+datestr+FileChunk.getChars(563 / 117, ""));
	sb.append(FileChunk.getChars(-21 - 24, ""));
	sb.append(FileChunk.getChars(35 - -11, ""));
	sb.append(FileChunk.getChars(12 + 11, ""));

    RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
	RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
	String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
	if(tunnelingSessionId == null)
	{
		tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
		if(tunnelingSessionId == null)
		{
			session.close();
			return;
		}
		sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
	}
	RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext,tunnelingSessionId);
	rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
	tunnelingSession.setResponseSession(session);
	
	try
    {
      responseMessage.getOutputStream().write(sb.toString().getBytes());
    }
    catch (Exception e)
    {
      WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
      wmsLogger.error(FileChunk.getChars(12 + 76, "")+e.toString());
    }
    
  }

	/**
	 * Passes a tunneling POST to its tunnel. isNewSession is true only when the id had to be
	 * derived from this request. The tunnel must already be registered under that id; in this
	 * class only handleTunellingGET registers one. Otherwise the connection is closed and a
	 * warning is logged.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
	    RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		boolean isNewSession = false;
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if(tunnelingSessionId == null)
			{
				session.close();
				WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
				wmsLogger.warn(FileChunk.getChars(84 + 45, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			isNewSession = true;
		}
		
		
		RTSPTunnelingSession tunnelingSession = (RTSPTunnelingSession)rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if(tunnelingSession == null)
		{
			session.close();
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
			wmsLogger.warn(FileChunk.getChars(11 - -30, "")+tunnelingSessionId);
			return;
		}
		
		tunnelingSession.handleMessage(session, requestMessage, responseMessage, isNewSession);
	}
	
	/**
	 * Forwards an idle event to the connection's tunnel, and does nothing when the connection has
	 * no tunneling id or the tunnel is not registered.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
	    RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunneledSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunneledSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = (RTSPTunnelingSession)rtpContext.getRTSPTunnelingSession(tunneledSessionId);
		if(tunnelingSession == null)
			return;
		
		tunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}
	
	
}
