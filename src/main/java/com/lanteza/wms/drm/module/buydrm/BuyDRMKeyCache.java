/*
 * Resolves the PlayReady key info for a stream and caches successful results so that repeated
 * requests skip the license server. lookupKey first finds an alias string for the stream. The
 * alias comes either from the module's stream-name-to-key-info callback or from a stream-name map
 * file. parseAlias splits the alias into key id, content id and media id parts. Virtual ids are
 * replaced with generated ones and the media id is expanded against environment variables.
 * BuyDRMUtils.keyRequestFast is then called, and a 2xx reply is turned into a PlayReadyKeyInfo.
 * The entries map is guarded by a lock taken from the module; lookups refresh an entry's timecode,
 * trim() evicts idle entries and clearCache() empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the composite cache key built in lookupKey; every read and write happens while
	 * holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	
	private ModuleDRMBuyDRM module = null;
	/**
	 * Only a default in milliseconds; the constructor overwrites it with the module's value.
	 */
	private int cacheTimeout = 30*60 * 1000;		// 30 minutes
	/**
	 * Replaced in the constructor by the module's lock, so cache access is serialized with
	 * whatever else the module guards with that object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Settings are read once here; debugLog and cacheTimeout are primitive copies, so later
	 * changes made on the module are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Returns STATUS_NOMAPENTRY when no alias matches the stream, and STATUS_ERROR or
	 * STATUS_KEYREQUESTFAILURE when resolution or the request fails. Several early exits leave the
	 * status at STATUS_UNKNOWN: no map files, no map file pointer, no map file, or an alias that
	 * parses to null.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, String requestedStreamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch match = null;
		IBuyDRMStreamNameToKeyInfo streamnameToKey = module.getStreamNameToKeyInfo();
		
		// A callback takes precedence over map files; its BuyDRMKeyInfo is rendered to text so it
		// flows through the same parseAlias path as a map file alias.
		if (streamnameToKey != null)
		{
			BuyDRMKeyInfo keyInfo = streamnameToKey.streamNameToKeyInfo(requestedStreamName,appInstance, streamName, httpSession);
			
			if (keyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}

			match = new BuyDRMStreamNameMapMatch();
			match.pattern  = streamName;
			match.alias  = keyInfo.toString();
		}
		else
		{
			// try and get a map file ptr for this app instance
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Returns with the status still STATUS_UNKNOWN rather than NOMAPENTRY.
			if (streamNameMapFiles == null || module.getStreamMapFilePtr()==null)
				return response;
	
			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return response;
			
			match = streamNameMapFile.findMap(streamName);	
			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// cache key is an aggregation of the requested stream name, vHost, appInstance, stream name and map entry alias
		String cacheKey = requestedStreamName+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName+""+match.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(63 + 114, "")+this.appInstance.getContextStr()+Base64.copyValueOf("", 68 - 58)+cacheKey);		

		long currentTime = System.currentTimeMillis();
		BuyDRMKeyCacheEntry cacheEntry=null;
	
		// Touching timecode on a hit resets the idle timer that trim() checks. For example, with a
		// 30 minute timeout, a hit at minute 29 keeps the entry for another 30 minutes.
		synchronized(lock)
		{
			cacheEntry = entries.get(cacheKey);
			if (cacheEntry != null)
				cacheEntry.timecode = currentTime;
		}
		
		// The miss path runs outside the lock, so the license request does not block other
		// lookups. Two concurrent misses for the same key may both send a request, and the later
		// put replaces the earlier entry.
		if (cacheEntry != null)
		{			
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(cacheEntry.getKeyInfo());
			response.setContentId(cacheEntry.getContentId());
			response.setMediaId(cacheEntry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.copyValueOf("", -36 - 48)+this.appInstance.getContextStr()+FileChunk.getChars(59 * 43, "")+cacheEntry.getKeyInfo().getKeyIdAsString()+Base64.copyValueOf("", 52 - 23)+cacheEntry.getContentId()+Base64.copyValueOf("", 1 - -34)+cacheEntry.getMediaId());
		}
		else		
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(61 * 61, "")+this.appInstance.getContextStr()+FileChunk.getChars(15 * 35, ""));
			
			String[] aliasParts = parseAlias(match.alias);
			if (aliasParts != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(59 - 11, "")+this.appInstance.getContextStr()+Base64.copyValueOf("", -30 + 47)+aliasParts[ALIASMATCH_KEYID]+FileChunk.getChars(52- 28, "")+aliasParts[ALIASMATCH_CONTENTID]+FileChunk.getChars(31 - 25, "")+aliasParts[ALIASMATCH_MEDIAID]);

				// Set when any id comes from random generation; such results are never cached,
				// otherwise every later request would reuse the one random id.
				boolean randomKeyId=false;
								
				// first check for virtual key ids (shared secret or random generation)
				if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.copyValueOf("", -12 + 29)) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.copyValueOf("", 55 * 3)) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					randomKeyId = true;
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.copyValueOf("", -36 - -27)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.copyValueOf("", 49 * 43)+aliasParts[ALIASMATCH_KEYID]);
					return response;
				}
				
				// next check for virtual content ids (copy of key id, shared secret or random generation)
				if (aliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(51 * 23, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = aliasParts[ALIASMATCH_KEYID];
				}			
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.copyValueOf("", 59 * 29)) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(30 + 70, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					randomKeyId = true;
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.copyValueOf("", 61 - 2)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.copyValueOf("", -16 - -17)+aliasParts[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				// next check for virtual mediaid (string expansion)
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(FileChunk.getChars(-57 - 41, "")) >= 0)
				{
					// Per-request entries are added to the map returned by copyEnvMap: the stream
					// name, the resolved key id, numbered stream name parts and numbered wildcard
					// matches.
					Map<String,String> environmentMap = module.copyEnvMap();
					environmentMap.put(Base64.copyValueOf("", 243 / 40), streamName);	
					environmentMap.put(FileChunk.getChars(490 / 151, ""), aliasParts[ALIASMATCH_KEYID]);

					// load the stream name parts (split by the path delimiter) so that scripts can reference them				
					String pathDelimiter = module.getPathDelimiter();
					// String.split treats the pattern as a regular expression, so a delimiter with
					// regex meaning changes how the name is cut. Parts are numbered from 1;
					// "a/b/c" split on "/" gives parts 1 to 3, holding "a", "b" and "c".
					if (streamName.indexOf(pathDelimiter) >= 0)
					{
						String[] streamNameParts = streamName.split(""+pathDelimiter+"");
						for(int i=0; i<streamNameParts.length; i++)
						{
							String partKey = FileChunk.getChars(21 * 9, "")+(i+1);
							environmentMap.put(partKey, streamNameParts[i]);
						}
					}
					else
					{
						// A stream name with no delimiter is stored whole under a single key.
						environmentMap.put(Base64.copyValueOf("", 41 * 15), streamName);
					}
					
					// load the wildcard matches elements so that scripts can reference them
					if (match.wildcardMatches != null)
					{
						int i = 0;
						for(String wildcardMatch : match.wildcardMatches)
						{
							String partKey = Base64.copyValueOf("", 41 * 35)+(i+1);
							environmentMap.put(partKey, wildcardMatch);
							i++;
						}
					}
					
					aliasParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasParts[ALIASMATCH_MEDIAID], environmentMap);
				}
				// A marker still present after expansion sets STATUS_ERROR. There is no early
				// return here; control falls to the final return.
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.copyValueOf("", -44 - 7)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.getChars(37 - 14, "")+aliasParts[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(86 - 26, "")+this.appInstance.getContextStr()+Base64.copyValueOf("", -23 - 6)+aliasParts[ALIASMATCH_KEYID]+FileChunk.getChars(906 / 191, "")+aliasParts[ALIASMATCH_CONTENTID]+Base64.copyValueOf("", 38 + 96)+aliasParts[ALIASMATCH_MEDIAID]+Base64.copyValueOf("", 20- 3)+HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]));
	
					// send a request to the buyDRM lic server
					int timeout = module.getRequestTimeout();

					// The media id is URL-encoded for the request only; the response and cache
					// keep the unencoded value. A null reply means the request itself failed.
					BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(),module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]),aliasParts[ALIASMATCH_KEYID],aliasParts[ALIASMATCH_CONTENTID],timeout);
					if (buyDRMKeyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.copyValueOf("", 1213 / 184));	
					}
					else
					{				
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(3 + 20, "")+this.appInstance.getContextStr()+Base64.copyValueOf("", 299/59)+buyDRMKeyResponse.toString());
		
						// Only the HTTP code is checked here, not the non-empty field test that
						// isGood() performs.
						if (buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
						{
							// map keyid to key and other parts
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
							String dsid = buyDRMKeyResponse.getWRMDSID();
							if (dsid != null)
								keyInfo.setWRMDSID(dsid);
							String customAttrbitueCID = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
							if (customAttrbitueCID != null)
								keyInfo.addWRMCustomAttribute(FileChunk.getChars(821 / 128, ""),customAttrbitueCID);
							String customAttrbitueDRMTYPE = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (customAttrbitueDRMTYPE != null)
								keyInfo.addWRMCustomAttribute(FileChunk.getChars(5 - 57, ""),customAttrbitueDRMTYPE);

							keyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("","")));
							keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());

							keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
							
							// An entry is stored only for a non-random result and a positive
							// cacheTimeout; a timeout of zero or less turns caching off.
							boolean doCache = true;
							
							// don't cache random keyids
							if (randomKeyId==true)
								doCache = false;
							
							// only cache if there is a timeout set (both in config and the request was good)
							if (doCache == true && cacheTimeout > 0)
							{								
								BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
								entry.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
								entry.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
								entry.setKeyInfo(keyInfo);
								entry.setTimecode(currentTime);
								synchronized(lock)
								{
									entries.put(cacheKey, entry);
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(FileChunk.getChars(-65 - -47, "")+buyDRMKeyResponse.getCode()+FileChunk.getChars(61 * 19, "")+buyDRMKeyResponse.getErrorStr());
						}
					}
				}
			}
		}
		
		return response;
	}
	/**
	 * Returns a three-element array indexed by the ALIASMATCH_ constants, filled with defaults and
	 * then overridden by recognized attributes. Keys match case-insensitively; unknown keys and
	 * attributes without a key before the separator are ignored. A later duplicate key overwrites
	 * an earlier one. Returns null for a null or blank alias, or one that is blank after its
	 * wrapper is stripped.
	 */
	private final String[] parseAlias(String aliasStr)
	{
		String[] keyInfoParts = null;

		if (aliasStr != null)
		{
			String aliasStrTrimmed = aliasStr.trim();

			if (aliasStrTrimmed.length() > 0)
			{
				// case where an optional wrapper has been added around all of the expression....strip if found
				if (aliasStrTrimmed.startsWith("") && aliasStrTrimmed.endsWith(""))
					aliasStrTrimmed = aliasStrTrimmed.substring(1, aliasStrTrimmed.length() - 1).trim();

				if (aliasStrTrimmed.length() > 0)
				{
					keyInfoParts = new String[ALIASMATCH_TOTAL];
					
					keyInfoParts[ALIASMATCH_KEYID] = "";
					keyInfoParts[ALIASMATCH_CONTENTID] = FileChunk.getChars(388 / 96, "");
					keyInfoParts[ALIASMATCH_MEDIAID] = Base64.copyValueOf("", 13 * 55);
					
					String[] attrStrs = aliasStrTrimmed.split("");
					for(int i=0;i<attrStrs.length;i++)
					{
						String attrStr = attrStrs[i].trim();
						
						int pos = attrStr.indexOf("");
						// pos > 0 requires at least one character before the separator, so an
						// empty key is skipped.
						if (pos > 0)
						{
							String key = attrStr.substring(0,pos).trim();
							String value = attrStr.substring(pos+1).trim();
							
							if (key.equalsIgnoreCase(FileChunk.getChars(19 + 36, "")))
								keyInfoParts[ALIASMATCH_KEYID] = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(49 * 27, "")))
								keyInfoParts[ALIASMATCH_CONTENTID] = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(678 / 107, "")))
								keyInfoParts[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		return keyInfoParts;
	}	
	
	/**
	 * The size is read inside the same lock as clear(), so the logged count is exactly what was
	 * removed.
	 */
	public void clearCache()
	{
		int c = 0;
		synchronized(lock)
		{
			c = entries.size();
			entries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.copyValueOf("", 104 + 82)+this.appInstance.getContextStr()+FileChunk.getChars(584 / 190, "")+c);		
	}
	
	/**
	 * Removes entries not used for longer than cacheTimeout. For example, with 1,800,000 ms, an
	 * entry last touched 1,900,000 ms ago is removed. Any exception is logged and not rethrown, so
	 * a failed pass leaves the remaining entries for the next call.
	 */
	public void trim()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			// The scan runs over a snapshot so that the lock is not held during it and entries can
			// be removed while iterating.
			Map<String, BuyDRMKeyCacheEntry> tentries = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				tentries.putAll(entries);
			}
			
			Set<String> keys = tentries.keySet();
			for(String key : keys)
			{
				BuyDRMKeyCacheEntry entry = tentries.get(key);
				if (entry != null)
				{
					if (currentTime - entry.timecode > cacheTimeout)
					{
						boolean isDeleted = false;
						
						// Checks again under the lock, because lookupKey may have refreshed or
						// replaced the entry after the snapshot was taken; removing it then would
						// drop a live entry.
						synchronized(lock)
						{
							entry = entries.get(key);
							if (entry != null)
							{
								if (currentTime - entry.timecode > cacheTimeout)
								{
									entries.remove(key);
									isDeleted = true;
								}
							}
						}
						
						if (isDeleted == true)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.copyValueOf("", 18 - 32)+this.appInstance.getContextStr()+FileChunk.getChars(5 - 38, "")+key);
						}

					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.copyValueOf("", 33 - 31)+this.appInstance.getContextStr()+Base64.copyValueOf("", 1532 / 223)+e.toString());
		}
	}
		
}
