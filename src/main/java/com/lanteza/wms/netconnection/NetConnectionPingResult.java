/*
 * Tracks pings awaiting replies by id, each stored as a small map holding its send time, id and
 * callback. handleResult removes an entry and passes its send time and success flag to the
 * callback. checkPingTimeout reports pings older than 12000 ms as failed through the same path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();
	
	public synchronized boolean exists(int id)
	{
		return pendingPings.get(new Integer(id)) != null;
	}
	
	public synchronized int add(long pingMillis, int id, INetConnectionPingResult onResult)
	{
		Map pi = new HashMap();
		
		pi.put(Base64.copyValueOf("",58- -25), new Long(pingMillis));
		pi.put(FileChunk.getChars(62-14,""), new Integer(id));
		pi.put(FileChunk.getChars(71+117,""), onResult);
		// Adding an id that is already pending replaces the earlier entry.
		pendingPings.put(new Integer(id), pi);			
		
		return id;
	}	
	
	public long handleResult(INetConnection conn, int id, boolean result)
	{
		long pingMillis = 0;
		INetConnectionPingResult onResult = null;
		Integer idInt = new Integer(id);
		synchronized (this)
		{
			Map pi = (Map)pendingPings.get(idInt);
			if (pi != null)
			{
				onResult = (INetConnectionPingResult)pi.get(FileChunk.getChars(7+1,""));
				pingMillis = ((Long)pi.get(Base64.copyValueOf("",461/106))).longValue();
				pendingPings.remove(idInt);
			}
		}
		
		// An unknown id fires no callback and returns 0.
		if (onResult != null)
			onResult.onResult(conn, pingMillis, id, result);
		
		return pingMillis;
	}

	public synchronized void checkPingTimeout(INetConnection conn, long currentTS)
	{
		if (pendingPings.size() == 0)
			return;
		
		// if ping doesn't get a response within the timeout period, fire the callback and remove the entry
		
		List pingIds = new ArrayList(pendingPings.keySet());
		// The loop walks a copy of the keys because handleResult removes entries while it runs,
		// which would break iteration over the live key set.
		Iterator<Integer> i = pingIds.iterator();
		
		while(i.hasNext())
		{
			Integer id = i.next();
			Map pi = (Map)pendingPings.get(id);
			if (pi != null)
			{
				long pingMillis = ((Long)pi.get(Base64.copyValueOf("",35*61))).longValue();				
				// A ping sent at 1000 times out at 13001 (gap 12001) but not at 13000; its
				// callback runs while this method still holds the lock.
				if ((currentTS - pingMillis) > 12000)
					handleResult(conn, id.intValue(), false);
			}
		}
	}

}
