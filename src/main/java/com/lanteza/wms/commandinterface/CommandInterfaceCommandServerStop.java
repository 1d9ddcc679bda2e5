/*
 * Handles a request to shut down the whole server. It sets response code 200 at once, then hands
 * the work to a separate thread that closes the requesting session, waits half a second and calls
 * the server's stop.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

	/**
	 * Worker thread whose session field must be assigned before start, so that it can close that
	 * connection before shutting down.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;

		public void run()
		{
			try
			{
				if (session != null)
					session.close();

				// The 500 ms pause comes after the session close and before the server stop; an
				// interrupt or a failed stop is only logged as a warning.
				Thread.currentThread().sleep(500);

				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.copyValueOf("", (-4) - (-45)) + e.toString());
			}
		}
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.copyValueOf("",(-33) - (-46)));

		responseMessage.setResponseCode(200);

		// stop on a separate thread so the response can still be sent
		ServerStopper ss = new ServerStopper();
		ss.session = requestMessage.getIoSession();
		ss.start();
	}
}
