/*
 * Keeps a process-wide registry that shares one multicast listener among all callers that ask for
 * the same address. Each acquire returns a new id and adds it to the address's entry; the listener
 * is created and initialized only when the first id for that address is given out. Each release
 * removes one id, and when an entry has no ids left it is dropped and its listener is shut down.
 * Both maps are changed only under lock, while init and shutdown run after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * One entry per address; ids is its reference count, and every id in it also maps back to this
	 * entry in entriesById.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Lazily creates the single registry under staticLock, so concurrent first calls get the same
	 * instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if(instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}

	/**
	 * Ids start at 1 and only grow, so an id is never handed out twice and -1 never comes from an
	 * acquire.
	 */
	private long nextId = 1;

	private Map<Long,AuthorizerEntry> entriesById = new HashMap<Long,AuthorizerEntry>();
	private Map<String,AuthorizerEntry> entriesByAddress = new HashMap<String,AuthorizerEntry>();
	private Object lock = new Object();

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		Long idObj = new Long(id);
		
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = entriesById.get(idObj);
			if(authorizerEntry != null)
			{
				authorizer = authorizerEntry.authorizer;
			}
		}
		return authorizer;
	}

	/**
	 * Returns false for an unknown id or for one already released. With ids 1 and 2 on the same
	 * address, releasing 1 leaves the listener running and releasing 2 stops it.
	 */
	public boolean releaseAuthorizer(long id)
	{
		Long idObj = new Long(id);
		
		boolean releaseOk = false;
		AuthorizerEntry authorizerEntry = null;
		boolean shutDownAuthorizer = false;
		
		synchronized(lock)
		{
			authorizerEntry = entriesById.remove(idObj);
			if(authorizerEntry != null)
			{
				releaseOk = true;
				authorizerEntry.ids.remove(idObj);
				if(authorizerEntry.ids.size() <= 0)
				{
					entriesByAddress.remove(authorizerEntry.address);
					shutDownAuthorizer = true;
				}
			}
		}

		// Shutdown is requested outside the lock. The entry is already unregistered, so a later
		// acquire for this address builds a new listener.
		if(shutDownAuthorizer)
		{
			try
			{
				authorizerEntry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.copyValueOf("",8+22)+e.toString());
			}
		}
		
		return releaseOk;
	}
	
	public long acquireAuthorizer(String host)
	{
		return acquireAuthorizer(host,0);
	}
	
	/**
	 * The port argument is not used: every listener uses its own fixed port.
	 */
	public long acquireAuthorizer(String host, int port)
	{
		long id = -1;
		
		boolean initAuthorizer = false;
		AuthorizerEntry authorizerEntry = null;
		
		synchronized(lock)
		{
			authorizerEntry = entriesByAddress.get(host);
			if(authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.address = host;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(host);
				initAuthorizer = true;
				entriesByAddress.put(host,authorizerEntry);
			}
			
			id = nextId;
			Long idObj = new Long(nextId);
			authorizerEntry.ids.add(idObj);
			entriesById.put(idObj, authorizerEntry);
			
			nextId++;
		}

		// Only the caller that created the entry runs init, and it does so outside the lock. The
		// id is returned even if init fails.
		if(initAuthorizer)
		{
			try
			{
				authorizerEntry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.getChars(489/71,"")+e.toString());
			}
		}
		
		return id;
	}

}
