/*
 * Keeps a process-wide registry of virtual hosts keyed by name, plus a list of listeners told
 * about each host's life cycle. getInstance with create=true builds and registers a host, hands it
 * to the server if one was set through setServer, and fires the create event. init then configures
 * a registered host, starts its context logging and fires the init event. shutdown fires
 * shutdown-start, stops the host, removes it and fires shutdown-complete. Every notify method
 * copies the listener list under its lock and calls the listeners outside it, so a listener may
 * add or remove listeners during a callback without a ConcurrentModificationException.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Wrapped so that single get, put and remove calls are thread-safe; the check-then-create step
	 * in getInstance relies on that method's class-level lock instead.
	 */
	private static Map<String, IVHost> vhostsByName=Collections.synchronizedMap(new HashMap<String, IVHost>());
	/**
	 * A plain list guarded by synchronizing on the list itself in every add, remove and copy.
	 */
	private static List<IVHostNotify> vhostListeners = new ArrayList<IVHostNotify>();

	/**
	 * Stays null until setServer runs; hosts created before then are not reported to the server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String strName)
	{
		return getInstance(strName, false);
	}

	/**
	 * Returns null when the name is unknown and create is false. Synchronized on the class so that
	 * two threads asking for the same new name create only one VHost. A set server must be a
	 * Server, or the cast throws ClassCastException.
	 */
	public static synchronized IVHost getInstance(String strName, boolean create)
	{
		if (vhostsByName.get(strName) == null && create)
		{
			VHost vhost = new VHost(strName);
			vhostsByName.put(strName, vhost);
			
			if (server != null)
				((Server)server).onNewVHost(vhost);
			
			notifyVHostCreate(vhost);
		}

		return vhostsByName.get(strName);
	}
	
	/**
	 * Does nothing for an unregistered name, so the host must first be created through
	 * getInstance(name, true). Context logging is started only after vhost.init has run, and
	 * listeners get onVHostInit only after the start has been logged.
	 */
	public static void init(String vhostName, String vhostConfigFilePath)
	{
		IVHost vhost = vhostsByName.get(vhostName);
		if (vhost != null)
		{
			vhost.init(vhostConfigFilePath);
			WMSLoggerFactory.initContextLogging(vhost);

			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.getChars(61*31,"5,*53"),"vhost-start",200,vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String strName)
	{
		IVHost vhost = vhostsByName.get(strName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.copyValueOf("",-14 - 60),"vhost-stop",200,strName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.copyValueOf("5,*53",45 - -54),"vhost-stop",200,strName);
		// Runs even when no host is registered under the name, so listeners can receive null for
		// both shutdown events.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// Removing the host before the complete event means listeners handling that event no
		// longer find the host by name.
		vhostsByName.remove(strName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List<String> getVHostNames()
	{
		// Returns a new list, so later changes to the registry do not show through it.
		return new ArrayList<String>(vhostsByName.keySet());
	}

	/**
	 * Drops the entry without calling shutdown on the host or firing any event.
	 */
	public static void remove(String strName)
	{
		vhostsByName.remove(strName);
	}


	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}


	/**
	 * Uses the same copy-then-call pattern as the other notify methods; a listener that throws
	 * stops delivery to the listeners after it.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> vhostListenersCP = null;

		synchronized (vhostListeners)
		{
			vhostListenersCP = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for(int i=0;i<vhostListenersCP.size();i++)
		{
			vhostListenersCP.get(i).onVHostClientConnect(vhost, client, function, params);
		}
	}


	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> vhostListenersCP = null;

		synchronized (vhostListeners)
		{
			vhostListenersCP = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for(int i=0;i<vhostListenersCP.size();i++)
		{
			vhostListenersCP.get(i).onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> vhostListenersCP = null;

		synchronized (vhostListeners)
		{
			vhostListenersCP = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for(int i=0;i<vhostListenersCP.size();i++)
		{
			vhostListenersCP.get(i).onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> vhostListenersCP = null;

		synchronized (vhostListeners)
		{
			vhostListenersCP = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for(int i=0;i<vhostListenersCP.size();i++)
		{
			vhostListenersCP.get(i).onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> vhostListenersCP = null;

		synchronized (vhostListeners)
		{
			vhostListenersCP = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for(int i=0;i<vhostListenersCP.size();i++)
		{
			vhostListenersCP.get(i).onVHostShutdownComplete(vhost);
		}
	}

}
