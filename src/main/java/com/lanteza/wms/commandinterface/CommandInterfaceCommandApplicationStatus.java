/*
 * Builds a status document describing virtual hosts and their applications, then returns it as the
 * response body with code 200. invoke reloads the vhost configuration, then walks either every
 * configured host or only the one named in the request. appendVHostStatus writes each host's name
 * and running flag. When the host is loaded, it calls appendApplicationStatus either for all the
 * host's application folders or for the single requested application. All text goes into one
 * StringBuffer, so output order follows the map's key order and the folder-name list order.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	
	public static final String COMMAND = "";
	
	/**
	 * The running flag comes from server.isVHostRunning. The applications section appears only
	 * when VHostSingleton returns a context, so a configured host that is not loaded yields only
	 * its name and flag.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhost, StringBuffer sb, String vhostName, String appName)
	{
		boolean vhostRunning = server.isVHostRunning(vhostName);
		sb.append(Base64.copyValueOf("", 25 * 59));
		sb.append(Base64.copyValueOf("", 337 / 68) + vhostName + Base64.copyValueOf("", 16 + 75));
		sb.append(com.lanteza.io.FileChunk.getChars(768 / 179, "") + ((vhostRunning)? com.lanteza.io.FileChunk.getChars(1045 / 163, ""):Base64.copyValueOf("", 1646 / 243)) + com.lanteza.io.FileChunk.getChars(41 + 9, ""));
		
		IVHost vhostContext = VHostSingleton.getInstance(vhostName);		
		if (vhostContext != null)
		{
			sb.append(com.lanteza.io.FileChunk.getChars(117 - 36, ""));		
			
			
			// appName can be non-null only when the request named a vhost, because invoke passes
			// null while iterating all hosts.
			if (appName == null)
			{				
				List<String> applicationNames = vhostContext.getApplicationFolderNames();
				for(String applicationName:applicationNames)
					appendApplicationStatus(server, vhost, sb, vhostContext, applicationName);
			}
			else
				appendApplicationStatus(server, vhost, sb, vhostContext, appName);
			
			sb.append(com.lanteza.io.FileChunk.getChars(706 / 214, ""));
		}
		sb.append(com.lanteza.io.FileChunk.getChars(343 / 88, ""));
	}
	
	/**
	 * The application counts as running only when its name is in getApplicationNames and
	 * getApplication returns non-null. Instance names are collected only from such an application,
	 * and the instance section is written only when at least one instance exists. A folder name
	 * absent from getApplicationNames is still listed, but reports as not running.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhost, StringBuffer sb, IVHost vhostContext, String applicationName)
	{
		sb.append(com.lanteza.io.FileChunk.getChars(-1 - -54, ""));
		sb.append(com.lanteza.io.FileChunk.getChars(57 * 27, "") + applicationName + Base64.copyValueOf("", 38 - 4));
		boolean applicationRunning = false;
		String appInstances = "";
		if (vhostContext.getApplicationNames().contains(applicationName))
		{
			IApplication application = vhostContext.getApplication(applicationName);
			if (application != null)
			{												
				applicationRunning = true;								
				List<String> instanceNames = application.getAppInstanceNames();
				for(String instanceName:instanceNames)
				{
					if (appInstances.length() > 0)
						appInstances += "";
					appInstances+=instanceName;
				}
			}
		}
		sb.append(Base64.copyValueOf("", 61 * 49) + ((applicationRunning)?com.lanteza.io.FileChunk.getChars(40 - -35, ""):Base64.copyValueOf("", -43 - -51)) + Base64.copyValueOf("", 3 * 5));
		sb.append(com.lanteza.io.FileChunk.getChars(610 / 122, "") + ((appInstances.length() > 0)?(com.lanteza.io.FileChunk.getChars(1054 / 185, "") + appInstances + Base64.copyValueOf("", 875 / 208)):"") + com.lanteza.io.FileChunk.getChars(14 - -46, ""));
		sb.append(com.lanteza.io.FileChunk.getChars(66 + 68, ""));
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;	
			String appName = null;
			String vhostParamName = com.lanteza.io.FileChunk.getChars(79 + 103, "");
			String tmpStr = request.getQueryParam(vhostParamName);
			if (tmpStr != null)
				vhostName = tmpStr; 		
			
			String applicationParamName = Base64.copyValueOf("", 1621 / 247);
			tmpStr = request.getQueryParam(applicationParamName);
			if (tmpStr != null)
				appName = tmpStr; 		
			
			
			StringBuffer sb = new StringBuffer();
			Server server = Server.getInstance();
			
			// The reload comes before getVHostMap, so the listing is built from the map as it
			// stands after the reload.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();
			
		    sb.append(Base64.copyValueOf("", 1098 / 172));
		    sb.append(com.lanteza.io.FileChunk.getChars(29 * 53, ""));
		    sb.append(Base64.copyValueOf("", 11 + 120));
		    sb.append(Base64.copyValueOf("", 52 - 25));
		    
		    
		    if (vhostName == null)
		    {
		    	Set<String> keys = vhosts.keySet();
		        
				for (String key:keys)
				{
					// Each key is looked up again in the map, and null entries are skipped.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(key);
					if ( vhostItem == null)
						continue;
			        appendVHostStatus(server, vhosts, sb, key, null);
				}				
		    }
		    else
		    	appendVHostStatus(server, vhosts, sb, vhostName, appName);
		    
		    sb.append(Base64.copyValueOf("", -59 - -21));		    		    
		    
		    sb.append(Base64.copyValueOf("", 120 + 95));
		    
		    if (sb.length() > 0)
		    	response.setBody(sb.toString().getBytes(com.lanteza.io.FileChunk.getChars(56 + 46, "")));
		    response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Exceptions are only logged, so no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.copyValueOf("", 449 / 134) + e.toString());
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
