/*
 * Caches media index items per file in one process-wide instance, keyed by the file name joined
 * with the reader's path. Callers stage newly built items with addPending. A periodic doWatchdog
 * call first drops entries idle longer than TIMEOUT, then moves staged items into the live cache;
 * an existing entry is replaced only when the file checksum differs or the staged item has a
 * larger extent. get returns a cached item only while its stored checksum still matches the file's
 * current size-and-modified-time string, and it refreshes that item's access time. Each of the two
 * maps is guarded by synchronizing on the map itself.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * Idle limit in milliseconds: 14,400,000 ms is four hours, and evictExpired removes an entry
	 * once now minus its last access exceeds it.
	 */
	public static final long TIMEOUT = 14400000L;
	/**
	 * Live entries from cache id to IMediaIndexItem; each access locks on this map.
	 */
	private Map cache = new HashMap();
	/**
	 * Items staged for the next flushPending, keyed like cache; a second addPending for the same
	 * id before a flush replaces the earlier item.
	 */
	private Map pending = new HashMap();
	
	private static MediaIndexCacheSingleton instance = null;
	
	/**
	 * The instance is created on first use, and shutdown clears it, so the next call builds a
	 * fresh, empty cache.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;		
	}
	
	/**
	 * The id is the file name concatenated directly with the reader's path; a null reader puts a
	 * fixed string in place of the path.
	 */
	public static String toCacheId(String filename, IRandomAccessReader file)
	{
		return filename + "" + (file == null ? FileChunk.getChars(102 - 1, "") : file.getPath());
	}
	
	public static String toChecksum(IRandomAccessReader file)
	{
		// The checksum is the length followed directly by the last-modified time, so length 1024
		// and lastModified 5000 give "10245000"; a null reader and a missing file each give a
		// fixed string instead.
		return file == null ? FileChunk.getChars(22 - 61, "") : file.exists() ? file.length() + "" + file.lastModified() : FileChunk.getChars(94 + 111, "");
	}

	public void start()
	{
	}
	
	public void shutdown()
	{
		synchronized(cache)
		{
			cache.clear();
		}
		
		cache = null;
		
		synchronized(pending)
		{
			pending.clear();
		}
		
		pending = null;
		instance = null;
	}
	
	/**
	 * Eviction runs before the flush, so entries just moved in from pending are not scanned in
	 * this pass.
	 */
	public void doWatchdog()
	{
		evictExpired();
		flushPending();
	}
	
	private final void logAccess(String str, String cacheId, IMediaIndexItem item)
	{
		long laccessed = (System.currentTimeMillis() - item.getLastAccessed());
		str += FileChunk.getChars(298 / 50, "");
		str += cacheId + "";
		str += FileChunk.getChars(21 * 49, "");
		str += laccessed + "";
		str += Base64.copyValueOf("", 13 - 17);
		str += item.getChecksum() + "";
		str += FileChunk.getChars(3 - 33, "");
		str += item.getExtent() + "";
		str += Base64.copyValueOf("", 63 * 7);
		str += item.isHitEnd() + "";
		str += "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(str);
	}
	
	
	private final void evictExpired()
	{
		// Keys are copied under the lock and each one is rechecked under its own short lock, so
		// get and flushPending are not held up for the whole sweep.
		List<String> keys = new ArrayList<String>();
		
		synchronized(cache)
		{
			keys.addAll(cache.keySet());
		}
		
		long now = System.currentTimeMillis();
		
		for(String key : keys)
		{
			synchronized(cache)
			{
				IMediaIndexItem item = (IMediaIndexItem)cache.get(key);
				
				long duration = now - item.getLastAccessed(); 
				
				// Example: an entry last read five hours ago has a duration of 18,000,000 ms,
				// which exceeds TIMEOUT, so it is removed.
				if (duration > TIMEOUT)
					cache.remove(key);
			}
		}
	}
	
	private final void flushPending()
	{
		Map flushed = null;
		
		// Pending is copied and emptied under its lock, so addPending callers can keep staging
		// while the slower comparison below runs.
		synchronized(pending)
		{
			flushed = new HashMap(pending);
			pending.clear();
		}
		
		for(Object key : flushed.keySet())
		{
			IMediaIndexItem clone = null;
			IMediaIndexItem cached_item = null;
			IMediaIndexItem flushed_item = (IMediaIndexItem)flushed.get(key);
			
			synchronized(cache)
			{
				cached_item = (IMediaIndexItem)cache.get(key);
			}
			
			synchronized(flushed_item)
			{
				// A changed checksum means the file changed; a larger extent with the same
				// checksum means the staged item covers more of the file. With a cached extent of
				// 500, a staged extent of 800 replaces it and one of 300 does not.
				if (cached_item != null)
				{
					if (!flushed_item.getChecksum().equals(cached_item.getChecksum()))
						cached_item = null;
					else if (flushed_item.getExtent() > cached_item.getExtent())
						cached_item = null;
				}
				
				if (cached_item == null)
				{
					// The clone, not the staged object, goes into the cache, and its access time
					// is set to now so idle time is measured from the flush.
					clone = flushed_item.clone();
				}
			}
			
			if (clone != null)
			{
				synchronized(clone)
				{
					clone.setLastAccessed(System.currentTimeMillis());
				}
				
				synchronized(cache)
				{
					cache.put(key, clone);
				}
			}
		}
	}
	
	public void addPending(String filename, IRandomAccessReader file, IMediaIndexItem item)
	{
		synchronized(item)
		{
			// The checksum is stamped on the item at staging time, so flushPending and get compare
			// it against the file's later state.
			item.setChecksum(file);
		}
		
		synchronized(pending)
		{
			pending.put(toCacheId(filename, file), item);
		}
	}
	
	public IMediaIndexItem get(String filename, IRandomAccessReader file)
	{
		IMediaIndexItem item = null;
		
		synchronized(cache)
		{
			item = (IMediaIndexItem)cache.get(toCacheId(filename, file));
			
			if (item != null)
			{
				String checksum = toChecksum(file);
				
				// A hit becomes a miss when the file's current checksum differs from the stamped
				// one or equals a fixed marker value.
				if (!item.getChecksum().equals(checksum) || checksum.equals(Base64.copyValueOf("", 30 - -20)))
				{
					item = null;
				}
			}
		}
		
		if (item != null)
		{
			// Refreshing the access time on a hit postpones eviction of the entry.
			synchronized(item)
			{
				item.setLastAccessed(System.currentTimeMillis());
			}
			
			logAccess(Base64.copyValueOf("", 126 - 117) + toCacheId(filename, file) + FileChunk.getChars(93 + 23, ""), toCacheId(filename, file), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.copyValueOf("", 5 * 39) + toCacheId(filename, file) + Base64.copyValueOf("", 9 + 82));
		}

		return item;
	}
}
