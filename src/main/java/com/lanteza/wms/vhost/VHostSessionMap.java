/*
 * Tracks the MINA sessions of one vhost, each wrapped in a holder that carries the vhost, client,
 * protocol and idle notifier. addSession must run first; notifySessionOpen then picks an idle
 * notifier by protocol code and registers it with the vhost's idle workers, and removeSession
 * unregisters it. The statistics methods copy the session keys under the map lock and query each
 * session outside it. Every key must be an IoSession, since addSession and the statistics casts
 * rely on that.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; all access to this map is synchronized on this instance.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;

		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		// Only holders that got a notifier have anything to unregister. Removing an unknown
		// session does nothing.
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		// Without an earlier addSession there is no holder and the call does nothing.
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null)
		{
			// A notifier is chosen at most once per holder, so repeated open calls do not register
			// a second one.
			if (sessionHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;
				// Codes not listed leave idleNotify null, so the holder is updated but nothing is
				// registered; a later call would try again.
				switch (protocol)
				{
					case 1:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;
					case 3:
					case 32:
					case 33:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;
					case 17:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;
					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;
					case 40:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;
					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;
				}

				// The three fields are written together under the holder's lock, so code that
				// synchronizes on the holder sees them as one update.
				synchronized (sessionHolder)
				{
					sessionHolder.client = (Client) client;
					sessionHolder.protocol = protocol;
					sessionHolder.idleNotify = idleNotify;
				}

				if (idleNotify != null)
				{
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
				}
			}
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		// Starts at 0, so with no sessions the result is 0. Example: scheduled bytes 0, 4096 and
		// 1024 give 4096.
		long sessionBytes = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				int sw = s.getScheduledWriteBytes();
				if (sw > sessionBytes)
				{
					sessionBytes = sw;
				}
			}
		}

		return sessionBytes;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		long sessionBytes = 0;
		int clientId = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				int sw = s.getScheduledWriteBytes();
				// Strictly greater, so on a tie the first session found keeps the id. If no
				// session has bytes above 0, or the winner has no session info, the result is 0.
				// Example: sessions with 500 and 900 bytes return the id of the 900-byte one.
				if (sw > sessionBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) s.getAttribute(Base64.copyValueOf("", 35*17));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;

					sessionBytes = sw;
				}
			}
		}

		return clientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long sessionBytes = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			// The keys are copied under the lock so the per-session queries run without holding
			// it.
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				long mw = s.getScheduledWriteBytes();
				if (mw > sessionBytes)
				{
					sessionBytes = mw;
				}
			}
		}
		return sessionBytes;
	}

	public long getScheduledWriteSessions()
	{
		long sessionsWriting = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				// Counts sessions, not requests: a session with 3 queued requests adds 1.
				if (s.getScheduledWriteRequests() > 0)
					sessionsWriting++;
			}
		}

		return sessionsWriting;
	}

	public long getScheduledWriteRequests()
	{
		long sw = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				// Int counts are summed into a long so that many sessions cannot overflow the
				// total.
				sw += s.getScheduledWriteRequests();
			}
		}

		return sw;
	}

	public long getScheduledWriteBytes()
	{
		long sw = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				// Summed into a long; for example, 2 sessions with 1500 and 2500 bytes give 4000.
				sw += s.getScheduledWriteBytes();
			}
		}

		return sw;
	}

	public long getWaitingReadBytes()
	{
		long mw = 0;
		List<?> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (IoSession s : (List<IoSession>) sessions)
			{
				mw += s.getScheduledWriteBytes();
			}
		}

		return mw;
	}

}
