/*
 * Pulls a live stream into the application by repeatedly asking a pluggable data provider for a
 * session description and turning that description into a publishing RTP session. init reads
 * settings, creates the provider by reflection and calls connect, which queues a Reconnector on
 * the virtual host thread pool; the Reconnector sleeps, tries, and loops until openRTPSession
 * stores rtpSession or the caster is disconnected or its stream item becomes invalid. The periodic
 * watchdog compares the last play packet sequence between checks and, once the stream has been
 * stalled longer than streamTimeout, closes the session and schedules a new reconnect. The
 * inherited lock guards connection and session state, while stateLock guards only reconnectPending
 * and watchdogRunning, so the watchdog and the Reconnector can skip each other without waiting on
 * lock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{	
	
	/**
	 * Transport mode values; requestTransportMode starts at UDP, init replaces it with the
	 * application's setting, and the getter and setter at the end expose it.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

    // state vars
    private boolean reconnectPending = false;
    /**
     * Guarded by stateLock together with reconnectPending: reconnectPending stays true from
     * scheduleReconnect until the Reconnector leaves its loop, so a new Reconnector is queued only
     * when none is pending; watchdogRunning is true only while doWatchdog runs its check.
     */
    private boolean watchdogRunning = false;
    /**
     * Separate from the inherited lock so the state flags can be read and changed without waiting
     * on a thread that holds lock during a connect attempt.
     */
    private Object stateLock = new Object();
	
    // connection vars
	private String streamName = null;
	/**
	 * True from connect until disconnect; the Reconnector stops at its next attempt when this is
	 * false, and onDisconnect resets only while it is true.
	 */
	private boolean connected = false;
	/**
	 * Set only by openRTPSession after the stream has been created and its tracks started, and
	 * cleared by closeRTPSession, so a non-null value means a fully started session.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	/**
	 * Passed to the provider with every session description request so the provider can report a
	 * lost connection, which leads to forceReset.
	 */
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name; init replaces it with the configured property when one is set.
	 */
	private String dataProviderClassName = Base64.copyValueOf("", 59 + 97);
	
	/**
	 * Cleared after a round in which a port was unavailable so repeated retries do not log the
	 * same warnings, and set back to true after a successful connect.
	 */
	private boolean logPortWarnings = true;
	/**
	 * Incremented under lock at the start of each Reconnector run; the value only labels that
	 * run's log lines.
	 */
	private int reconnectCount = 0;
	private int requestTransportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 924 / 201)+hashCode()+"");
	}

    /**
     * super.init must run first because getProperties and the application instance come from it,
     * and the provider must exist before connect because the Reconnector asks it for session data.
     * If the provider cannot be created, every attempt gets null data and fails, and the
     * Reconnector keeps retrying until disconnect.
     */
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String mediaCasterName)
    {
        super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, mediaCasterName);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 49 * 21)+hashCode()+"");
		
		requestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		// The inherited value is the default; zero or less disables the stall timeout in
		// doWatchdogInternal.
		streamTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 44 - -1), streamTimeout);
		
		
		dataProviderClassName = getProperties().getPropertyStr(FileChunk.getChars(33 * 21, ""), dataProviderClassName);
		
		createDataProvider();
		
		this.streamName = streamName;
        connect();
    }
    
    /**
     * Loads the configured class, builds it with its no-argument constructor under lock and hands
     * it this caster through init. Any failure, such as an unknown class, a class of the wrong
     * type or an exception from init, is logged and leaves dataProvider as it was.
     */
    private final void createDataProvider() 
	{
        try
        {
            Class<?> className = Class.forName(dataProviderClassName);
            
            if (className != null)
    		{
            	synchronized(lock)
            	{
            		// instantiate provider
            		dataProvider = (IRTPSessionDescriptionDataProvider)className.newInstance();
            		
            		// init provider
            		dataProvider.init(this);
            	}
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(49 * 31, "")+dataProviderClassName+Base64.copyValueOf("", 612 / 148)+e.toString());
        }
	}

    /**
     * Returns null when no provider exists. connectCount is the attempt number within the current
     * Reconnector run, starting at 0, not reconnectCount.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int connectCount) 
    {
    	RTPSessionDescriptionData sessionInfo = null;
    	if (dataProvider != null)
    		sessionInfo = dataProvider.getSessionDescriptionData(getAppInstance(), streamName, connectCount, sessionHandler, this); 
    	
    	return sessionInfo;
    }

	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(session);
	}    

    /**
     * Closes any previous session, decodes the description into an RTPStream and, when ports were
     * not negotiated, validates and reserves the tracks' incoming ports before building and
     * starting a publishing session. The field rtpSession is set only at the very end, after the
     * stream exists and every track is playing; in every other outcome the reserved session id is
     * released again.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionData)
    {
        synchronized(lock)
        {
        
			if (rtpSession != null)
			{
				closeRTPSession();
			}
			
			// This local hides the field; the field is assigned only once the stream exists, so a
			// half-built session is never visible to the watchdog or the Reconnector.
			RTPSession rtpSession = null;
				
			String connectStr = sessionData.getSessionDescriptionData();

			IApplicationInstance appInstance = this.getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			String sessionId = rtpSessions.getNextSessionId();

			String name = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtspConnection = RTPUtils.decodeStreamInfo(appInstance, rtpContext, name, connectStr);
			rtspConnection.setRTSPPull(sessionData.isPortsNegotiated());
			
			boolean portsAvail = true;

			// Without negotiation the caster must receive on the ports fixed in the description,
			// so each track's positive RTP port is checked, and its RTCP port too when the track
			// uses RTCP; a port of 0 or less counts as available.
			if (sessionData.isPortsNegotiated() == false)
			{
				//  Identify which ports are not available
				List<String> trackNames = rtspConnection.getTrackNames();
				for (String trackName : trackNames)
				{
					RTPTrack track = rtspConnection.getTrack(trackName);
					if (track == null)
						continue;

					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();

					boolean rtpPortAvail = true;
					boolean rtcpPortAvail = true;

					if (rtpPort > 0)
						rtpPortAvail = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if (track.isRTCP() && rtcpPort > 0)
						rtcpPortAvail = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

					// One unavailable port on any track fails the whole attempt, but the loop goes
					// on so every bad port is reported.
					if (!rtpPortAvail)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(114 - 75, "")+name+FileChunk.getChars(66 + 68, "")+rtpPort);
						portsAvail = false;
					}
					if (!rtcpPortAvail)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.copyValueOf("", 450 / 88)+name+Base64.copyValueOf("", -7 - 18)+rtcpPort);
						portsAvail = false;
					}
				}

				// Don't connect if the port is already in use
				if (!portsAvail)
				{
					logPortWarnings = false;
				}
				else
				{
					// Ports are reserved only after every track passed the check, so a failed
					// check reserves nothing.
					for (String trackName : trackNames)
					{
						RTPTrack track = rtspConnection.getTrack(trackName);
						if (track == null)
							continue;

						int rtpPort = track.getRTPInPortNum();
						if (rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
			}

			// On the negotiated path no check ran, so portsAvail is still true here.
			if (portsAvail)
			{
				rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);

				rtspConnection.setMode(RTPStream.MODE_PUBLISH);
				rtpSession.addRTSPStream(rtspConnection);
				rtpSession.setAppInstance(appInstance);

				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				rtspConnection.setAppName(appName);
				rtspConnection.setAppInstanceName(appInstanceName);
				
				String streamExt = mediaCasterStreamItem.getStreamExt();

				// Splits the configured stream name into a base name and an extension using the
				// stream item's extension.
				String[] sStream = ModuleUtils.decodeStreamExtension(streamName, streamExt);

				String newStreamName = sStream[0];
				String newStreamExt = sStream[1];
				
				rtspConnection.setStreamName(newStreamName);
				rtspConnection.setStreamNameLogging(newStreamName);
				rtspConnection.setStreamExt(newStreamExt);
				rtspConnection.setStreamType(mediaCasterDef.getStreamType());
				
				// The sender's SSRC is not checked, but packets are still checked against the
				// source address.
				rtspConnection.setCheckSSRC(false);
				rtspConnection.setCheckIpAddr(true);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);

				RTPRequestStatus status = new RTPRequestStatus();
				
				rtspConnection.announce(status);

				// announce may already have created the stream; createStream is tried only when it
				// has not.
				if (!rtspConnection.streamExists())
				{
					rtspConnection.createStream(status);
				}
				
				if (rtspConnection.streamExists())
				{
					IMediaStream stream = rtspConnection.getStream();
					this.setStream(stream);
					
					// Each track is set up and played before record starts the connection as a
					// whole.
					for (String trackName : rtspConnection.getTrackNames())
					{
						RTPTrack track = rtspConnection.getTrack(trackName);
						if (track == null)
							continue;

						// set up and start playing one track at a time
						track.setup(status, null);
						track.play(status, false);
					}
					rtspConnection.record(status);

					rtspConnection.getMetadataPacket();
					
					this.rtpSession = rtpSession;

					onSessionStart(rtpSession);
				}
			}

			// Covers unavailable ports and a stream that could not be created: the id taken from
			// getNextSessionId is removed because no session was stored.
			if (this.rtpSession == null)
			{
				rtpSessions.removeSession(sessionId);
			}
			
        }
    }

	/**
	 * Called by openRTPSession, disconnect and forceReset. The provider's sessionStop is called
	 * even when no session exists, in which case it receives null. Resetting streamMissingTime and
	 * streamLastSeq to -1 makes the watchdog start a fresh stall measurement for the next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(69 + 47, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

        synchronized(lock)
        {
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				rtpContext.shutdownRTPSession(rtpSession);
				
				IMediaStream stream = this.getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				
				this.setStream(null);
			}
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
        }	
	}

    /**
     * Always returns true; the actual connection is made later on a pool thread by the
     * Reconnector.
     */
    public boolean connect()
    {
		boolean result = false;
        synchronized(lock)
        {
			connected = true;
			result = true;
			scheduleReconnect();
        }
        return result;
    }
    
    /**
     * The check and set happen under stateLock, but the task is submitted after stateLock is
     * released, so the pool is never called while holding it.
     */
    private final void scheduleReconnect()
    {
        boolean createThread = false;
        synchronized(stateLock)
        {
	        // if not already reconnecting, reconnect
	        if (reconnectPending == false)
			{
				reconnectPending = true;
				createThread = true;
			}
        }
        
        if (createThread)
        	getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }
    
    /**
     * Only while connected does a reported disconnect close the session and schedule a reconnect,
     * so a provider report after disconnect has no effect.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
		public void onDisconnect()
		{
	        synchronized(lock)
	        {
		        if (connected)
		        	forceReset();
	        }
		}
    }
    
    class Reconnector implements Runnable
    {
    	private RTPMediaCaster mediaCaster = null;
    	
    	public Reconnector(RTPMediaCaster mediaCaster)
    	{
    		this.mediaCaster = mediaCaster;
    	}
		public void run()
		{
			int connectCount = 0;
			
			synchronized(lock)
			{
				reconnectCount++;
				connectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 65 - 52)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 82 - 74)+connectCount);
			
			try
	        {
				int attemptCount = 0;
				long connectTargetTS;
	            int delay;
				
				// Before the first attempt, timecodes are reset and the stream is marked not
				// running, so the watchdog's running state does not carry over from the lost
				// session.
				resetStreamTimecodes();

				setStreamRunning(false);
				
				while (true)
	            {
					connectTargetTS = System.currentTimeMillis();
					// The inherited reconnect delay is raised to at least 100 ms; for example a
					// computed delay of 0 becomes 100, so each round always sleeps.
					delay = getReconnectDelay(connectTargetTS);
					delay = Math.max(delay, 100); // sanity check
	
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(907 / 234, "")+delay);
	
	                if (delay > 0)
	                    Thread.sleep(delay);
	
            		// While the watchdog runs, this round is skipped and the loop sleeps again;
            		// attemptCount is not incremented for a skipped round.
            		synchronized(stateLock)
            		{
			            // wait another round while the watchdog is running so we don't contend for locks
			        	if (watchdogRunning)
			        		continue;
            		}

					boolean playEnabled = getMediaCasterStreamItem().isValid();
					connectTargetTS = System.currentTimeMillis();
					setConnectLastAttempt(connectTargetTS);
					
					resetStreamTimeout();

		            synchronized(lock)
		            {
			            // Leaving because of a disconnect or an invalid stream item clears
			            // reconnectPending, so a later scheduleReconnect can queue a new run.
			            if (mediaCaster == null || !connected || !playEnabled)
			            {
				        	// reset the state
				        	synchronized(stateLock)
				        	{
					        	reconnectPending = false;
				        	}
				        	break;
			            }

	                	((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

					    // attemptCount goes up after every real attempt, even when the provider
					    // returned no data or invalid data.
					    RTPSessionDescriptionData sessionData = getStreamInfo(streamName, attemptCount);
						if (sessionData != null && sessionData.isValid())
							openRTPSession(sessionData);
					    attemptCount++;
						
		            	// connect success - exit loop
			        	// reset last success time upon successful reconnect
		            	if (rtpSession != null)
		            	{
						 	// openRTPSession stores the field only when the stream started, so a
						 	// non-null field here marks success.
						 	setConnectLastSuccess(connectTargetTS);

				        	// reset the state
				        	synchronized(stateLock)
				        	{
					        	reconnectPending = false;
				        	}
				        	
		                	((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
		                	logPortWarnings = true;
		                	break;
		            	}

	                	((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
		            }
	            }
	        }
	        catch (Exception e)
	        {
	        	// An exception, such as an interrupted sleep, ends this run; reconnectPending is
	        	// cleared but no new reconnect is scheduled from here.
	        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.copyValueOf("", -28 - -42)+e.toString());
        		e.printStackTrace();

	        	// reset the state so a later reconnect can be scheduled
	        	synchronized(stateLock)
	        	{
		        	reconnectPending = false;
	        	}
	        }
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(859 / 179, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(289 / 70, "")+connectCount);
		}
    }

    public void registerPlayer(IMediaStreamPlay play) 
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play) 
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 39 * 51));
	}

	public void sessionClosed(IoSession session) 
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(32 + 11, ""));
    }

    /**
     * connected is cleared before closing, so a running Reconnector exits at its next check and
     * later provider disconnect reports are ignored.
     */
    public void disconnect()
    {
        synchronized(lock)
        {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(-57 - 41, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

			connected = false;
            closeRTPSession();
        }
    }

    /**
     * If a reconnect is already pending, scheduleReconnect does nothing and the pending run makes
     * the next attempt.
     */
    @Override
    public void forceReset() 
	{
        synchronized(lock)
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(111 - 80, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.copyValueOf("", 27 * 29));
    		closeRTPSession();
    		scheduleReconnect();
        }
	}

    /**
     * A null stream is a no-op; a stream without timecode control is only logged.
     */
    public void resetStreamTimecodes() 
	{
    	IMediaStream stream = this.getStream(); 
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.getChars(-3 + 84, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(1562 / 245, ""));
			}
		}
	}

    public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.copyValueOf("", 1298 / 220)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(47 * 61, "")+streamName);
        disconnect();
    }

	/**
	 * Returns false without checking while a reconnect is pending. watchdogRunning is cleared
	 * after the internal check whether it returned normally or threw, and an exception is logged
	 * and yields false.
	 */
	@Override
    public boolean doWatchdog() 
    {
        // skip while a reconnect is pending; mark the watchdog as running otherwise
		synchronized(stateLock)
		{
			if (reconnectPending)
				return false;
	
			watchdogRunning = true;
		}
		
		boolean watchdogState = false;
		
		try
		{
			watchdogState = doWatchdogInternal();
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(-65 - -13, "")+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		return watchdogState;
    }
	
    /**
     * Asks the provider whether the caster is idle and skips the timeout test when it is. Progress
     * is measured by the sequence of the last play packet: an empty list or the same sequence as
     * the previous check counts as stalled. Always returns false.
     */
    public boolean doWatchdogInternal() 
    {
        boolean idle = false;
        
        synchronized(lock)
        {
	        if (dataProvider != null) 
	        {
	        	idle = dataProvider.doIdle(this);
	        }
        }
        
        // basic stream timeout
        if (validateMediaCaster())
        {
	        int timeoutReason = 0; 
			
			boolean reset = false;
	        long timeoutVar = 0;
			// One timestamp serves both the stall measurement and the recorded last check time.
			long streamTimeoutLastTime = System.currentTimeMillis();
			
	        // only do timeout if not idle
	        if (idle == false)
	        {
	        	// sanity check for enabled
		        if (streamTimeout <= 0)
		        {
		        	timeoutReason = 1; // timeout disabled
		        }
		        else
		        {
			        synchronized(lock)
			        {
			        	if (rtpSession == null)
					        timeoutReason = 6; // no session
			            else
			            {
			    			IMediaStream stream = getStream();
				            if (stream == null)
					            timeoutReason = 4; // no stream
				            else
				            {
				        		timeoutReason = 100; // stream exists
				    			List<AMFPacket> sentPackets = stream.getPlayPackets();
				    			boolean invalidPlaybackStream = false;
						 		if (sentPackets.size() == 0)
						 		{
						 			invalidPlaybackStream = true;
						 		}
						 		else
						 		{
						    		AMFPacket lastPacket = sentPackets.get(sentPackets.size()-1);
						    		long seq = lastPacket.getSeq();
						    		if (seq != streamLastSeq)
						    		{
						    			streamLastSeq = seq;
						    		}
						    		else
						    		{
									    invalidPlaybackStream = true; 
						    		}
						 		}
						 		if (invalidPlaybackStream)
						 		{
									timeoutReason = 101; // stream missing
									// The first stalled check starts the timer. With streamTimeout
									// 12000 and a first stalled check at 1000, a check at 13500
									// gives 12500 and resets; a check at 13000 gives exactly 12000
									// and does not.
									if (streamMissingTime == -1)
									{
										streamMissingTime = streamTimeoutLastTime;
									}
									else
									{
										timeoutVar = streamTimeoutLastTime - streamMissingTime;
							            if (timeoutVar>streamTimeout)
							        		reset = true;
									}
						 		}
						 		else
						 		{
						 			// Any new packet sequence clears the stall timer.
						 			streamMissingTime = -1;
						 		}
						 		
						 		if (reset)
						 		{
						        	// After the inherited resetMediaCaster allows it, the stream
						        	// is marked stopped and the reset time recorded; forceReset
						        	// then closes the session, which also resets
						        	// streamMissingTime, and schedules a reconnect.
						        	if (resetMediaCaster())
						        	{
						        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(-31 - -50, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(465 / 80, "")+streamTimeout+Base64.copyValueOf("", 77 + 106)+timeoutVar+Base64.copyValueOf("", -66 - -14)+timeoutReason);

										setStreamRunning(false);
							            setStreamTimeoutLastReset(streamTimeoutLastTime);
							            
							            forceReset();
						        	}
						 		}
						 		else
						 		{
						 			if (!invalidPlaybackStream) // don't report running when not playing
						 			{
								 		setStreamRunning(true);
						 			}
						 		}
					    	}
				        }
			        }
		        }
	        }
	        
	        // Recorded on every check that passes validateMediaCaster, including idle checks,
	        // which leave the reason at 0.
	        setStreamTimeoutReason(timeoutReason);
	        setStreamTimeoutLastTime(streamTimeoutLastTime);
        }
        
        return false;
	}
	
	public int getRTPRequestTransportMode()
	{
		return requestTransportMode;
	}

	public void setRTPRequestTransportMode(int requestTransportMode)
	{
		this.requestTransportMode = requestTransportMode;
	}


}
