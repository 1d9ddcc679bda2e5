/*
 * Holds the settings every UDP transport needs and passes socket address bookkeeping and locking
 * on to the RTPContext. A new transport can take over another's context, logging prefix, time to
 * live and multicast interface through copyContext. getSocketLock, acquireSocketAddress and
 * releaseSocketAddress dereference rtpContext, so setRTPContext must be called before any of them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

// context shared by the UDP transports: the RTP context of the vhost, logging prefix and multicast settings
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Multicast time to live used until setTimeToLive changes it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	/**
	 * Only references are assigned, so both transports end up sharing the same RTPContext and
	 * therefore the same socket lock.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	// received messages are handed to the handler thread pool of the vhost; without a context they are handled in place
	protected Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		// The pool is looked up on every call, so a vhost that the context gets later takes effect
		// without another setter.
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress bindAddress)
	{
		return rtpContext.acquireSocketAddress(bindAddress);
	}

	protected boolean releaseSocketAddress(SocketAddress bindAddress)
	{
		return rtpContext.releaseSocketAddress(bindAddress);
	}

	// transports that keep packet counts per bound address override these
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}
}
