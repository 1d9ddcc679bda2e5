/*
 * Reports virtual host status as a text body built in a StringBuffer. It always reloads the
 * virtual host configuration first. With no host parameter it lists every configured host with a
 * running flag; with one it describes only the named host. An unknown named host gives 404 with no
 * body and any exception gives 500. Otherwise the body is encoded in the charset named by a helper
 * string, and the code is 200.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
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
		Map vhosts;
		Iterator it;
		VHostItem vhostItem;
		StringBuffer sb;

		try
		{
			server = Server.getInstance();
			// make sure we have the latest config
			server.reloadVHostConfig();

			vhosts = server.getVHostList().getVHostMap();
			sb = new StringBuffer();
			vhost = requestMessage.getQueryParam(Base64.copyValueOf("", 115 - (47)));

			// return all vhosts
			if (vhost == null)
			{
				sb.append(Base64.copyValueOf("", (-14) - (-9)));
				sb.append(FileChunk.getChars(-42 + 103, ""));
				sb.append(FileChunk.getChars(90 + 80, ""));
				sb.append(FileChunk.getChars(288/51, ""));
				// Each key is looked up again in a freshly fetched map, and a key with no item is
				// skipped, so only hosts that have an entry appear in the listing.
				it = vhosts.keySet().iterator();
				while (it.hasNext())
				{
					vhost = (String) it.next();
					vhostItem = server.getVHostList().getVHostMap().get(vhost);
					if (vhostItem == null)
						continue;
					// The running state comes from the server, not from the configuration item, so
					// a configured host that is not started gets the second of the two state
					// strings.
					boolean bRunning = server.isVHostRunning(vhost);
					sb.append(Base64.copyValueOf("", -64 - (-62)));
					sb.append(FileChunk.getChars(37 * 59, "") + vhost + Base64.copyValueOf("", (-15 - ( 40))));
					sb.append(FileChunk.getChars(36 - (-2), "") + (bRunning ? FileChunk.getChars(28 - (-10), "") :  FileChunk.getChars(33 * 61, "")) + FileChunk.getChars(47 * 33, ""));
					sb.append(FileChunk.getChars(22 + 59, ""));
				}
				sb.append(Base64.copyValueOf("", 3 * 17));
				sb.append(FileChunk.getChars(23 * 45, ""));
			}
			// lookup the vhost
			else
			{
				VHostItem vItem = server.getVHostList().getVHostMap().get(vhost);
				// A named host missing from the reloaded map returns 404 before any body is set.
				if (vItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(23 * 45,"") + vhost);
					responseMessage.setResponseCode(404);
					return;
				}

				boolean bRunning = server.isVHostRunning(vhost);
				sb.append(Base64.copyValueOf("", 58 - (26)));
				sb.append(Base64.copyValueOf("", 41 * 25));
				sb.append(FileChunk.getChars(51 * 29,""));
				sb.append(Base64.copyValueOf("", 73+80));
				sb.append(Base64.copyValueOf("", 59 * 43));
				sb.append(FileChunk.getChars(47 * 33, "") + vhost + Base64.copyValueOf("", 692/115));
				sb.append(FileChunk.getChars(13 - (-21), "") + (bRunning ? FileChunk.getChars(106 + (41), "") : FileChunk.getChars(43 * 19, "")) + FileChunk.getChars(451/149, ""));
				sb.append(Base64.copyValueOf("", 20 - (49)));
				sb.append(Base64.copyValueOf("", 974/226));
				sb.append(FileChunk.getChars(16 - (49), ""));
			}

			// The body is set only when something was appended, and 200 follows in both branches.
			if (sb.length() > 0)
				responseMessage.setBody(sb.toString().getBytes(FileChunk.getChars(-41 - (-60), "")));

			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(-57 - (13),"") + e.toString());
			responseMessage.setResponseCode(500);
		}

	}
}
