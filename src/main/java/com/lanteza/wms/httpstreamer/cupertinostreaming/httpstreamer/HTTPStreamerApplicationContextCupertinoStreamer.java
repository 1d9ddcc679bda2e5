/*
 * Holds the HTTP streaming settings for one application instance and passes video-on-demand events
 * to registered listeners. init lets the base class set up first, then replaces each field default
 * with the matching property from getProperties, and finally derives calculatePlaylistBitrates
 * from the two calculated-bitrate flags. Listeners live in a HashSet that is locked on itself for
 * every change and copy. Each notify method takes a copy, releases the lock and calls every
 * listener in turn, logging and skipping any that throws. The getters and setters change single
 * fields and recompute nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase 
{
	/**
	 * Initial extXVersion, and the value kept when init finds no matching property.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;

	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	
	private boolean relativePlaylistPlaylists = true;
	
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Starting values only; init passes each field's current value as the fallback, so a missing
	 * property leaves these in place.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate= 64000;

	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	
	private int bitrateAdjustmentFactor = 110;
	
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.copyValueOf("", -34 - 54);
	private String cacheControlPlaylist = FileChunk.getChars(102 + 48, "");
	private String cacheControlEncKey = FileChunk.getChars(977 / 148, "");
	private String cacheControlMediaChunk = Base64.copyValueOf("", 562 / 123); 
	private String chunklistName = Base64.copyValueOf("", -57 - 59);
	private boolean enableOnEncKey = false;
	
	/**
	 * A set, so registering the same listener twice keeps one entry; every access synchronizes on
	 * this object.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * Each lookup passes the field's current value as fallback, so a value set through a setter
	 * before init survives when the property is absent.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		WMSProperties props = getProperties();
		
		defaultVideoBitrate = props.getPropertyInt(Base64.copyValueOf("", -1 - -10), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.getChars(7 * 5, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.getChars(59 * 23, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.getChars(219 / 52, ""), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.copyValueOf("", 47 * 57), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.getChars(83 - 69, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.getChars(900 / 170, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.getChars(31 + 5, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.copyValueOf("", 575 / 176), relativePlaylistPlaylists);
		
		enableOnEncKey = props.getPropertyBoolean(FileChunk.getChars(496 / 93, ""), enableOnEncKey);
		
		enableDataEvents = props.getPropertyBoolean(FileChunk.getChars(57 * 57, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.copyValueOf("", 29 * 23),onChunkStartResetCounter);
		
		calculateCodecs =  props.getPropertyBoolean(Base64.copyValueOf("", -1 + 36),calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.copyValueOf("", 1269 / 246),calculateResolution);
		
		playlistHostDomain = props.getPropertyStr(Base64.copyValueOf("", 33 * 39),playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.copyValueOf("", 1228 / 223),playlistHostProtocol);

		cacheControlPlaylist = props.getPropertyStr(Base64.copyValueOf("", 60 + 103),cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.copyValueOf("", 33 + 100),cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.copyValueOf("", -45 - 6),cacheControlMediaChunk);
		
		chunklistName = props.getPropertyStr(FileChunk.getChars(-16 - -40, ""),chunklistName);
		
		// No range check is applied, so any integer found in the properties is stored as the
		// version.
		extXVersion = props.getPropertyInt(FileChunk.getChars(75 - 64, ""),extXVersion);
		
		// Derived rather than read: video true with audio false gives true, and only both false
		// gives false. This overwrites any earlier setCalculatePlaylistBitrates call.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}

	/**
	 * Registration and removal lock the same set that snapshotVODListeners copies, so they may run
	 * on any thread.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(notify);
		}
	}
	
	/**
	 * Returns whether the listener was present; removing an unknown listener returns false and
	 * changes nothing.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(notify);
		}
	}

	/**
	 * Copying under the lock lets callbacks run without holding it, so a listener can add or
	 * remove listeners, itself included, without blocking or a ConcurrentModificationException.
	 * Such changes apply from the next notification. An empty set yields null, so no list is
	 * allocated.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODListeners() {
		List<IHTTPStreamerCupertinoVODActionNotify> list = null;
		
		synchronized(vodActionListeners) {
			if(vodActionListeners.size()>0)
				list = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		
		return list;
	}
	
	/**
	 * Calls onCreate on each listener in the snapshot; the order follows HashSet iteration and is
	 * not defined.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				// A listener that throws is logged at error level with only the exception's text,
				// and the loop moves on to the next listener.
				try
				{
					notify.onCreate(index, context, httpStreamerSession, filePath, queryStr, requestMethod);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", -54 - 26)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Same dispatch pattern as notifyVODListenerOnCreate, calling onInit with the same six
	 * arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onInit(index, context, httpStreamerSession, filePath, queryStr, requestMethod);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(60 + 11, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onOpen with the index, context, session, file path, query
	 * string and request method.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onOpen(index, context, httpStreamerSession, filePath, queryStr, requestMethod);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(892 / 132,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onIndex; a failing listener does not keep later ones from
	 * being called.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onIndex(index, context, httpStreamerSession, filePath, queryStr, requestMethod);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 28 - 3)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the index, item, chunk and doPending flag to onFillChunkStart; chunk events carry no
	 * session or request details.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doPending)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onFillChunkStart(index, item, chunk, doPending);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 1028 / 207)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart with the same arguments, calling onFillChunkEnd.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doPending)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onFillChunkEnd(index, item, chunk, doPending);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(-61 - -57,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets; the others are skipped without logging.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doPending, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					if (notify instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
						((IHTTPStreamerCupertinoVODActionNotify2)notify).onFillChunkDataPacket(index, item, chunk, doPending, dataPacket, id3Frames);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(45 * 27,"")+e.toString());
				}
			}
		}
	}

	/**
	 * Sends only the index to onDestroy; listeners stay registered afterwards, so removing them is
	 * up to the caller.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODListeners();
		if(list!=null)
		{
			Iterator<IHTTPStreamerCupertinoVODActionNotify> it = list.iterator();
			while(it.hasNext())
			{
				IHTTPStreamerCupertinoVODActionNotify notify = (IHTTPStreamerCupertinoVODActionNotify) it.next();
				try
				{
					notify.onDestroy(index);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.copyValueOf("", 15*11)+e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean genMBRPlaylist) {
		this.autoCreateMultibitratePlaylist = genMBRPlaylist;
	}

	public boolean isUseCalculatedVideoBitrate() {
		return useCalculatedVideoBitrate;
	}

	/**
	 * Changing this flag alone does not update calculatePlaylistBitrates, which only init derives.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedBitrate) {
		this.useCalculatedVideoBitrate = useCalculatedBitrate;
	}

	public boolean isUseCalculatedAudioBitrate() {
		return useCalculatedAudioBitrate;
	}

	/**
	 * Like the video flag, this does not update calculatePlaylistBitrates until init runs again.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate) {
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Holds the value derived in init unless set since; a later init call replaces it.
	 */
	public boolean isCalculatePlaylistBitrates() {
		return calculatePlaylistBitrates;
	}

	public void setCalculatePlaylistBitrates(boolean calculateBitrate) {
		this.calculatePlaylistBitrates = calculateBitrate;
	}

	public int getDefaultVideoBitrate() {
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate) {
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate() {
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate) {
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate() {
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate) {
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate() {
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate) {
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor() {
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor) {
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Null unless the property or this setter supplies a value.
	 */
	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs() {
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs) {
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution() {
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution) {
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists() {
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists) {
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion() {
		return extXVersion;
	}

	/**
	 * Stored as given with no range check, as in init.
	 */
	public void setExtXVersion(int extXVersion) {
		this.extXVersion = extXVersion;
	}
	
	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey() {
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey) {
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName() {
		return chunklistName;
	}

	public void setChunklistName(String chunklistName) {
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
