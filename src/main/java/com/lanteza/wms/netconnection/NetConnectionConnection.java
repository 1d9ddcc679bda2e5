/*
 * Opens outbound sockets for net connections on one vhost through a single lazily built Mina
 * SocketConnector shared by all calls. The connector uses the vhost's processor count, thread pool
 * and host-port settings, and its config carries an RTMP protocol codec filter. connect blocks
 * until the attempt finishes and returns the session, or null when the connect fails with
 * RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;	
	
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}	
		
	/**
	 * The connector and its config are created together under the lock, so connect must call this
	 * before it reads connectorConfig.
	 */
	private final SocketConnector getConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(FileChunk.getChars(33- -45,""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
	
		return connector;
	}

	public IoSession connect(INetConnection conn, String hostname, int port, int connectTimeout)
	{
		return connect(conn, hostname, port, connectTimeout, null);
	}
	
	public IoSession connect(INetConnection conn, String hostname, int port, int connectTimeout, IoHandlerAdapter sessionHandler)
	{
		SocketConnector connector = getConnector();
		
		IoSession s = null;
		try
		{
			// Without a caller-supplied handler, the session's events go to a handler built around
			// this connection.
			if (sessionHandler == null)
				sessionHandler = new NetConnectionSessionHandler(conn);
			
			// timeout is given in milliseconds, the connector takes whole seconds (at least one)
			connectTimeout /= 1000;
			// For example, 2500 ms becomes 2 seconds, and 400 ms becomes 0 and is raised to 1.
			if (connectTimeout == 0)
			{
				connectTimeout = 1;
			}
			// The config object is shared by every connect call, so this value stays in place for
			// later calls until another call changes it.
			connectorConfig.setConnectTimeout(connectTimeout);
			
			ConnectFuture future = connector.connect(new InetSocketAddress(hostname, port), sessionHandler, connectorConfig);
			// join waits for the attempt to finish; getSession throws RuntimeIOException on
			// failure, which the catch below turns into a null result.
			future.join();
			s = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.getChars(41*49,"") + hostname+""+port+Base64.copyValueOf("",-58- -39)+e.toString());
			s = null;
		}
		
        return s;
	}

}
