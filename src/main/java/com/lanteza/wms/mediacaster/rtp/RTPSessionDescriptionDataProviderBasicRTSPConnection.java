/*
 * Opens outbound TCP connections with the MINA SocketConnector, sharing one lazily created
 * connector and configuration through the process-wide instance returned by getInstance. The
 * configuration comes from a HostPortConfig with address reuse and keep-alive enabled. connect
 * blocks until the attempt ends and returns the session, or null when the connection fails.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection {

	/**
	 * Created on first getInstance call under instanceLock.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();

	private SocketConnector socketConnector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates the connector and connectorConfig together on first use; connect relies on
	 * connectorConfig being set after this call.
	 */
	private final SocketConnector getConnector()
	{
		if (socketConnector == null)
		{
			socketConnector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return socketConnector;
	}

	/**
	 * The timeout is written into the shared configuration before each attempt. With a local
	 * address, the socket binds to that address on port 0, letting the system pick the port. join
	 * waits for the attempt, and getSession throws RuntimeIOException when it failed; that is
	 * logged and null is returned.
	 */
	public IoSession connect(IoHandlerAdapter handler, String ipAddr, int port, int timeout, String localAddress)
	{	
		IoSession session = null;
		ConnectFuture future = null;
		
		try
		{
			SocketConnector connector = getConnector();
			connectorConfig.setConnectTimeout(timeout);

			future = null;
			if (localAddress != null)
				future = connector.connect(new InetSocketAddress(ipAddr, port), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(ipAddr, port), handler, connectorConfig);
			
			future.join();
			
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
		    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.copyValueOf("", 52 - 31)+ipAddr+""+port+Base64.copyValueOf("", 59 * 7)+e.toString());
		}
		
		return session;
	}

}
