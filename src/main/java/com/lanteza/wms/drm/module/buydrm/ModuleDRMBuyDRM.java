/*
 * Plugs a key-acquisition step into HTTP streaming. When a Cupertino or Smooth Streaming VOD
 * session, or a live packetizer, needs PlayReady key data, the matching handler asks keyCache for
 * a response for the stream name. It then copies the result into the caller's CupertinoEncInfo or
 * PlayReadyKeyInfo. onAppStart must run first: it reads configuration from application properties,
 * picks either a pluggable stream-to-key lookup class or a stream map file, builds keyCache and
 * starts a daemon BuyDRMWorker. Every handler bails out through isSetupGood if that configuration
 * is incomplete. On success, registered listeners are notified and a license is added on the
 * stream; on failure, random key data can be substituted when configured.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Configuration lives in plain fields with getters and setters, and the handlers read them without
 * synchronization. Values set after onAppStart are seen by later calls, but they are not pushed
 * into the worker or the map-file helper.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";
	
	/**
	 * These are configuration defaults. onAppStart passes each current value as the default to the
	 * property lookup, so an initializer survives when its property is absent.
	 */
	private String serviceUrl = Base64.copyValueOf("", 17 - -19);
	private String userKey = null;
	private String serverKey = Base64.copyValueOf("", 27 - 53);
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Filled in onAppStart. getEnvMap hands out this live map, while copyEnvMap returns a detached
	 * copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no lookup class is configured and a map-file path property exists. isSetupGood
	 * needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * A plain monitor exposed through getLock, so collaborators and isServerAvailable can
	 * serialize on the same object.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed once to worker.setInterval in onAppStart.
	 */
	private int workInterval = 250;
	/**
	 * 30 * 60 * 1000 = 1,800,000; exposed through getCacheTimeout.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	private BuyDRMKeyCache keyCache = null;
	
	/**
	 * When true, a failed key request or error status fills the outgoing key info with random
	 * values via setFakeKey, instead of leaving it untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = FileChunk.getChars(-11 - 11, "");
	private int requestTimeout = 5000;
	private int responseTimeout = 5000;
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created only after the license check in the constructor succeeds; keyIdGenRandom draws from
	 * it.
	 */
	private Random random = null;
	/**
	 * Guarded by synchronizing on the set itself. As a HashSet, it ignores a listener that is
	 * already present by equals.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	/**
	 * Defaults to true, so key ids are logged on each successful lookup unless a property turns
	 * this off.
	 */
	private boolean logKeyDetails = true;
	/**
	 * Each handler returns immediately when the flag for its protocol is false.
	 */
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;
	
	/**
	 * Checks the server license before the module can be used. Values from MediaStreamBase.sinfo
	 * are turned into a text by RTMPRequestAdapter.fS, and two marker strings built from further
	 * sinfo entries must both occur in that text. Any miss, or any exception on the way such as a
	 * missing entry or a failed cast, surfaces as LicensingException, so no instance exists
	 * without passing.
	 */
	@SuppressWarnings("unused")
    public ModuleDRMBuyDRM() throws LicensingException
	{
		// verify that the server license covers this module
		try
		{
            String c = "";
            String s = "";
            String sk = (String)MediaStreamBase.sinfo.get(s);
			String n = RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get(c)).toByteArray()), sk);
			
			String key = "";
			String v = Base64.copyValueOf("", 56 + 33);
			
            if(n.indexOf(key+(String)MediaStreamBase.sinfo.get(v)+key + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            
            String vv = Base64.copyValueOf("", 94 + 19);
            
            if(n.indexOf(key+(String)MediaStreamBase.sinfo.get(vv)+key + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
		
		// Reached only after the license check; keyIdGenRandom relies on this generator.
		random = new SecureRandom();
	}
	
	/**
	 * Must run before any handler. It stores appInstance, loads configuration, resolves the key
	 * source, builds keyCache and starts the worker. The handlers dereference appInstance and
	 * keyCache without null checks.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.getChars(55 * 23, "") + appInstance.getContextStr() + "");
		
		// Each read below passes the field's current value as the default, so a missing property
		// keeps the initializer.
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.copyValueOf("", -27 - 44), serviceUrl);
		userKey = props.getPropertyStr(FileChunk.getChars(28 - -3, ""), userKey);
		serverKey = props.getPropertyStr(FileChunk.getChars(29 * 55, ""), serverKey);
		debugLog = props.getPropertyBoolean(FileChunk.getChars(39 - 27, ""), debugLog);
		logKeyDetails = props.getPropertyBoolean(Base64.copyValueOf("", -49 - 47), logKeyDetails);
		
		pathDelimiter = props.getPropertyStr(FileChunk.getChars(91 + 111, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(FileChunk.getChars(388 / 71, ""), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.copyValueOf("", 901 / 160), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.copyValueOf("", 346 / 74), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.copyValueOf("", 61 * 7), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.copyValueOf("", 564 / 116), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(FileChunk.getChars(90 + 96, ""), requestTimeout);
		responseTimeout = props.getPropertyInt(FileChunk.getChars(-2 + 38, ""), responseTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.copyValueOf("", 55 + 7), keyIdGenSharedSecret);

		smoothStreamingEnabled = props.getPropertyBoolean(FileChunk.getChars(53 * 55, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(FileChunk.getChars(73 - 47, ""), cupertinoEnabled);
		
		{
			// Listener class names come from one property. Each trimmed, non-blank piece of the
			// split is loaded by reflection through addActionListener, and failures are only
			// logged.
			String actionListenersStr = props.getPropertyStr(FileChunk.getChars(864 / 248, ""), null);
			if (actionListenersStr != null)
			{
				String[] actionListenerNames = actionListenersStr.split("");
				for(int i=0;i<actionListenerNames.length;i++)
				{
					String listenerName = actionListenerNames[i].trim();
					if (listenerName.length() > 0)
						addActionListener(listenerName);
				}
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is logged but start-up continues. isSetupGood then reports false, so
		// every handler warns and returns.
		if(userKey == null)
			getLogger().error(FileChunk.getChars(-38 - 16, ""));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
			
		// Holds variables for expanding placeholders in the map-file path. It is separate from the
		// envMap field filled further down.
		Map<String, String> env = new HashMap<String, String>();
		env.put(FileChunk.getChars(1252 / 201, ""), appInstance.getVHost().getName());
		env.put(FileChunk.getChars(-64 - -55, ""), appInstance.getVHost().getHomePath());
		env.put(Base64.copyValueOf("", -14 - -6), appInstance.getApplication().getName());
		env.put(FileChunk.getChars(17 - -17, ""), appInstance.getName());
		
		
		// A configured lookup class takes precedence. When its property is set, the map-file path
		// is never read, so streamMapFilePtr stays null.
		String streamNameToKeyInfoClass = props.getPropertyStr(Base64.copyValueOf("", 1345 / 234));
		if (streamNameToKeyInfoClass != null)
		{
			try
			{
				Class<?> c = Class.forName(streamNameToKeyInfoClass);
				if (c != null)
				{
					// The class is instantiated through its no-argument constructor and
					// initialised with this application instance. Any exception from loading,
					// casting or init is logged and not rethrown. If it happens before the
					// assignment, streamNameToKeyInfo stays null and isSetupGood returns false.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)c.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(FileChunk.getChars(808 / 181, "")+streamNameToKeyInfoClass);
				}
			}
			catch(Exception e)
			{
				getLogger().error(Base64.copyValueOf("", 35 * 17)+e.toString());
			}
		}
		else
		{		
			String bundlePath = props.getPropertyStr(FileChunk.getChars(1296 / 207, ""));
			if (bundlePath == null)
				getLogger().warn(FileChunk.getChars(51 - 30, ""));
			else
			{
				// Placeholders in the configured path are expanded against the local env map
				// before the File is created. Creating a File does not check that it exists.
				String bundlePath2 = SystemUtils.expandEnvironmentVariables(bundlePath, env);
				
				streamMapFilePtr = new File(bundlePath2);
				
				if (debugLog)
					getLogger().info(FileChunk.getChars(-27 - 48, "") + streamMapFilePtr.getAbsolutePath());
			}
		}
		
		// Loads the map file through the shared BuyDRMStreamNameMapFiles instance at start-up,
		// only when the map-file route was chosen.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		
		// These four entries reach collaborators through getEnvMap and copyEnvMap; two of them
		// carry the same application-instance name.
		envMap.put(FileChunk.getChars(39 * 59, ""), appInstance.getVHost().getName());
		envMap.put(FileChunk.getChars(104 - 11, ""), appInstance.getApplication().getName());
		envMap.put(FileChunk.getChars(1039 / 230, ""), appInstance.getName());
		envMap.put(Base64.copyValueOf("", 1575 / 233), appInstance.getName());

		// The cache is built before the worker starts. Both receive this module, so they can read
		// its configuration and lock through the getters.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// The daemon flag lets the JVM exit without waiting for this thread; onAppStop stops it
		// explicitly.
		worker.setDaemon(true);
		worker.setName(Base64.copyValueOf("", 28 - 9));
		worker.start();
	}

	/**
	 * Derives a deterministic 16-byte key id. The shared secret, vhost name, context string and
	 * stream name are joined in that order and hashed with MD5, whose 16-byte digest fills keyId
	 * exactly. The same inputs always give the same id. A null secret is concatenated as the text
	 * null rather than failing.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];

		String hashKey = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;

		byte[] hashValue = MD5DigestUtils.generateHashBytes(hashKey);

		System.arraycopy(hashValue, 0, keyId, 0, keyId.length);

		return keyId;
	}

	
	/**
	 * Returns 16 fresh random bytes from the module's SecureRandom and ignores both arguments, so
	 * repeated calls for one stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		
		random.nextBytes(keyId);
		
		return keyId;
	}
	
	/**
	 * Returns true only when the service URL, user key and server key are all non-null and at
	 * least one key source exists, either the map file or the lookup class. Every handler checks
	 * this before touching keyCache.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFilePtr == null && streamNameToKeyInfo == null))
			return false;
		
		return true;
	}

	/**
	 * Makes a shallow copy, so the caller may add or remove entries without affecting envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> envMapCopy = new HashMap<String, String>();
		envMapCopy.putAll(envMap);
		return envMapCopy;
	}
	
	
	/**
	 * Copies a successful response into the Cupertino info, creating its PlayReadyKeyInfo on first
	 * use and setting encryption method code 101. Custom attributes are added to any already
	 * present rather than replacing them.
	 */
	private final void applyKeyResponse(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse response) 
	{
		PlayReadyKeyInfo prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		prKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Does the same field copy as the Cupertino overload, but directly into the supplied
	 * PlayReadyKeyInfo, which must be non-null.
	 */
	private final void applyKeyResponse(PlayReadyKeyInfo prKeyInfo, BuyDRMKeyCacheResponse response)
	{
		prKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}


	/**
	 * Fills the key info with random values: a 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum, with the license URL set to failLicenseURL. WRMDSID and custom attributes are left
	 * as they were, and the callers add no license on this path.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random r = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		
		PlayReadyKeyInfo prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		
		prKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * PlayReadyKeyInfo variant of the random-key fallback. Unlike the Cupertino overload, it sets
	 * no encryption method and expects prKeyInfo to be non-null.
	 */
	protected void setFakeKey(PlayReadyKeyInfo prKeyInfo)
	{
		Random r = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		
		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		
		prKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * VOD Cupertino hook. It resolves the session's stream name through keyCache and writes the
	 * outcome into cupertinoEncInfo. chunkStartTime and chunkDuration are not read, so every chunk
	 * of a session repeats the cache lookup.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex httpCupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkStartTime, int chunkDuration)
	{
		if (!cupertinoEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		// Sessions without a stream name are skipped silently, before the setup check.
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.copyValueOf("", 565 / 97) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 31 * 63));
			return;
		}
		
		// The cache receives the session and a tag string for this path. A null response leaves
		// cupertinoEncInfo untouched.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.getChars(33 * 3, ""));
		if (response == null)
		{
			getLogger().warn(Base64.copyValueOf("", 9 * 9) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(79 + 59, ""));
			return;
		}
		
		// Set only in the success case. Licensing happens after the switch, so every other status,
		// including a value matched by no case, adds nothing.
		boolean doAddLicense = false;
		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(FileChunk.getChars(118 + 20, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(221 / 59, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(517 / 97, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(667 / 128, ""));
				
				// The listener payload carries only the key id as a string plus the content and
				// media ids, not the content key.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.copyValueOf("", 37 - 35));
					sb.append(Base64.copyValueOf("", 1142 / 164)+appInstance.getVHost().getName()+FileChunk.getChars(85 + 112, ""));
					sb.append(Base64.copyValueOf("", 21 * 5)+appInstance.getContextStr()+FileChunk.getChars(1133 / 170, ""));
					sb.append(FileChunk.getChars(208 / 31, "")+streamName+Base64.copyValueOf("", 53 * 13));
					sb.append(Base64.copyValueOf("", 15 - 34) + httpSession.getSessionId() + FileChunk.getChars(31 * 55, ""));
					sb.append(FileChunk.getChars(1055 / 185, "") + keyInfo.getKeyId() + Base64.copyValueOf("", 191 / 33));
					sb.append(FileChunk.getChars(94 + 32, "") + keyInfo.getContentId()+FileChunk.getChars(27 - -3, ""));
					sb.append(Base64.copyValueOf("", 623 / 205) + keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());							
				}
				
				// Listeners run before the key data is applied. Their exceptions are swallowed in
				// the notify method, so a failing listener cannot stop applyKeyResponse.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
				applyKeyResponse(cupertinoEncInfo, response);
				doAddLicense = true;
				break;
			}
			// No map entry yields only a debug message; the encryption info stays as the caller
			// passed it.
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(FileChunk.getChars(51 * 9, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-45 - -43, ""));
				break;
			// Both failure statuses log the status text. With ifFailFakeKey the chunk still gets
			// random key data; otherwise it is left unchanged.
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(FileChunk.getChars(484 / 157, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(271 / 69, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(Base64.copyValueOf("", 17 * 59) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-41 - 4, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		// The license is added on the session's own stream with argument 10, while the live
		// handlers look the stream up by name and pass 9. A session with no stream gets no
		// license.
		if (doAddLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream,10);
		}
	}
	
	/**
	 * Smooth Streaming VOD counterpart of the Cupertino VOD hook. It runs the same checks, cache
	 * lookup and status handling, but results go straight into prKeyInfo through the
	 * PlayReadyKeyInfo overloads.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo prKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.getChars(43 * 61, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 84 + 23));
			return;
		}
		
		// A tag string of its own marks this path in the cache lookup; the other arguments are
		// passed as in the Cupertino VOD case.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.getChars(118 - 81, ""));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(85 - 25, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 39 - 33));
			return;
		}

		boolean doAddLicense = false;
		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(FileChunk.getChars(57 + 20, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(63 * 5, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(-27 - 56, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-13 - -34, ""));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.copyValueOf("", 1112 / 188));
					sb.append(FileChunk.getChars(27 * 7, "")+appInstance.getVHost().getName()+FileChunk.getChars(27 - -31, ""));
					sb.append(FileChunk.getChars(1126 / 213, "")+appInstance.getContextStr()+FileChunk.getChars(9 * 49, ""));
					sb.append(Base64.copyValueOf("", 56 - 59)+streamName+Base64.copyValueOf("", 19 + 67));
					sb.append(Base64.copyValueOf("", 604 / 89) + httpSession.getSessionId() + Base64.copyValueOf("", 437 / 86));
					sb.append(Base64.copyValueOf("", 9 * 43) + keyInfo.getKeyId() + Base64.copyValueOf("", 3 * 57));
					sb.append(Base64.copyValueOf("", 70 + 18) + keyInfo.getContentId()+Base64.copyValueOf("", 162 / 42));
					sb.append(Base64.copyValueOf("", 4 - -37) + keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());							
				}
				
				// Notification precedes applying the key, as in the other handlers.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
				applyKeyResponse(prKeyInfo, response);
				doAddLicense = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(Base64.copyValueOf("", 419 / 101) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(51 + 8, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.copyValueOf("", 939 / 143) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 67 + 54) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.getChars(36 - -38, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 15 + 119) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
		}
		
		if (doAddLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream,10);
		}
	}

	
	/**
	 * Live Cupertino hook, called with the packetizer's stream name rather than a session. The
	 * name is passed on as given, and chunkStartTime, chunkIndex and liveStreamPacketizer are not
	 * read.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkStartTime, int chunkIndex)
	{
		if (!cupertinoEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.copyValueOf("", 9 * 51) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 111 + 80));
			return;
		}
		
		// No session exists for live packaging, so null is passed in its place.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, Base64.copyValueOf("", -2 + 28));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(28 - -8, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", -42 - 31));
			return;
		}

		boolean doAddLicense = false;
		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(FileChunk.getChars(39 * 51, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(11 * 29, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(53 * 45, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(21 * 13, ""));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(51 * 23, ""));
					sb.append(Base64.copyValueOf("", 3 * 9)+appInstance.getVHost().getName()+FileChunk.getChars(5 * 25, ""));
					sb.append(FileChunk.getChars(39 * 59, "")+appInstance.getContextStr()+FileChunk.getChars(37 * 29, ""));
					sb.append(Base64.copyValueOf("", 1440 / 228)+streamName+Base64.copyValueOf("", 105 - 66));
					sb.append(FileChunk.getChars(32 - -48, "") + keyInfo.getKeyId() + Base64.copyValueOf("", 43 - -57));
					sb.append(FileChunk.getChars(258 / 39, "") + keyInfo.getContentId()+FileChunk.getChars(121 - 48, ""));
					sb.append(Base64.copyValueOf("", 63 - 37) + keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());							
				}

				// The live notification passes the stream name instead of a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				applyKeyResponse(cupertinoEncInfo, response);
				doAddLicense = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(FileChunk.getChars(422 / 103, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(111 - 22, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(FileChunk.getChars(906 / 205, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(860 / 208, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(Base64.copyValueOf("", 1135 / 216) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(263 / 41, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
		}
		
		if (doAddLicense)
		{
			// Without a session, the stream is found by name in the application's stream registry;
			// a name with no current stream adds no license.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream,9);
		}
	}

	/**
	 * Live Smooth Streaming hook. Its appInstance parameter shadows the field, so the setup
	 * warning, cache lookup, logs and stream lookup all use the instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo prKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.copyValueOf("", 63 * 3) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 271 / 46));
			return;
		}
		
		// Passes a null session as in the live Cupertino case, with this path's own tag string.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(87 - 9, ""));
		if (response == null)
		{
			getLogger().warn(Base64.copyValueOf("", 63 * 57) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(39 * 49, ""));
			return;
		}

		boolean doAddLicense = false;
		
		switch(response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(FileChunk.getChars(-61 - -54, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 54 + 83));
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				if (debugLog)
					getLogger().info(Base64.copyValueOf("", 478 / 144) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(56 - 7, ""));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(17 * 17, ""));
					sb.append(FileChunk.getChars(698 / 157, "")+appInstance.getVHost().getName()+FileChunk.getChars(30 + 81, ""));
					sb.append(FileChunk.getChars(3 + 53, "")+appInstance.getContextStr()+Base64.copyValueOf("", 526 / 96));
					sb.append(FileChunk.getChars(-3 - -4, "")+streamName+Base64.copyValueOf("", 196 / 41));
					sb.append(Base64.copyValueOf("", 40 - 30) + keyInfo.getKeyId() + FileChunk.getChars(-52 - 60, ""));
					sb.append(FileChunk.getChars(-64 - -7, "") + keyInfo.getContentId()+Base64.copyValueOf("", 29 * 41));
					sb.append(Base64.copyValueOf("", -46 - -27) + keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());							
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				applyKeyResponse(prKeyInfo, response);
				doAddLicense = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(Base64.copyValueOf("", -3 - -19) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 80 + 70));
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(FileChunk.getChars(15 * 31, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(57 * 11, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.getChars(85 - 52, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(15 * 49, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
		}

		if (doAddLicense)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream,9);
		}
	}
	
	/**
	 * Trims the key cache. keyCache is created in onAppStart, so this method and clearKeyCache
	 * need that call first.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and clears the reference, so a second call does nothing. The key cache and
	 * listeners are kept.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Enters and leaves the shared lock, so it waits while another thread holds it, then returns
	 * true in every case.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	/**
	 * Returns the monitor shared with collaborators; synchronizing on it serializes with
	 * isServerAvailable.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() {
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Updates the field only; BuyDRMStreamNameMapFiles keeps the delimiter set in onAppStart.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * Updates the field only. The worker started in onAppStart received its interval once and is
	 * not updated here.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey() 
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL() 
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL) 
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() 
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes made by callers are seen by the module, unlike with
	 * copyEnvMap.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo() 
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Replacing the lookup here skips the init(appInstance) call that onAppStart makes for a
	 * configured class.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo backEndKeyLookup) 
	{
		this.streamNameToKeyInfo = backEndKeyLookup;
	}

	public int getCacheTimeout() 
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) 
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads a listener by class name through its no-argument constructor and registers it. Any
	 * exception, such as a missing class or one that does not implement the interface, is logged
	 * with the context string and not rethrown, so start-up continues.
	 */
	public void addActionListener(String classname)
	{
		try
		{
			Class<?> c = Class.forName(classname);
			if (c != null)
			{
				IBuyDRMStreamActionNotify l = (IBuyDRMStreamActionNotify)c.newInstance();
				if (l != null)
				{
					addActionListener(l);
				}
			}
			else
			{
				getLogger().warn(FileChunk.getChars(6 + 37, "")+appInstance.getContextStr() + Base64.copyValueOf("", 4 + 114)+classname);
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.getChars(-22 - 16, "")+appInstance.getContextStr()+ Base64.copyValueOf("", 1306 / 215) + classname + Base64.copyValueOf("", 243 / 50) + e.toString());
		}
	}
	
	/**
	 * Synchronized on the set, so registrations may come from any thread while notifications take
	 * snapshots.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener may add
	 * or remove listeners during the call without a ConcurrentModificationException. Each
	 * listener's exception is discarded, so the remaining listeners still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify curListener : listeners)
		{
			try
			{
				curListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Uses the same snapshot-then-call pattern as the Smooth Streaming VOD notifier, dispatching
	 * the Cupertino VOD callback.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify curListener : listeners)
		{
			try
			{
				curListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Live variant: listeners get the stream name in place of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify curListener : listeners)
		{
			try
			{
				curListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Cupertino live dispatch, used by onHTTPCupertinoEncryptionKeyLiveChunk after a successful
	 * lookup.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify curListener : listeners)
		{
			try
			{
				curListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{}
		}
	}
}
