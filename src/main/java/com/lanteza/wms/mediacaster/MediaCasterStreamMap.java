/*
 * Keeps the registry of live media caster items for one application instance, keyed by caster id,
 * plus a side map from a player's stream-source key to the caster id it is attached to. Callers
 * get items through the acquire overloads, which normalise the name, resolve a caster definition
 * and then create or reuse an item and raise its count. release, remove, doWatchdog and shutdown
 * take items out again. Both maps are guarded by the application's client read/write lock. Item
 * callbacks such as shutdown and doWatchdog run outside that lock, on a snapshot, so the lock is
 * not held during them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;

	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	private Map<Long, String> streamSrcToMediaCasterId = new HashMap<Long, String>();
	/**
	 * Not owned by this class: it is the application instance's client lock, so map access here
	 * contends with any client-side work that takes the same lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Source of each new item's unique id. It is only incremented under the write lock, so ids are
	 * distinct within this map and let doWatchdog tell a replaced item from its successor under
	 * the same caster id.
	 */
	private long uniqueIdCounter = 0L;

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		lock = appInstance.getClientsLockObj();		
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	/**
	 * Returns 0 if reading the size throws, because the failure is logged and the initial value is
	 * kept.
	 */
	public int getMediaCasterCount()
	{
		int size = 0;

		lock.readLock().lock();
		
		try
		{
			size = mediaCasters.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(10 + 99, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();				
		}

		return size;
	}

	/**
	 * Runs in three phases: it copies the items under the read lock, calls each item's own
	 * watchdog with no lock held, then takes the write lock only if some item reported true and
	 * should be dropped.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCastersList = null;	

		lock.readLock().lock();

		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 447 / 67) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		

		List<MediaCasterStreamItem> removed = new ArrayList<MediaCasterStreamItem>();
		
		if (mediaCastersList != null)
		{
	        // validate shutdown status with the validate media caster callback
			IMediaCasterValidateMediaCaster validateMediaCaster = appInstance.getMediaCasterValidator();
			
			// The validator, if one is set, is told when the pass starts and stops, so it brackets
			// every per-item watchdog call in this pass.
			if (validateMediaCaster != null)
				validateMediaCaster.onValidateMediaCastersStart(appInstance);
			
			for (MediaCasterStreamItem mediaCasterStreamItem : mediaCastersList)
			{
				if (mediaCasterStreamItem.doWatchdog())
				{
					removed.add(mediaCasterStreamItem);
				}
			}
			
			if (validateMediaCaster != null)
				validateMediaCaster.onValidateMediaCastersStop(appInstance);
		}

		if (removed.size() > 0)
		{
			lock.writeLock().lock();
		
			try
			{
				// remove any mediaCaster that has shutdown
				for (MediaCasterStreamItem mediaCasterStreamItem : removed)
				{
					String mediaCasterId = mediaCasterStreamItem.getMediaCasterId();
					
					// check ids in case a new media caster stream has been created
					MediaCasterStreamItem curMediaCasterStreamItem = mediaCasters.get(mediaCasterId);
					
					if (curMediaCasterStreamItem != null)
					{
						// Only removes the entry if it is still the very item the watchdog
						// checked. If getOrCreateMediaCaster replaced it meanwhile (for example a
						// uniqueId 4 entry now holds uniqueId 5), the new item survives.
						if (curMediaCasterStreamItem.getUniqueId() == mediaCasterStreamItem.getUniqueId())
							mediaCasters.remove(mediaCasterId);
					}
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(13 + 67, "") + e.toString());				
			}
			finally
			{
				lock.writeLock().unlock();		
			}				
		}
	}
	
	/**
	 * Both maps are emptied under the write lock before any item is shut down, so new lookups stop
	 * finding the old items. The per-item shutdowns then run without the lock.
	 */
	public void shutdown(boolean waitForShutdownComplete)
	{
		List<MediaCasterStreamItem> mediaCastersList = null;	
		
		lock.writeLock().lock();
		
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>();
			mediaCastersList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToMediaCasterId.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 2 - 44) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();		
		}
		
		if (mediaCastersList != null)
		{
			for (MediaCasterStreamItem mediaCasterStreamItem : mediaCastersList)
			{
				// Each item is shut down in its own try so that one failing item does not stop the
				// rest from being shut down.
				try
				{
					mediaCasterStreamItem.shutdown(waitForShutdownComplete);					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1306 / 215, "") +e.toString());
				}
			}
		}
	}

	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		IMediaStream mediaStream = play.getParent();		
		return MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
	}
	
	private final String buildIdString(String streamname, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamname, liveStreamPacketizer, liveStreamRepeater);
	}
	
	public List<String> getMediaCasterNames()
	{
		List<String> keys = new ArrayList<String>();

		lock.readLock().lock();
		
		try
		{
			keys.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 117 - 104) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();				
		}
		
		return keys;
	}

	/**
	 * Returns the current item for the id if it is still valid. Otherwise it builds a new item
	 * with the next unique id, initialises it and stores it in place of any invalid one. The whole
	 * check-then-create step runs under the write lock, so two callers racing on the same id get
	 * the same item.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem liveStreamItem = null;
		
		lock.writeLock().lock();
		
		try
		{
			liveStreamItem = mediaCasters.get(mediaCasterId);
			
			if (liveStreamItem != null)
			{
				if (!liveStreamItem.isValid())
					liveStreamItem = null;
			}
			
			if (liveStreamItem == null)
			{
				uniqueIdCounter++;
				liveStreamItem = new MediaCasterStreamItem(uniqueIdCounter);
				liveStreamItem.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(mediaCasterId, liveStreamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 1 + 49) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		
		return liveStreamItem;
	}

	/*
	 * get existing media caster
	 * returns null if caster doesn't exist
	 */
	
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * Looks up an existing item only and never creates one. The key is built the same way the
	 * acquire paths build it, so the packetizer and repeater must match those used when it was
	 * acquired.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem liveStreamItem = null;		
		String streamNameIdx = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		
		lock.readLock().lock();
		
		try
		{
			liveStreamItem = mediaCasters.get(streamNameIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 84 + 14) + streamNameIdx + FileChunk.getChars(82 - 1, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();				
		}
			
		return liveStreamItem;
	}

	/**
	 * create the media caster and increment the access count
	 * will return null if caster can't be created
	 */
		
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String streamType = null;
		
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	/**
	 * The null is cast to String so the call binds to the stream-type overload. That overload
	 * resolves the caster definition from the application's default stream type.
	 */
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, null, null, (String)null);
	}

	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}
	
	/**
	 * Uses the given caster definition directly, with no stream-type lookup. The returned item has
	 * had acquire called on it once, so the caller owes a matching release.
	 */
	public MediaCasterStreamItem acquire(String originalStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem liveStreamItem = null;
		
		String[] splitStreamName = ModuleUtils.decodeStreamExtension(originalStreamName, Base64.copyValueOf("", -54 - 13));
		
		String streamName = splitStreamName[0];
		String streamExt = splitStreamName[1];
		
		// cut the name at the split index unless it contains the token
		boolean containsToken = streamName.indexOf(Base64.copyValueOf("", 189 / 53)) >= 0;
		
		int splitIdx = streamName.indexOf("");
		
		if (!containsToken && splitIdx >= 0)
		{
			@SuppressWarnings("unused")
			String streamNameSuffix = streamName.substring(splitIdx + 1);
			streamName = streamName.substring(0, splitIdx);
		}
		
		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		liveStreamItem = getOrCreateMediaCaster(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		
		if (liveStreamItem != null)
			liveStreamItem.acquire();
		
		return liveStreamItem;
	}
	
	/**
	 * create the media caster if needed, then acquire and release it
	*/
		
	public MediaCasterStreamItem acquireAndRelease(String originalStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem liveStreamItem = null;
		
		String[] splitStreamName = ModuleUtils.decodeStreamExtension(originalStreamName, Base64.copyValueOf("", 126 + 71));
		
		String streamName = splitStreamName[0];
		String streamExt = splitStreamName[1];
		
		// cut the name at the split index unless it contains the token
		boolean containsToken = streamName.indexOf(FileChunk.getChars(126 + 81, "")) >= 0;
		
		int splitIdx = streamName.indexOf("");
		
		if (!containsToken && splitIdx >= 0)
		{
			@SuppressWarnings("unused")
			String streamNameSuffix = streamName.substring(splitIdx + 1);
			streamName = streamName.substring(0, splitIdx);
		}
		
		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		
		liveStreamItem = getOrCreateMediaCaster(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		
		if (liveStreamItem != null)
			liveStreamItem.acquireAndRelease();
		
		return liveStreamItem;
	}

	/*
	 * create the media caster and increment the access count
	 * will return null if caster can't be created
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}

	/*
	 * create the media caster and increment the access count
	 * will return null if caster can't be created
	 */
	public MediaCasterStreamItem acquire(String originalStreamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem liveStreamItem = null;
		
		String[] splitStreamName = ModuleUtils.decodeStreamExtension(originalStreamName, FileChunk.getChars(53 * 37, ""));
		
		String streamName = splitStreamName[0];
		String streamExt = splitStreamName[1];
		
		// cut the name at the split index unless it contains the token
		boolean containsToken = streamName.indexOf(FileChunk.getChars(960 / 182, "")) >= 0;
		
		int splitIdx = streamName.indexOf("");
		
		if (!containsToken && splitIdx >= 0)
		{
			@SuppressWarnings("unused")
			String streamNameSuffix = streamName.substring(splitIdx + 1);
			streamName = streamName.substring(0, splitIdx);
		}
		
		IVHost vhost = appInstance.getVHost();
		
		// A null stream type falls back to the application instance's configured stream type.
		if (streamType == null)
			streamType = appInstance.getStreamType();
		
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 13 - -16) + streamType);
		}
		else
		{
			String mediaCasterName = null;
			WMSProperties streamProps = streamDef.getProperties();
			
			if (streamProps != null)
				mediaCasterName = streamProps.getPropertyStr(Base64.copyValueOf("", 845 / 166), mediaCasterName);

			if (mediaCasterName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 51 * 49) + streamType);
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(19 * 25, "") + mediaCasterName);
				}
				else
				{
					String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
					
					liveStreamItem = getOrCreateMediaCaster(mediaCasterId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					
					if (liveStreamItem != null)
						liveStreamItem.acquire();
				}
			}
		}
		
		return liveStreamItem;
	}
	
	/*
	 * decrements access count for the media caster
	 */
	public void release(MediaCasterStreamItem liveStreamItem)
	{
		liveStreamItem.release();
	}
		
	/**
	 * With the flag set and the count reaching zero, the item is marked invalid and dropped from
	 * the map under the write lock. Marking it invalid makes getOrCreateMediaCaster build a fresh
	 * item rather than reuse it. Its shutdown runs after the lock is released.
	 */
	public void release(MediaCasterStreamItem liveStreamItem, boolean removeIfUnusedFlag)
	{
		boolean shutdown = false;
		
		lock.writeLock().lock();
		
		try
		{
			liveStreamItem.release();
			
			if (removeIfUnusedFlag && liveStreamItem.getLockCount() == 0)
			{
				liveStreamItem.setValid(false);
				mediaCasters.remove(liveStreamItem.getMediaCasterId());
				shutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(63 - 28, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();				
		}
		
		if (shutdown)
			liveStreamItem.shutdown(false);
	}
	
	/*
	 * removes media caster from map
	 */
	
	public void remove(MediaCasterStreamItem liveStreamItem)
	{
		lock.writeLock().lock();
		
		try
		{
			mediaCasters.remove(liveStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", -11 + 14) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();				
		}
	}
	
	/**
	 * Keys of zero or less, including the -1 that getStreamSrcKey returns for a missing play or
	 * stream, are never stored, so they map to null.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0L)
			return null;
		
		String mediaCasterId = null;
		
		lock.readLock().lock();
	
		try
		{
			mediaCasterId = streamSrcToMediaCasterId.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", 31 + 99) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();				
		}
		
		return mediaCasterId;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0L)
			return;
		
		lock.writeLock().lock();
	
		try
		{
			streamSrcToMediaCasterId.put(new Long(streamSrc), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(37 * 31, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();				
		}	
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0L)
			return;
		
		lock.writeLock().lock();
	
		try
		{
			streamSrcToMediaCasterId.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.copyValueOf("", -18 - 37) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();				
		}	
	}
	
	/**
	 * Packs the client id into the high 32 bits over the stream's source value. For example,
	 * client id 3 and source 5 give (3<<32)+5 = 12884901893. The same source number seen on
	 * different clients then gets different keys. Without a client only the source is used.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay play)
	{
		long streamSrcKey = -1L;
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				streamSrcKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
				{
					streamSrcKey += ((long)client.getClientId()<<32);
				}
			}
		}
		
		return streamSrcKey;
	}

	/**
	 * Two nulls count as different, so a play with no recorded caster always goes through the
	 * re-registration path in registerPlayer.
	 */
	private final boolean isSameNonNull(String str1, String str2)
	{
		if (str1 == null)
			return false;
		if (str2 == null)
			return false;

		return str1.equals(str2);
	}
	
	/**
	 * Compares the caster id recorded for this play's key with the id built from its stream now.
	 * If they differ, it moves the player from the old caster to the new one and records the new
	 * id. If they match, nothing happens.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(play);
		
		String oldMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		
		String newMediaCasterId = getPlayIdString(play, mediaCasterDef);
		String mediaCasterExt = play.getParent().getExt();
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		
		if (!isSameNonNull(oldMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem liveStreamItem = null;
			
			// stream has changed; remove from old media caster
			if (oldMediaCasterId != null)
			{
				// Goes through getOrCreateMediaCaster, so if the old caster is gone or invalid, a
				// new item is created under the old id just to receive the unregister call.
				liveStreamItem = getOrCreateMediaCaster(oldMediaCasterId, mediaCasterExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (liveStreamItem != null)
					liveStreamItem.unregisterPlayer(play);
			}
			
			// add to new media caster
			liveStreamItem = getOrCreateMediaCaster(newMediaCasterId, mediaCasterExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (liveStreamItem != null)
				liveStreamItem.registerPlayer(play);
			
			addStreamSrcToMediaCaster(streamSrcKey, newMediaCasterId);
		}
	}
	
	/**
	 * The caster is fetched with getOrCreateMediaCaster, so one is created if none exists for the
	 * id. The player's key mapping is cleared afterwards either way.
	 */
	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(play);
		String mediaCasterId = getPlayIdString(play, mediaCasterDef);
		String mediaCasterExt = play.getParent().getExt();
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();
		
		MediaCasterStreamItem liveStreamItem = getOrCreateMediaCaster(mediaCasterId, mediaCasterExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (liveStreamItem != null)
			liveStreamItem.unregisterPlayer(play);
		
		clearStreamSrcToMediaCaster(streamSrcKey);
	}
	
}
