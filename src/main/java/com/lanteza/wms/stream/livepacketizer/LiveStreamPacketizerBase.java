/*
 * Subclasses supply internalStartStream, internalHandlePacket and internalResetStream. The public
 * entry points only queue events, and run replays them in order on one handler pool thread at a
 * time. A watchdog driven by the idle workers through onIdle and checkTimeout removes the
 * packetizer from the application's streams when no packet or start event arrives in time. Three
 * locks split the state: runnerLock guards the event queue, timeoutLock the activity times and
 * isActive, and startStreamLock the start stream. shutdown stops the watchdog and drops any queued
 * events.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

// common part of the live packetizers: the packets of the stream are queued and worked
// one after the other on a handler thread; a packetizer whose stream stops sending is removed
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * Event codes held in PacketizerEventHolder; only packet and start events count as stream
	 * activity in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default for maxEventsPerRun. A run that reaches it with events still queued hands the thread
	 * back and schedules itself again.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	protected IApplicationInstance appInstance = null;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected WMSProperties properties = new WMSProperties();
	protected int liveStreamPacketizerId = 0;

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	protected IMediaStream startStream = null;
	protected Object startStreamLock = new Object();

	/**
	 * Milliseconds allowed since the last packet or start event: 30000.
	 */
	protected int streamTimeout = 1000 * 30;
	/**
	 * Milliseconds allowed before the first packet or start event, counted from the first timeout
	 * check: 60000.
	 */
	protected int streamStartupTimeout = 1000 * 60;
	/**
	 * -1 means no activity yet; lastStreamStartTime stays -1 until the first check finds that.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected boolean isActive = true;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected Object timeoutLock = new Object();

	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * appInstance must be non-null, because the idle-worker registration dereferences it. The
	 * definition's properties are added to this packetizer's own set, and isRepeater is taken from
	 * the definition.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		if (liveStreamPacketizerItem != null)
		{
			this.properties.putAll(liveStreamPacketizerItem.getProperties());
			this.isRepeater = liveStreamPacketizerItem.isRepeater();
		}

		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalResetStream(IMediaStream stream);

	public abstract long getRepeaterLastSeqence();

	public int getLiveStreamPacketizerId()
	{
		return this.liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public String getContextStr()
	{
		String contextStr = "";
		if (this.appInstance != null)
			contextStr += this.appInstance.getContextStr() + "/";
		contextStr += this.streamName + " [" + this.packetizerName + "]";
		return contextStr;
	}

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		synchronized (this.startStreamLock)
		{
			IMediaStream oldStream = this.startStream;
			this.startStream = stream;
			return oldStream;
		}
	}

	public void startStream(IMediaStream stream)
	{
		addEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream, null));
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public void resetStream(IMediaStream stream)
	{
		addEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream, null));
	}

	protected void addEvent(PacketizerEventHolder event)
	{
		synchronized (this.runnerLock)
		{
			this.events.add(event);
			// isRunning stays true until a run finds the queue empty, so only one run ever works
			// the queue and events are handled in the order they were added.
			if (!this.isRunning)
			{
				this.isRunning = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	/**
	 * With 25 queued events, events 1 to 20 are handled. The next pass finds eventsRun at 20 with
	 * 5 left, sets shouldReRun and leaves with isRunning still true, so addEvent does not start a
	 * second run. The new run handles the last 5 and then clears isRunning.
	 */
	public void run()
	{
		int eventsRun = 0;
		boolean shouldReRun = false;
		while (true)
		{
			PacketizerEventHolder event = null;
			synchronized (this.runnerLock)
			{
				if (eventsRun >= this.maxEventsPerRun && this.events.size() > 0)
				{
					// give the thread back and come again so that other streams get their turn
					shouldReRun = true;
					break;
				}
				if (this.events.size() == 0)
				{
					this.isRunning = false;
					break;
				}
				event = this.events.remove(0);
			}

			// A failing event is logged and still counts toward the per-run limit; the next event
			// is handled as normal.
			try
			{
				switch (event.eventType)
				{
					case EVENT_PACKET:
						touch(System.currentTimeMillis());
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						touch(System.currentTimeMillis());
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						// A reset does not update the activity time, so resets alone do not stop
						// the packetizer from timing out.
						internalResetStream(event.stream);
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.run[" + getContextStr() + "]: " + e.toString());
			}
			eventsRun++;
		}

		if (shouldReRun)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	public void touch(long timeMillis)
	{
		synchronized (this.timeoutLock)
		{
			this.lastStreamUpdate = timeMillis;
		}
	}

	public void onIdle(long timeMillis)
	{
		// The first idle call always checks; after that, checks are at least checkTimeoutInterval
		// apart, 250 ms by default.
		if (this.lastCheckTime == -1 || (timeMillis - this.lastCheckTime) >= this.checkTimeoutInterval)
		{
			this.lastCheckTime = timeMillis;
			checkTimeout(timeMillis);
		}
	}

	protected void checkTimeout(long timeMillis)
	{
		boolean timeout = false;

		// Repeater and repeater edge packetizers never time out.
		if (this.isRepeater || this.isRepeaterEdge)
			return;

		synchronized (this.timeoutLock)
		{
			if (!this.isActive)
				return;
			if (this.lastStreamUpdate == -1)
			{
				// The first check without activity starts the startup clock. If the start was
				// recorded at 1000 and a check at 61001 still sees no activity, 60001 exceeds
				// 60000 and the packetizer times out. After activity the 30000 ms rule applies
				// instead: with the last update at 5000, a check at 35001 times out.
				if (this.lastStreamStartTime == -1)
					this.lastStreamStartTime = timeMillis;
				else if (timeMillis - this.lastStreamStartTime > this.streamStartupTimeout)
					timeout = true;
			}
			else if (timeMillis - this.lastStreamUpdate > this.streamTimeout)
				timeout = true;
		}

		// The removal happens outside timeoutLock.
		if (timeout)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout[" + getContextStr() + "]: stream timed out");
			this.appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		}
	}

	public void shutdown()
	{
		// Clearing isActive first stops checkTimeout from removing the packetizer during shutdown.
		// An event already taken by run still finishes, but queued events are dropped.
		synchronized (this.timeoutLock)
		{
			this.isActive = false;
		}
		synchronized (this.runnerLock)
		{
			this.events.clear();
		}
		if (this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	protected class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		/**
		 * Null for start and reset events.
		 */
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
	}

	public boolean isActive()
	{
		return isActive;
	}

	// which kinds of packets the packet handlers hand to the packetizer's chunk writer
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}
}
