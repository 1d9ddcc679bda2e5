/*
 * Shuts down either a whole application or one of its instances on a virtual host chosen from
 * query parameters. The vhost and application names have defaults; the instance has none, and
 * whether it is present decides which shutdown runs. A missing host or a missing application gives
 * 404, and success gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	
	public static final String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{			
			String vhostName = Base64.copyValueOf("", 39 * 47);		
			String appName = com.lanteza.io.FileChunk.getChars(40 - 14, "");		
			String appInstance = null;
			
			String tmpStr = request.getQueryParam(com.lanteza.io.FileChunk.getChars(1054 / 170, ""));
			if (tmpStr != null)
				vhostName = tmpStr; 		
	
			tmpStr = request.getQueryParam(Base64.copyValueOf("", 19 * 45));
			if (tmpStr != null)
				appName = tmpStr; 		
	
			tmpStr = request.getQueryParam(com.lanteza.io.FileChunk.getChars(728 / 196, ""));
			if (tmpStr != null)
				appInstance = tmpStr; 		
	
			// The host must be in the configured vhost map and also be returned by VHostSingleton;
			// either miss gives 404.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if ( vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(com.lanteza.io.FileChunk.getChars(23 * 37, "") + vhostName);
				response.setResponseCode(404);
	
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 45 * 21) + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					// Without an appInstance parameter, the whole application is shut down by
					// name, and no lookup of the application is done first.
					if (appInstance == null)
						vhost.shutdownApplication(appName);
					else
					{
						IApplication application = vhost.getApplication(appName);
						// Only the instance path looks up the application. A null result returns
						// early with 404, so 200 is never set.
						if (application == null)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(com.lanteza.io.FileChunk.getChars(55 - 6, "") + vhostName + "" + appName);
							response.setResponseCode(404);
							return;
						}
						application.shutdownAppInstance(appInstance);
					}
					
					
					response.setResponseCode(200);
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are only logged, so no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.copyValueOf("", 63 + 67) + e.toString());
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
