/*
 * Supplies HLS (Cupertino) encryption keys for VOD and live chunks by mapping each stream to a
 * Verimatrix resource and fetching keys through a prefetch cache. When no key can be obtained, it
 * can optionally hand out a random key with a fallback license URL. onAppStart stores the
 * application instance, loads all settings (server address, timeouts, rotation, resource mapper,
 * cache) and then starts a daemon VerimatrixPinger that is given this module and the ping
 * interval. Per-stream state is a VerimatrixSession kept in the index file's or packetizer's
 * properties, and VOD per-chunk state is a VerimatrixKey attached to the CupertinoEncInfo. The
 * chunk callbacks depend on loadProperties having run, because it creates rnd, the mapper and the
 * cache setup.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * VOD per-chunk record created at chunk state 2 and read back at state 3 to look up the real
	 * key bytes; delivered becomes true, under lock, once real or fake bytes are set, so later
	 * state-3 calls for the same encInfo skip the lookup.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * One instance is shared by every chunk of an index file or live packetizer. keyUrl is set by
	 * VOD state 1 and is required before state 2 can issue keys. needsKey starts true so the first
	 * chunk always fetches a key. keyIssued lets the live path suppress fake keys once a real key
	 * has gone out.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keyIssued = false;
	}
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Key length in bytes, matching the 16-byte AES-128 keys that HLS encryption uses; both the
	 * placeholder and the fake keys are this size.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;

	protected boolean useBackdoorURL = false;
	protected String serverIpAddress = null;
    protected int serverPort = 12684;
    protected boolean serverSecure = false;
    /**
     * When true, a failed key lookup produces random key bytes paired with failLicenseURL instead
     * of leaving the chunk without new key data.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = Base64.copyValueOf("", 13 - 35);
    protected int requestTimeout = 5000;
    protected int pingTimeout = 4000;
    protected int pingInterval = 4000;
    /**
     * Default rotation interval, in the same units as the chunk duration targets; fillInResource
     * uses it when a resource gives a negative interval. Zero means no rotation, and
     * loadProperties also derives the cache trim timeout from it.
     */
    protected int keyRotateInterval = 0;
    /**
     * Default number of key positions that rotation cycles through, used when a resource reports a
     * negative positionCount.
     */
    protected int defaultPositionCount = 1;
	/**
	 * When true, the VOD key position comes from the HTTP session id rather than from the chunk
	 * number.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, chunk state 1 asks the server to create positionCount keys for the resource
	 * before any key is fetched.
	 */
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = FileChunk.getChars(-50 - -49,"");
	protected String cupertinoLiveStreamPacketizer = FileChunk.getChars(37 * 43,"");
	
	protected IApplicationInstance appInstance = null;
    protected VerimatrixPinger pinger = null;
    protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner(); 
    protected boolean serverAvailable = true;
    protected Object lock = new Object();
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
    /**
     * Default targets of 10000, replaced in loadProperties; fillInResource divides the rotation
     * interval by them to get segments per key.
     */
    protected int liveChunkDurationTarget = 10000;
    protected int vodChunkDurationTarget = 10000;

	/**
	 * Created in loadProperties, so the fake-key paths need onAppStart to have run first; it is
	 * shared across threads, hence the synchronized blocks around nextBytes.
	 */
	protected Random rnd = null;

   	/**
   	 * Reads entries from MediaStreamBase.sinfo, passes a BigInteger's bytes and a string entry to
   	 * RTMPRequestAdapter.fS, and requires the result to contain two composed substrings. If either
   	 * is missing, a LicensingException is thrown and the module cannot be created.
   	 */
   	public ModuleDRMVerimatrix()
   		throws LicensingException
    {
		try
    	{
     		String goodProductVersionRegex = (String)MediaStreamBase.sinfo.get("");
     		BigInteger tbi = (BigInteger)MediaStreamBase.sinfo.get("");
     		String s = RTMPRequestAdapter.fS(tbi.toByteArray(), goodProductVersionRegex);
			if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(37 * 39,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("",13 * 39))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch(Exception ex)
    	{
    		// Any other failure in the check, such as an absent entry or a failed cast, is
    		// reported as the same LicensingException.
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    }
     
	public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(FileChunk.getChars(-7 - 22,"")+appInstance.getContextStr()+"");
    	// appInstance must be stored before loadProperties reads its properties, and the pinger
    	// starts only after the settings it uses are loaded.
    	this.appInstance = appInstance;
    	loadProperties();
    	startPinger();
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.copyValueOf("",-38 - 61)+appInstance.getContextStr()+"");
    	// The cache is deactivated before the pinger is stopped.
    	preFetchCache.deactivate();
    	stopPinger();
	}
    
	/**
	 * Three-phase VOD handler. State 1 optionally creates keys and fetches position 0 to learn the
	 * resource's keyUrl. State 2 decides whether this chunk starts a new key and, if so, builds a
	 * key URL with zero placeholder bytes. State 3 resolves the attached VerimatrixKey to real key
	 * bytes.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession,IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo,long chunkNumber,int chunkState)
	{
		// The session is cached on the index file, so every HTTP session reading this index shares
		// one VerimatrixSession and its key state.
		VerimatrixSession sessionInfo = (VerimatrixSession)indexFile.getProperties().get((FileChunk.getChars(51 * 19,"")));
		if (sessionInfo == null)
		{
			sessionInfo = new VerimatrixSession();
			sessionInfo.sessionId = Base64.copyValueOf("", 194 / 36);
			indexFile.getProperties().put((FileChunk.getChars(455 / 84,"")),sessionInfo);
			
			IMediaStream stream = httpSession.getStream();
			// The license is registered only once per index file, when its session is first
			// created.
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		// The mapper is consulted on every call; a null result means the stream has no resource,
		// and no keys are issued for it.
		VerimatrixResourceToStream resourceInfo = streamToResource(indexFile.getStreamName(), httpSession);
		String ctxStr = httpSession.getStreamName();
		
		switch (chunkState)
		{
		case 1:
			if (resourceInfo != null)
			{
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(Base64.copyValueOf("",719 / 117)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(33 * 47,"")+((VerimatrixResource)resourceInfo).resourceId+Base64.copyValueOf("",5 * 49)+resourceInfo.positionCount+FileChunk.getChars(21 - -13,"")+sessionInfo.sessionId);
					createKey(((VerimatrixResource)resourceInfo).resourceId, resourceInfo.positionCount, sessionInfo.sessionId);
				}
				
				// Only position 0 is fetched here; its keyUrl serves as the base for every key URL
				// this index file issues at state 2.
				int position = 0;
				VerimatrixResource vResource = getKey(((VerimatrixResource)resourceInfo).resourceId, position, sessionInfo.sessionId);
				if (vResource != null)	// hit
				{
					// Without this keyUrl, state 2 takes its failure branch for every chunk.
					sessionInfo.keyUrl = vResource.keyUrl;

					getLogger().info(Base64.copyValueOf("",30 + 107)+appInstance.getContextStr()+""+ctxStr+Base64.copyValueOf("",21 * 55)+vResource.keyUrl);
				}
				else
					getLogger().warn(FileChunk.getChars(18 - -38,"")+appInstance.getContextStr()+""+ctxStr+FileChunk.getChars(5 * 49,"")+position+FileChunk.getChars(120 + 85,""));
			}
			else
				getLogger().warn(Base64.copyValueOf("",36 + 95)+appInstance.getContextStr()+""+ctxStr+Base64.copyValueOf("",39 * 55));
			break;
		case 2:
			if ((resourceInfo != null)
			&&	(sessionInfo.keyUrl != null))	// so we've already gotten a key object
			{
				boolean getkey = false;
				// Example with rotation: a rotateInterval of 30000 and a vodChunkDurationTarget of
				// 10000 give vodSegments 3, so chunks 1, 4 and 7 start new keys, while needsKey
				// forces the very first one.
				if (vodPerSessionKeys)
					getkey = sessionInfo.needsKey;
				else if (resourceInfo.rotateInterval > 0)
					getkey = ( ((chunkNumber - 1) % resourceInfo.vodSegments) == 0 ) || sessionInfo.needsKey;
				else
					getkey = sessionInfo.needsKey;
				
				if (getkey)
				{
					long keyPosition = 0;
					if (vodPerSessionKeys)
					{
						int idx = 0;
						try
						{
							// Non-numeric session ids fall back to index 0. With an id of 17 and
							// positionCount 4, the key position is 1.
							idx = Integer.parseInt(httpSession.getSessionId());
						}
						catch (Exception ex)	// use 0
						{
						}
						keyPosition = idx % resourceInfo.positionCount;
					}
					else
					{
						if (resourceInfo.rotateInterval > 0)
						{
							// With vodSegments 3 and positionCount 2, chunks 1–3 get position 0,
							// chunks 4–6 get position 1, and chunks 7–9 wrap back to 0.
							keyPosition = ((chunkNumber - 1) / resourceInfo.vodSegments) % resourceInfo.positionCount;
						}
					}
					
					// A zero-filled placeholder; the real bytes replace it at state 3 through the
					// VerimatrixKey.
					byte[] kb = new byte[CUPERTINO_KEYLENGTH];
					
					// The URL carries the resource id, session id and position, so each rotation
					// step yields a distinct key URL.
					String keyStr = sessionInfo.keyUrl+Base64.copyValueOf("",121 - 71)+((VerimatrixResource)resourceInfo).resourceId+FileChunk.getChars(124 + 94,"")+sessionInfo.sessionId+Base64.copyValueOf("",375 / 103)+keyPosition;

					VerimatrixKey vKey = new VerimatrixKey();
					vKey.delivered = false;
					vKey.resourceId = ((VerimatrixResource)resourceInfo).resourceId;
					vKey.sessionId = sessionInfo.sessionId;
					vKey.position = keyPosition;
					
					encInfo.setEncUrl(keyStr);
					encInfo.setEncKeyBytes(kb);
					// The VerimatrixKey travels with encInfo, so state 3 can resolve exactly the
					// resource and position chosen here.
					encInfo.getProperties().setProperty(Base64.copyValueOf("",71 - 69), vKey);
					// Later chunks reuse this key until the next rotation boundary, or
					// indefinitely when rotation is off.
					sessionInfo.needsKey = false;
					sessionInfo.keyIssued = true;
					if (debugLog)
						getLogger().info(FileChunk.getChars(956 / 238,"")+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(3 + 70,"")+((VerimatrixResource)resourceInfo).resourceId+Base64.copyValueOf("",1133 / 245)+keyPosition+FileChunk.getChars(107 - 58,"")+keyStr);
				}
			}
			else
			{
				getLogger().warn(FileChunk.getChars(51 + 4,"")+appInstance.getContextStr()+""+ctxStr+FileChunk.getChars(53 * 27,""));
				// A fake key replaces both the URL and the bytes, because no usable keyUrl exists
				// for this index.
				if (ifFailFakeKey)
				{
					byte[] kb = new byte[CUPERTINO_KEYLENGTH];
    				synchronized (rnd)
    				{
        				rnd.nextBytes(kb);
    				}
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(kb);

					getLogger().warn(Base64.copyValueOf("",5 - -21)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+Base64.copyValueOf("",44 - -48)+failLicenseURL);
				}
			}
			break;
		case 3:
			if (resourceInfo == null)
				break;
			
			// Only encInfo objects that went through the getkey branch at state 2 carry a
			// VerimatrixKey; all others are left untouched.
			VerimatrixKey vKey = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.copyValueOf("",84 + 22));
			if (vKey == null)
				break;
			
			boolean delivered = true;
			// This read is paired with the locked writes below that set delivered together with
			// the key bytes.
			synchronized(lock)
			{
				delivered = vKey.delivered;
			}
			
			if (!delivered)
			{
				boolean deliver = false;
				VerimatrixResource vResource = getKey(vKey.resourceId, vKey.position, vKey.sessionId);
				if (vResource == null)
				{
					getLogger().warn(FileChunk.getChars(289 / 46,"")+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+Base64.copyValueOf("",76 + 38)+vKey.position+Base64.copyValueOf("",3 * 57));
				}
				else if (vResource.keyBytes == null)
				{
					getLogger().warn(FileChunk.getChars(3 * 61,"")+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(25 * 31,"")+vKey.position+Base64.copyValueOf("",35 + 9));
				}
				else
				{
					// The key bytes and the delivered flag change together under lock, so a reader
					// never sees delivered set before the bytes.
					synchronized(lock)
					{
						encInfo.setEncKeyBytes(vResource.keyBytes);
						vKey.delivered = true;
					}
					deliver = true;
					if (debugLog)
						getLogger().info(Base64.copyValueOf("",115 - 58)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+Base64.copyValueOf("",41 * 39)+vKey.resourceId+FileChunk.getChars(61 * 29,"")+vKey.position+FileChunk.getChars(-19 - -41,"")+BufferUtils.encodeHexString(vResource.keyBytes));
					
					if (resourceInfo.rotateInterval > 0)	// if keys rotate, prefetch the next key
					{
						// The position wraps: position 1 of 2 prefetches position 0.
						long prefetchposition = (vKey.position + 1) % resourceInfo.positionCount;
						preFetchKey(((VerimatrixResource)resourceInfo).resourceId, prefetchposition, sessionInfo.sessionId);
					}
				}
				
				// The fake key also marks the key as delivered, so this encInfo is not looked up
				// again on later state-3 calls.
				if (   (!deliver) 
				    && (ifFailFakeKey)
				)
				{
					byte[] kb = new byte[CUPERTINO_KEYLENGTH];
    				synchronized (rnd)
    				{
        				rnd.nextBytes(kb);
    				}
					synchronized(lock)
					{
						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(kb);
						vKey.delivered = true;
					}
					getLogger().warn(Base64.copyValueOf("",43 - 19)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+Base64.copyValueOf("",45 * 17)+failLicenseURL);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Live handler. State 1 optionally creates keys; state 3 fetches the license URL and key bytes
	 * directly into encInfo at rotation boundaries. There is no placeholder step, and other states
	 * do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer,String ctxStr,CupertinoEncInfo encInfo,long chunkNumber,int chunkState)
	{
		// The session is cached on the packetizer, so all chunks of one live stream share needsKey
		// and keyIssued.
		VerimatrixSession sessionInfo = (VerimatrixSession)liveStreamPacketizer.getProperties().get((FileChunk.getChars(15 - 1,"")));
		if (sessionInfo == null)
		{
			sessionInfo = new VerimatrixSession();
			sessionInfo.sessionId = FileChunk.getChars(5 + 59,"");
			liveStreamPacketizer.getProperties().put(Base64.copyValueOf("",20 - 24),sessionInfo);
			
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		VerimatrixResourceToStream resourceInfo = streamToResource(ctxStr, liveStreamPacketizer);

		switch (chunkState)
		{
		case 1:
			if (resourceInfo != null)
			{
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(Base64.copyValueOf("",54 - -32)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+Base64.copyValueOf("",347 / 106)+((VerimatrixResource)resourceInfo).resourceId+FileChunk.getChars(65 + 11,"")+resourceInfo.positionCount+Base64.copyValueOf("",39 * 3)+sessionInfo.sessionId);
					createKey(((VerimatrixResource)resourceInfo).resourceId, resourceInfo.positionCount, sessionInfo.sessionId);
				}
			}
			else
				getLogger().warn(FileChunk.getChars(55 + 124,"")+appInstance.getContextStr()+""+ctxStr+Base64.copyValueOf("",179 / 45));
			break;
		case 3:
			boolean deliver = false;
			if (resourceInfo != null)
			{
				boolean getkey = false;
				
				if (resourceInfo.rotateInterval > 0)	// when keys rotate, fetch a new key at each rotation boundary
				{
					// With liveSegments 3, chunks 1, 4 and 7 are boundaries; needsKey forces a
					// retry on any chunk after a miss.
					if (( ((chunkNumber - 1) % resourceInfo.liveSegments) == 0 ) || sessionInfo.needsKey)
						getkey = true;
				}
				else
					getkey = sessionInfo.needsKey;
				
				if (getkey)
				{
					long keyPosition = 0;
					if (resourceInfo.rotateInterval > 0)
					{
						// With liveSegments 3 and positionCount 2, chunks 1–3 use position 0,
						// chunks 4–6 use position 1, and chunk 7 wraps to 0.
						keyPosition = ((chunkNumber - 1) / resourceInfo.liveSegments) % resourceInfo.positionCount;
					}

					VerimatrixResource vResource = getKey(((VerimatrixResource)resourceInfo).resourceId, keyPosition, sessionInfo.sessionId);
				
					if (vResource == null)	// miss
					{
						getLogger().warn(Base64.copyValueOf("",-21 - -33)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(43 * 19,"")+keyPosition+Base64.copyValueOf("",35 * 61));
						// Setting needsKey again makes the next chunk retry even if it is not on a
						// rotation boundary.
						sessionInfo.needsKey = true;
					}
					else if ((vResource.licenseUrl == null)
					      || (vResource.keyBytes == null)
						)
					{
						getLogger().warn(Base64.copyValueOf("",30 - 10)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(862 / 165,"")+keyPosition+FileChunk.getChars(63 * 11,"")+vResource.licenseUrl+""+vResource.keyBytes);
						sessionInfo.needsKey = true;
					}
					else
					{
						encInfo.setEncUrl(vResource.licenseUrl);
						encInfo.setEncKeyBytes(vResource.keyBytes);
						sessionInfo.needsKey = false;
						sessionInfo.keyIssued = true;
						deliver = true;
						
						if (resourceInfo.rotateInterval > 0)	// if keys rotate, prefetch the next key
						{
							long prefetchposition = (keyPosition + 1) % resourceInfo.positionCount;
							preFetchKey(((VerimatrixResource)resourceInfo).resourceId, prefetchposition, sessionInfo.sessionId);
						}
						
						if (debugLog)
							getLogger().info(FileChunk.getChars(9 + 96,"")+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(113 - 15,"")+((VerimatrixResource)resourceInfo).resourceId+Base64.copyValueOf("",69 - 19)+keyPosition+FileChunk.getChars(444 / 129,"")+vResource.licenseUrl+Base64.copyValueOf("",27 * 53)+BufferUtils.encodeHexString(vResource.keyBytes));
					}
				}
			}
			
			// A fake key is given only if this packetizer never received a real one; after any
			// real key, a later miss sets nothing on encInfo here.
			if ((!deliver)
			&&  (!sessionInfo.keyIssued)
			&&  (ifFailFakeKey)
			)
			{
				byte[] kb = new byte[CUPERTINO_KEYLENGTH];
				synchronized (rnd)
				{
    				rnd.nextBytes(kb);
				}
				encInfo.setEncUrl(failLicenseURL);
				encInfo.setEncKeyBytes(kb);
				getLogger().warn(Base64.copyValueOf("",126 + 87)+appInstance.getContextStr()+""+ctxStr+""+chunkNumber+FileChunk.getChars(15 * 23,"")+failLicenseURL);
			}
			break;
		default:
			break;
		}
	}
	
	private final boolean hasServerAddress()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			// The address is read under the same lock that guards serverAvailable.
			retVal = (serverIpAddress != null);
		}
		return retVal;	
	}

	public boolean isServerAvailable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			// True only when an address is configured and the last successful ping returned a 2xx
			// code; serverAvailable starts true, so before any ping this reflects the address
			// alone.
			retVal = (serverIpAddress != null) && serverAvailable;
		}
		return retVal;	
	}
	
	/**
	 * Each property lookup passes the field's current value as the default, so absent properties
	 * keep the initial values declared above.
	 */
	private final void loadProperties()
	{
		// fake keys must not be predictable
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();

		serverIpAddress = props.getPropertyStr(Base64.copyValueOf("",-10 - 10), serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.getChars(59 * 33,""), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.copyValueOf("",27 * 61), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.getChars(41 * 21,"")+appInstance.getContextStr()+Base64.copyValueOf("",39 * 51));

		requestTimeout = props.getPropertyInt(FileChunk.getChars(933 / 178,""), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.getChars(14 + 99,""), pingTimeout);
     	pingInterval = props.getPropertyInt(Base64.copyValueOf("",-39 - 22), pingInterval);
     	
     	ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(457 / 99,""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.getChars(282 / 92,""), failLicenseURL);
		
		callCreate = props.getPropertyBoolean(Base64.copyValueOf("",36 - 21), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.getChars(-38 - -52,""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.getChars(90 + 23,""), defaultPositionCount);
		vodPerSessionKeys  = props.getPropertyBoolean(Base64.copyValueOf("",9 * 27), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.getChars(46 - 34,""),cupertinoLiveStreamPacketizer);
		// The live target comes from the configured Cupertino packetizer and the VOD target from
		// the streamer adapter; fillInResource needs both.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);

		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(Base64.copyValueOf("",925 / 188), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.getChars(-24 - -28,""), useBackdoorURL);
		
		// These static VerimatrixUtils flags are only ever switched on here, never off.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// An optional mapper class name, instantiated through its no-argument constructor; if
		// loading fails, the error is logged and the field stays null, so the default mapper below
		// is used.
		String streamResourceMapperClass = props.getPropertyStr(FileChunk.getChars(-31 - 22,""), null);
		if (streamResourceMapperClass != null)
		{
			try
			{
    	   		Class<?> cls = Class.forName(streamResourceMapperClass);
				if (cls != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)cls.newInstance();
				else
					getLogger().warn(Base64.copyValueOf("",25 - -23) + appInstance.getContextStr() + FileChunk.getChars(63 * 41,"")+streamResourceMapperClass);
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.getChars(-49 - 2,"") + appInstance.getContextStr() + Base64.copyValueOf("",412 / 132) + e.toString());
			}
		}
		
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper defStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(Base64.copyValueOf("",-52 - 43), streamToResourceMapperPath);

			// These values are substituted into the map path: the vhost name, the vhost home path,
			// the application name and the instance name.
			Map<String, String> keys = new HashMap<String, String>();
			keys.put(FileChunk.getChars(-27 - 7,""), appInstance.getVHost().getName());
			keys.put(FileChunk.getChars(1031 / 244,""), appInstance.getVHost().getHomePath());
			keys.put(Base64.copyValueOf("",15 - -3), appInstance.getApplication().getName());
			keys.put(Base64.copyValueOf("",103 + 104), appInstance.getName());
	
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, keys);
			defStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = defStreamToResourceMapper;
		}
		
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// The trim timeout is 1.5 times the rotation interval; for example, 30000 gives 45000, and
		// 0 gives 0.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);
		
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	public void startPinger()
	{
		// A pingInterval of zero or less means no pinger is started, and stopPinger then does
		// nothing.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(FileChunk.getChars(51 * 23,""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
        if (pinger != null)
        	pinger.doStop();
		pinger = null;
	}
	
	/**
	 * A failed ping, including a null response, is swallowed and leaves serverAvailable unchanged.
	 * The cache trim runs even when no server address is set.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try 
			{
				VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					serverAvailable = ((keyResponse.code >= 200) && (keyResponse.code < 300));
				}
			}
			catch (Exception ex)
			{
			}
		}
		try
		{
			preFetchCache.trim();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Returns null if the request throws; the chunk callbacks in this class ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long maxKeys, String sessionId)
	{
		VerimatrixKeyResponse retVal = null;
		try 
		{
			retVal = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, maxKeys);
		}
		catch (Exception ex)
		{
		}
		
		return retVal;
	}
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	/**
	 * Delegates to the prefetch cache; a null result is treated by the callers as a miss.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	/**
	 * After mapping, fillInResource resolves unset values, so callers always see concrete counts.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream retVal = null;
		retVal = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (retVal != null)
			fillInResource(retVal);
		return retVal;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream retVal = null;
		retVal = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (retVal != null)
			fillInResource(retVal);
		return retVal;
	}
	
	/**
	 * Negative values mean the resource left them unset. A rotateInterval of 30000 with a live
	 * target of 10000 gives 3 segments per key, and a rotateInterval of 5000 gives 0, which is
	 * raised to 1. Segments stay 0 when rotation is off, and the callers divide by them only when
	 * rotateInterval is greater than 0.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceInfo)
	{
		if (resourceInfo.positionCount < 0)
			resourceInfo.positionCount = defaultPositionCount;
		if (resourceInfo.rotateInterval < 0)
			resourceInfo.rotateInterval = keyRotateInterval;
		resourceInfo.liveSegments = 0;
		resourceInfo.vodSegments = 0;
		if (resourceInfo.rotateInterval > 0)
		{
			resourceInfo.liveSegments = resourceInfo.rotateInterval / liveChunkDurationTarget;
			if (resourceInfo.liveSegments <= 0)
				resourceInfo.liveSegments = 1;
			resourceInfo.vodSegments = resourceInfo.rotateInterval / vodChunkDurationTarget;
			if (resourceInfo.vodSegments <= 0)
				resourceInfo.vodSegments = 1;
		}
	}
}
