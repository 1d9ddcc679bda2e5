/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, and passes session
 * create and destroy events to registered listeners and to the application's module functions. Ids
 * come from the server-wide client id generator and go back to it when a session is removed, so a
 * caller takes an id with getNextSessionId, adds a session under it and later removes it. The
 * session map and the listener list are each guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost) {
		this.vHost = vHost;
	}
	

	public String getNextSessionId() {
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	/**
	 * Returns a copy of the keys, so callers can iterate while sessions are added or removed.
	 */
	public List<String> getSessionIds() {
		List<String> sessionKeys = new ArrayList<String>();
		synchronized (sessions) {
			sessionKeys.addAll(sessions.keySet());
		}
		return sessionKeys;
	}

	/**
	 * An id that is not a number, or is negative, is ignored and nothing goes back to the
	 * generator.
	 */
	public void releaseSessionId(String sessionId) {
		int id = -1;
		try {
			id = Integer.parseInt(sessionId);
		} catch (Exception e) {
		}

		if (id >= 0) {
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}

	public RTPSession getSession(String sessionId) {
		RTPSession handler = null;
		synchronized (sessions) {
			handler = sessions.get(sessionId);
		}
		return handler;
	}

	/**
	 * The id is released even when no session was stored under it.
	 */
	public RTPSession removeSession(String sessionId) {
		RTPSession handler = null;
		synchronized (sessions) {
			handler = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return handler;
	}

	public RTPSession removeSession(RTPSession handler) {
		RTPSession handlerRemoved;
		synchronized (sessions) {
			handlerRemoved = sessions.remove(handler.getSessionId());
		}
		releaseSessionId(handler.getSessionId());
		return handlerRemoved;
	}

	/**
	 * The session gets this registry's virtual host, and a session already stored under the same
	 * id is replaced.
	 */
	public RTPSession addSession(RTPSession rtpSession) {
		synchronized (sessions) {
			rtpSession.setVHost(vHost);
			sessions.put(rtpSession.getSessionId(), rtpSession);			
		}
		return rtpSession;
	}
	
	public IVHost getVHost() {
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify sessionNotify) {
		synchronized (sessionNotifiers) {
			sessionNotifiers.add(sessionNotify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionNotify) {
		synchronized (sessionNotifiers) {
			sessionNotifiers.remove(sessionNotify);
		}
	}

	/**
	 * Listeners and module functions run in separate try blocks, so a failure in one does not stop
	 * the other; a null application instance makes the module call fail, and that failure is
	 * logged.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession) {
		try {
			notifySessionCreate(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(59 * 55, "") + e.toString());
		}

		try {
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(82 + 52, "") + e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession) {
		try {
			notifySessionDestroy(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(118 + 18, "") + e.toString());
		}

		try {
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(39*47, "") + e.toString());
		}
	}

	/**
	 * Listeners are called on a copy of the list, outside the lock, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifySessionCreate(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> notifySnapshot = null;
		synchronized (sessionNotifiers) {
			notifySnapshot = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		for (IRTPSessionNotify notify : notifySnapshot) {
			notify.onRTPSessionCreate(rtpSession);
		}		
	}
	
	public void notifySessionDestroy(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> notifySnapshot = null;
		synchronized (sessionNotifiers) {
			notifySnapshot = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		for (IRTPSessionNotify notify : notifySnapshot) {
			notify.onRTPSessionDestroy(rtpSession);
		}		
	}
}
