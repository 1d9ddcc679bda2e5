/*
 * Pairs a MINA DatagramAcceptor, whose IO runs on the executor of the vhost's transport thread
 * pool, with one ExpiringSessionRecycler that every address bound through this acceptor can share.
 * newInstance sets the acceptor; an instance built with new has none.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// a MINA datagram acceptor of a vhost with the session recycler its bindings share
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
