/*
 * Records which shared acceptor and index an incoming unicast binding belongs to, together with
 * its handler. The local address is taken from the handler, not from the acceptor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one address bound on a shared datagram acceptor of UnicastIncoming
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		// Dereferences handlerAdapter, so a connection built with a null handler throws
		// NullPointerException here.
		return handlerAdapter.getLocalAddress();
	}
}
