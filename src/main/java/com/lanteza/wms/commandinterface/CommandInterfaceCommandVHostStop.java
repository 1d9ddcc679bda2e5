/*
 * Handles a request to stop one virtual host named by a query parameter. Unlike the start command,
 * it does not reload the configuration. A missing parameter gives 400, a host that is not running
 * is answered 200 with no action, and an exception gives 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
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
			vhost = requestMessage.getQueryParam(Base64.copyValueOf("", 45*43));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars((-24) - (44), ""));
				responseMessage.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.copyValueOf("",42+30) + vhost);

			// see if vhost is running
			if (server.isVHostRunning(vhost))
			{

				// if not loaded then return an error
				VHostItem vItem = server.getVHostList().getVHostMap().get(vhost);
				// This check runs only for a running host, so a running host that is missing from
				// the virtual host map is refused with 404 instead of being stopped.
				if (vItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.copyValueOf("",(-36) - (-51)) + vhost);
					responseMessage.setResponseCode(404);
					return;
				}

				// stop it
				server.stopVHost(vhost);

			}

			// Stopping a host that is already stopped succeeds silently with 200, so the command
			// can be repeated safely from the caller's side.
			responseMessage.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.copyValueOf("",(86) - (66)) + e.toString());
			responseMessage.setResponseCode(500);
		}

	}
}
