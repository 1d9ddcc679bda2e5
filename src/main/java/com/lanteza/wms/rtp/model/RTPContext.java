/*
 * Per-virtual-host RTP state: the RTPSessions collection, a cache of RTPStream objects by id, the
 * de-packetizer list, codec-to-packetizer lookups and open RTSP tunneling sessions. Port and
 * socket-address calls are passed to the server-wide UDPPortManager taken at construction.
 * Packetizer lookups first consult the application's RTP properties and then fall back to defaults
 * registered here. The stream cache and the tunneling map are each guarded by synchronizing on the
 * map itself, and doWatchdog prunes tunneling sessions that have been closed for more than ten
 * seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Keyed by getStreamId, so caching a second stream with the same id replaces the first.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	/**
	 * Taken from the Server singleton once and kept for this context's lifetime.
	 */
	private UDPPortManager udpPortManager = null;

	// codec packetizer lookups
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * Filled by the constructor and the put methods; a put for a codec id already present replaces
	 * its item.
	 */
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	// used for rtsp tunneling
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		// Sessions are built for this host; the defaults below can be overwritten later by put
		// calls for the same codec id.
		sessions = new RTPSessions(this.vHost);
		udpPortManager = Server.getInstance().getUDPPortManager();

		// default packetizers by codec id
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.copyValueOf("", -72)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, FileChunk.getChars(68, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, FileChunk.getChars(3, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.copyValueOf("", 345)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.copyValueOf("", 109)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.copyValueOf("", 24)));
	}

	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspTunnelingSessionList = null;
		// Copies the sessions under the lock and shuts them down outside it, so a slow shutdown
		// does not block other users of the map; the removal takes the lock again.
		synchronized (rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionList.addAll(rtspTunnelingSessions.values());
			}
		}

		if (rtspTunnelingSessionList != null)
		{
			long now = System.currentTimeMillis();
			for (RTSPTunnelingSession rtspTunnelingSession : rtspTunnelingSessionList)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				// A negative close time keeps the session. Otherwise it must be more than 10000 ms
				// old: closed at 5000, it goes at a check at 15001 but not at 15000.
				if (closeTime >= 0 && ((now - closeTime) > 10000))
				{
					String sessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	}

	public void init()
	{
	}

	public void shutdown()
	{
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// A property named from a fixed prefix plus the codec's name wins and yields a fresh item
		// built from that name. Otherwise the registered default is returned, or null if the codec
		// has neither.
		RTPPacketizerItem ret = null;
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(
				FileChunk.getChars(50, "") + FLVUtils.audioCodecToString(codec), null);

		if (packetizerName != null)
		{
			ret = new RTPPacketizerItem(8, codec, packetizerName);
		}
		else
		{
			ret = audioPacketizerItems.get(new Integer(codec));
		}

		return ret;
	}

	public void putAudioPacketizerItem(int codec, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(codec), item);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// Same lookup as for audio, with its own prefix and defaults map.
		RTPPacketizerItem ret = null;
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(
				Base64.copyValueOf("", 2499) + FLVUtils.videoCodecToString(codec), null);

		if (packetizerName != null)
		{
			ret = new RTPPacketizerItem(9, codec, packetizerName);
		}
		else
		{
			ret = videoPacketizerItems.get(new Integer(codec));
		}

		return ret;
	}

	public void putVideoPacketizerItem(int codec, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(codec), item);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// Same lookup as for audio, with its own prefix and the stream defaults map.
		RTPPacketizerItem ret = null;
		String packetizerName = appInstance.getRTPProperties().getPropertyStr(
				FileChunk.getChars(48, "") + FLVUtils.streamCodecToString(codec), null);

		if (packetizerName != null)
		{
			ret = new RTPPacketizerItem(0, codec, packetizerName);
		}
		else
		{
			ret = streamPacketizerItems.get(new Integer(codec));
		}

		return ret;
	}

	public void putStreamPacketizerItem(int codec, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(codec), item);
	}

	// ****************************************************************************
	// UTIL FUNCTIONS
	// ****************************************************************************

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}

	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress bindSocketAddress)
	{
		return udpPortManager.acquireSocketAddress(bindSocketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress bindSocketAddress)
	{
		return udpPortManager.releaseSocketAddress(bindSocketAddress);
	}

	public int acquireUDPPortPair(int videoPort)
	{
		return udpPortManager.acquireUDPPortPair(videoPort);
	}

	public int[] expandToPortPair(int firstPort)
	{
		return udpPortManager.expandToPortPair(firstPort);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	// ****************************************************************************
	// RTP STREAM CACHE METHODS
	// ****************************************************************************

	public void cacheRTPStream(RTPStream stream)
	{
		synchronized (streams)
		{
			streams.put(stream.getStreamId(), stream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized (streams)
		{
			stream = streams.remove(streamId);
		}
		// Null if nothing was cached under that id.
		return stream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;

		// Tries names in the order the list returns them and picks the first whose instance
		// accepts the track. Items without an instance are skipped, and null means no
		// de-packetizer accepted the track.
		for (String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer de = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (de != null && de.canHandle(track))
			{
				dePacketizerName = name;
				break;
			}
		}

		return dePacketizerName;
	}

	// ****************************************************************************
	// RTSP TUNNELING SESSION METHODS
	// ****************************************************************************

	public Object getRTSPTunnelingLock()
	{
		// Returns the map itself, so a caller synchronizing on it excludes every tunneling method
		// here, for example to make an exists check and a put atomic.
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized (rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.get(sessionId);
		}
		return session;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized (rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.remove(sessionId);
		}
		return session;
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		boolean ret = false;
		synchronized (rtspTunnelingSessions)
		{
			ret = rtspTunnelingSessions.containsKey(sessionId);
		}
		return ret;
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession session)
	{
		synchronized (rtspTunnelingSessions)
		{
			// Replaces any session already stored under this id.
			rtspTunnelingSessions.put(sessionId, session);
		}
	}

	// ****************************************************************************
	// SESSION METHODS
	// ****************************************************************************	
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		// Listeners are notified first, then the session is shut down and removed, and only then
		// is the disconnect logged. Any exception is logged with the session id, skips the
		// remaining steps and does not reach the caller.
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions =  getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);		
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);	
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.copyValueOf("", 121), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				// Resetting the flag keeps a repeated shutdown from logging the disconnect twice.
				rtpSession.setLoggedConnect(false);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 60) + sessionId + FileChunk.getChars(3, "") + e.toString());
		}
	}

}
