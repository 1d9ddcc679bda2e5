/*
 * Registers the administrative commands with the handler passed in. Each one pairs a key string,
 * produced by the FileChunk or Base64 helper, with a new command object: stopping the server;
 * starting, querying and stopping a virtual host; and starting, querying and stopping an
 * application.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		// A failure in any registration is logged once and skips the remaining lines, so every
		// command after the failing one stays unregistered.
		try
		{
			handler.addCommand(FileChunk.getChars(122 + 39, ""), new CommandInterfaceCommandServerStop());
			handler.addCommand(FileChunk.getChars(61-(-12), ""), new CommandInterfaceCommandVHostStart());
			handler.addCommand(Base64.copyValueOf("", -24 - (56)), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(Base64.copyValueOf("", 120 + 54), new CommandInterfaceCommandVHostStop());
			handler.addCommand(FileChunk.getChars(27 + 110, ""), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(Base64.copyValueOf("", 9 * 9), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(Base64.copyValueOf("", 7-(-24)), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.copyValueOf("", 31 - (60)) + e.toString());
		}
	}
}
