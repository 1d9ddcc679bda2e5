/*
 * Holds the state shared by every media caster: its application instance, source stream, merged
 * configuration, connection and stream-timeout timestamps, and a list of network sessions. init
 * must run first, because it stores the definition and application instance that getIdleTimeout,
 * setStream and the validator hooks read, and it fills the properties that set reconnectWaitTime.
 * Sessions are kept in the order added, under lock, and the most recently added one counts as
 * current. The running flag has its own lock, and the application instance is told of a stream
 * start or stop only when that flag changes.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * When true, each add, remove and isCurrentSession check writes the session list to the log
	 * through the LiveMediaStreamReceiver logger; being static, it switches this on for all
	 * instances at once.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.copyValueOf("", 117 - 9);
	protected IMediaStream stream = null;
	protected String streamExt = Base64.copyValueOf("", 80 + 118);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Connection timestamps use -1 to mean no value yet, and getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	/**
	 * streamMissingTime and streamLastSeq use -1 as unset, and resetStreamTimeout puts both back
	 * to -1 together under lock.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Guards only streamIsRunning in setStreamRunning; it is kept apart from lock, which guards
	 * the session list and the timeout reset.
	 */
	protected Object streamIsRunningLock = new Object();
	/**
	 * Sessions in the order they were added; the last element is the current one for
	 * isCurrentSession and getLastSession, and adding the same session twice is not prevented.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Minimum spacing between connection attempts, in the same units as the times given to
	 * getReconnectDelay; init may replace this default from the merged properties.
	 */
	protected int reconnectWaitTime = 3000;
	
	protected int mediaCasterType = 0;
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	public String getSessionListDebug()
	{
		String str = "";
		// addSession, removeSession and isCurrentSession call this while they already hold lock;
		// Java monitors are reentrant, so taking lock again here does not block.
		synchronized(lock)
		{
			int ndx = 0;
			for(IoSession session : sessions)
			{
				// Each entry is the list index, a separator and the session's hashCode, then a
				// space, so sessions are listed oldest first.
				str += "" + ndx + FileChunk.getChars(814 / 141, "") + session.hashCode() + " ";
				ndx++;
			}
		}
		str += "";
		return str;
	}
	
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				// Compares by reference with the newest session only, so an older session still in
				// the list gives false; an empty list also leaves the result false.
				result = sessions.get(sessions.size()-1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(49 + 53, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		return result;
	}
	
	public IoSession getLastSession() {
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				// An empty list gives null rather than an exception.
				session = sessions.get(sessions.size()-1);
			}
		}
		return session;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.copyValueOf("", 59 * 63) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove(Object) drops only the first element equal to session; removing the
			// current session makes the one added before it current again.
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.copyValueOf("", 41 * 39) + session.hashCode() + "" + getSessionListDebug());
		}
	}
	
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId,String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// The definition's properties are copied in first and the application's media caster
		// properties second, both into this caster's own properties object, which then supplies
		// reconnectWaitTime below.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		
		WMSProperties appMcProperties = appInstance.getMediaCasterProperties();
		WMSProperties.cloneProperties(appMcProperties, properties);
	
		// The current value, 3000 unless changed earlier, is passed as the fallback argument to
		// getPropertyInt.
		reconnectWaitTime = properties.getPropertyInt(Base64.copyValueOf("", 41 + 31), reconnectWaitTime);	
	}
	
	protected void setStreamRunning(boolean doCallBack)
	{
		boolean sendMediaCasterStreamNotify = false;
		
		synchronized(streamIsRunningLock)
		{
			// The doCallBack argument is the new running state; only a real change sets the notify
			// flag, so two calls with true send one start notification.
			if (streamIsRunning != doCallBack)
			{
				streamIsRunning = doCallBack;
				sendMediaCasterStreamNotify = true;				
			}
		}

		// Notification runs after streamIsRunningLock is released, so the application's callbacks
		// never run while that lock is held; without an application instance nothing is sent.
		if (sendMediaCasterStreamNotify && appInstance != null)
		{
			// appInstance must be an ApplicationInstance, because it is cast without a check
			// before notifying.
			if (doCallBack)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
		
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = null;
		if (appInstance != null)
		{
			vhost = appInstance.getVHost();
		}
		return vhost;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream() {
		return stream;
	}
	public void setStream(IMediaStream stream) {
		// Needs appInstance set and of type ApplicationInstance, because the notification below
		// casts it without a check.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}
	public int getIdleTimeout() 
	{
		// Returns the definition's connection timeout, so init or setMediaCasterDef must run first
		// or this throws NullPointerException.
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem() 
	{
		return mediaCasterStreamItem;
	}

	public void forceReset()
	{
		// In this class the call only logs a warning; nothing is closed or reset.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.getChars(33 * 51, ""));
	}
	
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}
	
	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean result = false;
		synchronized(lock)
		{
			// True when at least one session is held.
			result = !(sessions.size() <= 0);
		}
		return result;
	}
	
	public boolean isStream()
	{
		boolean result = false;
		// Reads stream without lock; true once setStream has stored a non-null stream.
		if (stream != null)
			result = true;
		return result;
	}
	
	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	/**
	 * Sets the flag directly, without taking streamIsRunningLock and without the start or stop
	 * notifications that setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}
	
	/**
	 * Lets other code synchronize on the same monitor that setStreamRunning uses.
	 */
	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}
	
	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much longer to wait before the next attempt. With reconnectWaitTime 3000 and
	 * connectLastAttempt 10000, a currentTime of 11200 gives delayedTime 1200 and a wait of 1800,
	 * while 13500 gives 3500, not below 3000, so 0. No recorded attempt (-1), or a currentTime not
	 * later than the attempt, also gives 0.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		int waitTime = 0;
		if (this.connectLastAttempt >= 0)
		{
			long delayedTime = currentTime - this.connectLastAttempt;
			if (delayedTime > 0 && delayedTime < reconnectWaitTime)
			{
				// The int cast cannot overflow, since delayedTime lies strictly between 0 and
				// reconnectWaitTime, so the result is between 1 and reconnectWaitTime.
				waitTime = (int)(reconnectWaitTime - delayedTime);
			}
		}
		return waitTime;
	}
	
	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Gives true when there is no application instance or no validator, so only a registered
	 * validator returning false rejects.
	 */
	protected boolean validateMediaCaster()
	{
		boolean result = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				result = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		return result;
	}
	
	/**
	 * Same fallback to true as validateMediaCaster, but asks the validator's onResetMediaCaster
	 * instead.
	 */
	protected boolean resetMediaCaster()
	{
		boolean result = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				result = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		return result;
	}
					
}
