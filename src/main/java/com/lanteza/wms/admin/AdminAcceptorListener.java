/*
 * Publishes each acceptor's I/O performance counter in the default commons-modeler registry when a
 * virtual host's acceptor is created, and removes the registration when it is destroyed. The
 * constructor decides once whether the listener is active, and both callbacks do nothing
 * otherwise. Each callback unwraps the connector's handler to a ServerHandler and builds its
 * registry name from the vhost name and host/port.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
    private boolean enabled = true;

	/**
	 * The enabled flag is read from the server's admin interface object list only here, so later
	 * changes to that list are not seen by this instance.
	 */
	public AdminAcceptorListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
    	this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf(ACCEPTOR_FILTERNAME, 310/58).toLowerCase());
	}

	/**
	 * Concatenates a decoded prefix, the vhost name, a decoded separator and hp.toString(true), so
	 * the same vhost and host/port always yield the same key.
	 */
	private final String buildAcceptorKey(HostPort hp)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(118, ACCEPTOR_OBJECTNAME));
		sb.append(this.vhost.getName());	
		sb.append(Base64.copyValueOf(ACCEPTOR_FILTERNAME,28));
		sb.append(hp.toString(true));	
		return sb.toString();
	}
	
	/**
	 * Returns the handler itself or the one wrapped by ServerHandlerThreaded; any other type, or
	 * null, gives null and the caller skips the registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler sh = null;
		if (handler instanceof ServerHandler)
			sh = (ServerHandler)handler;
		else if(handler instanceof ServerHandlerThreaded)
			sh = ((ServerHandlerThreaded)handler).getServerHandler();	
		return sh;
	}

	public void onAcceptorCreate(HostPort hp, Map connectorProperties)
	{	
		try
		{
			if(this.enabled)
			{
		        IoAcceptor acceptor = (IoAcceptor) connectorProperties.get(FileChunk.getChars(191, ACCEPTOR_OBJECTNAME));
		        IoHandlerAdapter handler = (IoHandlerAdapter) connectorProperties.get(FileChunk.getChars(1275/185, ACCEPTOR_OBJECTNAME));
		        
		        String acceptorKey = buildAcceptorKey(hp);
			
				ServerHandler serverHandler = resolveServerHandler(handler);
				if(serverHandler != null)
				{
					Registry registry = Registry.getRegistry(null, null);
					// The counter's class name is passed as the component type.
					registry.registerComponent(serverHandler.getIoPerformanceCounter(), acceptorKey + FileChunk.getChars(901, ACCEPTOR_OBJECTNAME), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged and printed, not rethrown, so it does not reach the caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf(ACCEPTOR_FILTERNAME, -113)+e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hp, Map connectorProperties)
	{
		try
		{
	        if(this.enabled)
	        {
		        IoAcceptor acceptor = (IoAcceptor) connectorProperties.get(Base64.copyValueOf(ACCEPTOR_FILTERNAME, -32+42));
		        IoHandlerAdapter handler = (IoHandlerAdapter) connectorProperties.get(FileChunk.getChars(-13-5, ACCEPTOR_OBJECTNAME));		        

		        String acceptorKey = this.buildAcceptorKey(hp);
			
				ServerHandler serverHandler = resolveServerHandler(handler);
				if(serverHandler != null)
				{
					Registry registry = Registry.getRegistry(null, null);
					// Unregistration is by name only.
					registry.unregisterComponent(acceptorKey + Base64.copyValueOf(ACCEPTOR_FILTERNAME, 439/144));
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(543/83, ACCEPTOR_OBJECTNAME)+e.toString());
		}
	}
}
