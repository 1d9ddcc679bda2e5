/*
 * Opens outgoing TCP connections for media casters through one MINA SocketConnector per instance,
 * created on first use from the virtual host's media caster settings and thread pool. Both connect
 * overloads end in the five-argument form. That form blocks until the attempt finishes, then
 * returns the session, or logs the failure and returns null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
	private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	@SuppressWarnings("deprecation")
	private final SocketConnector getConnector() 
    {
        // The connector and its config are built once and reused by later calls; the config is
        // filled from the host-port settings before any connect uses it.
        if (connector == null) 
        {
        	connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
        	connectorConfig = new SocketConnectorConfig();
        	vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }
	
	@SuppressWarnings("deprecation")
	public IoSession connect(IoHandlerAdapter sessionHandler, String destHost, int destPort, int idleTimeout)
	{
		return connect(sessionHandler, destHost, destPort, idleTimeout, null);
	}

	@SuppressWarnings("deprecation")
	public IoSession connect(IoHandlerAdapter sessionHandler, String destHost, int destPort, int idleTimeout, String localHost)
	{
		IoSession session = null;
		SocketConnector connector = getConnector();
		ConnectFuture connFuture = null; 
		try
		{
			// With a local host the socket binds to that address on port 0, so the system picks
			// the local port.
			if (localHost != null)
			{
				connFuture = connector.connect(new InetSocketAddress(destHost, destPort), new InetSocketAddress(localHost, 0), sessionHandler, connectorConfig);
			}
			else
			{
				connFuture = connector.connect(new InetSocketAddress(destHost, destPort), sessionHandler, connectorConfig);
			}
			// join blocks the caller until MINA completes or fails the attempt; getSession then
			// yields the session or throws RuntimeIOException, which the catch below turns into a
			// null result for the caller to handle.
			connFuture.join();
			session = connFuture.getSession();
		}
		catch(RuntimeIOException rioex)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.getChars(25 - 16, "")+destHost+""+destPort+Base64.copyValueOf("", -66 - -51)+rioex.toString());
			session = null;
		}
		
		return session;
	}

}
