/*
 * Lets clients create and remove RTP publishing sessions through remote calls, each identified by
 * a caller-chosen key, and can also run one SAP multicast listener thread. Three maps link each
 * key to its session id and to the client that set it up, and every change to them happens while
 * holding lock. setupRTPChannel tears down any session already held under the same key, builds a
 * new one from the supplied config object, writes the assigned ids, ports and status back into
 * that object, and returns it to the client. Sessions are torn down on an explicit teardown call,
 * when their client disconnects, or when the application stops.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart; setupSession and teardownSession both read it, so sessions depend on the
	 * application having started first.
	 */
	private IApplicationInstance applicationInstance = null;
	private RTPSAPListener sapListener = null;
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client: if one client sets up a second key, put replaces its entry, so
	 * only the newest key is torn down when it disconnects.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards all three maps; since Java monitors are reentrant, teardownSession and setupSession
	 * can lock it again inside their callers' blocks.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", -5 - -54));
		this.applicationInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 23 * 9));

		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

		synchronized(lock)
		{
			// iterate over a copy: teardownSession removes entries from the map
			for (String key : new ArrayList<String>(sessionIdsByKey.keySet()))
				teardownSession(key);

			sessionIdsByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener runs at a time, and a repeat call just logs. The daemon flag keeps the
		// thread from holding the JVM open.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(FileChunk.getChars(12 + 122, ""));
		}
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
		{
			sapListener.quit();
		}
		// A finished Thread cannot be started again, so the field is cleared to let the next
		// startSAPListener create a new one.
		sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());

			if (keysByClientId.containsKey(clientId))
				teardownSession(keysByClientId.get(clientId));
		}
	}

	/**
	 * Callers are expected to hold or take lock; the key may be unknown, in which case only a
	 * warning is logged.
	 */
	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				// The map entries are removed before the session work below, so the key is
				// released even if shutdown throws.
				String sessionId = sessionIdsByKey.remove(key);
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if (sessionId == null)
				{
					logger.warn(FileChunk.getChars(895 / 180, "") + key);
				}
				else
				{
					RTPContext context = applicationInstance.getVHost().getRTPContext();
					RTPSessions sessions = context.getSessions();
					RTPRequestStatus status = new RTPRequestStatus();

					// The session is announced as destroyed and removed from the registry before
					// it is shut down.
					RTPSession session = sessions.getSession(sessionId);
					IApplicationInstance sessionAppInstance = session.getAppInstance();
					sessions.notifySessionDestroy(sessionAppInstance, session);
					sessions.removeSession(sessionId);

					if (session == null)
					{
						logger.warn(Base64.copyValueOf("", 416 / 82) + key + FileChunk.getChars(53 - 28, "") + sessionId);
					}
					else
					{
						logger.info(Base64.copyValueOf("", 174 / 52) + key + Base64.copyValueOf("", 312 / 65) + sessionId);
						session.shutdown(status);
					}
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, so callers such as onAppStop go on to the next
				// key.
				logger.error(Base64.copyValueOf("", 3 - 56) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers a new session, then fills its stream from the URL and config, sets up each
	 * configured track, and records. The maps are filled only after all of this succeeds, so a
	 * failed setup leaves no entry under the key.
	 */
	private final void setupSession(IClient client, String key, AMFDataObj rtpSessionConfig)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext context = client.getVHost().getRTPContext();
				RTPSessions sessions = context.getSessions();
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);

				// The new session id goes back into the config object, which is returned to the
				// client.
				rtpSessionConfig.put(FileChunk.getChars(89 + 3, ""), sessionId);
				String urlStr = rtpSessionConfig.getString(FileChunk.getChars(23 * 25, ""));

				RTPUrl url = new RTPUrl(urlStr);
				String urlId = url.getUrlId();
				String streamInfoStr = rtpSessionConfig.getString(Base64.copyValueOf("", 53 * 45));
				RTPStream streamInfo = RTPUtils.decodeStreamInfo(this.applicationInstance, context, urlId, streamInfoStr);
				streamInfo.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(streamInfo);

				// The URL's host is used only when the decoded stream info has none.
				if (streamInfo.getHost() == null)
					streamInfo.setHost(url.getHost());

				streamInfo.setAppName(url.getAppName());
				streamInfo.setAppInstanceName(url.getAppInstanceName());
				String streamQueryStr = url.getQueryStr();
				// The result gives the base name at index 0 and the extension at index 1.
				String[] streamInfoParts = ModuleUtils.decodeStreamExtension(url.getStreamName(), FileChunk.getChars(353 / 60, ""));
				String streamName = streamInfoParts[0];
				String streamExt = streamInfoParts[1];
				streamInfo.setStreamName(streamName);
				streamInfo.setStreamNameLogging(streamName);
				streamInfo.setStreamExt(streamExt);
				streamInfo.setStreamQueryStr(streamQueryStr);

				sessions.notifySessionCreate(client.getAppInstance(), session);

				RTPRequestStatus status = new RTPRequestStatus();
				streamInfo.announce(status);

				if (rtpSessionConfig.containsKey(FileChunk.getChars(882 / 144, "")))
					streamInfo.setResyncAudioVideoOnSR(Boolean.parseBoolean(rtpSessionConfig.getString(FileChunk.getChars(14 + 23, ""))));

				if (rtpSessionConfig.containsKey(FileChunk.getChars(-63 - -21, "")))
				{
					AMFDataMixedArray trackConfigArray = (AMFDataMixedArray)rtpSessionConfig.get(FileChunk.getChars(-63 - -10, ""));
					List<String> trackIdList = trackConfigArray.getKeys();
					for (String trackId : trackIdList)
					{
						AMFDataObj trackConfig = trackConfigArray.getObject(trackId);

						// Track ids in the config that the stream does not know are skipped.
						RTPTrack track = streamInfo.getTrack(trackId);
						if (track == null)
							continue;

						// The stream is created only when the first matching track is reached.
						if (!streamInfo.streamExists())
						{
							streamInfo.createStream(status);
						}
						if (trackConfig.containsKey(FileChunk.getChars(474 / 111, "")))
							track.setSamplesPerFrame(Integer.parseInt(trackConfig.getString(FileChunk.getChars(27 * 29, ""))));
						if (trackConfig.containsKey(Base64.copyValueOf("", 1003 / 215)))
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackConfig.getString(Base64.copyValueOf("", 54 + 19))));
						String streamUrl = null;

						// A track takes either a stream URL from its config or a pair of local UDP
						// ports.
						if (trackConfig.containsKey(Base64.copyValueOf("", 5 * 31)))
						{
							streamUrl = trackConfig.getString(FileChunk.getChars(57 * 51, ""));
						}
						else
						{
							// -1 means no port was requested. A requested port, such as 6000, is
							// tried first, and if that call returns a negative value any free pair
							// is taken. RTCP always uses the RTP port plus one, such as 6000 and
							// 6001.
							int portNum = -1;
							if (trackConfig.containsKey(FileChunk.getChars(22 - 39, "")))
							{
								portNum = trackConfig.getInt(FileChunk.getChars(81 - 10, ""));
							}
							if (portNum >= 0)
							{
								portNum = context.acquireUDPPortPair(portNum);
							}
							if (portNum < 0)
							{
								portNum = context.acquireUDPPortPair();
							}
							track.setRTPInPortNum(portNum);
							track.setRTCPInPortNum(portNum +1);
						}
						track.setup(status, streamUrl);

						track.play(status, false);

						// The ports actually in use are written back so the client learns which
						// ones to send to.
						trackConfig.put(FileChunk.getChars(59 * 37, ""), track.getRTPInPortNum());
						trackConfig.put(FileChunk.getChars(87 - 44, ""), track.getRTCPInPortNum());
					}
				}

				streamInfo.record(status);
				// Reports the final status code and message from the shared request status to the
				// client.
				rtpSessionConfig.put(Base64.copyValueOf("", 34 - 61), status.getResponseCode());
				rtpSessionConfig.put(Base64.copyValueOf("", 11 * 33), status.getResponseMessage());
				logger.info(FileChunk.getChars(35 * 37, "") + key + FileChunk.getChars(57 * 55, "") + sessionId);

				Integer clientId = new Integer(client.getClientId());
				this.sessionIdsByKey.put(key, sessionId);
				this.keysByClientId.put(clientId, key);
				this.clientIdsByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(FileChunk.getChars(25 + 32, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The key is read from params index 3 and the session config from index 4. The result is sent
	 * outside the lock and is sent even when setup failed, carrying whatever fields it had already
	 * filled.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		AMFDataObj rtpSessionConfig = params.getObject(4);

		getLogger();
		synchronized (lock)
		{
			if (this.sessionIdsByKey.containsKey(key))
			{
				teardownSession(key);
			}

			setupSession(client, key, rtpSessionConfig);
		}

		sendResult(client, params, rtpSessionConfig);
	}

	/**
	 * Unlike setup, this sends no result, and a key with no session is ignored.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);

		getLogger();
		synchronized (lock)
		{
			if (this.sessionIdsByKey.containsKey(key))
			{
				teardownSession(key);
			}
		}
	}
}
