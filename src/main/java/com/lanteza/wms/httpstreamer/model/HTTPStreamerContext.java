/*
 * Keeps the HTTP streamer sessions for one vhost, a GUID from which per-session encryption keys
 * are derived, and timeout checks driven by idle calls. After init registers it as an idle client,
 * onIdle is called with the elapsed time. It queues at most one HTTPStreamerIdleWorker on the
 * vhost handler pool at a time, and that worker calls sessions.checkTimeout. shutdown unregisters
 * it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify {
	
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMs = 500;
	private long lastIdleTimestamp = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}
	
	public HTTPStreamerContext(IVHost vhost) {
		this.vhost = vhost;
		sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid() {
		synchronized(guid)
		{
			return guid;
		}
	}

	public byte[] getEncKey(IApplicationInstance appInstance, String sessionId) {
		byte[] encKey = null;
		// The MD5 input joins the GUID, the application name, the instance name and the session
		// id. The first 16 bytes form the key, so regenerating the GUID changes every key derived
		// afterwards. The method returns null if hashing yields null.
		byte [] encKeyBytes = MD5DigestUtils.generateHashBytes(getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+sessionId);
		if (encKeyBytes != null)
		{
			encKey = new byte[16];
			System.arraycopy(encKeyBytes, 0, encKey, 0, encKey.length);
		}
		return encKey;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean queued = false;
		long idleTimestamp = -1;
		
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTimestamp);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(FileChunk.getChars(111 - 9, "")+e.toString());
			}
			// queued is cleared after checkTimeout even when it throws. Doing this under idleLock
			// lets the next onIdle queue the worker again.
			synchronized(idleLock)
			{
				queued = false;
			}
		}
	}
	
	public void onIdle(long timeElapsed) {
		// Calls are throttled to one every idleIntervalMs (500 ms). For example, if the last run
		// was queued at 1000, a call at 1400 is skipped and a call at 1500 proceeds.
		if (lastIdleTimestamp == -1 || ((timeElapsed - lastIdleTimestamp) >= idleIntervalMs))
		{
			boolean doHandler = false;
			synchronized(idleLock)
			{
				if (!idleWorker.queued)
				{
					doHandler = true;
					idleWorker.queued = true;
					idleWorker.idleTimestamp = timeElapsed;
				}
			}
			if (doHandler)
			{
				// The timestamp advances only when a run was actually queued, so a call skipped
				// because the worker is still busy does not reset the interval.
				lastIdleTimestamp = timeElapsed;
				vhost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init() {
		vhost.getIdleWorkers().registerIdleClient(this);
	}


	public void shutdown() {
		vhost.getIdleWorkers().unregisterIdleClient(this);
	}
}
