/*
 * Handles a request to start one virtual host named by a query parameter. A missing parameter
 * gives 400. A host that is already running, or is started here, gives 200. A host still unknown
 * after reloading the virtual host configuration gives 404, and any exception gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{

		Server server = null;
		String vhost;
		
		try
		{
			server = Server.getInstance();
			vhost = requestMessage.getQueryParam(FileChunk.getChars(119 + 89, ""));
			// The null branch sets 400 without returning, but the else branch keeps 200 from
			// overwriting it.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("",53 - (-51)));
				responseMessage.setResponseCode(400);
			}
			// see if vhost exists
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.copyValueOf("",(-18) - (-1)) + vhost);

				// try to start it if not already started
				if (!server.isVHostRunning(vhost))
				{
					// reload config
					server.reloadVHostConfig();

					// if not loaded then return an error
					VHostItem vItem = server.getVHostList().getVHostMap().get(vhost);
					// The lookup follows the reload, so a host added to the configuration since
					// startup is found. A name absent from the reloaded map ends the request with
					// 404 and starts nothing.
					if (vItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("",41 * 29) + vhost);
						responseMessage.setResponseCode(404);
						return;
					}

					// start it
					server.startVHost(vhost);

				}
				// Reached for both an already running host and one just started, so a repeated
				// start gets the same answer as the first.
				responseMessage.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(11 - (28), "") + e.toString());
			responseMessage.setResponseCode(500);
		}
	}
}
