/*
 * Supplies PlayReady key material to Smooth Streaming sessions by fetching one key from a remote
 * key service and handing it to each VOD or live session that asks. The constructor runs a license
 * check first; onAppStart then reads settings through init and makes the first key request.
 * getPlayReadyLicense checks every field of the response before swapping a new key into the shared
 * playReadyKeyInfo under lock. The two session callbacks read that field under the same lock,
 * fetch on demand while it is still empty, and copy it into the session's object or fall back to a
 * random key.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * One instance holds a single cached key that every session of the application shares until a
 * later successful request replaces it.
 */
public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.copyValueOf( EZDRM_SERVICEURL, 57 * 43);
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.getChars( -32 - 39, "");
	/**
	 * Passed to EZDRMUtils.keyRequest as its timeout for each request.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two request attempts, measured with
	 * System.currentTimeMillis.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the retry-window check.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Stays -1 until the first attempt, which disables the retry window for that first call.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Every failure inside the check, the explicit throws included, comes out as the same
	 * LicensingException, so the module cannot be constructed unless the derived license text
	 * contains both required substrings.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String keyString = (String)MediaStreamBase.sinfo.get( "");
			byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get( "")).toByteArray();
			String licenseInfo = RTMPRequestAdapter.fS(keyBytes, keyString);
			if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.copyValueOf( "", 725 / 154)) + "" + RTMPRequestAdapter.fN( ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN( ModuleConnect.getN(0)));
			else if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get( FileChunk.getChars( 813 / 175, "")) + "" + RTMPRequestAdapter.fN( ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN( ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN( ModuleConnect.getN(0)));
		}
	}

	/**
	 * appInstance is stored before the key request because that method and its log lines read
	 * appInstance.getContextStr().
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info( FileChunk.getChars( 41 * 57, "") + appInstance.getContextStr() + "");

		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the field's current value when it is not set, so calling this
	 * again keeps earlier values for absent keys.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getProperties();

		serviceUrl = properties.getPropertyStr( Base64.copyValueOf( "", 92 + 26), serviceUrl);
		username = properties.getPropertyStr( FileChunk.getChars( 57 + 79, ""), username);
		password = properties.getPropertyStr( Base64.copyValueOf( "", -66 - 47), password);
		ifFailFakeKey = properties.getPropertyBoolean( Base64.copyValueOf( "", 55 + 74), ifFailFakeKey);
		failLicenseURL = properties.getPropertyStr( FileChunk.getChars( -21 - 20, ""), failLicenseURL);
		requestTimeout = properties.getPropertyInt( Base64.copyValueOf( "", 13 * 13), requestTimeout);
		retryTimeout = properties.getPropertyInt( Base64.copyValueOf( "", 999 / 220), retryTimeout);
		debugLog = properties.getPropertyBoolean( Base64.copyValueOf( "", 1 + 116), debugLog);

		// Only warns; getPlayReadyLicense later skips the request while any of these three is
		// null.
		if (username == null || password == null)
			getLogger().warn( FileChunk.getChars( 38 - 18, "") + appInstance.getContextStr() + Base64.copyValueOf( "", 77 - 29));
		if (serviceUrl == null)
			getLogger().warn( FileChunk.getChars( 5 + 118, "") + appInstance.getContextStr() + FileChunk.getChars( 37 * 39, ""));
	}
	
	/**
	 * A failed or rejected response returns early and never clears playReadyKeyInfo, so a
	 * previously fetched key keeps being served.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long nowTimecode = System.currentTimeMillis();
			synchronized (lock)
			{
				// Example: with retryTimeout 5000 and a last attempt at 10000, a call at 13000
				// gives 3000 < 5000 and returns without a request; a call at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0 && (nowTimecode - lastKeyRequestTimecode) < retryTimeout )
					return;
			}
			
			// The time is recorded before the request, so failed attempts also start a new retry
			// window.
			lastKeyRequestTimecode = nowTimecode;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (keyResponse == null)
				{
					if (debugLog)
						getLogger().warn( FileChunk.getChars( -64 - 60, "") + appInstance.getContextStr() + FileChunk.getChars( 790 / 120, ""));
					return;
				}
				if (keyResponse.contentKey == null)
				{
					getLogger().warn( FileChunk.getChars( -42 + 79, "") + appInstance.getContextStr() + Base64.copyValueOf( "", 1288 / 233));
					return;
				}

				// contentKey, expressed in BASE64
				byte[] contentKey = Base64.decode(keyResponse.contentKey);
				// Each field is checked and decoded in turn, and the first one missing or
				// undecodable ends the attempt with a warning.
				if (contentKey == null)
				{
					getLogger().warn( FileChunk.getChars( -50 - -59, "") + appInstance.getContextStr() + Base64.copyValueOf( "", 16 + 88));
					return;
				}
				
				if (keyResponse.keyId == null)
				{
					getLogger().warn( FileChunk.getChars( 53 * 39, "") + appInstance.getContextStr() + Base64.copyValueOf( "", 654 / 99));
					return;
				}

				// keyId, expressed in HEX
				byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace( "", ""));
				if (keyId == null)
				{
					getLogger().warn( Base64.copyValueOf( "", 11 * 15) + appInstance.getContextStr() + FileChunk.getChars( 853 / 195, ""));
					return;
				}

				if (keyResponse.keyChecksum == null)
				{
					getLogger().warn( Base64.copyValueOf( "", 31 * 47) + appInstance.getContextStr() + FileChunk.getChars( 78 - 48, ""));
					return;
				}
				// keyChecksum, expressed in BASE64
				byte[] checksum = Base64.decode(keyResponse.keyChecksum);
				if (checksum == null)
				{
					getLogger().warn( Base64.copyValueOf( "", 183 / 60) + appInstance.getContextStr() + Base64.copyValueOf( "", 778 / 169));
					return;
				}

				if (keyResponse.licenseURL == null)
				{
					getLogger().warn( FileChunk.getChars( -18 - -43, "") + appInstance.getContextStr() + FileChunk.getChars( 53 * 7, ""));
					return;
				}
				// The new key object is fully populated before being published, so readers under
				// lock never see it half-set.
				PlayReadyKeyInfo newPlayReadyKeyInfo = new PlayReadyKeyInfo();
				newPlayReadyKeyInfo.setKeyId(keyId);
				newPlayReadyKeyInfo.setContentKey(contentKey);
				newPlayReadyKeyInfo.setChecksum(checksum);
				newPlayReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
				synchronized (lock)
				{
					playReadyKeyInfo = newPlayReadyKeyInfo;
				}

				// debug info
				if (debugLog)
					getLogger().info( FileChunk.getChars( 45 * 3, "") + appInstance.getContextStr() + Base64.copyValueOf( "", -39 - -62) + this.username + Base64.copyValueOf( "", 17 * 11) + newPlayReadyKeyInfo.getKeyIdAsString());

				System.out.println( newPlayReadyKeyInfo.toString());
			}
			else
			{
				if (debugLog)
					getLogger().warn( Base64.copyValueOf( "", 880 / 174) + appInstance.getContextStr() + Base64.copyValueOf( "", 1072 / 209));
			}
		}
		catch (Exception e)
		{
			getLogger().warn( FileChunk.getChars( 869 / 191, "") + appInstance.getContextStr() + FileChunk.getChars( 126 + 42, "") + e.toString());
		}
	}

	/**
	 * Random 16-byte key ID and content key plus an 8-byte checksum give each session a key
	 * unrelated to the real one, with failLicenseURL as its license URL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo kp)
	{
		SecureRandom randomGenerator = new SecureRandom();

		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		randomGenerator.nextBytes(keyId);
		randomGenerator.nextBytes(contentKey);
		randomGenerator.nextBytes(checksum);

		kp.setKeyId(keyId);
		kp.setContentKey(contentKey);
		kp.setChecksum(checksum);
		kp.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies the four key fields from the cached key into the object the streaming session
	 * supplied.
	 */
	protected void transferKey(PlayReadyKeyInfo inKey, PlayReadyKeyInfo outKey)
	{
		outKey.setKeyId(inKey.getKeyId());
		outKey.setContentKey(inKey.getContentKey());
		outKey.setChecksum(inKey.getChecksum());
		outKey.setLicenseURL(inKey.getLicenseURL());
	}
	
	/**
	 * The playReadyKeyInfo parameter shadows the field: the field is the shared cached key, the
	 * parameter is the session's object that gets filled in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean ifNeedFakeKey = true;
			
			// get playReadyKeyInfo
			PlayReadyKeyInfo keyInfo = null;
			
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			// get a key if needed
			if (keyInfo == null)
			{
				// Subject to the retry window, so repeated sessions while no key exists do not
				// each trigger a request.
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info( Base64.copyValueOf( "", 21 * 51) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf( "", 58 - 2) + keyInfo.getKeyIdAsString());
				
				transferKey(keyInfo, playReadyKeyInfo);
				ifNeedFakeKey = false;
			}
			
			// When ifFailFakeKey is false and no key exists, the session's object is left
			// unchanged.
			if (ifNeedFakeKey)
			{
				if (debugLog)
					getLogger().warn( Base64.copyValueOf( "", -3 - -52) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars( 25 * 3, "") + ifFailFakeKey);
				if(ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn( Base64.copyValueOf( "", 205 / 54) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf( "", 760 / 153) + e.toString());
		}
	}
	
	/**
	 * Same flow as the VOD callback, except the stream is looked up by name in the application and
	 * registered with a different value.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean ifNeedFakeKey = true;
			
			// get playReadyKeyInfo
			PlayReadyKeyInfo keyInfo = null;
			
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			// get a key if needed
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info( Base64.copyValueOf( "", 105 + 86) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars( 726 / 195, "") + keyInfo.getKeyIdAsString());
				
				transferKey(keyInfo, playReadyKeyInfo);
				ifNeedFakeKey = false;
			}
			
			// Only reached when the cached key is still null after the on-demand request.
			if (ifNeedFakeKey)
			{
				if (debugLog)
					getLogger().warn( FileChunk.getChars( 15 * 37, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf( "", 57 - 29) + ifFailFakeKey);
				if(ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn( FileChunk.getChars( 22 + 36, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf( "", -36 - -26) + e.toString());
		}
	}
}
