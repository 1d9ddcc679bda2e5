/*
 * Base of the transcoder workers. init caches the session and its native handles from the
 * transcoder. runIfNeeded submits the worker to the vhost's handler thread pool only when it is
 * not already running and the subclass reports work, so each worker has at most one run queued or
 * active. The flag getters and deactivate read the flags under the worker's lock.
 */
package com.lanteza.wms.transcoder.model;

// a worker runs on the vhost's handler thread pool while it has work waiting; callers hold its lock
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	protected void runIfNeeded()
	{
		// isRunning is set before execute, so a second call made before the run starts does
		// nothing.
		if (isRunning || !isWorkWaiting())
			return;
		isRunning = true;
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	protected long incFrameCount()
	{
		return ++frameCount;
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	// stops the worker taking new work; true when it is still running and the caller should wait for it
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// Clearing active does not stop a run already in progress; the returned flag tells the
			// caller whether one is.
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// Counts as in use once the worker is active and incFrameCount has run at least once.
			return active && frameCount > 0;
		}
	}
}
