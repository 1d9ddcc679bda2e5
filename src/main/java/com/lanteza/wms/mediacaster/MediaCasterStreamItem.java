/*
 * Each item is configured by init, then creates its caster lazily on the first registerPlayer,
 * acquire or acquireAndRelease call. Unregister, watchdog, reset and shutdown never create a
 * caster and return early if none exists. The caster reference, player list, lock count, access
 * time and valid flag are guarded by the per-item lock object. Creation and its create
 * notification happen under that lock, but player, watchdog and shutdown calls into the caster run
 * outside it. The watchdog shuts the caster down once it has sat idle past the keep-alive time.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Links a stream to its media caster, which is created on first use, and
 * tracks its players and lock references.
 *
 * @see MediaCasterStreamMap
 * @see IMediaCaster
 */
public class MediaCasterStreamItem
{
    private String                  mediaCasterId       = ""; ///< the external media caster stream id
    private String                  streamExt           = Base64.copyValueOf("",711/196);
    private String                  liveStreamPacketizer = null;
    private String                  liveStreamRepeater = null;
    private MediaCasterItem         mediaCasterItem     = null;
    private MediaCasterStreamMap    streamMap           = null; ///< the stream map this item belongs to
    private IMediaCaster            mediaCaster         = null;
    private boolean					shutdownOnRelease 	= false;
    /**
     * Starts true; shutdown and an idle watchdog shutdown clear it.
     */
    private boolean 				valid 				= true;
    private List<IMediaStreamPlay> 	players 			= new ArrayList<IMediaStreamPlay>();
    /**
     * Count of outstanding acquire calls not yet matched by release.
     */
    private int 					lockCount 			= 0;
    /**
     * Stays 0 until unregisterPlayer, release or acquireAndRelease stamps it, and the watchdog
     * never idles out an item whose time is still 0.
     */
    private long 					lastAccessTime 		= 0;
    private Object 					lock 				= new Object();
    private long 					uniqueId 			= -1;

    public MediaCasterStreamItem(long uniqueId)
    {
    	this.uniqueId = uniqueId;
    }
    
    public Object getLock()
    {
    	return lock;
    }

    public long getUniqueId()
    {
    	return uniqueId;
    }

    public boolean isValid()
    {
    	boolean res;
    	synchronized(lock)
    	{
    		res = valid;
    	}

    	return res;
    }

    public void setValid(boolean status)
    {
    	synchronized(lock)
    	{
    		valid = status;
    	}
    }

    /**
     * Not synchronized. It must run before any creating call, because creation dereferences
     * streamMap and mediaCasterItem.
     */
    public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
    {
    	this.mediaCasterId = mediaCasterId;
    	this.streamExt = streamExt;
        this.mediaCasterItem = mediaCasterItem;
        this.streamMap = streamMap;
        this.liveStreamPacketizer = liveStreamPacketizer;
        this.liveStreamRepeater = liveStreamRepeater;
    }
    
    public String getMediaCasterId()
    {
    	return mediaCasterId;
    }
    
    public IMediaCaster getMediaCaster()
    {
    	IMediaCaster res = null;
    	synchronized(lock)
    	{
    		res = mediaCaster;
    	}
    	
   		return res;
    }

    private final IMediaCaster getOrCreateMediaCaster(boolean create)
    {
		IMediaCaster res = null;
    	synchronized(lock)
    	{
        	if (mediaCaster == null && create)
        	{
        		// Creation and notification happen under the lock, so concurrent creating callers
        		// share one caster: the first creates it, and later callers see it is non-null.
        		mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
        		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
        	}
        	
        	res = mediaCaster;
    	}
    	
   		return res;
    }
    
