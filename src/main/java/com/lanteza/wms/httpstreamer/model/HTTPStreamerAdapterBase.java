/*
 * Serves as the shared base for HTTP streaming adapters. It parses request filters that decide
 * which stream specs the adapter handles, and it finds or creates HTTP sessions under the vhost's
 * shared session lock. It registers sessions with the application instance's connection counter,
 * then builds a clientless media stream for each accepted session and resolves stream names and
 * DVR stream versions. init reads the streamer item, the vhost and the properties, so
 * setHTTPStreamerItem, setVHost and setProperties must run before it. getOrCreateSession gives new
 * sessions newSessionTimeout, and markSessionValid moves them to validSessionTimeout once the
 * connection counter accepts them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Logger class for most log calls; the connection-counter helpers pass
	 * HTTPStreamerAdapterBase.class directly, which is the same class.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";
	
    /**
     * Filled by setProperties through putAll, so repeated calls add to the existing keys instead
     * of replacing the whole set, and later values win for a repeated key.
     */
    protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Built by init from the item's request filter string; canHandle returns true if any entry
	 * matches, so an empty list makes canHandle return false.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names are resolved once at construction; isDvr and isRepeater
	 * test them against the application instance's configured packetizers, and markSessionValid
	 * assigns them to DVR sessions and streams.
	 */
	protected String dvrPacketizer = FileChunk.getChars(89 + 79, "");
	protected String dvrRepeater = FileChunk.getChars(15 * 43, "");
	/**
	 * Applied to every session that getOrCreateSession creates; markSessionValid replaces it with
	 * validSessionTimeout after the counter accepts the connection. Both defaults can be
	 * overridden from properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	
	/**
	 * FastDateFormat instances can be shared between threads, unlike SimpleDateFormat, so one
	 * formatter per adapter serves all getHTTPDate calls; it formats in GMT with the default
	 * locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 21 - -42),
	 		SystemUtils.gmtTimeZone,
	 		SystemUtils.defaultLocale);

	/**
	 * Not assigned in this class; determineDvrStreamVersion calls it inside a try, so any
	 * exception there is logged and the version comes back null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession folds its name into the HTTP
	 * origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1L;
	/**
	 * Cached by init from the vhost session container; getOrCreateSession and markSessionValid
	 * synchronize on it, so calling either before init fails with a NullPointerException on the
	 * null lock.
	 */
	protected Object httpSessionLock = null;
	
	/**
	 * Used as the name passed to createStream in markSessionValid: the repeater string when the
	 * instance is configured as a repeater, otherwise the base string; init can override both from
	 * properties.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	public WMSProperties getProperties()
    {
    	return properties;
    }

    public void setProperties(WMSProperties properties)
    {
    	this.properties.putAll(properties);
    }

	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem( HTTPStreamerItem httpStreamerItem ) {
		this.httpStreamerItem = httpStreamerItem;
	}
	
	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost( IVHost vhost ) {
		this.vhost = vhost;
	}

	/**
	 * Requires httpStreamerItem and vhost to be set: only the filter parsing checks for a null
	 * item, and the lines after it dereference both unconditionally.
	 */
	public void init() {
		if ( httpStreamerItem != null ) {
			String requestFilter = httpStreamerItem.getRequestFilter();

			if ( requestFilter != null ) {
				// String.split treats its argument as a regular expression. Entries that are blank
				// after trimming are dropped, so three entries of which one is blank yield two
				// filters.
				String[] filterArray = requestFilter.split(Base64.copyValueOf("", 9 + 93));
				for(int i = 0; i<filterArray.length; i++) {
					String filterStr = filterArray[i].trim();
					if ( filterStr.length() > 0 )
						filters.add( new QuickFilter( filterStr ) );
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		// Cached here so each session operation synchronizes on the same object as the vhost's
		// session container.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties httpStreamerProperties = getProperties();
		// Each lookup passes the current field value as the default, so a missing property leaves
		// the built-in value (for example 3000 or 12000) in place.
		newSessionTimeout = httpStreamerProperties.getPropertyInt(FileChunk.getChars(1734 / 252, ""),newSessionTimeout);
		validSessionTimeout = httpStreamerProperties.getPropertyInt(Base64.copyValueOf("", -12 - -10),validSessionTimeout);
		
		streamTypeBaseStr = httpStreamerProperties.getPropertyStr(Base64.copyValueOf("", 531 / 144),streamTypeBaseStr);
		streamTypeRepeaterStr = httpStreamerProperties.getPropertyStr(Base64.copyValueOf("", 124 - 16),streamTypeRepeaterStr);
	}

	public String getAdapterName() {
		return httpStreamerAdapterName;
	}

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		this.ID = id;
	}
	
	/**
	 * Returns the DVR packetizer name for live streams and null otherwise; isRepeater does not
	 * affect the result.
	 */
	protected String determineDvrId(boolean isLive, boolean isRepeater) {
		String dvrId = null;
		
		if (isLive) {
			dvrId = dvrPacketizer;			
		}
		
		return dvrId;
	}
	
	/**
	 * The repeater flag takes precedence: (live, repeater) gives 3, (true, false) gives 1 and
	 * (false, false) gives 2. markSessionValid passes the DVR-request flag as the second argument,
	 * so every DVR request gets type 3.
	 */
	protected int determineSessionType(boolean isLive, boolean isRepeater) {
		int sessionType;
		if (isRepeater) {
			sessionType = 3;
		}
		else {
			sessionType = (isLive) ? 1 : 2;
		}	
		return sessionType;		
	}	
	
	/**
	 * Needs both a query key whose upper-cased form equals the DVR marker and either DVR
	 * packetizer configured on the instance; the key comparison ignores case, and an empty query
	 * map gives false.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> queryMap) {
		if (appInstance == null)
			return false;
		boolean liveDvr = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean repeaterDvr = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean query_dvr = false;

		for (String key : queryMap.keySet())
		{
			if (key.toUpperCase().equals(FileChunk.getChars(350 / 68, "")))
			{
				query_dvr = true;
				break;
			}
		}
		
		return query_dvr && ((liveDvr) || (repeaterDvr));
	}

	/*
	 * Returns a new map on each call; the original queryMap is left unchanged.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryMap) {
		// Applies the same upper-cased key comparison as isDvr, so a DVR key is removed whatever
		// its case; all other entries are copied with their values.
		Map<String,String> newQueryMap = new HashMap<String,String>();

		for (String key : queryMap.keySet())
		{
			if (!key.toUpperCase().equals(FileChunk.getChars(53 * 55, ""))) {
				newQueryMap.put(key, queryMap.get(key));
			}
		}
		
		return newQueryMap;
		
	}
	

	/**
	 * Looks first in the session's DvrSessionInfo cache, keyed by stream name. On a miss it
	 * computes the version and stores it back only when both the version and the session info are
	 * non-null. It passes a null query map, so determineDvrStreamVersion does not write to any
	 * query map here.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName) {
		String iid = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession!=null){
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		}
		
		if (dvrSessionInfo!=null)
			iid = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (iid==null) {
			iid = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (iid!=null && dvrSessionInfo!=null)
				dvrSessionInfo.putStreamVersionMapping(streamName, iid);
		}
		return iid;		
	}
	
	/**
	 * When queryMap is non-null, a successful lookup also writes streamName mapped to the version
	 * into that map. This side effect is visible to the caller.
	 */
	protected String determineDvrStreamVersion(Map<String,String> queryMap, IDvrStreamManager dvrStreamManager, String streamName) {
		String iid = null;
		
		try {
			iid = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName!=null && iid!=null && queryMap!=null)
				queryMap.put(streamName, iid);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(-25 - 35, ""),Base64.copyValueOf("", 40 + 42),dvrStreamManager.getContextStr(),streamName,ex.toString()),ex);
		}
		
		return iid;
	}
	
	
	/**
	 * True if either the live packetizer or the live repeater is configured on the instance; the
	 * DVR names are not considered here.
	 */
	public boolean isLive(IApplicationInstance appInstance) {
		boolean liveStream = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean liveStreamRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		
		boolean isLive = (liveStream) ? true : liveStreamRepeater;
		
		return isLive;
	}
	
	/**
	 * Unlike isLive, this also counts the DVR repeater, so an instance with only the DVR repeater
	 * configured is treated as a repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance) {
		boolean liveStreamRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
		return liveStreamRepeater;		
	}	
	
	/**
	 * Returns on the first matching filter. The outcome does not depend on filter order because
	 * each match simply returns true.
	 */
	public boolean canHandle(String streamSpecUntrimmed)
	{
		for(QuickFilter quickFilter:filters) {
			if ( quickFilter.matches( streamSpecUntrimmed ) ) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition; failures are logged
	 * and not rethrown, so the caller goes on regardless.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamingContext,String streamName ) {
		try {
			MediaCasterItem mediaCasterDef = httpStreamingContext.getRepeaterMediaCasterDef();
			if (mediaCasterDef!=null) {
				// AcquireAndRelease: we set up the repeater only, we don't trigger a play
				httpStreamingContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName,
																		   liveStreamPacketizer,
																		   liveStreamRepeater,
																		   mediaCasterDef);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(28 - 46, "")+e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but registers the DVR packetizer and DVR repeater names with
	 * the media caster streams.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamingContext, String streamName ) {
		try {
			MediaCasterItem mediaCasterDef = httpStreamingContext.getRepeaterMediaCasterDef();
				if (mediaCasterDef!=null) {
					// AcquireAndRelease: we set up the repeater only, we don't trigger a play
					httpStreamingContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName,
																						 dvrPacketizer,
																						 dvrRepeater,
																						 mediaCasterDef);
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.copyValueOf("", 15 * 59)+e.toString());
			}
	}


	/**
	 * Takes the map's next stream index and asks the map for a stream with no client under that
	 * index and name; the deprecation warning for these calls is suppressed.
	 */
	@SuppressWarnings("deprecation")
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream mediaStream;
		MediaStreamMap streamsCont = appInstance.getStreams();
		int streamid = streamsCont.getNextStreamIndex();
		mediaStream = streamsCont.getStreamClientless(streamid, streamName);
		return mediaStream;
	}
	
	/**
	 * Splits the extension off the spec, trims the spec, and marks the stream open and playing.
	 * setName receives the DVR version together with fixed start, duration and trailing values.
	 * For repeaters, the player is then reset, interrupted and restarted.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStreamToSetup, String streamSpecUntrimmed, String dvrStreamVersion, boolean isRepeater) {
		String streamOwnerName = null;
		
		String[] streamSpecArray = ModuleUtils.decodeStreamExtension(streamSpecUntrimmed, Base64.copyValueOf("", 115 + 102));
		String streamSpec = streamSpecArray[0];
		String streamExt = streamSpecArray[1];

		// When the first marker is present the spec is kept whole; otherwise it is cut before the
		// first occurrence of the cut marker.
		boolean hasMarker = (streamSpec.indexOf(Base64.copyValueOf("", 1197 / 192)) >= 0) ? true : false;
		int cutIndex = streamSpec.indexOf("");
		if (!hasMarker && cutIndex >= 0) {
			streamSpec = streamSpec.substring(0, cutIndex);
		}

		mediaStreamToSetup.setOpen(true);
		mediaStreamToSetup.setPlay(true);
		
		mediaStreamToSetup.setName(streamSpec, streamOwnerName, streamExt, dvrStreamVersion, 0.0d, -1.0d, 1);
		
		mediaStreamToSetup.setIsPlaying(true);
		
		// restart playback so that repeater streams begin playing
		IMediaStreamPlay player = mediaStreamToSetup.getPlayer();
		if (isRepeater && player!=null) {
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	/**
	 * Copies the header names into a list before iterating and prints each name with its value to
	 * standard output.
	 */
	protected void dumpHeaders(IHTTPRequest req) {
		List<String> headers = new ArrayList<String>(req.getHeaderNames());
		Iterator<String> iter = headers.iterator();

		while(iter.hasNext()) {
			String key = iter.next();
			String value = req.getHeader(key);
			System.out.println(key + "" + value);
		}
	}	
	
	/**
	 * A null or empty query returns null. Otherwise the query is split and the first trimmed token
	 * that starts with the session-id prefix is used. Its value is everything after the delimiter;
	 * pIdx+1 skips the delimiter character itself.
	 */
	protected String parseSessionId(String queryStr) {
		String id = null;
		String queryArr[] = null;

		if ( queryStr != null && queryStr.length() > 0)
		{
			queryArr = queryStr.split(Base64.copyValueOf("", 57 - 49));
			for(int i = 0; i<queryArr.length; i++)
			{
				String str = queryArr[i].trim();
				if (str.length() > 0 && str.startsWith(FileChunk.getChars(8 + 126, "")))
				{
					int pIdx = str.indexOf("");
					if (pIdx >= 0) {
						id = str.substring(pIdx+1);
						break;
					}
				}
			}
		}

		return id;
	}
	
	/**
	 * Builds the checksum by XOR-ing each seed byte with the sid byte at (i+11) mod sid length;
	 * with 16 seed bytes and an 8-byte sid, i=0 uses sid[3] and i=5 uses sid[0].
	 * BigInteger.toByteArray returns at least one byte, so the modulus is never zero. The counter
	 * is called under the application write lock. The array is returned even when the counter
	 * throws, because that exception is only logged.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
			byte [] checksumBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, checksumBytes, 0, ModuleConnect.seedBytes.length);
			
	    	BigInteger sid = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(32 - 14, ""));
			byte[] sidBytes = sid.toByteArray();
			
		    for (int i=0;i<checksumBytes.length; i++) {
		    	checksumBytes[i]^=sidBytes[(i+11)%sidBytes.length];
		    }
		    
		    WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		    readWriteLock.writeLock().lock();
			
			try {
	        	appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(),checksumBytes);
			}
			catch (Exception ioe) {
	       	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.copyValueOf("", 821 / 167)+ioe.toString());
			}
			finally {
				readWriteLock.writeLock().unlock();
			}
        
        return checksumBytes;
	}

	/**
	 * Same checksum construction as acceptNewConnection, but with a different sinfo key; the
	 * reject reason is passed through to the connection counter.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int rejectReason)
	{
			byte [] checksumBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, checksumBytes, 0, ModuleConnect.seedBytes.length);
			
	    	BigInteger sid = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", -62 + 122));
			byte[] sidBytes = sid.toByteArray();
			
		    for (int i=0;i<checksumBytes.length; i++) {
		    	checksumBytes[i]^=sidBytes[(i+11)%sidBytes.length];
		    }
		    
		    WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		    readWriteLock.writeLock().lock();
			
			try {
	        	appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(),rejectReason,checksumBytes);
			}
			catch (Exception ioe) {
	       	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(-50 - 11, "")+ioe.toString());
			}
			finally {
				readWriteLock.writeLock().unlock();
			}
        
        return checksumBytes;
	}

	/**
	 * Same construction again with its own sinfo key; the result always comes back non-null, which
	 * shutdownSession relies on to run verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
			byte [] checksumBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, checksumBytes, 0, ModuleConnect.seedBytes.length);
							
	    	BigInteger sid = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(39 - 22, ""));
			byte[] sidBytes = sid.toByteArray();
			
		    for (int i=0;i<checksumBytes.length; i++) {
		    	checksumBytes[i]^=sidBytes[(i+11)%sidBytes.length];
		    }
		    
		    WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		    readWriteLock.writeLock().lock();
			
			try {
	        	appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(),checksumBytes);
			}
			catch (Exception ioe) {
	       	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(64 + 24, "")+ioe.toString());
			}
			finally {
				readWriteLock.writeLock().unlock();
			}
        
        return checksumBytes;
	}
	
	/**
	 * Passes a plain copy of the seed bytes with no XOR. Returns the array only when the counter
	 * reports the connection committed. An exception leaves committed false, so the result is
	 * null, and markSessionValid treats that as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean committed = false;
		byte [] checksumBytes = null;
		
			checksumBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, checksumBytes, 0, ModuleConnect.seedBytes.length);
	
        	WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
        	readWriteLock.writeLock().lock();
			
			try {
				committed = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(),checksumBytes);
			}
			catch (Exception ioe) {
	        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(698 / 115, "")+ioe.toString());
			}
			finally {
				readWriteLock.writeLock().unlock();
			}
			
		return (committed)?checksumBytes:null;
	}

	
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps the name to its media caster name; the null argument is passed through unchanged.
	 */
	public String getRepeaterName(IApplicationInstance appInstance,String streamName) {
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	// Resolves the stream name from a media caster id, decoding it as a URL where applicable.
	public String extractResolvedName(IApplicationInstance appInstance,String destStreamName) {
		String resolvedName = destStreamName;
		try
		{
			MediaCasterStreamId mcItem = MediaCasterItem.parseIdString(destStreamName);
			String decDestStreamName = mcItem.getName();

	        if(decDestStreamName.indexOf(FileChunk.getChars(63 - 16, ""))>=0) {
	        	String resolvedURL = LiveMediaStreamURL.decodeURLToStreamName(decDestStreamName);
	        	if (resolvedURL!=null)
	        		resolvedName = resolvedURL;
	        }
	        else {
	        	resolvedName = decDestStreamName;
	        }

		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", -16 - -34)+ex.toString());
		}
		return resolvedName;
	}
	
	/**
	 * Passes false, so the application and the instance must already be loaded for a context to be
	 * returned.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstance, String appContext)
	{
		return getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, appContext,false);
	}
	
	// BLOCKING
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String applicationName, String applicationInstance, String appContext, boolean isLiveOrDvrOrRepeat)
	{		
		// Holds the vhost application write lock for the whole lookup. With the flag false it
		// returns null unless both the application and the instance are already loaded; with the
		// flag true it skips those checks and asks the vhost and application directly. The early
		// return still unlocks through finally. A context is returned only if the instance
		// contains this adapter's name.
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerCtx = null;
		
        WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
        readWriteLock.writeLock().lock();
		
		try {
			if (isLiveOrDvrOrRepeat || vhost.isApplicationLoaded(applicationName)) {
				app = vhost.getApplication(applicationName);
				if(app!=null) {
					if (!isLiveOrDvrOrRepeat && !app.isAppInstanceLoaded(applicationInstance)) {
						return httpStreamerCtx;			
					}
					
					appInstance = app.getAppInstance(applicationInstance);
				}
	
				if (appInstance!=null && appInstance.containsHTTPStreamer(httpStreamerAdapterName)) {
					httpStreamerCtx = appInstance.getHTTPStreamerApplicationContext(appContext,true);
				}
			}
		}
	    catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(-35 - 55, "")+e.toString());				
        }
		finally {
			readWriteLock.writeLock().unlock();
		}	
		
		return httpStreamerCtx;
	}
	
	/*
	 * Looks up the session for the request and creates and registers a new one if none exists.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, 
			IHTTPStreamerApplicationContext httpStreamerAppContext, String lsessionId, String content, boolean supportQuery, long now) {		
		String sessionId = lsessionId;
		HTTPSessionGetResponse session = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		// Origin id combining the content, the protocol name and fixed separators; it is used only
		// when supportQuery is true, to map an origin to an existing session id.
		String httpOriginId = content+""+ HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) +  "";

		// With no id supplied, a pending id stored on the RTMP request is reused, and didCreate is
		// set as soon as such an id is found, before any lookup.
		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest) {
			sessionId = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if(sessionId!=null) {
				session.didCreate=true;
			}
		}
		
		// Lookup, creation and registration all happen inside one synchronized block, so two
		// threads using the same lock cannot both create a session for one id.
		synchronized(httpSessionLock) {
			
			// In origin mode the mapped id replaces any id that was passed in or found pending.
			if (supportQuery) {
				sessionId = httpSessions.httpOriginIdToSessionId(httpOriginId);			
			}
			
			session.httpStreamerSession = httpSessions.getSession(sessionId);
			if (session.httpStreamerSession == null) {
				session.didCreate=true;
				session.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				// Origin sessions keep the mapped id; other new sessions get an id from
				// getNextSessionId based on the requested one.
				if (supportQuery)
					session.httpStreamerSession.setSessionId(sessionId);
				else
					session.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(sessionId));
				session.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				session.httpStreamerSession.addStreamDomainStr(content);
				session.httpStreamerSession.setVHost(vhost);
				// Every new session starts with the short timeout; markSessionValid raises it
				// after acceptance.
				session.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				session.httpStreamerSession.setTimeoutSession(true);
				session.httpStreamerSession.setHTTPStreamerAdapter(this);
				session.httpStreamerSession.setAppInstance(appInstance);
				session.httpStreamerSession.setHTTPOrigin(supportQuery);
				httpSessions.addSession(session.httpStreamerSession);
				
				// Stores the new id on the RTMP request so that a later call for the same request
				// finds it through the pending-id path.
				if (httpRequest instanceof HTTPStreamerRequest) {
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(session.httpStreamerSession.getSessionId());
				}
			}
		
			// Touches both new and existing sessions with the caller's timestamp.
			if (session.httpStreamerSession!=null) {
				session.httpStreamerSession.touch(now);
			}
		}
		return session;
	}
	
	
	/**
	 * Sends three notifications in order: the session container, the module functions, and the
	 * session itself if it implements IHTTPSessionNotify. Each has its own try, so a failure in
	 * one is logged and the later ones still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try {
			httpSessions.notifySessionCreate(httpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 5 * 9)+e.toString());
		}

		try {
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-64 - 4, "")+e.toString());
		}

		if (httpSession instanceof IHTTPSessionNotify) {				
			try {
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", -13 - 21)+e.toString());
			}				
		}
	}


	/**
	 * Does nothing without an application instance. disconnectConnection always returns an array,
	 * so the disconnect checksum check runs, and a mismatch ends the process through System.exit.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		if(appInstance!=null) {
			byte[] checksum = disconnectConnection(appInstance, httpSession);
			if (checksum!=null)
				verifyDisconnectBytes(checksum);
		} 		
	}
	
	/**
	 * Only a session that is active but not yet validated goes through validation; any other
	 * session is just touched, and its current flags are returned. Counter and stream setup run
	 * inside httpSessionLock, while the access-log writes happen after it is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(
			IApplicationInstance appInstance, String decResolvedStreamSpecName, String resolvedStreamName,
			String dvrStreamVersion, String lastAssessedURI, IHTTPStreamerSession httpSession, String originStr, long now,
			boolean isDvrRequest, boolean isLive) {

		HTTPStreamerSessionValid valid = new HTTPStreamerSessionValid();
		
		boolean rejection = false;
		boolean accepted = false;
		boolean started = false;
		IMediaStream mediaStreamToSetup = null;
		synchronized(httpSessionLock) {
			valid.isActive = httpSession.isActive();
			valid.isValidated = httpSession.isValidated();

			httpSession.touch(now);
			
			if (!valid.isValidated && valid.isActive) {									

				// validateNewConnection takes the vhost application write lock while
				// httpSessionLock is held, so the locking order here is session lock first, then
				// application lock.
				byte[] checksum = validateNewConnection(appInstance, httpSession);
				
				// A null checksum means validation failed: the session is deactivated, rejected
				// with reason 0, and later logged with status 413.
				if (checksum == null ) {
					httpSession.setActive(false);
					
					rejectNewConnection(appInstance,httpSession,0);
					rejection = true;
				}
				else {
					// Each verify step recomputes the expected bytes locally and calls
					// System.exit(1) on the first byte that differs, so a mismatch stops the whole
					// process instead of failing this session.
					verifyValidatedBytes(checksum);
					
					checksum = acceptNewConnection(appInstance,httpSession);
					verifyAcceptBytes(checksum);
					appInstance.addHTTPStreamerSession(httpSession);


					// The cast requires the session to extend HTTPStreamerSessionBase; the timeout
					// and the validated flag are changed together under the session's own lock.
					synchronized(httpSession.getLock()) {
						httpSession.setSessionTimeout(validSessionTimeout);
						
						((HTTPStreamerSessionBase)httpSession ).setValidated(true);
					}
					
					// The repeater flag chooses the stream type string here and is passed to
					// initStream, which then restarts the player.
					boolean isLiveRepeater = isRepeater(appInstance);
					mediaStreamToSetup = createStream(appInstance,(isLiveRepeater) ? streamTypeRepeaterStr : streamTypeBaseStr);

					mediaStreamToSetup.setHTTPStreamerSession(httpSession);
					// The DVR flag fills the repeater slot of determineSessionType, so a DVR
					// request gives 3, a live non-DVR request gives 1, and anything else gives 2.
					httpSession.setSessionType(determineSessionType(isLive, isDvrRequest));

					// DVR requests get the DVR packetizer and repeater names on both the session
					// and the stream; all other requests get the live names set up in init.
					if (isDvrRequest) {
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						mediaStreamToSetup.setLiveStreamPacketizer(dvrPacketizer);
						mediaStreamToSetup.setLiveStreamRepeater(dvrRepeater);
					}
					else {
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						mediaStreamToSetup.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStreamToSetup.setLiveStreamRepeater(liveStreamRepeater);				
					}

					// When the reader content type for the resolved name is 2, media caster play
					// is switched off before the stream is initialised.
					if (appInstance.getMediaReaderContentType(resolvedStreamName)==2) {
						mediaStreamToSetup.setMediaCasterPlay(false);
					}
					
					initStream(appInstance, mediaStreamToSetup, decResolvedStreamSpecName, dvrStreamVersion, isLiveRepeater);
				
					httpSession.setStream(mediaStreamToSetup);
					valid.isActive = httpSession.isActive(); // return code, not caller's object
					valid.isValidated = httpSession.isValidated(); // return code, not caller's object
					
					accepted = true;
					started = true;
				}
			}
		}
		
		// Logging values are loaded into the session before each log call and cleared afterwards,
		// so they apply only to that entry.
		if (rejection) {
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, lastAssessedURI, FileChunk.getChars(712 / 200, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (accepted) {
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, lastAssessedURI,Base64.copyValueOf("", 97 - 26) , 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		// Global log values for vhost, application and instance are set before the stream-level
		// entry so that it carries them.
		if (started && mediaStreamToSetup!=null) {
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47 * 17, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 5 * 39), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 44 - -10), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStreamToSetup, FileChunk.getChars(11 - -11, ""), "", 200, null);
			httpSession.clearLoggingValues();
		}
		
		return valid;
	}
	
	/**
	 * Expected byte i is the seed byte XOR-ed with biArr3 at (i+3) and (i+2) and with biArr2 at
	 * (i+8) and (i+1), each index taken mod the array length; with a 4-byte biArr3, i=0 uses
	 * indices 3 and 2. Bytes are compared one by one, and the first mismatch is logged and exits.
	 * The checksum must be at least as long as the seed, or the comparison throws an index
	 * exception.
	 */
	private static void verifyValidatedBytes(byte [] checksum)
	{
		byte [] localChecksum = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localChecksum, 0, ModuleConnect.seedBytes.length);
		
    	BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 41 * 39));
    	BigInteger bi3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 56 - 27)); 
		
		byte[] biArr2 = bi2.toByteArray();
		byte[] biArr3 = bi3.toByteArray();

	    for (int i=0;i<ModuleConnect.seedBytes.length; i++) {
	    	localChecksum[i]^=biArr3[(i+3)%biArr3.length];
	    	localChecksum[i]^=biArr2[(i+8)%biArr2.length];
	    	
	    	localChecksum[i]^=biArr3[(i+2)%biArr3.length];
	    	localChecksum[i]^=biArr2[(i+1)%biArr2.length];
	    	 

	    	if (localChecksum[i]!=checksum[i]) {
	    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 25 * 3)+checksum[i]+""+localChecksum[i]);
	    		System.exit(1);
	    	}
	    }
	}
	
	/**
	 * Expected byte i is the seed byte XOR-ed with biArr1 at (i+11) and biArr2 at (i+8), indices
	 * taken mod each array length; it stops the process on the first differing byte.
	 */
	private static void verifyDisconnectBytes(byte [] checksum)
	{
		byte [] localChecksum = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localChecksum, 0, ModuleConnect.seedBytes.length);
		
    	BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 85 + 42));
    	BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(21 * 63, ""));
		
		byte[] biArr1 = bi1.toByteArray();
		byte[] biArr2 = bi2.toByteArray();
	    for (int i=0;i<ModuleConnect.seedBytes.length; i++) {
	    	localChecksum[i]^=biArr1[(i+11)%biArr1.length];
	    	localChecksum[i]^=biArr2[(i+8)%biArr2.length];

	    	if (checksum[i]!=localChecksum[i]) {
	    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 707 / 160)+checksum[i]+""+localChecksum[i]);
	    		System.exit(1);
	    	}
	    }
	}
	
	/**
	 * Uses the same two-step XOR as verifyDisconnectBytes and keeps the seed byte and the
	 * intermediate byte, so the error log can show every stage before the process exits.
	 */
	private static void verifyAcceptBytes(byte [] checksum)
	{
		byte [] localChecksum = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localChecksum, 0, ModuleConnect.seedBytes.length);
		
    	BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(4 - 35, ""));
    	BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 75 - 63));
		
		byte[] biArr1 = bi1.toByteArray();
		byte[] biArr2 = bi2.toByteArray();
		
	    for (int i=0;i<ModuleConnect.seedBytes.length; i++) {
	    	byte preva = localChecksum[i];
	    	localChecksum[i]^=biArr1[(i+11)%biArr1.length];
	    	byte prevb = localChecksum[i];
	    	localChecksum[i]^=biArr2[(i+8)%biArr2.length];

	    	
	    	if (checksum[i]!=localChecksum[i]) {
	    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 7 * 9) + checksum[i] + Base64.copyValueOf("", 39 * 19) + localChecksum[i]+Base64.copyValueOf("", 449 / 76)+preva+""+prevb
	    			+""+localChecksum[i]+""+FileChunk.getChars(12 - 20, "")+biArr1.length+""+biArr2.length+Base64.copyValueOf("", 3 * 19)+checksum.length+""+ModuleConnect.seedBytes.length+""+localChecksum.length+"");
	    		System.exit(1);
	    	}
	    }
	}

	/**
	 * Results are cached per session, keyed by the original name, and a cached entry is returned
	 * as is. On a miss, the play alias is resolved through the ApplicationInstance cast, so the
	 * instance must be that class, and the extension is split off. Repeaters then map the name to
	 * a media caster name and back. Without a session nothing is cached, and alias resolution
	 * receives null.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,  IApplicationInstance appInstance, boolean isRepeater, String originalStreamName) {
		HTTPStreamerStreamNameParts resolvedStreamNameParts = null;
		if (httpSession!=null) {
			resolvedStreamNameParts = httpSession.getStreamNameParts(originalStreamName);
		}
		
		boolean fromSession = false;
		
		if (resolvedStreamNameParts==null) {
			resolvedStreamNameParts = new HTTPStreamerStreamNameParts();
			resolvedStreamNameParts.originalName = originalStreamName;
			resolvedStreamNameParts.streamExt = null;
			resolvedStreamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(originalStreamName, httpSession);
			String[] streamSpecArray = ModuleUtils.decodeStreamExtension(resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt);
			resolvedStreamNameParts.resolvedName = streamSpecArray[0];
			resolvedStreamNameParts.streamExt = streamSpecArray[1];
						
			resolvedStreamNameParts.repeaterName = resolvedStreamNameParts.resolvedName;
			if(isRepeater && resolvedStreamNameParts.repeaterName!=null) {
				resolvedStreamNameParts.repeaterName = getRepeaterName(appInstance, resolvedStreamNameParts.repeaterName);
				resolvedStreamNameParts.resolvedName = extractResolvedName(appInstance, resolvedStreamNameParts.repeaterName);
			}
			
			// When no extension came from the name, the lower-cased resolved name's suffix selects
			// one of two default extensions.
			if(resolvedStreamNameParts.streamExt==null) {
				String resolvedNameLc = resolvedStreamNameParts.resolvedName.toLowerCase();
				if (resolvedNameLc.endsWith(Base64.copyValueOf("", 55 * 47))  || resolvedNameLc.endsWith(FileChunk.getChars(1250 / 209, ""))) {
					resolvedStreamNameParts.streamExt = FileChunk.getChars(21 * 13, "");
				}
				else {
					resolvedStreamNameParts.streamExt = FileChunk.getChars(25 * 11, "");
				}
			}		
		}
		else {
			fromSession = true;
		}
		
		if(!fromSession) {
			if(httpSession!=null) {
				httpSession.putStreamNameParts(originalStreamName, resolvedStreamNameParts);
			}
		}
		
		return resolvedStreamNameParts;
	}
	
	/**
	 * Formats the current time in GMT and appends a fixed suffix to it.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+ FileChunk.getChars(60 - -64, "");
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream spec with fixed separators.
	 */
	public String getStreamDomainStr(IApplicationInstance appInst, String streamSpec) {
		return appInst.getVHost().getName()+""+appInst.getContextStr()+""+streamSpec;
	}
	
	/**
	 * Only VHostWorkerThread threads record the instance; on any other thread the call has no
	 * effect.
	 */
	public void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	
	/*
	 * Returns 0 if the parameter is missing or can't be parsed.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String queryParam) {
		long parameterValue = 0;
		String parameterStr = queryMap.get(queryParam);
		
		if (parameterStr!=null) {
			try {
				parameterStr = parameterStr.replaceFirst(Base64.copyValueOf("", 6 + 102), "");
				parameterStr = parameterStr.trim();
				
				parameterValue = Long.decode(parameterStr);
			}
			catch(NumberFormatException ex) {
				ex.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(17 * 35, ""),queryParam,parameterStr));
			}
		}

		return parameterValue;
	}

	
	/* bitratesToLongs: converts bitrate strings to longs; unparsable values become -1 */
	
	protected List<Long> bitratesToLongs(List<String> bitrates) {
		List<Long> longEdgeBitrates = new ArrayList<Long>();
		for(String nextBitrate :bitrates) {
			long nextLong = -1;
			try {
				nextLong = Long.parseLong(nextBitrate);
			}
			catch (Exception parseEx) {
			}
			longEdgeBitrates.add(nextLong);
		}
		return longEdgeBitrates;
	}
	
	
	/**
	 * Versions with no stream manager, or with no store for the resolved instance id, are skipped
	 * with a warning, so the result can be shorter than versions. The version string is passed as
	 * the stream name, so the session's DVR cache is keyed by version.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> versions) {
		
		Iterator <String>versionIter = versions.iterator();
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore> ();
		

		while (versionIter.hasNext()) {
			String version = versionIter.next();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, version, false);			
			if (streamManager == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -38 - -16),Base64.copyValueOf("", 55 * 63),version));
				continue;
			}			
			String instanceId = getOrDetermineDvrStreamVersion(streamManager, httpSession, version);			
			IDvrStreamStore store = streamManager.getStreamStore(instanceId);
			if (store == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 31 * 17),FileChunk.getChars(604 / 93, ""),instanceId));
				continue;				
			}
			stores.add(store);
		}
		return stores;
	}
	
	/**
	 * Any exception during parsing leaves the result false. A missing header gives false, and two
	 * whole-value forms give true. Otherwise an entry naming the encoding with a quality parameter
	 * is accepted only if its parsed quality is above 0.0, so 0 means refusal and 0.5 means
	 * acceptance.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest) {
		boolean bGzipEncodingAccepted = false;
		try
		{
			Map<String, String> headerMap = httpRequest.getHeaderMap();

			String headerValue = headerMap.get(FileChunk.getChars(53 + 83, ""));
			if(headerValue==null)
			{
				// header missing: gzip not accepted
				bGzipEncodingAccepted = false;
				return bGzipEncodingAccepted;
			}
			
			if(headerValue.equalsIgnoreCase(FileChunk.getChars(820 / 178, "")) || headerValue.equals(""))
			{
				bGzipEncodingAccepted = true;
				return bGzipEncodingAccepted;
			}

			String [] encodings = headerValue.split("");
			
			for (String encoding : encodings)
			{
				if(encoding.contains(FileChunk.getChars(47 * 3, "")) && encoding.contains(""))
				{
					String qualityParam = encoding.substring(encoding.indexOf("")+1);
					if(qualityParam.contains(""))
					{
						float qValue = Float.parseFloat(qualityParam.substring(qualityParam.indexOf("")+1));
						if(qValue>0.0)
						{
							bGzipEncodingAccepted = true;
							return bGzipEncodingAccepted;						
						}
					}
				}
			}

		}
		catch (Exception e) { }
		
		return bGzipEncodingAccepted;
	}

	public int getSessionProtocol() {
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}

	
	/**
	 * Reads the lock from the vhost on each call instead of returning the field cached by init.
	 */
	protected Object getHTTPSessionLock() {
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * Classifies a configured pattern once at construction. matches then runs a single
	 * case-sensitive String test against the untrimmed spec. A pattern that fits no form logs a
	 * warning and stays FILTER_UNKNOWN, so it matches nothing.
	 */
	class QuickFilter {
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String pattern) {
			this.pattern = pattern;
			
			// Order matters: the match-all test comes first, and the both-ends test comes before
			// the single-end tests, so markers at both ends produce a contains filter. Its operand
			// drops one character at each end, so a 7-character pattern gives a 5-character
			// operand. A leading marker alone gives an ends-with test, and a trailing one a
			// starts-with test.
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith("")) {
				filterType = FILTER_CONTAINS;
				operand = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (pattern.startsWith("")) {
				filterType = FILTER_ENDSWITH;
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith("")) {
				filterType = FILTER_STARTSWITH;
				operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else {
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(59 * 21, "")+pattern);
			}
		}

		final boolean matches(String streamSpecUntrimmed) {
			switch (filterType) {
			case FILTER_MATCHALL:
				return true;
			case FILTER_STARTSWITH:
				return streamSpecUntrimmed.startsWith(operand);
			case FILTER_ENDSWITH:
				return  streamSpecUntrimmed.endsWith(operand);
			case FILTER_CONTAINS:
				return streamSpecUntrimmed.indexOf(operand)>=0;
			}
			return false;
		}
	}
}
