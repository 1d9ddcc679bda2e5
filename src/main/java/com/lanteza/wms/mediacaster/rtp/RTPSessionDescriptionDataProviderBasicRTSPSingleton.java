/*
 * Keeps a process-wide registry of open IoSessions for each stream name. Each change locks the
 * shared map and logs the new list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * Guarded by synchronizing on the map itself; both methods below hold that lock for the whole
	 * update.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String stream, IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class);
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(stream);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(stream, sessionList);
			}
			// No duplicate check is made, so adding the same session twice lists it twice.
			sessionList.add(session);
			logger.info(Base64.copyValueOf("", 61 * 61) + stream + FileChunk.getChars(40 - 22, "")+sessionList.size());
		}
	}

	public static void removeSession(String stream, IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class);
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(stream);
			if (sessionList == null)
			{
				// An unknown stream gets an empty list, so map entries are never removed and lists
				// may stay empty.
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(stream, sessionList);
			}
			// Removes one occurrence only; the logged boolean shows whether the session was found.
			boolean retValue = sessionList.remove(session);
			logger.info(Base64.copyValueOf("", 32 - 60) + stream + FileChunk.getChars(941 / 227, "")+sessionList.size()+""+retValue);
		}
	}
}
