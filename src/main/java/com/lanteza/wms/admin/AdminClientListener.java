/*
 * Publishes each connecting client as components in the commons-modeler Registry and removes them
 * when it disconnects. The published components are the client, its total and media IO counters,
 * its properties and, when one exists, its MINA IoSession. Each object name is built by
 * buildClientObjectName, with a per-component suffix appended. A flag read once in the constructor
 * decides whether either callback does anything at all. Any exception inside a callback is caught
 * and logged, so a registry failure never reaches the code that raised the client event.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is computed once per listener, so later changes to the server's admin interface
		// object list do not affect it; the key is lowercased before the lookup.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(127, "").toLowerCase());
	}
	
	/**
	 * Joins the vhost name, the URL-encoded application and instance names and the client id. Only
	 * the two application names are encoded. The name is rebuilt on every call, so disconnect
	 * reaches the same entries only if these four values are unchanged since connect.
	 */
	private final String buildClientObjectName(IClient client)
	{
		return Base64.copyValueOf("",-95) + vhost.getName() + FileChunk.getChars(61, "") + URLUtils.encodeValue(application.getName())
		+ FileChunk.getChars(150, "") + URLUtils.encodeValue(applicationInstance.getName()) + FileChunk.getChars(-84, "") + client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// All registrations share one try block, so an exception here or in a later call
				// stops the remaining ones while earlier ones stay registered.
				Registry.getRegistry(null,null).registerComponent(client, buildClientObjectName(client) + Base64.copyValueOf("",21*63),client.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + Base64.copyValueOf("",61*53),client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + FileChunk.getChars(1609/251, ""),client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getProperties(), buildClientObjectName(client) +  FileChunk.getChars(497/152, ""),client.getProperties().getClass().getName());
				// The cast assumes the IClient is a Client; any other implementation throws
				// ClassCastException, which is logged and skips the session registration.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null,null).registerComponent(ioSession, buildClientObjectName(client) + FileChunk.getChars(-21, ""),ioSession.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(15, "") + e.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Entries are removed by name alone, and a failure on one removal skips every
				// removal after it.
				Registry.getRegistry(null,null).unregisterComponent(buildClientObjectName(client) + Base64.copyValueOf("",969/196));
				Registry.getRegistry(null,null).unregisterComponent(buildClientObjectName(client) + Base64.copyValueOf("",8));
				Registry.getRegistry(null,null).unregisterComponent(buildClientObjectName(client) + Base64.copyValueOf("",-76));
				Registry.getRegistry(null,null).unregisterComponent(buildClientObjectName(client) + FileChunk.getChars(99, ""));
				// The session is checked again at disconnect time, so whether its entry is removed
				// depends on the session at this moment, not at connect.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildClientObjectName(client) + FileChunk.getChars(-29, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(28, "") + e.toString());
		}
	}

	/**
	 * Accept and reject leave the registry untouched; only connect and disconnect change it.
	 */
	public void onClientAccept(IClient client)
	{
	}
	
	public void onClientReject(IClient client)
	{
	}

}
