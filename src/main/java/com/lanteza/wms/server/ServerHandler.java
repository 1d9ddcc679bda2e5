/*
 * Adapts MINA session events (create, open, message, idle, exception, close) into request/response
 * exchanges for one virtual host and one host port, routing each by the protocol number held in
 * the session's RtmpSessionInfo. sessionCreated attaches that RtmpSessionInfo, and every later
 * callback reads it back from the session attributes. messageReceived and sessionIdle let only one
 * thread at a time run handleMessage or handleIdle for a given session; events that arrive
 * meanwhile are queued, with null standing for an idle event. Both paths end in
 * dispatchAndRespond, which calls the protocol adapter, writes the response, and then closes the
 * session or queues another idle event when the response asks for it. The ServerHandler instance
 * holds counters and logging flags shared by all of its sessions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class ServerHandler extends IoHandlerAdapter
{
	final static public String WMSSESSIONINFO = "";

	private String vhostName = Base64.copyValueOf("", 924 / 225);
	/**
	 * Passed to every RtmpSessionInfo and RtmpRequestMessage this handler creates.
	 */
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler; handleMessage counts incoming content lengths and
	 * dispatchAndRespond counts outgoing ones.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated from the singleton lookup and read by dispatchAndRespond, so it holds
	 * the VHost of the most recently created session.
	 */
	private IVHost vHost = null;
	/**
	 * The three flags keep these defaults unless the constructor finds the VHost and reads its
	 * properties.
	 */
	private boolean showAccessErrors = false;
	private boolean logDenied = false;
	private boolean debugLogging = false;

	/**
	 * Parses keyPred in radix intervalTime, RC4-decrypts the bytes that follow the leading zero
	 * bytes and one further byte, drops the last byte, and returns the result as a signed
	 * BigInteger. The parsed magnitude must fit in 15 bytes, or the arraycopy into bi0 throws.
	 */
	public static BigInteger sDecode2(String keyPred, int intervalTime) {
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		keyPred = keyPred.replace("", "");
		while (keyPred.startsWith("")){
			keyPred = keyPred.substring(1);
		}

		BigInteger bi = new BigInteger(keyPred, intervalTime);
		byte[] b = bi.toByteArray();
		byte[] bi0 = new byte[15];
		// Right-aligns the bytes in the 15-byte buffer; for example, a 13-byte value is copied to
		// offset 2, leaving d[0] and d[1] zero.
		System.arraycopy(b, 0, bi0, bi0.length - b.length, b.length);

		byte[] d = bi0;

		// Finds the first non-zero byte; continuing the example, skip stops at 2 and the increment
		// below moves it to 3, so that byte itself is never decrypted.
		int skip = 0;
		for (; skip < d.length; skip++)
		{
			if (d[skip] != 0) break;
		}
		skip++;

		class Rc4Cipher
		{
			/**
			 * Cipher state: the 256-byte permutation and the two indices, which persist across
			 * crypt calls so that each call continues the keystream where the last call stopped.
			 */
			private byte[] s = new byte[256];
			private int i = 0;
			private int j = 0;

			public void setKey(byte nKey[], int nOff, int nLen)
			{
				// Key scheduling: start from the identity permutation, then swap entries using a
				// running index driven by the repeated key bytes.
				for (int i = 0; i < 256; i++)
					s[i] = (byte) i;

				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					// Key bytes are added as signed values, but masking with 0xFF on the next line
					// gives the same index modulo 256 as unsigned addition.
					j = j + (s[i] & 0xFF) + nKey[nOff + (i % nLen)];
					j = j & 0xFF;

					byte t = s[j];
					s[j] = s[i];
					s[i] = t;
				}
			}

			/**
			 * Generates one keystream byte per data byte and XORs it in place; the do-while always
			 * processes at least one byte, so nLen must be at least 1.
			 */
			public void crypt(byte nData[], int nOff, int nLen)
			{
				int nEnd = nOff + nLen;

				do
				{
					i++;
					i = i & 0xFF;
					j = (j + (s[i] & 0xFF));
					j = j & 0xFF;

					byte t = s[j];
					s[j] = s[i];
					s[i] = t;

					byte nByte = nData[nOff];
					nByte = (byte) (nByte ^ s[(s[i] & 0xFF) + (s[j] & 0xFF) & 0xFF]);
					nData[nOff] = nByte;
				}
				while (++nOff < nEnd);
			}
		}

		Rc4Cipher rc4 = new Rc4Cipher();

		// Both byte arrays come from hex strings produced by the helper calls.
		byte[] a = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] c = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		rc4.setKey(c, 0, c.length);
		// Encrypting a first advances the keystream by a.length bytes, so d is processed with the
		// keystream that follows; swapping these two calls changes the output.
		rc4.crypt(a, 0, a.length);
		rc4.crypt(d, skip, d.length - skip);

		// Drops the final byte of the 15; new BigInteger(e) reads the remaining 14 as two's
		// complement, so a set top bit yields a negative value.
		byte[] e = new byte[d.length - 1];
		System.arraycopy(d, 0, e, 0, e.length);

		bi = new BigInteger(e);

		return bi;
	}

	/**
	 * Removes characters from input and parses the rest as an int in the given radix; a malformed
	 * or out-of-range result throws NumberFormatException.
	 */
	public static int dDecode(String input, int radix)
	{
		input = input.replace("", "");
		input = input.replace("", "");
		input = input.replace("", "");
		input = input.replace("", "");
		input = input.replace("", "");
		input = input.replace("", "");
		input = input.replace("", "");
		return java.lang.Integer.parseInt(input, radix);
	}

	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		super();

		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;

		// With no VHost for this name, the logging flags keep their false defaults.
		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			showAccessErrors = vhost.getProperties().getPropertyBoolean(Base64.copyValueOf("", -22 - 52), showAccessErrors);
			logDenied = vhost.getProperties().getPropertyBoolean(FileChunk.getChars(29 - 31, ""), logDenied);
			debugLogging = vhost.getProperties().getPropertyBoolean(FileChunk.getChars(608 / 149, ""), debugLogging);
			// A debug-enabled logger for this class turns on debugLogging regardless of the
			// property value.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled()) debugLogging = true;
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(22 - 33, "") + vhostName + "" + hostPort.toString() + FileChunk.getChars(-27 - 11, "") + debugLogging);
			if (showAccessErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(-37 - 45, "") + vhostName + "" + hostPort.toString() + FileChunk.getChars(428 / 82, "") + showAccessErrors);
			if (logDenied)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(87 + 1, "") + vhostName + "" + hostPort.toString() + Base64.copyValueOf("", 41 * 41) + logDenied);
		}
	}

	/**
	 * Lets callers read this handler's shared message counters.
	 */
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * For an open protocol-1 session, dispatches a close request first so the adapter can release
	 * the client; then every session is removed from the VHost and, for protocols 34, 38, 39 and
	 * 40, the matching adapter also drops its session state.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(-47 - 3, ""));
		// Assumes sessionCreated attached the session info; without it this line throws
		// NullPointerException.
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage rxstream = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
			req.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			req.setClientId(sessionInfo.getClientId());

			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(31 + 51, ""));
			dispatchAndRespond(session, sessionInfo, req, rxstream);
		}

		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);

		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhost, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhost, session);
		}
	}

	/**
	 * Records the remote and local IP addresses on the session info; failures are logged rather
	 * than rethrown, so the session stays open with the default address strings.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 85 + 3));
			String ipAddress = FileChunk.getChars(39 * 59, "");
			String localIpAddress = Base64.copyValueOf("", 6 + 69);

			SocketAddress sockAddr = session.getRemoteAddress();
			if (sockAddr instanceof InetSocketAddress)
			{
				ipAddress = ((InetSocketAddress) sockAddr).getAddress().toString();
				ipAddress = ipAddress.replace("", "");
			}

			sockAddr = session.getLocalAddress();
			if (sockAddr instanceof InetSocketAddress)
			{
				localIpAddress = ((InetSocketAddress) sockAddr).getAddress().toString();
				localIpAddress = localIpAddress.replace("", "");
			}

			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.copyValueOf("", 17 - 20) + ex.toString());
		}
	}

	/**
	 * Runs before any other callback for the session and attaches the RtmpSessionInfo that every
	 * later handler method casts and uses.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, Base64.copyValueOf("", 41 * 11));
		session.setAttribute(Base64.copyValueOf("", 17 * 19), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);

		vhost.addSession(session);
		// Caches the VHost in the shared field that dispatchAndRespond copies into each request.
		vHost = vhost;
	}

	/**
	 * Called only by the single active runner of a session; on the first message of a session that
	 * is neither open nor closed, it performs the open sequence before dispatching the message
	 * itself.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		int protocol = sessionInfo.getProtocol();

		// The idle timer starts with the first message: MINA counts the time in seconds, so
		// protocol 1 sees an idle event after 1 second without traffic and every other protocol
		// after 10.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}

		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String decodekey = (String) MediaStreamBase.sinfo.get("");
			BigInteger encodedKey = (BigInteger) MediaStreamBase.sinfo.get("");
			String loader = RTMPRequestAdapter.fS(encodedKey.toByteArray(), decodekey);
			// exit when the current date lies outside the range given in the decoded key
			if (loader.indexOf(FileChunk.getChars(70 + 25, "")) >= 0){
				int e1 = 0;
				int e2 = 0;
				// Each entry is split into a key and a value, and a matching value into two parts,
				// which become the bounds e1 and e2; when no entry matches, both bounds stay 0.
				String[] expires = loader.split(Base64.copyValueOf("", 315 / 50));
				for(int i = 0; i<expires.length; i++){
					String[] a = expires[i].split(Base64.copyValueOf("", -62 - 35));
					if (a.length == 2 && a[0].equals("")){
						String[] t = a[1].split(FileChunk.getChars(114 + 54, ""));
						if (t.length == 2){
							e1 = Integer.parseInt(FileChunk.getChars(64 + 32, "") + t[0]);
							e2 = Integer.parseInt(Base64.copyValueOf("", 45 * 19)  + t[1]);
						}
					}
				}
				// The current date is formatted and parsed as an int so that it can be compared
				// numerically with e1 and e2.
				int cdate = java.lang.Integer.parseInt(FastDateFormat.getInstance(FileChunk.getChars(31 * 19, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
				if (cdate < e1 || cdate > e2){
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
				boolean cinv = ApplicationUtils.isGood();
				if ( !cinv )
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			if (protocol == 1)
			{
				RtmpResponseMessage sxstream = new RtmpResponseMessage(vhostName);
				// Protocol 1 opens through an explicit open request with clientId -1; the
				// adapter's response carries the new client id.
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				req.setType(RtmpRequestMessage.REQTYPE_OPEN);
				req.setClientId(-1);

				dispatchAndRespond(session, sessionInfo, req, sxstream);

				RtmpRequestMessage rxstream = (RtmpRequestMessage) message;

				int clientId = sxstream.getClientId();
				sessionInfo.setClientId(clientId);
				// The id is stored on both the session info and the incoming message, so later
				// messages and the close request in sessionClosed reuse it.
				rxstream.setClientId(clientId);

				VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
				client = (Client) vhost.getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);
					ClientWriteListener clientListener = client.getWriteListener();
					// Registers the client's write listener on the session so that it is notified
					// of writes to this session.
					WriteListenerFilter.addWriteListener(session, clientListener);
				}
			}

			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			vhost.notifySessionOpen(session, protocol, client);
			// Marking the session open here means this block runs only once per session.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage rxstream = (RtmpRequestMessage) message;
		RtmpResponseMessage sxstream = new RtmpResponseMessage(vhostName);

		rxstream.setVHostName(vhostName);

		if (protocol == 1)
			rxstream.setClientId(sessionInfo.getClientId());

		sxstream.setProtocolStr(rxstream.getProtocolStr());

		// Counts the declared content length of every incoming message, including the first.
		ioPerformanceCounter.incrementMessagesIn(rxstream.getContentLength());

		dispatchAndRespond(session, sessionInfo, rxstream, sxstream);
	}

	/**
	 * Sends an idle request carrying the milliseconds since the last read for open sessions of
	 * protocols 1, 34, 37, 38 and 40. Any other protocol, including 3, 32 and 33, closes the
	 * session on its first idle event.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();

		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage xstream = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				req.setType(RtmpRequestMessage.REQTYPE_IDLE);
				req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				req.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo, req, xstream);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage xstream = new RtmpResponseMessage(vhostName);
				// Protocols 34 and 38 share this branch: the request is built as 34 and then given
				// the session's actual protocol.
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
				req.setProtocol(protocol);
				req.setType(RtmpRequestMessage.REQTYPE_IDLE);
				req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, req, xstream);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage xstream = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 40, secure);
				req.setProtocol(protocol);
				req.setType(RtmpRequestMessage.REQTYPE_IDLE);
				req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, req, xstream);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage xstream = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
				req.setType(RtmpRequestMessage.REQTYPE_IDLE);
				req.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, req, xstream);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -66 - 46) + protocol);
			session.close();
		}

	}

	/**
	 * Only the first thread to find inHandler at zero runs the handlers; threads arriving
	 * meanwhile enqueue their message and return at once. The runner then drains the queue, where
	 * null entries are idle events.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(9 * 9, ""));

		Object m = message;
		synchronized(session){
			int state = sessionInfo.getInHandler();
			if (state > 0){
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		do
		{
			try
			{
				if (m == null)
					handleIdle(sessionInfo, session);
				else
					handleMessage(sessionInfo, session, m);
			}
			catch (RuntimeException e)
			{
				// On a runtime exception the counter is released before rethrowing, so later
				// events can still run the handlers.
				synchronized(session){
					sessionInfo.decInHandler();
				}
				throw e;
			}

			synchronized(session){
				boolean wasidle = (m==null);
				// The queue is read and the counter released under the same lock that enqueuers
				// take, so a message enqueued after the runner decides to stop is not left behind
				// with the counter still held.
				if (!sessionInfo.isMessageQueueEmpty())
				{
					m = sessionInfo.getFirstMessageQueue();
					// consecutive idle events are collapsed into one
					if (m != null || !wasidle)
						continue;
				}
				sessionInfo.decInHandler();
				break;
			}
		}
		while (true);
	}

	/**
	 * Same single-runner loop as messageReceived, but it starts with an idle event; while another
	 * thread is handling the session the idle event is queued as null.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 21 * 7));

		synchronized(session){
			int state = sessionInfo.getInHandler();
			if (state > 0){
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object m = null;
		do
		{
			try
			{
				if (m == null)
					handleIdle(sessionInfo, session);
				else
					handleMessage(sessionInfo, session, m);
			}
			catch (RuntimeException e)
			{
				synchronized(session){
					sessionInfo.decInHandler();
				}
				throw e;
			}

			synchronized(session){
				boolean wasidle = (m==null);
				if (!sessionInfo.isMessageQueueEmpty())
				{
					m = sessionInfo.getFirstMessageQueue();
					// consecutive idle events are collapsed into one
					if (m != null || !wasidle)
						continue;
				}
				sessionInfo.decInHandler();
				break;
			}
		}
		while (true);
	}

	/**
	 * With logDenied set, a connection reset is only logged and no close request is sent.
	 * Otherwise an open protocol-1 session gets a close request, and protocol 3 is closed unless
	 * showAccessErrors is set and the error is a reset, which is logged instead.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String errorStr = cause.toString();
		if (errorStr == null)
			errorStr = FileChunk.getChars(32 + 54, "");
		
		boolean isConnRst = isConnectionReset(errorStr);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(70 - 64, ""));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (debugLogging) logger.info(Base64.copyValueOf("", 309 / 80) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.copyValueOf("", 9 * 57) + errorStr);

		if (logDenied && isConnRst)
		{
			logger.info(Base64.copyValueOf("", 1664 / 247) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.copyValueOf("", 13 * 17) + errorStr);
			return;
		}

		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage sxstream = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
			req.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			req.setClientId(sessionInfo.getClientId());
			dispatchAndRespond(session, sessionInfo, req, sxstream);
		}

		if (protocol == 3)
		{
			if (showAccessErrors && isConnRst){
				logger.info(FileChunk.getChars(57 - 44, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.copyValueOf("", 881 / 188) + errorStr);
			
			}
			else{
				logger.debug(FileChunk.getChars(336 / 106, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.copyValueOf("", 554 / 107) + errorStr);
				session.close();
			}
		}
	}
	
	/**
	 * True only when the error text contains both substrings.
	 */
	private final boolean isConnectionReset(String errorStr)
	{
		return (errorStr.indexOf(FileChunk.getChars(109 - 55, "")) >= 0 && errorStr.indexOf(Base64.copyValueOf("", -30 - 63)) >= 0);
	}

	/**
	 * Stamps the request with the VHost and host port, lets the adapter for the session's protocol
	 * fill the response, then writes it. Protocols 1, 3, 16 and 17 fall to the default RTMP
	 * adapter.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage rxstream, RtmpResponseMessage sxstream)
	{
		rxstream.setVHost(vHost);
		rxstream.setHostPort(hostPort);

		switch (sessionInfo.getProtocol())
		{
		case 32:
			HTTPRequestAdapter.service(rxstream, sxstream);
			break;
		case 33:
			HTTPRequestAdapter.service(rxstream, sxstream);
			break;
		case 34:
			RTSPRequestAdapter.service(session, rxstream, sxstream);
			break;
		case 38:
			RTSPRequestAdapter.service(session, rxstream, sxstream);
			break;
		case 39:
			RTSPRequestAdapter.service(session, rxstream, sxstream);
			break;
		default:
		{
			RTMPRequestAdapter.service(rxstream, sxstream);
		}
			break;
		case 37:
		{
			// Protocol 37 is serviced only when an HTTP streamer adapter is attached to the
			// session; otherwise the response stays empty.
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, rxstream, sxstream);
		}
			break;
		case 40:
			SIPRequestAdapter.service(session, rxstream, sxstream);
			break;
		}

		int protocol = sessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 write a response even when it is empty; the others,
		// including 34 and 40, write only when the content length is above zero.
		if (sxstream.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			sxstream.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(sxstream.getContentLength());

			switch (protocol)
			{
			case 40:
			{
				for (ByteBuffer buffer : sxstream.getBodyList())
				{
					session.write(buffer);
				}
				break;
			}
			case 1:
			case 16:
			case 17:
			{
				// Over SSL the whole body goes out in one write; otherwise each buffer is written
				// separately.
				if (sessionInfo.isSSL())
				{
					session.write(sxstream.getBody());
				}
				else
				{
					for (ByteBuffer buffer : sxstream.getBodyList())
						session.write(buffer);
				}
				break;
			}
			case 39:
			{
				// Protocol 39 answers on the paired tunneling session; with none found, the
				// response is dropped.
				IoSession rsession = RTSPTunnelingSession.getResponseSession(vHost, session);
				if (rsession != null)
				{
					for (ByteBuffer buffer : sxstream.getBodyList())
					{
						rsession.write(buffer);
					}
				}
			}
				break;
			case 38:
			{
				for (ByteBuffer buffer : sxstream.getBodyList())
				{
					session.write(buffer);
				}
			}
				break;
			case 37:
			{
				if (sxstream.isResponseValid())
					session.write(sxstream);
			}
				break;
			case 34:
			{
				for (ByteBuffer buffer : sxstream.getBodyList())
				{
					session.write(buffer);
				}
			}
				break;
			case 3:
			case 32:
			case 33:
			{
				int clientId = rxstream.getClientId();
				// A positive client id links the client's write listener to this session before
				// the response is written.
				if (clientId > 0)
				{
					VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
					if (vhost != null)
					{
						Client client = (Client) vhost.getClient(clientId);
						if (client != null)
						{
							ClientWriteListener clientListener = client.getWriteListener();
							if (clientListener != null)
							{
								WriteListenerFilter.addWriteListener(session, clientListener);
							}
						}
					}
				}

				sxstream.setClientId(clientId);
				IoFuture writeFuture = session.write(sxstream);
				if (writeFuture != null)
				{
					if (protocol == 3)
					{
						// Protocol 3 blocks until this write completes, so the next queued event
						// is not handled before the response is sent.
						writeFuture.join();
					}
				}
			}
				break;
			}

			sxstream.notifyResponseStop();
			// Clearing the body after writing frees the buffers.
			sxstream.clearBody();
		}

		if (sxstream.isDidClose())
		{
			// Marks the session closed with no client, so handleMessage will not run its open
			// sequence again for it.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);

			// close the session and forget the rest
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(50 - -25, ""));
			session.close();
		}

		if (sxstream.isImmediateIdle())
		{
			// force an idle event into the queue
			synchronized (session)
			{
				// The caller's drain loop still holds the handler, so it takes this null as the
				// next idle event and runs handleIdle straight away.
				sessionInfo.addMessageQueue(null);
			}
		}
	}

}
