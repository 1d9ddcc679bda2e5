/*
 * Turns raw bytes read from an IoSession into SIP requests, ties each request to an RTPSession and
 * sends the work to SIPCore handlers. service is the entry point: it first retries a deferred
 * request, then either decodes new bytes (decodeMessage) or runs idle processing (handleIdle).
 * decodeMessage splits the byte stream into interleaved binary frames and SIP messages. Each SIP
 * message goes through handleMessage, which finds or creates the session with getSession,
 * authenticates and dispatches it. Bytes that do not yet form a whole frame or message are kept as
 * a leftover on the RtmpSessionInfo and put in front of the next chunk. A deferred request is
 * stored as the pending request, to be retried on the next service call.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class SIPRequestAdapter {

	/**
	 * Looks up an existing session and never creates one. Any missing link (vhost, RTP context,
	 * session table, session info or stored id) gives null.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
		RTPSession rtspSession = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null) {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null) {
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null) {
					String rtspSessionId = null;
					if (rtspSessionId == null) {
						RtmpSessionInfo mediaSessionInfo = requestMessage.getSessionInfo();
						if (mediaSessionInfo != null)
							rtspSessionId = mediaSessionInfo.getRTSPSessionId();
					}
					if (rtspSessionId != null)
						rtspSession = rtpSessions.getSession(rtspSessionId);
				}
			}
		}
		return rtspSession;
	}

	/**
	 * Session lookup order is: the id already on the message, then a request header, then, if
	 * allowCreate is set, a new session. An id that is not in the session table counts as absent,
	 * so a stale id can lead to a new session being created.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage requestMessage, boolean allowCreate)
	{
		RTPSession rtspSession = null;
		
		RtmpSessionInfo mediaSessionInfo = requestMessage.getWMSSessionInfo();
		
		IVHost vhost = requestMessage.getVHost();
		RTPSessions rtspSessions = vhost.getRTPContext().getSessions();
		
		String rtspSessionId = null;

		// Stays true unless the message already carried an id. After a lookup by header or a
		// creation, the id is then written back onto the message at the end.
		boolean setSessionId = true;
		
		if (rtspSessionId == null) {
			rtspSessionId = requestMessage.getSessionId();
			if (rtspSessionId != null)
				setSessionId = false;
		}

		if (rtspSessionId == null) {
			rtspSessionId = requestMessage.getHeader(FileChunk.getChars(-46 - 8, ""));
		}
		
		if (rtspSessionId != null) {
			rtspSession = rtspSessions.getSession(rtspSessionId);
			if (rtspSession == null)
				rtspSessionId = null;
		}					
		
		// A session is created only for a known application instance. When the application or
		// instance cannot be resolved, the method returns null and nothing is registered.
		if (rtspSessionId == null && allowCreate) {
			
			SIPUrl rtspUri = getSIPUrl(requestMessage, false);
			String applicationName = rtspUri.getAppName();
			String applicationInstanceName = rtspUri.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateSIP rtspAuthenticatePublish = null;
			IAuthenticateSIP rtspAuthenticatePlay = null;
			
			// The application is fetched under the vhost's application write lock, so lookup and
			// instance resolution do not overlap with other application changes on this vhost. The
			// lock is released in finally even when the lookup throws.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(applicationName);
				if (app != null)
					appInstance = app.getAppInstance(applicationInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(227 / 45, "") + applicationName + FileChunk.getChars(410 / 99, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(13 * 31, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			
			if (appInstance != null)
			{
				// An application-level RTP property overrides the request timeout stored on the
				// session info. The current timeout is the default when the property is absent.
				// service later compares this value against the age of a pending request.
				mediaSessionInfo.setRTSPRequestTimeout((int)appInstance.getRTPProperties().getPropertyInt(Base64.copyValueOf("", -43 - -37), mediaSessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both a publish and a play method are configured.
				// Otherwise both stay null, and handleMessage then answers non-OPTIONS requests
				// with 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					IAuthenticate rtspAuthenticate = null;
					
					// When both methods are the same, one authenticator instance is created and
					// shared for publish and play.
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						rtspAuthenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (rtspAuthenticate != null)
						{
							rtspAuthenticatePlay = (IAuthenticateSIP)rtspAuthenticate;
							rtspAuthenticatePublish = (IAuthenticateSIP)rtspAuthenticate;
						}
					}
					else
					{						
						rtspAuthenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						// Each handler is kept only if it implements IAuthenticateSIP. A factory
						// result of another type leaves that side null.
						if (rtspAuthenticate != null && rtspAuthenticate instanceof IAuthenticateSIP)
							rtspAuthenticatePublish = (IAuthenticateSIP)rtspAuthenticate;
	
						rtspAuthenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (rtspAuthenticate != null && rtspAuthenticate instanceof IAuthenticateSIP)
							rtspAuthenticatePlay = (IAuthenticateSIP)rtspAuthenticate;
					}
				}
			}	
			
			if (appInstance != null) {
				// The id comes from the session table before the session is added to it. The new
				// session becomes visible to other lookups only once addSession runs further down.
				rtspSessionId = rtspSessions.getNextSessionId();
				rtspSession = new RTPSession(rtspSessionId);
				
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.copyValueOf("", 41 * 47), rtspSession.isDebugRTSPSession()));
				rtspSession.setRTSPTunnelingSessionId(mediaSessionInfo.getRTSPTunnelingSessionId());
				rtspSession.setAppInstance(appInstance);

				// Connection admission has two outcomes. A null result means the connection
				// counter refused it: the session is marked invalid and not connected, and the
				// reject result is checked. Otherwise the validation result is verified, the
				// connection is accepted and its result checked. Both checks end the process on a
				// mismatch.
				byte check[] = validateNewConnection2(appInstance, rtspSession);
				if (check == null)
				{
					rtspSession.setSessionValid(false);
					check = rejectConnection3(appInstance, rtspSession, 0);

					rtspSession.setConnected(false);
					
					reportKeyMismatch(check);
				}
				else
				{
					verifyKey(check);
					
					check = acceptConnection3(appInstance, rtspSession);
					
					rtspSession.setConnected(true);
					
					reportKeyMismatch(check);
				}
				
				
				String referrer = requestMessage.getHeader(Base64.copyValueOf("", 1016 / 168));
				rtspSession.setReferrer(referrer);
					
				String uri = null;
				String queryStr = null;
				String serverName = null;
				// Default port, kept unless the parsed URI gives a positive port. URI.getPort
				// returns -1 when no port is present.
				int serverPort = 554;
				
				String absoluteUri = requestMessage.getHeader(Base64.copyValueOf("", 36 - 23));
	
				uri = absoluteUri;
				if (uri != null) {
					int startpos = uri.indexOf("");
					if (startpos >= 0)
						uri = uri.substring(0, startpos);
				}
				
				URI absoluteUriObj = null;
				// The header is parsed as a java.net.URI only if it contains a given marker. A
				// parse failure is ignored, leaving serverName null, port 554 and query null.
				if (absoluteUri != null && absoluteUri.indexOf(Base64.copyValueOf("", 565 / 109)) >= 0) {
					try {
						absoluteUriObj = new URI(absoluteUri);
					} catch (Exception e) {}
				}
	
				if (absoluteUriObj != null) {
					if (absoluteUriObj.getHost() != null)
						serverName = absoluteUriObj.getHost();
					if (absoluteUriObj.getPort() > 0)
						serverPort = absoluteUriObj.getPort();
					if (absoluteUriObj.getQuery() != null)
						queryStr = absoluteUriObj.getQuery();
				}
				else if (absoluteUri != null) {
					int startpos = absoluteUri.indexOf("");
					if (startpos >= 0)
						queryStr = absoluteUri.substring(startpos + 1);
				}
				
				rtspSession.setUri(uri);
				rtspSession.setServerIp(serverName);
				rtspSession.setServerPort(serverPort);
				rtspSession.setQueryStr(queryStr);
				rtspSession.setUserAgent(requestMessage.getHeader(FileChunk.getChars(23 + 103, "")));
	
				rtspSession.setCookieStr(requestMessage.getHeader(FileChunk.getChars(90 - 45, "")));
	
				// The handlers are stored as IAuthenticateRTSP. getAuthenticateHandler later casts
				// them back to IAuthenticateSIP.
				rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP)rtspAuthenticatePublish);
				rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP)rtspAuthenticatePlay);
	
				if (appInstance == null)
					rtspSession.setSessionValid(false);
	
				rtspSession.setIp(requestMessage.getIp());
	
				// The session's write listener is attached to the IoSession before the session is
				// published. Writes on this connection then report to the session from the first
				// response onward.
				WriteListenerFilter.addWriteListener(ioSession, rtspSession.getRTPWriteListener());
	
				rtspSessions.addSession(rtspSession);
	
				rtspSessions.notifySessionCreate(appInstance, rtspSession);
			}
		}
		
		// For example, a message that carried no id but matched a session through the header gets
		// that id set here. So does a message that led to a new session. A message whose own id
		// was used is left unchanged.
		if (rtspSessionId != null && setSessionId)
			requestMessage.setSessionId(rtspSessionId);
		
		// Touching marks the session as active on every request that resolves to it, whether found
		// or newly created.
		if (rtspSession != null) {
			rtspSession.touch();
		}
		
		return rtspSession;
	}

	/**
	 * Decodes with a fixed character set. On any failure it logs and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String encoded = str;
		try { encoded = URLDecoder.decode(encoded, FileChunk.getChars(29 * 29, "")); } catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 72 + 116) + str + Base64.copyValueOf("", 118 - 105) + e.toString()); }
		return encoded;		
	}

	/**
	 * Encodes with a fixed character set, then applies four string replacements to the encoded
	 * text. On failure the input is returned unchanged.
	 */
	public static String urlEncode(String str)
	{
		String encoded = str;
		try 
		{ 
			encoded = URLEncoder.encode(str,FileChunk.getChars(563 / 118, "")); 
			encoded = encoded.replace(Base64.copyValueOf("", 956 / 244), "").replace(Base64.copyValueOf("", 663 / 130), ""); 
			encoded = encoded.replace(FileChunk.getChars(49 * 9, ""), "").replace(Base64.copyValueOf("", 900 / 134), "");
		} 
		catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 466 / 75) + str + Base64.copyValueOf("", 1093 / 164) + e.toString()); }
		return encoded;
	}
	
	/**
	 * Returns null when the header holding the URL is missing or when SIPUrl construction throws;
	 * both cases are logged. getSession dereferences the result without a null check.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage, boolean useRequestUri)
	{
		SIPUrl rtspUrl = null;
		
		try {
			String urlStr = requestMessage.getHeader(FileChunk.getChars(41 * 51, ""));
			if (urlStr == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.copyValueOf("", 55 * 13));
			else
				rtspUrl = new SIPUrl(urlStr, useRequestUri);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.getChars(988 / 144, "") + e.toString());
			e.printStackTrace();
		}		
		
		return rtspUrl;
	}
	
	/**
	 * Runs for each event on a connection. The timeout taken from the session info decides whether
	 * a retried pending request is on its final attempt.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean doHandleMessages = true;
		// Any pending request is taken and cleared before the retry, so it runs at most once per
		// call unless handleMessage defers it again.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest(); 
		if (pendingRequest != null) 
		{
			// The final boolean argument is true when the pending request is older than the
			// timeout. For example, created 5000 ms ago with a 3000 ms timeout gives true. If
			// handleMessage returns true, the request was deferred again and new messages are not
			// processed now.
			doHandleMessages = !handleMessage(ioSession, pendingRequest, responseMessage, true, (System.currentTimeMillis()-pendingRequest.getCreateTime())>rtspRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			// New bytes that arrive while a request stays deferred are not parsed yet. They are
			// added to the leftover, so decodeMessage sees them in order later.
			if (!doHandleMessages && requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND) 
			{	
				byte leftoverBytes[] = null;
				int leftoverLength = 0;
				int combinedLength = 0;

				RtmpLeftover leftover = null;
				if (sessionInfo.isLeftover()) 
				{
					// Only the first stored leftover is used, and the list is cleared before the
					// merged buffer is stored again.
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					leftoverLength = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte currentBytes[] = requestMessage.getBody().array();
				int currentLength = requestMessage.getBody().limit();
				
				// For example, a 10-byte leftover plus a 20-byte body gives a 30-byte buffer: the
				// leftover goes first at offset 0, then the body at offset 10.
				combinedLength = leftoverLength + currentLength;

				byte combinedBytes[] = new byte[combinedLength];

				combinedLength = 0;
				
				if (leftover != null) 
				{
					System.arraycopy(leftover.buffer, leftover.offset, combinedBytes, combinedLength, leftover.len);
					combinedLength += leftover.len;
				}
				
				System.arraycopy(currentBytes, 0, combinedBytes, combinedLength, currentLength);
				
				leftoverBytes = combinedBytes;
				leftover = new RtmpLeftover();
				leftover.buffer = leftoverBytes;
				leftover.offset = 0;
				leftover.len = leftoverBytes.length;

				sessionInfo.addLeftover(leftover);
			}
		}

		// Only send and idle request types are handled; any other type is ignored.
		if (doHandleMessages)
		{

			requestMessage.getProtocol();
			switch(requestMessage.getType()) 
			{
				case RtmpRequestMessage.REQTYPE_SEND:
					decodeMessage(ioSession, requestMessage, responseMessage);
					break;
				case RtmpRequestMessage.REQTYPE_IDLE:
					handleIdle(ioSession, requestMessage, responseMessage);
					break;
			}			
		}
		
	}
	
	/**
	 * Walks the bytes from offset 0 and handles one unit per pass, either an interleaved frame or
	 * a whole SIP message, until the data runs out, a unit is incomplete or a message is deferred.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) 
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte currentBytes[] = requestMessage.getBody().array();
		int currentLength = requestMessage.getBody().limit();
		int start = 0;
		int flag = 0;
		
		// Saved leftover bytes go in front of the new body, so a frame or message split across
		// reads is joined before parsing.
		if (sessionInfo.isLeftover()) 
		{
			RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte combinedBytes[] = new byte[leftover.len+currentLength];
			
			System.arraycopy(leftover.buffer, leftover.offset, combinedBytes, 0, leftover.len);
			System.arraycopy(currentBytes, 0, combinedBytes, leftover.len, currentLength);

			currentBytes = combinedBytes;
			currentLength = currentBytes.length;
		}

		boolean abort = false;
		
		do 
		{
			// '$' marks an interleaved binary packet: channel byte followed by a 16-bit length
			if (currentBytes[start] == 0x24) 
			{
				// A 4-byte frame header is needed before the length can be read. With fewer bytes
				// the rest is kept for the next read.
				if (currentLength-start < 4)
				{
					abort = true;
					break;
				}

				// Big-endian 16-bit length from bytes 2 and 3. For example, 0x01 0x00 gives 256,
				// so the whole frame needs 260 bytes.
				int interleavedLen = ((currentBytes[start+2] & 0xff) << 8) + (currentBytes[start+3] & 0xff);

				if (currentLength-start < 4+interleavedLen)
				{
					abort = true;
					break;
				}
				
				// Byte 1 selects the handler by channel. A frame on a channel with no handler is
				// skipped but still consumed.
				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(currentBytes[start+1] & 0xff);
				if (interleaveHandler != null)
					interleaveHandler.handleMessage(null, currentBytes, start+4, interleavedLen);
				
				start = start + 4 + interleavedLen;
				
				continue;
			}

			// The two returned values add up to the full message length, header plus body. A null
			// result or a short buffer means the message is not complete yet.
			int headerLen[] = SIPRequestMessage.quickParseHeader(currentBytes, start, currentLength-start);
			if (headerLen == null || currentLength-start < headerLen[0] + headerLen[1])
			{
				abort = true;
				break;
			}

			// A true result means the message was deferred. The loop stops, and any bytes after
			// this message stay as a leftover for later.
			flag = handleMessage(ioSession, requestMessage, responseMessage, false, false, currentBytes, start, headerLen[0] + headerLen[1]) ? 1 : 0;
			start = start + headerLen[0] + headerLen[1];
			
			if (flag != 0)
				break;			
		} 
		while (start < currentLength);

		// Everything from start to the end is saved, whether parsing stopped on a partial unit or
		// after a deferral.
		if (start < currentLength || abort)
		{
			RtmpLeftover leftover;
			byte[] leftoverBytes = new byte[currentLength - start];
			System.arraycopy(currentBytes, start, leftoverBytes, 0, currentLength - start);
			leftover = new RtmpLeftover();
			leftover.buffer = leftoverBytes;
			leftover.offset = 0;
			leftover.len = leftoverBytes.length;

			sessionInfo.addLeftover(leftover);
		}	
	}	
	
	/**
	 * Parses one SIP message from the given byte range and returns true only when the request was
	 * deferred, so its caller stops consuming input. Exceptions are logged, and false is returned.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessageReceived, RtmpResponseMessage responseMessage, boolean isPendingRequest, boolean isLastDefer, byte[] currentBytes, int start, int length)
	{
		boolean responseSent = false;

		SIPRequestMessage requestMessage = new SIPRequestMessage(requestMessageReceived, currentBytes, start, length);
		SIPResponseMessages responseMessages = new SIPResponseMessages(responseMessage);
		
		requestMessage.setLastDefer(isLastDefer);
		
		try
		{
			int sipMethod = requestMessage.getMethod();
		
			// OPTIONS requests never create a session; every other method may. So OPTIONS can be
			// answered with a null session.
			RTPSession sipSession = getSession(ioSession, requestMessage, sipMethod != SIPRequestMessage.METHOD_OPTIONS);
			
			if (sipSession != null && sipSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(5 + 36, "") + requestMessage.toString());
	
			if (sipMethod == SIPRequestMessage.METHOD_OPTIONS)
			{
				if (sipSession != null) 
				{
					RTPStream sipStream = sipSession.getRTSPStream();
					if (sipStream != null)
						sipStream.touch();
				}

				SIPCore.options(sipSession, requestMessage, responseMessages);
			}
			else
			{
				IAuthenticateSIP authenticator = null;
				boolean authenticateStatus = true;
				
				// A null session gives no authenticator, which leads to the 403 branch. This
				// ensures that a passing authentication always has a non-null session below.
				authenticator = getAuthenticateHandler(sipSession, sipMethod);
				if (authenticator != null)
				{
					authenticateStatus = authenticator.authenticateSIP(sipSession, requestMessage, responseMessages);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
					sipResponseMessage.setResponseCode(status.getResponseCode());
					sipResponseMessage.setResponseMessage(status.getResponseMessage());
					sipResponseMessage.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());
					responseMessages.addMessage(sipResponseMessage);
					authenticateStatus = false;
				}

				if (authenticateStatus)
				{
					// The connect event is logged once per session. The flag is set after the log
					// call, so later requests skip it.
					if (!sipSession.isLoggedConnect()) {
						
						sipSession.updateLoggingValues();
	 					WMSLoggerFactory.getLoggerObj(sipSession.getAppInstance()).info(null, null, Base64.copyValueOf("", -12 - -64), "", 200, sipSession.getSessionId());
						sipSession.clearLoggingValues();
						
						sipSession.setLoggedConnect(true);
					}
					
					// Sets the application instance on the worker thread before dispatch, for code
					// run during the SIPCore handler.
					setThreadContext(sipSession.getAppInstance());
					
					if (sipSession != null) 
					{
						RTPStream sipStream = sipSession.getRTSPStream();
						if (sipStream != null)
							sipStream.touch();
					}
					
					// OPTIONS was handled in the outer branch, so its case here is not reached
					// from that path. METHOD_UNKNOWN only logs and adds no response.
					switch (sipMethod)
					{
						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(sipSession, requestMessage, responseMessages);
							break;
							
						case SIPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(9 * 43, "") + requestMessage.getMethodString());
							break;
							
						case SIPRequestMessage.METHOD_INVITE:
							SIPCore.invite(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(sipSession, requestMessage, responseMessages);
							break;
						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(sipSession, requestMessage, responseMessages);
							break;
					}
				}
			}				
			
			// A handler can mark the request as deferred. A copy of just this message's bytes is
			// then stored as the pending request, and no responses are sent now. Otherwise any
			// responses gathered are serialized to the connection.
			if (requestMessage.isDefer()) 
			{
				requestMessageReceived.getSessionInfo().setPendingRequest(requestMessageReceived.clone(currentBytes, start, length));
				responseSent = true;

				if (sipSession != null && sipSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.copyValueOf("", 1206 / 223));
			}
			else if (responseMessages.getMessageCount() > 0)
			{
				if (sipSession != null && sipSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.copyValueOf("", 500 / 157) + responseMessages.toString());

				responseMessages.serialize();
			}			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.copyValueOf("", 33 - -64) + e.toString());
			e.printStackTrace();
		}
		
		return responseSent;
	}	
	
	/**
	 * Only VHostWorkerThread instances are updated; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread threadObj = Thread.currentThread();
		if (threadObj instanceof VHostWorkerThread) 
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)threadObj;
			workerThread.setAppInstance(appInstance);
		}
	}	
	
	/**
	 * Idle handling for an existing valid session with an active stream. It either closes a
	 * connection that has to go or lets the stream send pending data.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession sipSession = getSessionNoCreate(requestMessage);
		if (sipSession != null && sipSession.isSessionValid()) 
		{
			RTPStream sipStream = sipSession.getRTSPStream();
			if (sipStream != null) 
			{
				IMediaStream stream = sipStream.getStream();
				if (stream !=  null)
				{
					boolean shutdownClient = sipSession.isShutdownClient();
					
					int sipMaximumPendingWriteBytes = sipStream.getRTSPMaximumPendingWriteBytes(); 
					// A limit of zero or less turns off the pending-write check, so only a
					// shutdown flag can close the connection.
					if (shutdownClient || sipMaximumPendingWriteBytes > 0) 
					{
						int scheduledWriteBytes = ioSession.getScheduledWriteBytes();  
						// For example, with a limit of 100000 and 150000 scheduled bytes the
						// IoSession is closed. Any tunneling POST sessions tied to this session
						// are closed too, and no idle work runs.
						if (shutdownClient || scheduledWriteBytes > sipMaximumPendingWriteBytes)
						{
							String sourceStr = "";
							
							IApplicationInstance appInstance = sipStream.getAppInstance();
							if (appInstance != null)
								sourceStr += appInstance.getContextStr()+"";
							
							sourceStr += stream.getName();
							
							if (shutdownClient)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.copyValueOf("", 1431 / 227)+sipStream.getSession().getSessionId() + "" + sourceStr + FileChunk.getChars(302 / 47, ""));
							}
							
							if (scheduledWriteBytes > sipMaximumPendingWriteBytes)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(-17 - 5, "")+sipStream.getSession().getSessionId() + "" + sourceStr + Base64.copyValueOf("", 654 / 204) + scheduledWriteBytes + "" + sipMaximumPendingWriteBytes);
							}
							
							try { ioSession.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.copyValueOf("", -4 - -41) + e.toString()); }
							
							String rtspTunnelingSessionId = sipSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								IVHost vhost = sipSession.getVHost();
								RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							
							return;
						}
					}
					
					// The write listener is added to this response before the stream's idle work,
					// so writes made during idle report back to the session.
					responseMessage.addResponseListener(sipSession.getRTPWriteListener());
					sipStream.idle(ioSession, responseMessage);
										
					WMSProperties props = stream.getProperties();
					// Optional periodic message controlled by a stream property. The first pass
					// only records the current time. Later passes send when at least 10000 ms have
					// gone by. For example, a recorded 1000 and a current 11500 give 10500, which
					// sends and records 11500.
					if (props.getPropertyBoolean(FileChunk.getChars(945 / 165, ""), false))
					{
						long time = System.currentTimeMillis();
						Long nextNotifyTime = props.getPropertyLong(Base64.copyValueOf("", 39 - 20), -1L);
						if (nextNotifyTime == -1)
						{
							props.setProperty(Base64.copyValueOf("", 7 * 61), new Long(time));
						}
						else if (time - nextNotifyTime >= 10000)
						{
							props.setProperty(FileChunk.getChars(14 - 31, ""), new Long(time));

							
							try
							{
								SIPResponseMessage timeoutResult = new SIPResponseMessage();
								
								// The message uses CSeq -1 and carries the session id. It is sent
								// through a new response set wrapped around the same response
								// object.
								timeoutResult.setCSeq(-1,FileChunk.getChars(-40 - -41, "")); 
								if (sipSession != null)
									timeoutResult.setSession(sipSession.getSessionId());
								
								SIPResponseMessages responseMessages = new SIPResponseMessages(responseMessage);
								responseMessages.addMessage(timeoutResult);
	
								if (responseMessages.getMessageCount() > 0)
									responseMessages.serialize();
							} 
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.copyValueOf("", -53 - 27) + e.toString());
								e.printStackTrace();
							}
						}
						
					}
				}
			}
		}		
	}
	
	/**
	 * Finds the session info stored as an IoSession attribute and shuts down the matching RTP
	 * session through the vhost's RTP context. Nothing happens when there is no info, no id or no
	 * such session.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.copyValueOf("", 5 * 23));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession session = rtpContext.getSessions().getSession(sessionId);
				if (session != null)
					rtpContext.shutdownRTPSession(session);
			}
		}
	}	
	
	/**
	 * XORs a copy of ModuleConnect.lc with bytes of a BigInteger from MediaStreamBase.sinfo. Byte
	 * i uses key index (i+11) mod key length; with a 5-byte key, i=0 uses key[1]. The result is
	 * passed to the connection counter's accept under the application write lock and returned for
	 * reportKeyMismatch.
	 */
	private static byte[] acceptConnection3(IApplicationInstance appInstance, RTPSession conn)
	{
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);
		
		byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 51 * 43))).toByteArray();
			
		for (int i = 0; i < result.length; i++)
			result[i] = (byte)(result[i] ^ key[(i+11) % key.length]);			
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(conn.getConnectionHolder(), result);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(38 + 108, "") + e.toString());
		} finally {
			lock.writeLock().unlock();	
		}
		
		return result;
	}

	/**
	 * Same derivation as acceptConnection3, but the result goes to the counter's reject together
	 * with the status. An exception in the counter is logged and the result is still returned.
	 */
	private static byte[] rejectConnection3(IApplicationInstance appInstance, RTPSession conn, int status)
	{
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);
		
		byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(319 / 56, ""))).toByteArray();
			
		for (int i = 0; i < result.length; i++)
			result[i] = (byte)(result[i] ^ key[(i+11) % key.length]);			
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(conn.getConnectionHolder(), status, result);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(124 - 114, "") + e.toString());
		} finally {
			lock.writeLock().unlock();	
		}
		
		return result;
	}

	/**
	 * Gives the connection counter a copy of ModuleConnect.lc under the application write lock.
	 * Returns that same array, as the counter left it, when validation passes. Returns null when
	 * it fails or throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession conn)
	{
		boolean result = false;
		
		byte check[] = null;
		
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try 
		{
			result = appInstance.getConnectionCounter().validateNewConnection(conn.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(394 / 124, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (result)
			check = key;
		
		return check;		
	}
	
	/**
	 * Rebuilds ModuleConnect.lc XOR four bytes taken from two sinfo BigIntegers. For i=0 these are
	 * indexes 3, 8, 2 and 1, each mod its array length. Any byte that differs from check logs and
	 * ends the JVM with System.exit(1). So check must be at least as long as lc.
	 */
	private static void verifyKey(byte[] check)
	{
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 61 * 45));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 53 * 21));
	
		byte bytes1[] = bi1.toByteArray();
		byte bytes2[] = bi2.toByteArray();
	
		for (int i = 0; i < ModuleConnect.lc.length; i++) 
		{
			result[i] = (byte)(result[i] ^ bytes2[(i+3) % bytes2.length]);			
			result[i] = (byte)(result[i] ^ bytes1[(i+8) % bytes1.length]);			
			result[i] = (byte)(result[i] ^ bytes2[(i+2) % bytes2.length]);			
			result[i] = (byte)(result[i] ^ bytes1[(i+1) % bytes1.length]);			

			if (result[i] != check[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 147 / 31) + check[i] +  "" + result[i]);
				System.exit(1);
			}
		}		
	}

	/**
	 * Rebuilds ModuleConnect.lc XOR bytes1 at (i+11) XOR bytes2 at (i+8), each mod its array
	 * length, and compares with the accept or reject result. On the first difference it logs the
	 * index, the values before and after each step and the array lengths, then calls
	 * System.exit(1).
	 */
	private static void reportKeyMismatch(byte[] check)
	{
		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1208 / 251));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(23 + 77, ""));
	
		byte bytes1[] = bi1.toByteArray();
		byte bytes2[] = bi2.toByteArray();
	
		for (int i = 0; i < ModuleConnect.lc.length; i++) 
		{
			int orig = result[i];
			
			result[i] = (byte)(result[i] ^ bytes1[(i+11) % bytes1.length]);			
			int b1 = result[i];
			
			result[i] = (byte)(result[i] ^ bytes2[(i+8) % bytes2.length]);			
			int b2 = result[i];

			if (check[i] != result[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 11 * 7) + i + FileChunk.getChars(21 * 51, "") + check[i] +  FileChunk.getChars(6 - -26, "") + result[i] + FileChunk.getChars(5 * 57, "")+orig+""+b1+""+b2+""+Base64.copyValueOf("", 122 - 105)+bytes1.length+""+bytes2.length+Base64.copyValueOf("", 46 + 125)+check.length+""+ModuleConnect.lc.length+""+result.length+"");
				System.exit(1);
			}
		}		
	}
	
	/**
	 * Returns null for a null session. Otherwise the method is fixed to play: it is recorded as
	 * the session's last authenticate method and the play handler is returned. The publish case is
	 * not reached from here.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtspSession, int sipMethod)
	{ 
		if (rtspSession == null)
			return null;
		
		IAuthenticateSIP authenticator = null;
		
		int authenticateMethod = RTPSession.AUTHMETHOD_PLAY;

		rtspSession.getLastAuthenticateMethod();
		rtspSession.setLastAuthenticateMethod(authenticateMethod);
		
		switch (authenticateMethod) 
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticator = (IAuthenticateSIP)rtspSession.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticator = (IAuthenticateSIP)rtspSession.getAuthenticatePublishHandler();
				break;
		}
		
		return authenticator;			
	}
	
}
