/*
 * Pairs a MINA DatagramConnector, whose IO runs on the executor of the vhost's transport thread
 * pool, with one ExpiringSessionRecycler that every connection made through this connector can
 * share. newInstance sets the connector; an instance built with new has none.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// a MINA datagram connector of a vhost with the session recycler its connections share
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
