/*
 * Holds the per-client state of one HTTP streaming session: request details read from headers, the
 * bound media stream, idle-timeout bookkeeping, redirect settings and the set of stream domain
 * strings granted to the session. Mutable flags, timeout fields, user headers and the file-info
 * map are guarded by the shared lock object, while streamNamePartMap and streamDomainStrSet are
 * each synchronized on themselves. extractHTTPRequestInfo fills the request fields, touch records
 * each request time and callers poll isTimeout with the current time. updateLoggingValues
 * publishes session fields as global log values and clearLoggingValues removes them; shutdown
 * brackets its play log entry and its stream removal with this pair.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base for streaming sessions; subclasses supply the remaining IHTTPStreamerSession
 * behaviour and share the locking scheme set up here.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the default locale, and is used only by getHTTPDate;
	 * FastDateFormat instances are thread-safe, so no lock is needed around format calls.
	 */
	protected FastDateFormat 	fastDateFormat =  FastDateFormat.getInstance(Base64.copyValueOf("", 55*45 ), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Private so that subclasses change it only through setValidated, which takes the lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Idle limit compared against differences of the times passed to touch and isTimeout, so it
	 * must be in the same unit as those times; defaults to 20000.
	 */
	protected int sessionTimeout = 20*1000;
	/**
	 * -1 means no request has been recorded yet, which makes isTimeout measure from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1L;
	/**
	 * -1 until the first isTimeout call stores its check time here as the fallback baseline.
	 */
	protected long firstCheck = -1L;
	/**
	 * Monitor for the flags, timeout fields, user headers and file-info map; the two collections
	 * streamNamePartMap and streamDomainStrSet use their own monitors instead.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline in the next
	 * field so the two can feed different counters without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra response headers, guarded by lock, copied onto responses by addUserHTTPHeaders.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled from the request by extractHTTPRequestInfo and read without any lock.
	 */
	protected Map<String, String> httpHeaders =  new HashMap<String, String>(); 

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	
	protected long streamPosition = 0L;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter(); 
	/**
	 * Stream domain strings this session may use; guarded by synchronizing on the set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime =  new ElapsedTimer();
	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues reads the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0L;
    protected long playDuration = -1;
    // redirect
    protected boolean redirectSession = false;
    /**
     * Used when redirectSession(String) is called without a code.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionURL = null;
    protected byte[] redirectSessionBody = null;
    protected String redirectSessionContentType = null;
    // DVR
    private DvrSessionInfo dvrSessionInfo;
	protected boolean isHTTPOrigin = false;

   
	/**
	 * Joins the vhost name, the application context string and the stream name with fixed
	 * separators; addStreamDomainStrs builds the keys of streamDomainStrSet with it, so lookups
	 * must use the same form.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
    	return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName; 
	}
	
	/**
	 * Locks are taken against the session's current appInstance; unlockStreams releases them
	 * during shutdown.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String lockName, String lockId, String streamId)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, lockName, lockId, streamId);
	}
	
	private final void unlockStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
    }
	
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
    {
    	return lock;
    }
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Records the request time under lock; isTimeout measures idle time from this value.
	 */
	public void touch(long time)
	{
		synchronized(lock)
		{
			this.lastRequest = time;
		}
    }
    
 	public long getLastRequest()
 	{
 		return lastRequest;
 	}
   
	/**
	 * Returns true only when timeoutSession is set and the idle time exceeds sessionTimeout.
	 * Example with sessionTimeout 20000 and lastRequest 1000: a check at 21500 gives 20500 >
	 * 20000, a timeout; a check at 21000 gives exactly 20000, not a timeout. Without any touch,
	 * the idle time is measured from the first check.
	 */
	public boolean isTimeout(long sessionCheck)
    {
    	boolean isTimeout = false;
    	
    	synchronized(lock)
    	{
    		// Stored on the first call even when timeoutSession is false, so a later switch to
    		// timeout mode measures from this earliest check.
    		if (firstCheck == -1)
    			firstCheck = sessionCheck;
    		
	    	if (timeoutSession)
	    	{
		    	if (lastRequest >= 0)
		    	{
		    		if (sessionCheck - lastRequest > sessionTimeout)
		    			isTimeout = true;
		    	}
		    	else
		    	{
	    			if (sessionCheck - firstCheck > sessionTimeout)
		    			isTimeout = true;
		    	}
	    	}
    	}
    	
    	return isTimeout;
    }
    
    public void setActive(boolean isActive)
    {
    	synchronized(lock)
    	{
    		this.isActive = isActive;
    	}
    }
    
    /**
     * Reads the flag under lock so a setActive(false) from shutdownLocked is seen by other
     * threads.
     */
    public boolean isActive()
    {
    	boolean isActive = false;
    	synchronized(lock)
    	{
    		isActive = this.isActive;
    	}
    	return isActive;
    }
    
    /**
     * Binds the application instance to the current worker thread; on any other thread type
     * nothing happens.
     */
    public void setThreadContext(IApplicationInstance appInstance)
    {
    	Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread)currentThread).setAppInstance(appInstance);
    }
    
	/**
	 * Marks the session inactive, asks the adapter to shut it down and removes it from the
	 * application instance. appInstance is read under lock and then used outside it, so the
	 * callbacks run without holding lock. Each step has its own try block, so an adapter failure
	 * still lets the removal run; the adapter receives a null appInstance when none is set.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		
		synchronized(lock)
		{
			appInstance = this.appInstance;
		}
		
    	if (appInstance != null)
    		setThreadContext(appInstance);
    	
		setActive(false);
		
		try
		{
			if (this.httpStreamerAdapter != null)
				this.httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 1026/153));
		}
		
		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 68-13));
			}
		}
    }
    	
    /**
     * Tears down the media side: releases repeater locks, writes the play log entry if one is
     * pending, closes the stream, removes it from the application's stream map and detaches it
     * from the session. stream and appInstance are snapshotted under lock and used outside it.
     * Each step is wrapped separately so one failure does not skip the rest.
     */
    public void shutdown()
    {
    	IMediaStream stream = null;
		MediaStreamMap streams = null;
		IApplicationInstance appInstance = null;
		
    	synchronized(lock)
    	{
    		stream = this.stream;
    		appInstance = this.appInstance;
    	}
    	
    	if (appInstance != null)
    	{
	    	streams = appInstance.getStreams();
	    	setThreadContext(appInstance);
    	}
    	
    	try
    	{
        	unlockStreams();
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(124+86, ""));
		}

	    try
	    {
		    // The play log entry is written only if playback was logged as started, and the flag
		    // is cleared afterward so a repeated shutdown does not log it twice.
		    if (stream != null && this.isPlayLogged())
		    {
		    	updateLoggingValues();
		    	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.copyValueOf("", 41*59), "", 200, stream.getName());
		    	clearLoggingValues();
		    	
		    	this.setPlayLogged(false);
		    }
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(32-(-48), ""));
	    }

	    // The field is cleared before closing, so the session stops referring to the stream while
	    // the local copy is still used for close and removal.
	    synchronized(lock)
    	{
    		this.stream = null;
    	}
	    if (stream != null)
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 51*13));
			}

		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					// Global log values are set just before removeStream and cleared right after,
					// so they are in place for that call only.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(45*47, ""));
				}
			}
			// Runs even when no stream map was available, so the stream's back-reference to this
			// session is always dropped.
			stream.setHTTPStreamerSession(null);
		}
    }
    
    public IMediaStream getStream()
    {
    	return this.stream;
    }
    
    public void setStream(IMediaStream stream)
    {
    	this.stream = stream;
    }
    
    public boolean isTimeoutSession()
    {
    	synchronized(lock)
    	{
    		return timeoutSession;
    	}
    }
 
    public void setTimeoutSession(boolean timeoutSession)
    {
    	synchronized(lock)
    	{
    		this.timeoutSession = timeoutSession;
    	}
    }
    
    public int getSessionTimeout()
    {
    	synchronized(lock)
    	{
    		return sessionTimeout;
    	}
    }
 
    public void setSessionTimeout(int sessionTimeout)
    {
    	synchronized(lock)
    	{
    		this.sessionTimeout = sessionTimeout;
    	}
    }
 
    public boolean isValidated()
    {
    	synchronized(lock)
    	{
    		return validated;
    	}
    }
    
    protected void setValidated(boolean master)
    {
    	synchronized(lock)
    	{
    		this.validated = master;
    	}
    }
    
    /**
     * Atomic test-and-set under lock that returns the previous value: the first caller gets false
     * and sets the flag, and every later caller gets true until setPlayLogged(false).
     */
    public boolean checkAndSetPlayLogged()
    {
    	boolean playLogged = false;
    	
    	synchronized(lock)
    	{
    		playLogged = this.isPlayLogged;
    		if (!playLogged)
    			this.isPlayLogged = true;
    	}
    	
    	return playLogged;
    }
    
    public boolean isPlayLogged()
    {
    	synchronized(lock)
    	{
    		return isPlayLogged;
    	}
    }
 
    public void setPlayLogged(boolean isPlayLogged)
    {
    	synchronized(lock)
    	{
    		this.isPlayLogged = isPlayLogged;
    	}
    }
   
    /**
     * Takes a clone of the stream's media I/O counters, passes it with the previous baseline to
     * counter.addDifference and keeps the clone as the new baseline for the next call. With no
     * stream bound nothing is added and the baseline stays as it was.
     */
    public void addIOPerformance(IOPerformanceCounter counter)
    {
    	if (stream != null)
    	{
    		IOPerformanceCounter thisPerf = stream.getMediaIOPerformance().clone();
    		counter.addDifference(thisPerf, totalIOPerformanceLast);
    		totalIOPerformanceLast = thisPerf;
    	}
    }

    /**
     * Same as addIOPerformance but with its own baseline, so calling one does not change what the
     * other reports.
     */
    public void addIOPerformance2(IOPerformanceCounter counter)
    {
    	if (stream != null)
    	{
    		IOPerformanceCounter thisPerf = stream.getMediaIOPerformance().clone();
    		counter.addDifference(thisPerf, totalIOPerformance2Last);
    		totalIOPerformance2Last = thisPerf;
    	}
    }

    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
    	return httpStreamerAdapter;
    }
    
    public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
    {
    	this.httpStreamerAdapter = httpStreamerAdapter;
    }
    
    public IApplicationInstance getAppInstance()
    {
    	return  appInstance;
    }
    
    public void setAppInstance(IApplicationInstance appInstance)
    {
    	 this.appInstance = appInstance;
    }
    
    public int getSessionType()
    {
    	return sessionType;
    }
    
    public void setSessionType(int sessionType)
    {
    	this.sessionType = sessionType;
    }

	public String getLiveStreamingPacketizer() 
	{
		return this.liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer) 
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Requires a numeric sessionId, since Integer.parseInt throws otherwise, and a set appInstance
	 * and vhost, which are dereferenced directly. The request URI gets the query string appended
	 * only when one is present, and both full-URI values are prefixed with serverIp and
	 * serverPort. Elapsed time is getTime divided by 1000.0, so 12500 becomes 12.5.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(19-(-48), ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -29-42), this.getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1006/172, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 668/136), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 9-35), this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1077/242), this.getVHost().getName());

		String requestUri = this.getUri();  
		String queryStr = this.getQueryStr();
		if (queryStr != null  && queryStr.length() > 0)
			requestUri +=  ""+queryStr;

		String referrer = getReferrer();
		if (referrer == null) 
			referrer = "";
		referrer.replace("", Base64.copyValueOf("", -42-28));
		
		String fullUri = FileChunk.getChars(878/185, "") + this.serverIp + "" + this.serverPort + "";
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-35-48, ""), fullUri + requestUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9*61, ""), fullUri + this.getUri());
 		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -64+116), fullUri + requestUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 41*53), fullUri + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 118-13), this.streamName);
	    // A non-null but empty query string still sets the query values; only null removes them,
	    // so stale values from a previous call do not linger.
	    if (queryStr != null) 
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1325/199, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1151/248), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(39*27, ""), queryStr);
		}
		else 
	    {
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 432/87));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 418/131));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 19*31));
		}
	
	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(55*7, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-33+75, ""), this.userAgent);

 		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 996/207), this.serverIp);
 		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 58-(-63)), this.serverPort);
 		
	    // File details are added only when an entry exists for the current streamName.
	    HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
	    if (fileInfo != null)
	    {
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47-56, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1399/238), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(75+75, ""), new Long(fileInfo.getFileSize()));
		    WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 35+74), new Double(fileInfo.getFileLength()));
	    }
	    
	    // Byte counts come from this session's own ioPerformanceCounter, not from the stream's
	    // media counters.
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(19*37, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59-17, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
	    WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 53-54), new Double(((double)elapsedTime.getTime())/1000.0));
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-21-(-15), ""), new Long(streamPosition));
	}
	
	/**
	 * Removes the global log values so they do not carry over into unrelated log entries; call it
	 * after the log call that needed the values from updateLoggingValues.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1073/160, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 47*31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -53-29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1221/198));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 42-48));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-1-36, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 29*63));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(249/62, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 37*21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 43+56));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 978/243));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(26+16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 11-(-9)));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(13*53, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(968/143, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(459/75, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 53+27));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47-18, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(106+30, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(9*57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(49*63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 78+108));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(13*45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 38+107));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(59+124, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	public String getServerIp()
	{
		return this.serverIp;
	}
	
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}
	
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getUri()
	{
		return uri;
	}
	 
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return this.referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * acceptSession and its accessors are read and written without lock.
	 */
	public void rejectSession()
    {
		this.acceptSession = false;
    }
    
    public void acceptSession()
    {
		this.acceptSession = true;
    }
    
    public boolean isAcceptSession()
    {
    	return this.acceptSession;
    }
    
    public void setAcceptSession(boolean acceptSession)
    {
    	this.acceptSession = acceptSession;
    }

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies request details into the session. The server address header is split at a separator:
	 * the part before it becomes serverIp and the part after it becomes serverPort, falling back
	 * to request.getServerPort when no separator is found or the suffix is not a number. The URI
	 * header is URL-decoded and split into path and query string.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest request)
	{
		setReferrer(request.getHeader(FileChunk.getChars(20-35, "")));

		String serverIp = request.getHeader(FileChunk.getChars(41*35, ""));
		int serverPort = request.getServerPort();
		
		if (serverIp != null)
		{
			int ci = serverIp.indexOf("");
			if (ci >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIp.substring(ci+1));
				}
				catch (Exception e) {} 
				serverIp = serverIp.substring(0, ci);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);
		
		String uri = request.getHeader(FileChunk.getChars(49+93, ""));
		String queryStr = null;
		
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);

			int ci = uri.indexOf("");
			// Splitting only when the separator is past position 0 keeps a URI that begins with
			// the separator whole, with a null query string.
			if (ci > 0) //should like start with /
			{
				queryStr = uri.substring(ci+1);
				uri = uri.substring(0, ci);
			} 
		}
		
		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(request.getHeader(Base64.copyValueOf("", 21*39)));
		setCookieStr(request.getHeader(FileChunk.getChars(70+69, "")));
		setIpAddress(request.getRemoteAddr());
		
		// Merged into the existing map, so a later call overwrites same-named entries and keeps
		// the others.
		httpHeaders.putAll(request.getHeaderMap());
	}
	
	/**
	 * Copies every user header onto the response while holding lock, so a concurrent
	 * setUserHTTPHeader cannot change the map during iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet()) 
				{
					String value = userHTTPHeaders.get(key);
					resp.setHeader(key, value);
				}
			}
		}
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
		 	userHTTPHeaders.put(key,value);		 
		}
	}
	
	/**
	 * Returns a copy made under lock, so callers can iterate it without holding the lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			Map<String, String> result = new HashMap<String, String>();
			result.putAll(userHTTPHeaders);
			return result;
		}
	}
	
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(httpHeaders);
		return map;
	}
	
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key before the lookup, unlike getHTTPHeader, and returns 0 for a missing or
	 * non-numeric value: "42" gives 42, "abc" gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(httpHeaders.keySet());
		return result;
	}
	
	/**
	 * Synchronizes on the map itself, the same monitor used by containsStreamNameParts and
	 * putStreamNameParts.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts parts = null;
		synchronized(streamNamePartMap)
		{
			parts = streamNamePartMap.get(streamName);
		}
		return parts;
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts parts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, parts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo httpStreamerFileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, httpStreamerFileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Behaves the same as containsStreamDomainStr; both check exact membership in the set.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its lock and joins outside it, putting a separator only between
	 * entries; an empty set yields an empty string, and the order follows HashSet iteration.
	 */
	public String validStreamDomainToString()
	{
		List<String> validStreamList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			validStreamList.addAll(streamDomainStrSet);
		}
		
		String result = "";
		for(String streamDomain : validStreamList)
		{
			if (result.length() > 0)
				result += "";
			result += streamDomain;
		}
		return result;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> result = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			result.addAll(streamDomainStrSet);
		}
		return result;
	}

	
	/**
	 * Builds each domain string from the current appInstance, so appInstance must be set before
	 * this is called.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;	
	}
	
	public String getUserQueryStr() 
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr) 
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	 
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart; 
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
    public boolean isRedirectSession()
    {
    	return this.redirectSession;
    }
    
    public void setRedirectSession(boolean redirectSession)
    {
    	this.redirectSession = redirectSession;
    }
    
    public int getRedirectSessionCode()
    {
    	return this.redirectSessionCode;
    }
    
    public void setRedirectSessionCode(int code)
    {
    	this.redirectSessionCode = code;
    }
    
    public String getRedirectSessionURL()
    {
    	return this.redirectSessionURL;
    }
    
    public void setRedirectSessionURL(String location)
    {
    	this.redirectSessionURL = location;
    }
    
    /**
     * Keeps the current redirectSessionCode, which is 302 unless changed earlier.
     */
    public void redirectSession(String url)
    {
    	this.redirectSession = true;
    	this.redirectSessionURL = url;
    }
    
    public void redirectSession(String url, int code)
    {
    	this.redirectSession = true;
    	this.redirectSessionURL = url;
    	this.redirectSessionCode = code;
    }
 
    /**
     * Current time formatted in GMT with a fixed suffix appended; doSessionRedirect uses it for a
     * response header.
     */
    public String getHTTPDate()
    {
    	return fastDateFormat.format(new Date()) + Base64.copyValueOf("", 29*17);
    }

    public byte[] getRedirectSessionBody()
    {
    	return this.redirectSessionBody;
    }
    
    public void setRedirectSessionBody(byte[] value)
    {
    	this.redirectSessionBody = value;
    }
    
    public String getRedirectSessionContentType()
    {
    	return this.redirectSessionContentType;
    }
    
    public void setRedirectSessionContentType(String value)
    {
    	this.redirectSessionContentType = value;
    }
    
    /**
     * Writes the redirect response in this order: location header if set, content type if set,
     * user headers, date header, response code, then the body if one is set. Any exception is
     * logged and not rethrown, so a failure midway can leave a partly written response.
     */
    public void doSessionRedirect(IHTTPResponse resp)
    {
    	try
    	{
	    	String location = getRedirectSessionURL();
	        if (location != null)
	        	resp.setHeader(FileChunk.getChars(78+83, ""), location);
	
	        String contentType = getRedirectSessionContentType();
	        if (contentType != null)
	        	resp.setHeader(Base64.copyValueOf("", 977/202), contentType);
	        	
	        addUserHTTPHeaders(resp);
			resp.setHeader(FileChunk.getChars(55*31, ""), getHTTPDate());

	        resp.setResponseCode(getRedirectSessionCode());
	        
	        byte body[] = this.redirectSessionBody;
	        if (body != null)
	        	resp.getOutputStream().write(body);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", -16- (-45)) + e.toString());
    	}
    }

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
    
}
