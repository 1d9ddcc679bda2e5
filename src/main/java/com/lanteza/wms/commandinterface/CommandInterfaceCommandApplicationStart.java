/*
 * Starts an application instance on a virtual host, with the host, application and instance named
 * by query parameters; each falls back to a default name when its parameter is absent. The host
 * must appear in the server's configured vhost map and must also be returned by VHostSingleton. If
 * either lookup fails the response code is 404; otherwise the instance is started and the code is
 * 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = com.lanteza.io.FileChunk.getChars(106 + 62, "");		
			String appName = com.lanteza.io.FileChunk.getChars(49 + 100, "");		
			String appInstance = com.lanteza.io.FileChunk.getChars(56 + 83, "");		
			
			// Each query parameter, when present, replaces its default.
			String tmpStr = request.getQueryParam(Base64.copyValueOf("", 504 / 122));
			if (tmpStr != null)
				vhostName = tmpStr; 		
	
			tmpStr = request.getQueryParam(Base64.copyValueOf("", 46 + 79));
			if (tmpStr != null)
				appName = tmpStr; 		
	
			tmpStr = request.getQueryParam(com.lanteza.io.FileChunk.getChars(-19 - -55, ""));
			if (tmpStr != null)
				appInstance = tmpStr; 		
	
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			// The first check requires the name to be configured in the server's vhost map; the
			// second requires VHostSingleton to return a host object. Either miss produces 404.
			if ( vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 25 * 25) + vhostName);
				response.setResponseCode(404);
	
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 29 - -10) + vhostName);
					response.setResponseCode(404);
				}
				else
				{				
					vhost.startApplicationInstance(appName, appInstance);
					response.setResponseCode(200);
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are only logged, so no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.copyValueOf("", 467 / 134) + e.toString());
		}						
	}
	
	/**
	 * This command can handle all URLs by default
	 * 
	 * @see com.lanteza.wms.server.ICommandInterfaceCommand#canHandle(com.lanteza.wms.server.CommandInterfaceRequestMessage)
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
