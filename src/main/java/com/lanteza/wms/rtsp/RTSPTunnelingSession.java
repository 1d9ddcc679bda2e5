/*
 * Joins several network connections into one RTSP conversation. Request connections deliver Base64
 * text, and each one gets its own RequestSession with a leftover buffer. handleMessage joins
 * buffered and new text, decodes whole 4-character groups, and checks for one complete RTSP
 * message. It then hands that message to RTSPRequestAdapter on the single responseSession. Until
 * setResponseSession is called, incoming data is dropped, though the request connection is still
 * registered. All mutable state is guarded by one lock object.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Exposed through getLock so the static getResponseSession can synchronize on the same
	 * monitor.
	 */
	private Object lock = new Object();

	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	/**
	 * Set from the session info after the first dispatched request that yields an id.
	 * closeSessionGET uses it to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	/**
	 * Connection that decoded requests are dispatched on. It is null until set, and null again
	 * after closeSessionGET or shutdown.
	 */
	private IoSession responseSession = null;
	/**
	 * Per-connection decoding state, keyed by the request IoSession.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Holds -1 until closeSessionGET detaches the response session, then the
	 * System.currentTimeMillis value of that moment.
	 */
	private long closeTime = -1;

	/**
	 * Follows the chain from session attribute to tunneling id to the RTPContext's tunnel to that
	 * tunnel's response session. Returns null if any link is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession ret = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("",
				124 - 103));
		if (rtmpSessionInfo != null)
		{
			String tsid = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tsid != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tsid);

				if (tunnelingSession != null)
				{
					synchronized (tunnelingSession.getLock())
					{
						ret = tunnelingSession.getResponseSession();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Builds a tunnel key from the peer address and one header value of the request body. Returns
	 * null when the body has no parsable header or lacks that header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage req)
	{
		// Default address text, used when the remote address is not an InetSocketAddress.
		String addressString = Base64.copyValueOf("", 37 - -31);

		SocketAddress s = session.getRemoteAddress();
		if (s instanceof InetSocketAddress)
		{
			InetSocketAddress sa = (InetSocketAddress) s;
			InetAddress inetAddress = sa.getAddress();
			addressString = inetAddress.toString().replace("", "");
		}

		String sessionId = null;

		byte[] bytes = req.getBody().array();
		if (bytes != null)
		{
			int[] offsets = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
			if (offsets != null)
			{
				// offsets[0] is the header length; the full header map is parsed only when it is
				// positive.
				int headerLength = offsets[0];
				if (headerLength > 0)
				{
					Map<String, String> headerHash = RTSPRequestMessage.fullParseHeader(bytes, 0, headerLength);
					if(headerHash!=null)
					{
						String value = headerHash.get(FileChunk.getChars(61 - 62, ""));
						if(value!=null)
							sessionId = value;
					}
				}
			}
		}

		if (sessionId == null)
			return null;

		return addressString + "" + sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = sessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",
				41 * 7)
				+ tunnelingSessionId + "");
		synchronized (lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return tunnelingSessionId;
		}
	}

	public void handleMessage(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res, boolean addToQueue)
	{
		synchronized (lock)
		{
			// The first message on a connection registers its RequestSession. It stays until
			// closeSessionPOST or shutdown removes it.
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);

				WMSLoggerFactory.getLogger(null).info(
						FileChunk.getChars(-41 - -7, "") + tunnelingSessionId
								+ "");
			}

			// With no response session, the data is discarded rather than buffered.
			if (responseSession == null)
				return;

			byte[] bytes = req.getBody().array();
			int contentLength = req.getContentLength();
			int contentStart = 0;

			// When addToQueue is set, the body begins with a header that is skipped. For example,
			// contentLength 120 with a 40-byte header gives contentStart 40 and contentLength 80.
			if (addToQueue)
			{
				int[] offsets = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
				if (offsets != null)
				{
					contentStart = offsets[0];
					contentLength -= contentStart;
				}
			}

			// Clamps to the bytes actually present. With bytes.length 100, contentStart 40 and
			// contentLength 80, the length becomes 60.
			if (contentLength > bytes.length - contentStart)
				contentLength = bytes.length - contentStart;

			if (contentLength < 0)
				return;

			// Prepends characters left over from the previous call, so a Base64 group split across
			// two messages is rejoined. For example, 3 pending plus 10 new gives 13 characters
			// starting at 0.
			if (requestSession.pendingBytes != null)
			{
				byte[] newbytes = new byte[contentLength + requestSession.pendingBytes.length];
				int n = 0;
				System.arraycopy(requestSession.pendingBytes, 0, newbytes, n, requestSession.pendingBytes.length);
				n += requestSession.pendingBytes.length;

				System.arraycopy(bytes, contentStart, newbytes, n, contentLength);
				n += contentLength;

				bytes = newbytes;
				contentStart = 0;
				contentLength = n;

				requestSession.pendingBytes = null;
			}

			if (contentLength <= 0)
				return;
			// Only whole 4-character groups are decoded: 13 characters give decodeLength 12.
			int decodeLength = contentLength - (contentLength % 4);
			if (decodeLength <= 0)
				return;

			byte[] decodedBytes = null;
			try
			{
				// A decode failure is logged and leaves decodedBytes null, so the method returns.
				decodedBytes = Base64.decode(new String(bytes, contentStart, decodeLength));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(
						FileChunk.getChars(22 - 50, "")
								+ tunnelingSessionId
								+ FileChunk.getChars(59 * 55, "") + e.toString());
			}

			if (decodedBytes == null)
				return;

			int decodedLen = decodedBytes.length;

			boolean moreData = false;
			// offsets[0] + offsets[1] is the header plus body length of one message. moreData is
			// true only when the decoded bytes hold at least that much, and decodedLen is cut to
			// that one message.
			int[] offsets = RTSPRequestMessage.quickParseHeader(decodedBytes, 0, decodedLen);
			if (offsets != null && decodedLen >= (offsets[0] + offsets[1]))
			{
				moreData = true;
				decodedLen = offsets[0] + offsets[1];
			}

			// The message is incomplete, so all contentLength characters, including any prepended
			// leftovers, are kept for the next call.
			if (!moreData)
			{
				System.out.println(Base64.copyValueOf("",
						1406 / 231)
						+ contentLength);
				requestSession.pendingBytes = new byte[contentLength];
				System.arraycopy(bytes, contentStart, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
			}
			else
			{
				// Turns the consumed decoded bytes back into a Base64 character count, at 4
				// characters per 3 bytes, with a partial group rounded up. For example, decodedLen
				// 50 gives 16*4 + 4 = 68. Characters beyond that count become pending.
				int bytesRead = (decodedLen / 3) << 2;
				if ((decodedLen % 3) > 0)
				{
					bytesRead += 4;
				}
				if (bytesRead < contentLength)
				{
					requestSession.pendingBytes = new byte[contentLength - bytesRead];
					System.arraycopy(bytes, contentStart + bytesRead, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
				}

				try
				{
					IVHost vhost = rtpContext.getVHost();
					// The request is built with the response connection's session info and
					// dispatched on responseSession, so the reply goes out there and not on the
					// request connection.
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(FileChunk.getChars(-17 - -22, ""));
					RtmpRequestMessage rtmpReq = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), 34, false);
					rtmpReq.setVHost(vhost);
					rtmpReq.setBody(ByteBuffer.wrap(decodedBytes, 0, decodedLen));
					RTSPRequestAdapter.decodeMessage(responseSession, rtmpReq, res);

					String newRTSPSessionId = rtmpSessionInfo.getRTSPSessionId();
					// Only the first id seen is kept; later ids are ignored.
					if (rtspSessionId == null && newRTSPSessionId != null)
					{
						rtspSessionId = newRTSPSessionId;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(
							Base64.copyValueOf("",
									43 * 5)
									+ tunnelingSessionId
									+ FileChunk.getChars(39 * 49, "") + e.toString());
				}
			}
		}
	}

	public void handleIdle(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{	
		synchronized (lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, req, res);
		}
	}

	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only if session is the current response session. The RTP session is looked up under the
	 * lock but shut down after releasing it. The final log reports whether a detach happened.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean closed = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
		synchronized (lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}

				responseSession = null;

				closeTime = System.currentTimeMillis();
				closed = true;
			}
		}

		try
		{
			if (sessions != null && rtpSession != null)
			{
				// Only a still-connected RTP session is shut down, and any failure is logged
				// rather than thrown.
				if (rtpSession.isConnected())
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(
					FileChunk.getChars(1 + 15, "") + tunnelingSessionId
							+ FileChunk.getChars(650 / 102, "") + e.toString());
		}
		WMSLoggerFactory.getLogger(null).info(
				FileChunk.getChars(-27 - -18, "") + tunnelingSessionId
						+ FileChunk.getChars(120 - 64, "") + closed);
	}

	/**
	 * Only drops the bookkeeping for the connection and does not close it. The log reports whether
	 * an entry existed.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession closedSession = null;
		synchronized (lock)
		{
			closedSession = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(
				Base64.copyValueOf("",
						127 / 32) + tunnelingSessionId
						+ Base64.copyValueOf("", -46 - -36) + (closedSession != null));
	}

	/**
	 * Copies the sessions under the lock and closes them after releasing it. A failure on one
	 * connection is logged and the loop continues; the map entries are not removed here.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closedSessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			closedSessions.addAll(requestSessions.values());
		}

		for (RequestSession requestSession : closedSessions)
		{
			try
			{
				requestSession.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(
						Base64.copyValueOf("",
								17 * 25) + tunnelingSessionId + Base64.copyValueOf("", 29 + 12)
								+ e.toString());
			}
		}
	}

	/**
	 * Drops all connection references without closing them or shutting down any RTP session.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(
				FileChunk.getChars(27 * 9, "") + tunnelingSessionId
						+ "");
	}

	class RequestSession
	{
		IoSession session = null;
		/**
		 * Base64 characters received but not yet consumed; null when nothing is pending.
		 */
		byte[] pendingBytes = null;

		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
}
