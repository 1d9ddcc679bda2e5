/*
 * Caches Verimatrix key records by position id, filled either on the caller's thread by getKey()
 * or in the background by this runnable. preFetchKey() queues uncached resources and runIfNeeded()
 * hands this object to the thread pool. The isRunning flag is set and cleared only under lock, so
 * no second worker is submitted while one is draining fetchQueue. init() must run first, because
 * both fetch paths read server settings from the module. trim() drops entries idle longer than
 * trimTimeout, and deactivate() stops both the worker and trimming.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList =new HashMap<String, VerimatrixResource>();
	
	/**
	 * Milliseconds an entry may go unaccessed before trim() removes it; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * A cache hit is returned without refreshing lastAccessed. On a miss the request blocks the
	 * caller, and the result is cached only when the response reports a good key. Returns null if
	 * the server is unavailable, the key is bad or the request throws.
	 */
	public VerimatrixResource getKey(long resourceId, long type, String hlsSegment)
	{
		String keyName = VerimatrixResource.getPositionId(resourceId, type, hlsSegment);
		VerimatrixResource entry = null;
		if (entry == null)
		{
			synchronized (lock) {
				entry = resourceList.get(keyName);
			}
			if (entry != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", 415 / 74)+keyName);
			}
		}
		
		if (entry == null)
		{

			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse r = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, hlsSegment, type);
					if (r.isGoodKey())
					{
						entry = new VerimatrixResource(resourceId, type, hlsSegment);
						entry.keyBytes = r.key;
						entry.licenseUrl = r.location;
						entry.keyUrl = r.locationBase;
						entry.lastAccessed = System.currentTimeMillis();
						synchronized (lock) {
							resourceList.put(keyName, entry);
						}
					}
				}
				
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(1004 / 221, "")+e.toString());
			}
			
			if (entry != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", 49 * 19)+keyName);
			}
			
		}
		
		if (entry == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", 41 * 43)+keyName);
		}
		
		return entry;
	}
	
	public void preFetchKey(long resourceId, long type, String hlsSegment)
	{
		preFetchKey(new VerimatrixResource(resourceId, type, hlsSegment));
	}

	public void preFetchKey(VerimatrixResource newResource)
	{
		String keyName = newResource.getPositionId();
		
		long newTimeout = System.currentTimeMillis();
		synchronized(lock)
		{
			// A cached entry only gets its lastAccessed refreshed, which postpones trimming.
			// Otherwise the resource is queued once, with duplicate detection left to
			// fetchQueue.contains.
			VerimatrixResource entry = resourceList.get(keyName);
			if (entry != null)
			{
				entry.lastAccessed = newTimeout;
			} else {

				if (!fetchQueue.contains(newResource))
					fetchQueue.add(newResource);
			}

			// This runs inside the lock, so the queue change and the start decision cannot
			// interleave with run()'s exit check.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}

	}
	
	
	public int getTrimTimeout() {
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout) {
		this.trimTimeout = trimTimeout;
	}
	
	
	// thread stuff
	public boolean isRunning() 
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
			
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// A deactivated runner never restarts. A worker that is already running takes new
			// items before it exits.
			if (active && !isRunning)
			{
				if (isWorkWaiting())
				{
					isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}
	
	public boolean isWorkWaiting() 
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	public void trim()
	{
		List<VerimatrixResource> checklist = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			
			// Entries are copied out so the walk does not hold the lock throughout. The lock is
			// retaken for each entry, and deactivate() aborts the walk.
			checklist.addAll(resourceList.values());
		}
		
		long now = System.currentTimeMillis();
		for(VerimatrixResource entry : checklist)
		{
			boolean deleteMe = false;
			String keyValue = entry.getPositionId();
			synchronized(lock)
			{
				// The test is strictly greater. With 600000, an entry last accessed at 1000 is
				// kept at now 601000 and removed at 601001.
				if (now - entry.lastAccessed > trimTimeout)
				{
					resourceList.remove(keyValue);
					deleteMe = true;
				}
				
				if (!active)
					return;
			}
			
			if (deleteMe)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.copyValueOf("", 78 + 27)+keyValue);
			}
			
		}
	}
	
	public void run()
	{
		// It starts null, so the first pass fetches nothing and only takes the first queued item.
		VerimatrixResource newResource = null;
		
		while(true)
		{
			try
			{
				// A failed or bad fetch drops the resource and does not requeue it.
				if (newResource != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse r = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, newResource.resourceId, newResource.hlsSegment, newResource.type);
						if (r.isGoodKey())
						{
							String keyValue = newResource.getPositionId();
							newResource.keyBytes = r.key;
							newResource.licenseUrl = r.location;
							newResource.keyUrl = r.locationBase;
							newResource.lastAccessed = System.currentTimeMillis();

							synchronized(lock)
							{
								resourceList.put(keyValue, newResource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(12 - -8, "")+e.toString());
			}
			
			synchronized(lock)
			{
				// isRunning is cleared under the same lock runIfNeeded() uses. An item queued
				// after this check therefore starts a new worker instead of being stranded.
				if (!active || fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				newResource = fetchQueue.remove(0);
			}
		}
	}


}
