/*
 * Holds the state of one RTSP/RTP client session: its streams, indexed both by id and in insertion
 * order, the owning virtual host and application instance, client and request details,
 * authentication handlers, redirect settings and per-track packetizer overrides. setAppInstance
 * registers the session with the application and arms shutdown. Shutdown then does its work only
 * once per arming: when connected it disconnects from the application's connection counter under
 * the vhost application write lock, then it removes the session from the application and shuts
 * down every stream. Each RTSP request event (onDescribe, onPlay and the others) is passed to the
 * registered action listeners through a snapshot copy of the listener list. updateLoggingValues
 * and clearLoggingValues publish and remove global logger values that describe this session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod through setLastAuthenticateMethod; a new session
	 * starts at AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * streams and streamsOrder are changed together by addRTSPStream and removeRTSPStream, and
	 * cleared together by shutdown. The list keeps insertion order so that getRTSPStream() can
	 * return the most recently added stream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = com.lanteza.util.Base64.copyValueOf("&  '?",-19);
	protected String cookieStr = null;
	protected String ip = com.lanteza.io.FileChunk.getChars(-9, "fjntkrmpn");

	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by lock. A non-null value means shutdown still has work to do. setAppInstance sets
	 * it and the first shutdown call clears it, so later shutdown calls return early.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built with a back-reference to this session. shutdown unhooks it and sets it to null, so
	 * after shutdown getRTPWriteListener returns null.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
	
	/**
	 * The live counter holds running totals. The two snapshot counters below store its value as of
	 * the last addIOPerformance and addIOPerformance2 calls, so each of the two callers receives
	 * only the growth since its own previous call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter(); 
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter(); 

	/**
	 * Its connection type is set to 1 in the constructor. It is handed to the application's
	 * connection counter when the session disconnects.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	/**
	 * Both range bounds stay -1 until a setter assigns them.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;
	
	/**
	 * Override maps are created lazily by the put*PacketizerItem methods. A null map means there
	 * are no overrides, and the get*PacketizerItem methods then fall back to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(url) is called without a code, or until setRedirectSessionCode
	 * changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = com.lanteza.io.FileChunk.getChars(25*63, "UMMCYINZ");	
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown; no other field is protected by it.
	 */
	protected Object lock = new Object();

	protected BaseIoSession ioSession = null;

	/**
	 * Records the creation time in epoch milliseconds and marks the connection holder with type 1
	 * before the session is used.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
	    timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;	
	}

	public void rejectSession()
	{
		isSessionValid = false;	
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Back-links the stream to this session, then indexes it by id and appends it to the order
	 * list, so the stream becomes the one returned by getRTSPStream().
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Removes the stream from the order list only when the id was found. An unknown id returns
	 * null and changes nothing.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);		
		if (rtspStream != null)
			streamsOrder.remove(rtspStream);
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream that has not been removed, or null when the session
	 * has none. For example, after adding A and then B, this returns B.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if (streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every stream this session currently holds, in map order.
	 */
	public void touch()
	{
		Iterator<RTPStream> iter = streams.values().iterator();
		while (iter.hasNext())
		{
			RTPStream rtspStream = iter.next();
			rtspStream.touch();
		}		
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * Shuts the session down at most once per setAppInstance call. It claims the work under the
	 * lock, then disconnects, unregisters from the application, shuts the streams down and unhooks
	 * the write listener.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean doShutdown = false;
		synchronized(lock)
		{
			// The test and the clearing happen inside one synchronized block, so when shutdown is
			// called concurrently only one caller sees a non-null value and goes on.
			if (appInstanceShutdown != null)
			{
				doShutdown = true;
				appInstanceShutdown = null;
			}
		}
		
		if (!doShutdown)
			return;
		
		// The connection counter is told about the disconnect only if the session was marked
		// connected. The key that disconnectConnection returns is then checked by verifyKey.
		if (isConnected())
		{
			if (appInstance != null)
			{
				byte[] key = disconnectConnection(appInstance);
				if (key != null)
					verifyKey(key);
			}
			setConnected(false);			
		}

		// appInstance is set together with appInstanceShutdown in setAppInstance, so it is
		// non-null whenever the early return above was not taken.
		appInstance.removeRTPSession(this);
				
		// Each stream is shut down inside its own try block, so an exception from one stream is
		// logged and the remaining streams are still shut down.
		for(RTPStream rtspStream : streams.values())
		{
			try
			{
				rtspStream.shutdown(status);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(com.lanteza.util.Base64.copyValueOf("WRW[lyxeb`!cyggpzay\"9",165) + e.toString());				
			}
		}
		// Both collections are cleared only after the loop finishes, because changing the map
		// while iterating its values would break the iteration. Afterwards getRTSPStream() returns
		// null.
		streams.clear();
		streamsOrder.clear();
		
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
	}
	
	/**
	 * Copies ModuleConnect.lc into a new array so the shared static array is left unchanged. It
	 * XORs byte i of the copy with byte (i+11) mod n of a BigInteger taken from
	 * MediaStreamBase.sinfo, where n is that integer's byte length. For example, with a 4-byte
	 * integer, key byte 0 uses index 11%4 = 3 and key byte 1 uses index 0. The resulting key goes
	 * to the connection counter's disconnect.
	 */
	private final byte[] disconnectConnection(IApplicationInstance appInstance)
    {
		byte[] key = null;
		
		key = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger b3 = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.getChars(9*45,"g'"));
		byte[] b3Buf = ((BigInteger)b3).toByteArray();

		for(int i=0; i<key.length; i=i+1)
		{
			key[i] = (byte)(key[i] ^ b3Buf[(i+11)%b3Buf.length]);
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		// The vhost application write lock is held for the whole disconnect. The finally block
		// releases it even if disconnect throws; in that case the exception is logged and the key
		// is still returned.
		applicationLock.writeLock().lock();
		try
		{
   			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(com.lanteza.util.Base64.copyValueOf(
					"QPUUb{zcdb#jfcr}}zpuc[vtuy~jvooYjjqcufhfV6-",3) + e.toString());			
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}		    		
		
		return key;
    }

	// Compares the key used for disconnect with one derived from the server info; exits the process on mismatch
	private final void verifyKey(byte[] key2)
	{
		// Builds a second array from ModuleConnect.lc by XORing each byte with b1's bytes at
		// offset 11 and then with b2's bytes at offset 8, each index taken modulo that integer's
		// byte length, and compares it with the key from disconnectConnection.
		byte[] key = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.copyValueOf("u9",39)); 
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.getChars(58,"h)"));
		
		byte[] b1Buf = b1.toByteArray();
		byte[] b2Buf = b2.toByteArray();
		
		// The comparison runs inside the loop, so the first differing index ends the check. key2
		// must be at least as long as ModuleConnect.lc.
		for(int i=0; i<ModuleConnect.lc.length; i=i+1)
		{
			key[i] = (byte)(key[i] ^ b1Buf[(i+11)%b1Buf.length]);			
			key[i] = (byte)(key[i] ^ b2Buf[(i+8)%b2Buf.length]);
			
			if (key2[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.copyValueOf("aelj6S{~{Q7",35) + key2[i] + ":" +key[i]);
				System.exit(1);
			}			
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isValid)
	{
		this.isSessionValid = isValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return this.authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return this.authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new application before assigning it, then arms shutdown and
	 * copies the application's idle frequency. Passing null clears both appInstance and
	 * appInstanceShutdown, so a later shutdown does nothing, and it does not call removeRTPSession
	 * on any earlier instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;			
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}
	
	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Uses the non-short-circuit boolean OR; for two plain fields the result is the same as with
	 * ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return (isAnnounce|isDescribe);
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return this.rtpWriteListener;
	}
	
	/**
	 * Adds to ioPerformance only the bytes and messages counted since this method's previous call.
	 * It does nothing when the session has no stream or the newest stream has no getStream(). For
	 * example, if the totals were 1000 bytes at the last call and are 1500 now, 500 is added and
	 * 1500 becomes the new baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() == null)
		{
			return;
		}
		
		// The clone freezes the current totals, so the stored baseline does not keep growing along
		// with the live counter.
		IOPerformanceCounter ioPerformanceCopy = getIOPerformanceCounter().clone();
		ioPerformance.addDifference(ioPerformanceCopy, totalIOPerformanceLast);
		totalIOPerformanceLast = ioPerformanceCopy;
	}
	
	/**
	 * Works like addIOPerformance but keeps its own baseline, so calling one method does not
	 * shrink the difference the other one reports.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance2)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() == null)
		{
			return;
		}
		
		IOPerformanceCounter ioPerformanceCopy = getIOPerformanceCounter().clone();
		// Only this method's baseline moves forward; totalIOPerformanceLast is left untouched.
		ioPerformance2.addDifference(ioPerformanceCopy, totalIOPerformance2Last);
		totalIOPerformance2Last = ioPerformanceCopy;		
	}

	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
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
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Publishes the session's details as global logger values. The session id must parse as an
	 * integer, otherwise Integer.parseInt throws NumberFormatException, and appInstance, its
	 * application and the vhost must all be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("g(ekald\u007f!dj",4), 
                                           new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("#l+3",64), ip);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(768/210,"`)uth|f"), "rtsp");
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("!w:,-",377), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("-{6()35/)",117), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf(";i3.(;=",1891), getVHost().getName());
		String requestUrl = getUri();
		String queryStr = getQueryStr();
		// The query string is appended with "?" only when it is non-empty, so an empty query does
		// not leave a trailing "?".
		if (queryStr != null && queryStr.length() > 0)
			requestUrl += "?" + queryStr;
		String refererUrl = getReferrer();
		if (refererUrl == null)
			refererUrl = "";
		refererUrl.replace("|", com.lanteza.util.Base64.copyValueOf(":w\"",1599));
		String origin = "";
		// When the request URL lacks the substring checked here, an origin built from serverIp and
		// serverPort is prepended to it. If the URL does not start with "/", a slash is also added
		// in front of that origin.
		if (requestUrl != null && requestUrl.toLowerCase().indexOf(com.lanteza.util.Base64.copyValueOf("{ml",65)) < 0)
		{
			origin = com.lanteza.io.FileChunk.getChars(121, "+.(,gqp") + serverIp + ":"+serverPort;
			if (!requestUrl.startsWith("/"))
				origin = "/" + origin;
		}			
		
		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(3,"p)ptn"), origin+requestUrl);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(24,"{j7nnt3ltdo"), origin+uri);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("~*{|xb",6), origin+requestUrl);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("o5joiu0mk%,",55), origin+uri);
		// When there is no stream name, a value is removed rather than set, so a name left from an
		// earlier call is not logged again.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(173,"u#|~p\u007fv"), streamName);		
		else
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(1197,"u#|~p\u007fv"));		
		
		// This queryStr is the local copy read from getQueryStr(), which shadows the field. The
		// three values are set together, or removed together when there is no query.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(29,"e3lusk.upcuq"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("}+tfhgn!|{jbh",5), queryStr);
			WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("`w(sua${~i\u007fw",3), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(205,"5c<%#;~% 3%!"));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("~*{gkfi \u007fzuck",6));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(-24,"+:g>>$c>%4 *"));			
		}

		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(97,"\"o1!##5:,8"), referrer);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(46,"m\"ebwa9tqrvm"), userAgent);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("a>}e",50), serverIp);
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(3,"p)uiu|"), serverPort);

		// Byte counts come from the session's own counter and are reported only when a stream
		// exists; otherwise both are 0.
		long bytesOut = 0;
		long bytesIn = 0;
		if (rtspStream != null)
		{
			bytesOut = this.getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = this.getIOPerformanceCounter().getMessagesInBytes();			
		}
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(83," 7x4.,<)"), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(-38,"9(q?'+%2"), new Long(bytesIn));
		// Elapsed time is converted from milliseconds to seconds; for example, 2500 ms is logged
		// as 2.5.
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(151,"o5}oi}iwpn"),new Double(elapsedTime.getTime()/1000.0));

		// Media details are published only when the newest stream has a media reader. The reader's
		// duration is converted from milliseconds to seconds, in the same way as the elapsed time.
		if (rtspStream != null)
		{
			IMediaReader reader = rtspStream.getMediaReader();
			if (reader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("-{115?v2<3:", 1653), reader.getPath());				
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(61*45,"a7}uq{2%96"), reader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(5,"}+aaeo&\u007fdtj"),new Long(reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.io.FileChunk.getChars(156,"d0xvld/oakas`"),new Double(reader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.copyValueOf("v\"ca}`", 174), new Long(rtspStream.getVODLastTimeTC()));
			}
		}				                                   				 				 			
	}
	
	/**
	 * Removes a fixed list of global logger values. It reads no session state, so it can be called
	 * whether or not updateLoggingValues ran.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(75,"(a.\"&5?&~=1"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("`)lv",3));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("6{'*6.4",1653));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(4,"|(gwx"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(3,"{)dvwagy\u007f"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(142,"v\"fy}``"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf(">c:\"8",-51));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("gv+rz`'xxhc",4));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(183,"tk4oiu0oj%3;"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("h!\u007fkiuc`vf",43));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(261,"f+r{lx&mjkad"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(2961,"b?zd"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(73,":g;#?:"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf(":n\",*\"e'+&)",-62));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(-56,"0d,\" (c*(%"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("w=w{\u007fq8e~b|",2703));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("}+aaeo&`h`hdy",5));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("wf+eq}ox",36));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(-29," 7h$><,9"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("<h57':",68));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(385,"y/pqwo"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(23,"o5joiu0mkel"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(6,"~*{gkfi"));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.copyValueOf("7}\"'!=x'\"=+#",975));
		WMSLoggerFactory.removeGlobalLogValue(com.lanteza.io.FileChunk.getChars(-55,"1g8\",#*} '6&,"));
	}
	
	/**
	 * Listener list changes synchronize on the list itself, the same monitor copyActionListeners
	 * uses for its snapshot.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a snapshot of the listeners, or null when none are registered, which saves an
	 * allocation; callers must check for null. The event methods iterate the snapshot outside the
	 * lock, so a listener can add or remove listeners during an event without upsetting the loop.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copy = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copy = new ArrayList<IRTSPActionNotify>();
				copy.addAll(actionListeners);
			}
		}
		
		return copy;
	}

	/**
	 * Each event method in this group calls every listener in registration order. An exception
	 * thrown by a listener stops delivery to the listeners after it and propagates to the caller.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onDescribe(this, request, responses);
			}			
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onAnnounce(this, request, responses);
			}			
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onGetParameter(this, request, responses);
			}			
		}		
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onSetParameter(this, request, responses);
			}			
		}		
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onOptions(this, request, responses);
			}			
		}		
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onPause(this, request, responses);
			}			
		}		
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onPlay(this, request, responses);
			}			
		}				
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onRecord(this, request, responses);
			}			
		}						
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onRedirect(this, request, responses);
			}			
		}								
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onSetup(this, request, responses);
			}			
		}										
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListeners = copyActionListeners();
		if (actionListeners != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners)
			{
				actionListener.onTeardown(this, request, responses);
			}			
		}										
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks up the session's audio override for the track first and falls back to the RTPContext's
	 * item for the application instance. The first null test is always true, because the variable
	 * was just set to null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
		}
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		}
		
		return rtpPacketizerItem;
	}

	/**
	 * Uses the same lookup order as the audio version: the session's video override first, then
	 * the RTPContext.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
		}
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		}
				
		return rtpPacketizerItem;
	}

	/**
	 * Uses the same lookup order: the session's stream override first, then the RTPContext.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;	
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;	
		}
		
		if (rtpPacketizerItem == null)
		{
			rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);	
		}
		
		return rtpPacketizerItem;
	}
	
	/**
	 * Creates the override map on first use. A second call with the same track id replaces the
	 * earlier item. The numeric first argument differs for each of the three kinds (8 audio, 9
	 * video, 0 stream).
	 */
	public void putAudioPacketizerItem(int trackId, String packetizer)
	{
		if (audioPacketizers == null)
		{
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, packetizer));
	}

	public void putVideoPacketizerItem(int trackId, String packetizer)
	{
		if (videoPacketizers == null)
		{
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, packetizer));		
	}

	public void putStreamPacketizerItem(int trackId, String packetizer)
	{
		if (streamPacketizers == null)
		{
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		}
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, packetizer));		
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

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and keeps the current code, which is 302 unless changed.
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

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Simulates an idle event for both directions: it increments the MINA session's idle count and
	 * fires sessionIdle through its filter chain, so the filters react as they would to a real
	 * idle timeout. It does nothing when no ioSession is attached.
	 */
	public void doIdle()
    {
    	if (ioSession != null)
    	{
    		ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
    		ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);    		
    	}
    }
}
