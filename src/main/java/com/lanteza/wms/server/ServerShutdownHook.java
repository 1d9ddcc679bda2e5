/*
 * Thread that, when run, logs one info message and calls stopServer; the IServer it was given must
 * be a Server, or the cast throws ClassCastException.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.copyValueOf("", 34 + 48));
		((Server)server).stopServer();
	}

}
