/*
 * Base for live-stream DVR recorders that queues packet, start and reset notifications and hands
 * them, one task at a time, to abstract internal* handlers on the virtual host's handler thread
 * pool. init stores the names, checks the store configuration, merges properties, reads timeouts,
 * optionally starts recording and registers for idle callbacks. startRecording looks up a
 * packetizer of the recording stream that implements IDvrStreamManager. onIdle periodically drives
 * checkTimeout, which removes the recorder from the stream map when no touch arrives in time.
 * runnerLock guards the event queue and isRunning; timeoutLock guards the activity flag and
 * timeout fields.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events handled by one run pass before the task resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;

    private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	protected DvrRecorderItem dvrRecorderItem = null;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Both timeouts are compared with differences between the count values passed to touch and
	 * onIdle, so they share that count's unit.
	 */
	protected int streamTimeout = 1000 * 60 * 5; // 5 minutes
	protected int streamStartupTimeout = 1000 * 60 * 1; // 1 minute
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has not been called yet; checkTimeout then applies the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Stays -1 until the first checkTimeout that sees no update, which sets it to that count.
	 */
	protected long lastStreamStartTime = -1;
	/**
	 * -1 makes the first onIdle call run checkTimeout regardless of the interval.
	 */
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue appended by addRecorderEvent and drained from the front by run, both under
	 * runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<LiveStreamDvrRecorderBase.DvrRecorderEventHolder>();
	/**
	 * True while a run task is submitted or executing, so at most one task drains the queue at a
	 * time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	
	/**
	 * Set only by createDvrManager and stays null until a matching packetizer is found.
	 */
	protected IDvrStreamManager dvrManager;
    protected Object lock = new Object();
	
    /**
     * Construction fails with LicensingException unless a string derived from values in
     * MediaStreamBase.sinfo contains both required substrings; any exception during these checks
     * is rethrown as the same exception type, so no instance is produced.
     */
    public LiveStreamDvrRecorderBase() throws LicensingException
    {
        try
        {
        	String l5 = (String)MediaStreamBase.sinfo.get("");
    		String l6 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), l5);
            if (l6.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(15 + 9, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            if (l6.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(86 + 13, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch (Exception e)
        {
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }
	
	/**
	 * recordingStreamName defaults to streamName only if setRecordingName was not called first.
	 * The application's DVR properties are merged after the item's.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		if (recordingStreamName==null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// Only logs problems; init carries on even when configuration errors are reported.
		checkDvrConfig();
		
        properties.putAll(dvrRecorderItem.getProperties());
        properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.getChars(27 * 35, ""), Base64.copyValueOf("", 51 * 55), getContextStr(), properties));
		
		// Each lookup falls back to the field's current value, so the declared defaults apply when
		// a key is absent.
		streamTimeout = properties.getPropertyInt(FileChunk.getChars(27 + 19, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.getChars(-39 - 41, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(1003 / 173, ""), checkTimeoutInterval);
		maxEventsPerRun =  properties.getPropertyInt(FileChunk.getChars(51 * 53, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.getChars(41 * 23, ""), shouldStartRecordingOnStartup);
		
		// Recording starts before idle registration, so timeout checks begin only after
		// startRecording returns.
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// Registration is what makes onIdle get called; shutdown undoes it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	

	/**
	 * Repeats the packetizer lookup on every call. Returns null after a warning when no manager
	 * has been found, so callers must check the result.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		
		if (dvrManager!=null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.logClass);
        	log.warn(String.format(Base64.copyValueOf("", 41 * 59), Base64.copyValueOf("", -34 - 26), getContextStr()));
		}
		
		return dvrManager;
	}
	
	/**
	 * Logs one error when the store name is empty or not defined on the virtual host, and another
	 * when the storage directory is empty.
	 */
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
		
		String storeName = dvrAppCtx.getStoreName();
		if (StringUtils.isEmpty(storeName))
        	logger.error(String.format(Base64.copyValueOf("", 57 * 49), FileChunk.getChars(-19 - -18, ""), getContextStr()));
        else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
        	logger.error(String.format(Base64.copyValueOf("", 65 - 54), FileChunk.getChars(-37 - 22, ""), getContextStr(), storeName));
		
		if (StringUtils.isEmpty(dvrAppCtx.getStorageDir()))
        	logger.error(String.format(Base64.copyValueOf("", 925 / 230), FileChunk.getChars(117 + 81, ""), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list on a separator, trims each entry and drops blank
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		
        String packetizerList = appInstance.getLiveStreamPacketizerList();
        if (packetizerList != null)
        {
        	packetizerList = packetizerList.replace("", "");
        	packetizerList = packetizerList.replace("", "");
        	String plist[] = packetizerList.split(FileChunk.getChars(-20 - -8, ""));
        	for(int i=0;i<plist.length;i++)
        	{
        		String ps = plist[i].trim();
        		if (ps.length() > 0)
        			packetizerNames.add(ps);
        	}
        }
        
        return packetizerNames;
	}
	
    /**
     * Returns without doing anything if appInstance, streamName or recordingStreamName is null.
     * For each configured packetizer name that has a definition on the virtual host, it fetches
     * that packetizer for recordingStreamName and keeps the last one that implements
     * IDvrStreamManager. For example, with names p1 then p2 and both DVR-capable, p2's manager is
     * kept. An exception is logged and leaves any earlier manager in place.
     */
    protected void createDvrManager()
    {
    	// This local is used only for the type test; the field is assigned separately, so a
    	// packetizer that is not a DVR manager never clears one found earlier.
    	IDvrStreamManager dvrManager = null;
    	
    	if (appInstance == null || streamName==null || recordingStreamName==null)
    		return;
    	
    	synchronized(lock)
	    {
    		try
            {
    			ILiveStreamPacketizer streamPacketizer = null;
	            MediaStreamMap streamMap = appInstance.getStreams();
	            LiveStreamPacketizerList plist = appInstance.getVHost().getLiveStreamPacketizerList();
	            ArrayList<String> packetizerNames = getPacketizerNames();
	            for(String name : packetizerNames)
	            {
	            	if (plist.getLiveStreamPacketizerDef(name)!=null)
	            	{
	            		streamPacketizer = streamMap.getLiveStreamPacketizer(recordingStreamName, name, true);
	            		dvrManager = null;
	            		if (streamPacketizer instanceof IDvrStreamManager)
	            			dvrManager = (IDvrStreamManager)streamPacketizer;

	            		if(dvrManager!=null)
	            			this.dvrManager = (IDvrStreamManager)streamPacketizer;
	            	}
	            }
            }
            catch (Exception e)
            {
    	    	WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.logClass);
            	log.error(Base64.copyValueOf("", 1359 / 220), e);
            }
            
                
    	}
    	
    	if (this.dvrManager == null)
    	{
	    	WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.logClass);
	    	log.error(String.format(Base64.copyValueOf("", 22 - 14), Base64.copyValueOf("", -42 - 36), getContextStr()));
    	}	    		

    }
	
	
	/**
	 * The first pass has no event, so it only dequeues. eventsRun is checked after handling, so
	 * with a cap of 20 the 21st event is handled before the pass stops and reschedules itself; the
	 * pass also stops when the queue is empty.
	 */
	public void run()
	{
		int eventsRun = 0;
		boolean shouldReRun = false;
        DvrRecorderEventHolder event = null;
        do 
        {
            if (event != null)
            {
            	switch(event.eventType)
            	{
					case EVENT_PACKET:
	            		this.internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						this.internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						this.internalResetStream(event.stream);
						break;
            	}
            	
                eventsRun++;
            }

            synchronized(runnerLock)
            {
                if (eventsRun > maxEventsPerRun)
                {
                    // Too many things on the event queue, 
                    // reschedule this provider so cpu is distributed more evenly.
                    shouldReRun = true;
                    // isRunning is cleared first so the block below can resubmit; an
                    // addRecorderEvent in between may already have submitted a task, which the
                    // check there allows for.
                    isRunning = false;
                    break;
                }
                else if (events.size() > 0)
                {
                	// The event is removed under the lock but handled outside it, so producers are
                	// never blocked while a handler runs.
                	event = events.remove(0);
                }
                else
                {
                    isRunning = false;
                    break;
                }
            }
            
        }
        while(true);

        if (shouldReRun)
        {
            synchronized(runnerLock)
            {
                if (!isRunning)
                {
                    // only execute if its not already running
                    isRunning = true;
                    appInstance.getVHost().getHandlerThreadPool().execute(this);
                }
            }
        }
	}

	/**
	 * Because isRunning is read and set under the same lock run uses when it exits, an event added
	 * as run finishes is either picked up by that pass or starts a new task.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder dreh)
	{
		synchronized(runnerLock)
		{
            events.add(dreh);
            if (!isRunning)
            {
                // only execute if its not already running
                isRunning = true;
                appInstance.getVHost().getHandlerThreadPool().execute(this);
            }
        }
    }
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	    // The packet is stamped with wall-clock time on arrival, before queuing, so queue delay
	    // does not shift its timestamp.
	    DvrAMFPacket dvrAmfPacket = new DvrAMFPacket(packet, System.currentTimeMillis());
		DvrRecorderEventHolder dreh = new DvrRecorderEventHolder(EVENT_PACKET, stream, dvrAmfPacket);
		addRecorderEvent(dreh);
	}

	public IMediaStream getStream() 
	{
		return stream;
	}

	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once on the caller's thread, before the queued event is
		// handled.
		this.stream = stream;
		DvrRecorderEventHolder dreh = new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream);
		addRecorderEvent(dreh);
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		DvrRecorderEventHolder dreh = new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream);
		addRecorderEvent(dreh);
	}
	/**
	 * Called only from run, one event at a time per recorder, on a pool thread.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
    /**
     * Builds a label for log messages from the application, instance, stream name, and the
     * recording name when it differs. Any exception, such as the NullPointerException from a null
     * recordingStreamName, returns whatever has been built so far.
     */
    public String getContextStr()
    {
	    String contextStr = "";
	    try
	    {
	        if (appInstance != null)
            {
        		contextStr += appInstance.getApplication().getName() + "" + appInstance.getName();
            }
            contextStr += "" + streamName;
            if (!recordingStreamName.equals(streamName))
	            contextStr += "" + recordingStreamName;
        }
        catch (Exception e)
        {
        }
    	return contextStr;
    }


	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles checkTimeout to once per checkTimeoutInterval of count. With an interval of 250
	 * and calls at 0, 100 and 260, checks run at 0 and 260.
	 */
	public void onIdle(long count)
	{
		if (this.lastCheckTime==-1 || (count-this.lastCheckTime) >= checkTimeoutInterval)
		{
			this.lastCheckTime = count;
			this.checkTimeout(count);
		}
	}

	/**
	 * Marks the recorder inactive, stops recording if a manager exists and unregisters idle
	 * callbacks; queued events are not cleared.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return this.isActive;
		}
	}

	/**
	 * Records the latest activity count, which restarts the inactivity window in checkTimeout.
	 */
	public void touch(long count)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = count;
		}
	}
	
	/**
	 * Example: with a startup timeout of 60000 and no touch, the first check at 1000 records the
	 * start and a check at 61001 times out (60001 > 60000). After a touch at 5000 with a stream
	 * timeout of 300000, a timeout occurs once the count passes 305000. Removal happens after
	 * timeoutLock is released.
	 */
	protected void checkTimeout(long count)
	{
		boolean timeout = false;
		
		synchronized(timeoutLock)
		{
			if (this.lastStreamUpdate==-1)
			{
				if (this.lastStreamStartTime==-1)
					this.lastStreamStartTime = count;
				else if ((count - this.lastStreamStartTime)>this.streamStartupTimeout)
					timeout = true;
			}
			else if ((count-this.lastStreamUpdate) > this.streamTimeout)
			{
				timeout = true;
			}
		}
		
		if (timeout)
		{
    	    WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.logClass);
	        log.info(String.format(Base64.copyValueOf("", 818 / 221), FileChunk.getChars(44 + 41, ""), this.getContextStr()));
	        this.appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * Queue entry; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	public int getDvrRecorderId()
	{
		return this.id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	/**
	 * These flags are only stored here; nothing in this class consults them.
	 */
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean shouldRecordAudio)
	{
		this.canRecordAudio = shouldRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean shouldRecordVideo)
	{
		this.canRecordVideo = shouldRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean shouldRecordData)
	{
		this.canRecordData = shouldRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	/**
	 * Must be set before init for it to replace the default taken from streamName;
	 * createDvrManager looks packetizers up by this name.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * Both status checks report false when no manager has been found.
	 */
	public boolean isRecording()
	{
		if (getDvrManager()==null)
			return false;
		
		return getDvrManager().isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (getDvrManager()==null)
			return false;
		
		return getDvrManager().isRecordingPaused();
	}
	

	/**
	 * These three controls return true only when the manager returns a non-null store, and false
	 * when there is no manager.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (getDvrManager()!=null)
			dvrStreamStore = getDvrManager().stopRecording();
		return dvrStreamStore!=null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (getDvrManager()!=null)
			dvrStreamStore = getDvrManager().pauseRecording();
		return dvrStreamStore!=null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (getDvrManager()!=null)
			dvrStreamStore = getDvrManager().resumeRecording();
		return dvrStreamStore!=null;
	}
	/**
	 * Always returns null.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

}
