/*
 * Holds the mutable state of one connection for its whole life. The HTTP head fields are set while
 * a head is read and reset by resetHeader, except that a chunked body keeps its content state
 * until setChunkedMsgDone(true) is called. The inHandler count and messageQueue keep messages that
 * arrive while a handler runs and carry no lock of their own, while the HTTP session set, the RTP
 * interleave map and the pending request each have their own lock. Byte slices of incomplete
 * messages wait in the leftover list until it is cleared.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// state of one server connection: protocol, HTTP request head, handler queue, RTSP/RTP and HTTP streaming sessions
public class RtmpSessionInfo
{
	/**
	 * Start value of rtspRequestTimeout for every session, kept until setRTSPRequestTimeout
	 * changes it.
	 */
	public static final int DEFAULT_RTSP_REQUEST_TIMEOUT = 12000;

	private boolean ssl = false;
	private String ipAddress = null;
	private String localIpAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private VHost vhost = null;

	private int protocol = 0;
	/**
	 * Stays -1 until setClientId assigns an id.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;

	// HTTP request head of the current message
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	// messages that came while the handler was busy
	private int inHandler = 0;
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private boolean closeOnIdle = false;
	/**
	 * Stays -1 until the first setLastBytesToWriteBytes call; its partner lastBytesToWriteTimecode
	 * starts at 0.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = 0;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = DEFAULT_RTSP_REQUEST_TIMEOUT;
	/**
	 * Keyed by interleaved channel number; putting a handler on a channel replaces any handler
	 * already on it.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	/**
	 * Guarded by this object's monitor through the synchronized accessors below.
	 */
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Kept in the order added; getLeftovers returns this list itself, so changes made through the
	 * returned list change the session's leftovers.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * Setting any length, even 0, marks the head as read; only resetHeader clears gotHeader again.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// bytes of the whole request: head and body
	public int getReqSize()
	{
		// A 120 byte head with a 300 byte body gives 420.
		return headerLength + contentLength;
	}

	// the next message starts with a new head; a chunked body goes on until its last chunk
	public void resetHeader()
	{
		// Inside a chunked body only the head length drops to 0; gotHeader, contentLength and
		// chunkedInfo stay, so inChunkedMessage keeps returning true.
		if (chunkedInfo != null && !chunkedMsgDone)
		{
			headerLength = 0;
			return;
		}
		// With no chunked body, or after setChunkedMsgDone(true), every head field and the chunked
		// state return to their start values; path, method and the other header strings are kept.
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	/**
	 * A new chunked body always starts as not done, even if the previous one was marked done;
	 * passing null ends chunked state.
	 */
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public boolean inChunkedMessage()
	{
		// False whenever no chunked info is set, whatever chunkedMsgDone holds.
		return chunkedInfo != null && !chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	/**
	 * The count has no lock of its own; callers that change it from several threads must hold one.
	 */
	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		// Kept in arrival order; getFirstMessageQueue takes them from the front.
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		// Returns null on an empty queue instead of throwing, as removeFirst alone would.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		// Adding the same session twice keeps a single entry, since a HashSet holds no duplicates.
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			// Returns a copy made under the lock, so callers can walk it while other threads add
			// sessions.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// The channel is boxed, and HashMap compares keys with equals, so any Integer of the
			// same value finds this handler.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Null when no handler is registered for the channel.
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Reading and clearing under one lock means two callers can never both take the same pending
	 * request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}
}