    public void registerPlayer(IMediaStreamPlay player)
    {
    	// If the factory yields no caster, the player is neither recorded nor registered.
    	IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
    	if (mediaCaster == null)
    		return;

		synchronized(lock)
		{
			// A repeat registration is not added twice to the list, but the caster still receives
			// registerPlayer again.
			if (!players.contains(player))
				players.add(player);
		}

    	mediaCaster.registerPlayer(player);
    	((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
    }
    
    public void unregisterPlayer(IMediaStreamPlay player)
    {
       	IMediaCaster mediaCaster = getOrCreateMediaCaster(false);     	
       	if (mediaCaster == null)
       		return;
		
       	synchronized(lock)
       	{
       		if (players.contains(player))
       			players.remove(player);
       		// Stamping here makes the idle clock run from the moment the last player leaves.
       		lastAccessTime = System.currentTimeMillis();
    	}

    	mediaCaster.unregisterPlayer(player);
    	((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
    }
    
    public boolean doWatchdog()
    {
    	IMediaCaster mediaCaster = getOrCreateMediaCaster(false);     	
    	if (mediaCaster == null)
    		return false;

       	long curTime = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();

		boolean shutdown = false;
    	synchronized(lock)
    	{
        	// Idle only with no locks, no players, a positive keep-alive and a stamped access
        	// time. For example, with keepAliveTime 60000, a last access at 1000000 and a current
        	// time of 1070000, 70000 > 60000 triggers shutdown. A keep-alive of 0 or less disables
        	// this.
        	if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0 && lastAccessTime > 0 && (curTime - lastAccessTime) > keepAliveTime)
        	{
        		shutdown = true;
        		valid = false;
        	}
    	}
    	
    	
    	// Returns true after an idle shutdown; otherwise it passes through the caster's own
    	// watchdog result.
    	if (shutdown)
    	{
    		shutdown(false);
    	}
    	else
    		return mediaCaster.doWatchdog();

   		return shutdown;
    }
    
    public void reset()
    {
       	IMediaCaster mediaCaster = getOrCreateMediaCaster(false);     	
       	if (mediaCaster == null)
       		return;

       	mediaCaster.forceReset();
    }
    
    public void shutdown(boolean clean)
    {
    	IMediaCaster mediaCaster = getOrCreateMediaCaster(false);     	
    	if (mediaCaster == null)
    		return;

    	synchronized(lock)
    	{
        	valid = false;
        	players.clear();
        }

    	// Failures from the caster and from the destroy notification are swallowed, so the
    	// notification still runs and callers see no exception. The caster field is kept, so
    	// getMediaCaster still returns it afterwards.
    	try
    	{
    		mediaCaster.shutdown(clean);
    	}
    	catch(Exception e)
    	{
    	}
    	
    	try
    	{
    		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
    	}
    	catch(Exception e)
    	{
    	}

    }
    
    public int getPlayerCount()
    {
       	synchronized(lock)
		{
    		return players.size();
		}
    }
    
    public int getLockCount()
    {
       	synchronized(lock)
		{
    		return lockCount;
		}
    }

    public void acquireAndRelease()
    {
    	synchronized(lock)
		{
    		// Stamps the access time without touching lockCount, so the watchdog's idle period
    		// starts now.
    		lastAccessTime = System.currentTimeMillis();
		}
    	
    	getOrCreateMediaCaster(true);
    }
    
    /**
     * Do not call unless you really want to hold the reference this media cast stream item. This method implicitly creates a reference to 
     * prevent deletion while in use. Always use the release method in a finally block to reset the reference count.
     */
    public void acquire()
    {
    	synchronized(lock)
		{
    		lockCount++;
		}
    	
    	getOrCreateMediaCaster(true);
    }

    /**
     * Do not call unless you really want to release the reference this media cast stream item. Make sure to balance out this method call to
     * make sure the reference count is decremented.
     */
    public void release()
    {
    	synchronized(lock)
		{
    		// No lower bound is enforced; the watchdog treats the item as idle only when this is
    		// exactly zero.
    		lockCount--;
    		lastAccessTime = System.currentTimeMillis();
		}
    }

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
