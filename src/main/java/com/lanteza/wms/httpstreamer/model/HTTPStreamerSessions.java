/*
 * Tracks the HTTP streamer sessions of one virtual host by session id. It also maps HTTP origin
 * ids to session ids, so a repeated origin id resolves to the same session id. Ids are taken from
 * and returned to the server's client id generator. One lock, exposed through getLock, guards all
 * three maps, while listeners are guarded by their own list and are copied before being notified.
 * checkTimeout shuts down and removes expired sessions; doWatchdog drops origin mappings whose
 * session has been gone longer than HTTPORIGINMAP_TIMEOUT, and only then releases the id.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions {
	/**
	 * One hour in milliseconds: 1000*60*60 = 3,600,000.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 1000 * 60 * 60;
	
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();

	/**
	 * These two maps index the same HTTPOriginSession objects by origin id and by session id;
	 * entries are added and removed in pairs.
	 */
	private Map<String, HTTPOriginSession> originSessionsById = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * Stays -1 while the mapped session is live and is set when that session is removed.
		 * Entries at -1 never expire.
		 */
		public long lastRemoveTC = -1;
	}
	
	private IVHost vHost = null;

	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	@NoMBean
	public void doWatchdog()
	{
		// Exceptions are logged here so they do not reach the caller of the watchdog.
		try
		{
			checkHTTPOriginTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 77) + e.toString());
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginSessions = null;
		
		// The entries are copied under the lock and then rechecked one by one under it, because
		// removals and re-adds can happen between the two steps.
		synchronized(lock)
		{
			if (originSessionsById.size() > 0)
			{
				httpOriginSessions = new ArrayList<HTTPOriginSession>();
				httpOriginSessions.addAll(originSessionsById.values());
			}
		}
		
		if (httpOriginSessions != null)
		{
			long now = System.currentTimeMillis();
			
			for(HTTPOriginSession s : httpOriginSessions)
			{
				boolean remove = false;
				HTTPOriginSession session = s;
				
				synchronized(lock)
				{
					if (session.lastRemoveTC < 0)
						continue;
					
					// A session that is registered again under the same id keeps its origin
					// mapping.
					if (sessionsById.containsKey(session.sessionId))
						continue;
					
					if ((now - session.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
						continue;
					
					originSessionsById.remove(session.httpOriginId);
					originSessionsBySessionId.remove(session.sessionId);
					remove = true;
				}
				
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.getChars(173, "")+session.httpOriginId+""+session.sessionId+FileChunk.getChars(42, ""));
				
				if (remove)
				{
					// The id goes back to the generator only after both mappings are gone, so any
					// reissue of it cannot hit a stale origin entry.
					releaseSessionId(session.sessionId);	
				}
			}
		}
	}
	
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		String sessionId = null;
		boolean doNotify = false;
		
		HTTPOriginSession session = null;
		
		synchronized(lock)
		{
			// A new id is allocated inside the lock, so concurrent calls for the same origin id
			// get the same session id. Logging happens outside the lock.
			session = originSessionsById.get(httpOriginId);
			if (session == null)
			{
				session = new HTTPOriginSession();
				session.sessionId = getNextSessionId();
				session.httpOriginId = httpOriginId;
				originSessionsById.put(httpOriginId, session);
				originSessionsBySessionId.put(session.sessionId, session);
				doNotify = true;
			}
			sessionId = session.sessionId;
		}
		
		if (doNotify)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(FileChunk.getChars(4, "")+session.httpOriginId+""+session.sessionId+FileChunk.getChars(16, ""));	
		}
		
		return sessionId;
	}

	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession session = null;
		synchronized(lock)
		{
			session = originSessionsBySessionId.get(sessionId);
			if (session != null)
			{
				// Only the time of removal is recorded and the mapping is kept, so the origin id
				// still resolves to this session id until the watchdog expires it.
				session.lastRemoveTC = System.currentTimeMillis();				
			}			
		}
		if (session != null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.copyValueOf("", 166)+session.httpOriginId+""+session.sessionId+Base64.copyValueOf("", 66));
		}
	}
	
	public void checkTimeout(long timeNow)
	{
		// Walks a snapshot of the ids and looks each one up again, since a session may have been
		// removed meanwhile.
		for(String sessionId : getSessionIds())
		{
			if (sessionId == null)
				continue;
			
			IHTTPStreamerSession session = null;
			IApplicationInstance appInstance = null;
			boolean orphanedSession =  false;
			
			synchronized(lock)
			{
				session = sessionsById.get(sessionId);
				if (session == null)
					continue;
				// The lock order is the collection lock and then the session lock. shutdownLocked
				// runs under both, and the cast throws for any session that is not an
				// HTTPStreamerSessionBase; that exception is caught and logged.
				synchronized(session.getLock())
				{
					if (session.isTimeout(timeNow))
					{
						orphanedSession = true;
						appInstance = session.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase)session).shutdownLocked();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 945)+e.toString());
						}
					}
				}
				
				if (orphanedSession)
					removeSession(sessionId);
			}
			
			// Shutdown, listener notification, the module callback and the session's own
			// notification run outside the locks. Each has its own try block, so one failure does
			// not skip the steps after it.
			if (orphanedSession)
			{
				try
				{
					session.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 155)+e.toString());
				}

				try
				{
					notifySessionDestroy(session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(1539, "")+e.toString());
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(41, "")+e.toString());
					}
					
					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 943)+e.toString());
						}
					}
				}
			}
		}
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	public String getNextSessionId(String preferredId)
	{
		int stickyId = -1;
		if(preferredId != null)
		{
			try
			{
				// A preferred id is tried only if it parses as a positive int. For example, "42"
				// tries id 42, while "abc" or "0" goes straight to getNextId. The same fallback
				// applies if tryToGetId returns 0 or less.
				stickyId = Integer.parseInt(preferredId);
			}
			catch(Exception e){}
		}
		
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		int id = -1;
		if(stickyId > 0)
			id = clientIdGenerator.tryToGetId(stickyId);
		
		if (id <= 0)
			id = clientIdGenerator.getNextId();
		return id+"";
	}
	
	public void releaseSessionId(String id)
	{
		int value = -1;
		try
		{
			// Non-numeric ids are ignored, as are negative ones; 0 is still released.
			value = Integer.parseInt(id);
		}
		catch(Exception e)
		{
		}
		if (value >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(value);
	}
	
	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(sessionsById.keySet());
		}
		return list;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized(lock)
		{
			if (sessionId != null)
				session = sessionsById.get(sessionId);
		}
		return session;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		boolean releaseIdFlag = true;
		synchronized(lock)
		{
			session = sessionsById.remove(sessionId);
			if (session != null)
			{
				// Origin sessions keep their id reserved here; checkHTTPOriginTimeout releases it
				// later. For other ids, including ids with no registered session, the id is
				// released at once.
				if(session.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					releaseIdFlag = false;
				}
			}
		}
		if(releaseIdFlag)
			releaseSessionId(sessionId);
		return session;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(lock)
		{
			// The vhost is set before the session is registered, and an existing session with the
			// same id is replaced.
			session.setVHost(vHost);
			sessionsById.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(notify);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(notify);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> notifyList = null;

		synchronized(sessionListeners)
		{
			notifyList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		// A listener that throws stops the listeners after it, and the exception reaches the
		// caller.
		for(IHTTPStreamerSessionNotify notify:notifyList)
		{
			notify.onHTTPStreamerSessionCreate(session);
		}
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> notifyList = null;

		synchronized(sessionListeners)
		{
			notifyList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for(IHTTPStreamerSessionNotify notify:notifyList)
		{
			notify.onHTTPStreamerSessionDestroy(session);
		}
	}
}
