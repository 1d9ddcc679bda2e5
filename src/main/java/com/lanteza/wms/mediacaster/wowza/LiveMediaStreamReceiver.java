/*
 * Pulls a live stream from a remote server over an outgoing NetConnection and republishes it
 * locally as a clientless stream in the application instance. init opens and announces the local
 * stream, then connect decodes the source into an array of URLs and starts a Reconnector task on
 * the vhost thread pool, which walks the URLs round robin until connectSession returns a session.
 * The protocol then runs through chained callbacks: HandshakeResult sends the connect parameters,
 * ConnectResult checks the reply and requests a stream, StreamCreateResult issues the stream
 * calls, and StreamOnStatus pairs publish and unpublish notifications. The URL array, current
 * index, netConnection and tryConnect are guarded by the lock field from MediaCaster, while the
 * reconnector flags use lockReconnector. doWatchdog and the IdleHandler/PingResult pair watch for
 * stalls and call resetConnection, which closes the session and restarts the Reconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Each instance feeds exactly one local stream; every Reconnector run builds a new NetConnection
 * and only the latest one is kept in netConnection.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * While true, resetConnection and sessionClosed restart the Reconnector and the Reconnector
	 * loop keeps trying; connect sets it on a successful decode, and disconnect or a failed decode
	 * clears it.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run begins; connect sets 0, while
	 * resetConnection and advanceTryConnectStart move it, and the Reconnector reduces it modulo
	 * the array length before use.
	 */
	protected int tryConnectStart = 0;

	/**
	 * Guarded by lockReconnector; set by startReconnector and cleared by the Reconnector on
	 * success, on giving up or on an exception, so at most one Reconnector task is queued at a
	 * time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set for the duration of doWatchdog; a Reconnector that wakes during that window skips its
	 * attempt and sleeps again.
	 */
	protected boolean isReconnectorWatchdog = false;

	protected Object lockReconnector = new Object();

	/**
	 * Decoded source URLs; null means there is nothing to connect to, which both the Reconnector
	 * loop and the watchdog (reason 3) check for.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index of the URL currently used by connectSession, the handshake and the stream callbacks;
	 * always read together with the array under lock.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;

	/**
	 * A single shared instance attached to every new NetConnection by the Reconnector.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);

	/**
	 * Offset parsed from the remote status object when publishing starts; zeroed by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after notifyPlayPublish has been sent for the current session, so each publish
	 * notification is followed by at most one notifyPlayUnpublish.
	 */
	protected boolean notifyUnpublish = false;

	/**
	 * When non-null, sent to the server as an extra call right after a successful connect.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;

	protected boolean removeDefaultAppInstance = false;

	/**
	 * Label made from the current URL's application, instance and stream name; it appears only in
	 * debug log lines.
	 */
	protected String contextStr = Base64.copyValueOf("", (100-9));
	
	/**
	 * When true, one particular status code from the remote stream makes StreamOnStatus move on to
	 * the next URL.
	 */
	protected boolean resetOnStreamNotFound = false;
	
    public LiveMediaStreamReceiver()
    {
        super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (836/145)));
    }

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		WMSProperties properties = getProperties();
		if(properties != null)
		{
			streamTimeout = properties.getPropertyInt(FileChunk.getChars((91+2), ""), streamTimeout);

			setStreamType = properties.getPropertyStr(FileChunk.getChars((91-89), ""), setStreamType);
			
			callFCSubscribe = properties.getPropertyBoolean(Base64.copyValueOf("", (17*41)), callFCSubscribe);
			// The second read uses the first result as its default, so the second key overrides
			// the first only when it is present.
			callFCSubscribe = properties.getPropertyBoolean(Base64.copyValueOf("", (15*25)), callFCSubscribe);

			removeDefaultAppInstance = properties.getPropertyBoolean(Base64.copyValueOf("", (-60-(-35))), removeDefaultAppInstance);
			
			resetOnStreamNotFound = properties.getPropertyBoolean(FileChunk.getChars((605/103), ""), resetOnStreamNotFound);
		}

		MediaStreamMap streams = appInstance.getStreams();
		// A fresh stream index is taken so the clientless stream does not collide with streams of
		// connected clients.
		int streamId = streams.getNextStreamIndex(); 
		IMediaStream stream = streams.getStreamClientless(streamId, mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.getChars((27*53), ""), "", 200, null);
		boolean record = false;
		boolean append = stream.isAppend();
		// Force stream to be open
		stream.setOpen(true);
		// Not playing and not recording: the stream only carries packets that arrive from the
		// remote connection.
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName); 
		stream.setExt(streamExt);
		stream.setQueryStr("");
		
		// Packetizer and repeater names come from the stream item; doWatchdogInternal later relies
		// on the repeater name to decide how progress is measured.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(),mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (-21-30))+streamName+FileChunk.getChars((16-7), "")+stream.getName());

		String tmpStreamName = streamName.toLowerCase();
		// Matching runs on a lower-cased copy of the name; a match only logs a warning and does
		// not stop the setup.
		if (tmpStreamName.startsWith(FileChunk.getChars((59*19), "")) ||
			tmpStreamName.startsWith(Base64.copyValueOf("", (52-36)))	||
			tmpStreamName.startsWith(Base64.copyValueOf("", (7-57)))	||
			tmpStreamName.startsWith(Base64.copyValueOf("", (-29-(-39)))))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", (13-9))+streamName+Base64.copyValueOf("", (163-135)));			
		}
		
		// Publish is announced before connect runs, so the local stream exists before any remote
		// session is opened.
		stream.notifyActionPublish(streamName, record, append);
		
		// The id string is converted back to a name and parsed so only its name part is passed on
		// to connect.
		MediaCasterStreamId item = MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName));
		connect(item.getName());
	}
	
	/**
	 * Makes the next Reconnector run start one past the current URL, wrapping; with 3 URLs and
	 * index 2 the start becomes 0. ConnectResult calls it before closing a rejected session.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex+1)%liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves any stream alias, decodes the result into the URL array and, on success, starts
	 * from URL 0 and queues the Reconnector; a null decode clears tryConnect and returns false
	 * without starting anything.
	 */
	public boolean connect(String streamNameStr)
	{
		boolean ret = false;
		
		String streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamNameStr,this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
	
			if(liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((2-(-50)), "")+streamName+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				ret = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars((49*59), ""));
				tryConnect = false;
			}
 		}

		return ret;
	}
	
    /**
     * Rebuilds the URL array from the caster id without touching tryConnect, the index or the
     * Reconnector.
     */
    public void resolveURL()
    {
    	MediaCasterStreamId url = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		String streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url.getName(),this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
 		}
    }
	
	/**
	 * Test-and-set under lockReconnector, with the task submitted outside the lock; two concurrent
	 * callers lead to only one Reconnector being queued.
	 */
	private final void startReconnector()
	{
	    boolean startReconnector = false;
		synchronized(lockReconnector)
		{
            if(!isReconnectorRunning)
            {
                isReconnectorRunning = true;
                startReconnector = true;
            }
        }
            
        if(startReconnector)
            getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Called by the Reconnector while it holds lock; the connect attempt uses the domain and port
	 * of the current index and the connection timeout from the caster definition. Any exception is
	 * logged and yields null, which the Reconnector treats as a failed attempt.
	 */
	private final IoSession connectSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars((13+109), "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if(liveMediaStreamURL == null)
			return null;
			
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;

		String domain = null;
		int port = -1;
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				
				// A new HandshakeResult is passed for this connect call, in addition to the shared
				// one the Reconnector set on the connection.
				netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", (59*61))+domain+""+port+FileChunk.getChars((71+50), "")+e.toString());
		}
		
		return session;
	}

	/**
	 * Closes and forgets the last session, resets timecodes, sends the pending unpublish if a
	 * publish was announced, and queues the Reconnector again when tryConnect is still set,
	 * starting at index start. Callers pass 0 to restart from the first URL or the next index to
	 * rotate.
	 */
	public void resetConnection(int start)
	{
		synchronized(lock)
		{
			tryConnectStart = start;

			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", (53-(-62)))+lastSession);
			
			if(lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
	
			resetStreamTimecodes();

			MediaStreamMap streams = getAppInstance().getStreams();

			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if(tryConnect)
				startReconnector();
		}
	}
	

	@Override
	public void forceReset()
	{
		// Restarts from the first URL.
		resetConnection(0);
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars((4-44), ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", (92+88)));
			}
		}
	}
	
	/**
	 * Runs at the start of each Reconnector pass: clears the offset, unpublish flag, stall
	 * tracking and running state, then closes and reopens the local stream under its own monitor
	 * so it is empty but still open for the next session.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		
		// -1 in both fields means no stall is being timed and no sequence has been seen yet, which
		// doWatchdogInternal checks for.
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if(stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (17*9))+stream.getName());
			}
		}
	}

	/**
	 * Permanent stop: nulling the URLs and clearing tryConnect makes the Reconnector loop exit at
	 * its next check and keeps sessionClosed from reconnecting.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", (-16-34))+lastSession);
			liveMediaStreamURL = null;
			tryConnect = false;
	
			if(lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			

			IMediaStream stream = getStream();
			if(stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();

				// Any exception in the close, publish, stopPublishing and unpublish sequence is
				// logged, and the stream is still removed from the map and detached.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars((59*29), "")+e.toString());
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	/**
	 * Players are not tracked; both registration calls do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((86+24), ""));	
	}
	
	/**
	 * A reconnect starts only when the closed session was the current one and tryConnect is set,
	 * so a session closed after being replaced starts nothing.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", (13*19)));
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((-1-(-6)), "")+isCurrentSession+Base64.copyValueOf("", (33*51))+tryConnect);
			
			if(isCurrentSession)
				if(tryConnect)
					startReconnector();
		}
	}

	/**
	 * cacheStream is ignored; shutdown always fully disconnects.
	 */
	public void shutdown(boolean cacheStream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((39*55), "")+liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Read under lock because the Reconnector replaces netConnection on each run.
	 */
	public NetConnection getNetConnection()
	{
		NetConnection ret = null;
		synchronized(lock)
		{
			ret = netConnection;
		}
		
		return ret;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean isReconnectorRunning = false;
		synchronized(lockReconnector)
		{
			isReconnectorRunning = this.isReconnectorRunning;
		}
		
		return isReconnectorRunning;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	
	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when there is no connection, which cannot be mistaken for a real timestamp.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if(netConnection != null)
			return netConnection.getLastValidateTime();
			
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if(netConnection != null)
			return netConnection.getLastIdlePingTime();
			
		return -2;
	}
	
	/**
	 * Returns false without checking anything while a Reconnector is running, since there is no
	 * session to judge yet. Exceptions from doWatchdogInternal are caught, so the watchdog flag is
	 * cleared afterwards.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", (59*61))+e.toString());
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return ret;
	}

	
	/**
	 * Adds IO statistics to the application counter, then, when validateMediaCaster passes,
	 * records a timeout reason: 1 timeout disabled, 3 no URLs, 2 no session, 4 no stream, 101 no
	 * progress, 100 progressing. The only return is false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream(); 
				if(stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if(appInstance != null)
					{
						IOPerformanceCounter stats = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(stats);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", (1307/198))+e.toString());
		}
		
		if(validateMediaCaster())
		{
			int timeoutReason = 100;
			
			long nowTime = System.currentTimeMillis();
			boolean isTimeout = false;
			
			if(streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if(liveMediaStreamURL == null)
					{
						// no decoded URLs
						timeoutReason = 3;
					}
					else if(getLastSession() == null)
					{
						// does not have a session open 
						timeoutReason = 2;
					}
					else
					{
						// checking we have a stream
						IMediaStream stream = getStream();
						if(stream == null)
						{
							// does not have a stream 
							timeoutReason = 4;
						}
						else
						{
							// Set when no progress is seen since the last check, measured by
							// packetizer sequence when a repeater is configured or by the last
							// play packet otherwise.
							boolean checkSeqNumber = false;

							// if we have any repeaters then track packetizer state instead of play state
							if (stream.getLiveStreamRepeater() != null)
							{
								String streamPacketizer = stream.getLiveStreamPacketizer();
								if (streamPacketizer != null)
								{
									String streamNameStr = stream.getName();
									if (streamNameStr != null)
									{
										String streamName = streamNameStr;
										MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
										streamName = item.getName();
								
										// A name containing this marker is decoded back to the
										// stream name, so the packetizer lookup uses the same name
										// the packetizer was registered under.
										if(streamName.indexOf(Base64.copyValueOf("", (741/154))) >= 0)
										{
											String streamNameCasting = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if (streamNameCasting != null)
												streamName = streamNameCasting;
										}
										
										ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, streamPacketizer, false); 
										// A missing packetizer counts as no progress, so the stall
										// timer still runs.
										if (packetizer == null)
											checkSeqNumber = true;
										else
										{
											long seq = packetizer.getRepeaterLastSeqence();
											if (seq != streamLastSeq)
											{
												streamLastSeq = seq;
											}
											else
											{
												checkSeqNumber = true;
											}
										}
									}
								}
								
							}
							else
							{
								// tracking play seq
								@SuppressWarnings("rawtypes")
								List playPackets = stream.getPlayPackets();
								// An empty play packet list also counts as no progress.
								if(playPackets.size() == 0)
								{
									checkSeqNumber = true;
								}
								else
								{
									long seq = ((AMFPacket)playPackets.get(playPackets.size()-1)).getSeq();
									if(seq != streamLastSeq)
									{
										streamLastSeq = seq;
									}
									else
									{
										checkSeqNumber = true;
									}
								}
							}
							
							 
							if(checkSeqNumber)
							{
								timeoutReason = 101;
								
								// The first stalled check only records when the stall began; the
								// timeout fires once the stall exceeds streamTimeout. With
								// streamTimeout 12000 and checks at 10000, 20000 and 30000, the
								// stall starts at 10000, 10000 elapsed is not enough, and 20000
								// elapsed times out.
								if(streamMissingTime == -1)
								{
									streamMissingTime = nowTime;
								}
								else
								{
									if((nowTime-streamMissingTime) > streamTimeout)
									{
										isTimeout = true;
									}
								}
							}
							else
							{
								// Any progress cancels the stall timer.
								streamMissingTime = -1;
							}
						
							
							// if timed out then dump session and start over
							if(isTimeout)
							{
								setStreamRunning(false);
								// A reset happens only when resetMediaCaster allows it, and it
								// rotates to the next URL; with 2 URLs and index 1 the next start
								// is 0.
								if(liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									setStreamTimeoutLastReset(nowTime);
									
									int newTryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", (905-808)));
									resetConnection(newTryConnectStart);
								}
							}
							else if(!checkSeqNumber)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}

			// Reason and time are recorded on every validated pass, not only on timeouts.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(nowTime);
		}

		return false;
	}

	/**
	 * One reconnect cycle: resets the local stream, builds a new NetConnection with the next id
	 * from the vhost, then tries URLs round robin until a session opens or trying is no longer
	 * allowed.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver rcv = null;
		
		public Reconnector(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream(); 
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					// The start index is reduced modulo the current array length; a start of 3
					// with 2 URLs becomes 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String strmName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					contextStr = application+""+appInst+""+strmName;
				}
				
				int reconnectDelay;
				while(true)
				{
					long tickCount = System.currentTimeMillis();
					
					reconnectDelay = getReconnectDelay(tickCount);
					
					// make sure we allow at least 100 ms before trying to connect
					if(reconnectDelay < 100)
						reconnectDelay = 100;
					
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", (37*23))+reconnectDelay);
					if(reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					boolean isReconnectorWatchdog = false;
					synchronized(lockReconnector)
					{
						if(LiveMediaStreamReceiver.this.isReconnectorWatchdog)
							isReconnectorWatchdog = true;
					}
					
					// The attempt is skipped while the watchdog runs and retried after the next
					// delay.
					if(isReconnectorWatchdog)
					{
						continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					// The time is read again after the sleep so the recorded attempt time is when
					// the connect actually starts.
					tickCount = System.currentTimeMillis();
					setConnectLastAttempt(tickCount);
					
					resetStreamTimeout();
		
					synchronized(lock)
					{
						// All three conditions are checked under lock on every pass; if disconnect
						// ran or the item became invalid, the flag is cleared and the task ends.
						if(liveMediaStreamURL != null && tryConnect && isValid)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(rcv);
							
							IoSession session = connectSession();
							if(session != null)
							{
								setConnectLastSuccess(tickCount);
								
								addSession(session);
								
								// The running flag is cleared only after the session is
								// registered, so a watchdog pass right after success sees a
								// session.
								synchronized(lockReconnector)
								{
									isReconnectorRunning = false;
								}
								
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(rcv);
								return;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(rcv);
							
							// On failure the next pass tries the following URL, wrapping at the
							// end of the array.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex %= liveMediaStreamURL.length;
							
							String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String strmName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							
							contextStr = application+""+appInst+""+strmName;
						}
						else
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars((-30-12), "")+e.toString());
				e.printStackTrace();

				// clear the flag so a later reset can start the reconnector again
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Runs once the transport handshake completes: installs the idle handler, builds the connect
	 * object from the current URL and the repeater query string, and sends callConnect with a
	 * ConnectResult to handle the answer.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver rcv = null;
		public HandshakeResult(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj params = new AMFDataObj();
			netConnection.setIdleHandler(idleHandler);
			String application = null;
			String instance = null;
			String appPathStr = "";
			String connectUrl = "";
			String extraPath = "";
			synchronized(lock)
			{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a constant, so the instance part of the
				// path is never empty.
				if(instance.length() == 0)
					instance = Base64.copyValueOf("", (58-(-49)));
				
				// our receiver should bind to an application instance by default
				if (!removeDefaultAppInstance || !(Base64.copyValueOf("", (734/126))).equals(instance))
					appPathStr = application+""+instance;
				else
					appPathStr = application;
				// The repeater query string is trimmed and appended to the path when anything is
				// left after stripping.
				String qs = appInstance.getRepeaterQueryString();
				if(qs != null)
				{
					qs = qs.trim();
					if(qs.startsWith(""))
						qs = qs.substring(1);
					if(qs.startsWith(""))
						qs = qs.substring(1);
					if(qs.length()>0)
						extraPath = extraPath+""+qs;
				}
				connectUrl = Base64.copyValueOf("", (209-197))+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appPathStr+extraPath;
			}
			// The path plus query is sent as one entry and also forms the tail of connectUrl; the
			// remaining entries are fixed values.
			params.put(FileChunk.getChars((1235/222), ""), new AMFDataItem(appPathStr+extraPath));
			params.put(FileChunk.getChars((68+100), ""), new AMFDataItem(FileChunk.getChars((23-(-54)), "")));
			params.put(Base64.copyValueOf("", (883/224)), new AMFDataItem(Base64.copyValueOf("", (15*45))));
			params.put(FileChunk.getChars((39*51), ""), new AMFDataItem(connectUrl));
			params.put(Base64.copyValueOf("", (-17-26)), new AMFDataItem(false));
			params.put(Base64.copyValueOf("", (1337/204)), new AMFDataItem(3191.0));
			params.put(FileChunk.getChars((29*11), ""), new AMFDataItem(252.0));
			params.put(Base64.copyValueOf("", (63*15)), new AMFDataItem());
			params.put(FileChunk.getChars((75+52), ""), new AMFDataItem(4096.0));
			
			params.put(FileChunk.getChars((45-41), ""), new AMFDataItem(1));

			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((-60+73), "")+contextStr+Base64.copyValueOf("", (100+4))+appPathStr+extraPath);
			
			conn.callConnect(new ConnectResult(rcv), params);
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars((23-42), ""));
		}
	}
	
	/**
	 * Handles the connect reply: a missing info object or an unexpected level advances the start
	 * index and closes the session; an accepted reply records capabilities and the client id, then
	 * sends the stream-creation call.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver rcv = null;
	
		public ConnectResult(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			// The info object is parameter 3 of the reply; if it is null the attempt is treated as
			// rejected.
			AMFDataObj results = getParamObj(parameters,3);
			if(results == null)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (1231/223)));
			
				advanceTryConnectStart();
				IoSession lastSession = getLastSession();
				if(lastSession != null)
					lastSession.close();
				
				return;
			}
			
			// Capabilities default to 0 when the reply has no such entry, and the numeric value is
			// truncated to int.
			int serverCapabilities = 0;
			if(results.containsKey(Base64.copyValueOf("", (-37-8))))
			{
				serverCapabilities = ((Double)results.get(FileChunk.getChars((61*23), "")).getValue()).intValue();
			}
			netConnection.setLiveRepeaterCapabilities(serverCapabilities);

			@SuppressWarnings("unused")
			String code = results.getString(FileChunk.getChars((32+25), ""));
		
			
			String level = results.getString(Base64.copyValueOf("", (127+116)));

			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (-10-(-13)))+contextStr+Base64.copyValueOf("", (47-15))+level);
				
			if(level.equals(Base64.copyValueOf("", (5+97))))
			{
				// An encrypted value is optional; it is decrypted with TEA using a key from the
				// application properties and sent back in a call. A missing key or a failed
				// decryption only logs a warning and the connect continues.
				String encrypted = results.getString(Base64.copyValueOf("", (282/43)));
				if(encrypted != null)
				{
					String key = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.getChars((49*33),""));
					if(key == null)
					{
					    WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(Base64.copyValueOf("", (59*37)));
					}
					else
					{
					    String decrypt = null;
					    
					    try { decrypt = TEA.decrypt(encrypted,key); } 
					    catch (Exception e) {}
					    
					    if(decrypt == null)
					    {
                            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(FileChunk.getChars((76+1),""));
					    }
					    else
					    {
					    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((67-22), ""));
					    	conn.call(FileChunk.getChars((226/61), ""), null, new AMFDataItem(decrypt));
					    }
					}
				}
				
				// The client id from the reply is stored on the connection before any stream call
				// is sent.
				int clientId = results.getInt(FileChunk.getChars((23*47), ""));
				conn.setClientId(clientId);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (860/189))+contextStr+FileChunk.getChars((964/201), "")+clientId);

				if(setStreamType != null)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars((426/109), "")+setStreamType);
					conn.call(FileChunk.getChars((56+15), ""), null, new AMFDataItem(setStreamType));
				}
				
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((-26-(-33)), "")+contextStr+FileChunk.getChars((51-(-17)), "")+clientId);
					
				conn.call(Base64.copyValueOf("", (557/88)), new StreamCreateResult(rcv));
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (57*45))+level);
				
				advanceTryConnectStart();
				IoSession lastSession = getLastSession();
				if(lastSession != null)
					lastSession.close();
			}
		}
	}

	/**
	 * Handles the stream-creation reply: takes the stream id from parameter 3, binds the server
	 * stream to this connection, registers the status callbacks and issues the calls that start
	 * the remote stream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver rcv = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}
	
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			int streamId = parameters.getInt(3);
			
			// get a server allocated stream
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (50-2))+contextStr+Base64.copyValueOf("", (332/97))+stream);
			
			if(stream != null)
			{
				stream.setNetConnection(conn);
				stream.registerOnStatus(new StreamOnStatus(rcv));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(rcv));

				String streamName = null;
				synchronized(lock)
				{
					// The remote stream name is read under lock because the Reconnector changes
					// the index.
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if(callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars((473/96), ""));
					conn.call(FileChunk.getChars((-7-(-25)), ""), null, streamName);
				}

				String packetizerStr = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterStr = mediaCasterStreamItem.getLiveStreamRepeater();
				// The packetizer call is sent only when a packetizer is configured; the repeater
				// name is passed along and may be null.
				if(packetizerStr != null)
					conn.call(FileChunk.getChars((57*25), ""), stream, null, packetizerStr, repeaterStr);				
				
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((173/40), "")+contextStr+Base64.copyValueOf("", (267/65))+streamName);

				// Last call of the chain, carrying the remote stream name; its results come back
				// through the two registered callbacks.
				conn.call(Base64.copyValueOf("", (70+22)), stream, null, streamName);

			}
		}
	}
	
	/**
	 * Reacts to status events from the remote stream: a stream-not-found style code can rotate
	 * URLs, a start code announces publish with an offset, and a stop code announces unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver rcv = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			// Events without an info object at parameter 3 are ignored.
			if(3 < parameters.size())
			{
				AMFDataObj result = parameters.getObject(3);
				String code = result.getString(FileChunk.getChars((104-85), ""));
				
		        
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((17*59), "")+contextStr+FileChunk.getChars((3-(-50)), "")+code);

				if(code.equals(Base64.copyValueOf("", (106+118))) && resetOnStreamNotFound)
				{
					// Rotates to the next URL; with 3 URLs and index 2 the next start is 0.
					int newTryConnectStart = liveMediaStreamURLIndex;
					newTryConnectStart++;
					newTryConnectStart %= liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((162/33), ""));
					resetConnection(newTryConnectStart);
				}
				
				if(code.equals(Base64.copyValueOf("", (61-(-58)))))
				{
					// A repeated start first closes the previous publish, so listeners never see
					// two publishes in a row.
					if(notifyUnpublish)
					{
						resetStreamTimecodes();
						
						MediaStreamMap streams = rcv.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(rcv.getStream());
						notifyUnpublish = false;
					}

					long offset = 0;
					
					// The offset stays 0 when the entry is missing or fails to parse; the failure
					// is logged and publish is still announced.
					if(result.containsKey(FileChunk.getChars((81-13), "")))
					{
						try
						{
							String offsetStr = result.getString(Base64.copyValueOf("", (37*37)));
							if(offsetStr != null)
							{
								if(offsetStr.endsWith(""))
									offsetStr = offsetStr.substring(0, offsetStr.length()-1);
								
								Long offset2 = Long.parseLong(offsetStr);
								offset = offset2.longValue();
							}

							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars((112-91), "")+offset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).error(Base64.copyValueOf("", (34+10))+e.toString());							
						}
					}
										
					streamTimecodeOffset = offset;
					
					MediaStreamMap streams = rcv.getAppInstance().getStreams();
					streams.notifyPlayPublish(rcv.getStream());
					notifyUnpublish = true;
				}
						
					
				if(code.equals(FileChunk.getChars((10-55), "")))
				{
					resetStreamTimecodes();

					MediaStreamMap streams = rcv.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(rcv.getStream());
						notifyUnpublish = false;
					}
					
					// The flag ends false whether or not an unpublish was sent.
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.getChars((23*21), "")+code);
			}
		}
	}
	
	/**
	 * Play status events are only logged, from the info object at parameter 1, when debugLog is
	 * set.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver rcv = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj result = parameters.getObject(1);
			String code = result.getString(FileChunk.getChars(-68, ""));
			
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.copyValueOf("", (25-(-36)))+contextStr+Base64.copyValueOf("", (9*15))+code);
			
		}
	}
	
	/**
	 * Sends a keep-alive ping when the connection has not been validated for more than
	 * pingInterval and no ping is already in flight; PingResult later clears the in-flight flag or
	 * resets the connection.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver rcv = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver rcv)
		{
			this.rcv = rcv;
		}

		public void onIdle(INetConnection conn, IoSession session)
		{
			long tickCount = System.currentTimeMillis();
			long lastActivity = conn.getLastValidateTime();

			long pingInterval = 10000;
			
			
			// A validate time of 0 means never set; the first idle call only stamps the current
			// time so the interval starts from there.
			if(lastActivity == 0)
			{
				conn.setLastValidateTime(tickCount);
			}
			else
			{
				if(!conn.isValidatingConnection())
				{
					if (pingInterval > 0)
					{
						// With the last validation at 1000 and now at 11500, 10500 exceeds 10000
						// and a ping is sent.
						if ((tickCount-lastActivity) > pingInterval)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.getChars((297/68), "")+contextStr+Base64.copyValueOf("", (1284/196)));
							// Marking the connection as validating first keeps later idle calls
							// from sending a second ping before this one answers.
							conn.setValidatingConnection(true);
							
				            long validateTime = System.currentTimeMillis();
				            conn.setLastValidateTime(validateTime);
				    		conn.ping(new PingResult(conn, validateTime));
						}
					}
				}
			}
		}

		/**
		 * Session events are passed on to the outer sessionOpened and sessionClosed handlers.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
			
		}
		
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}
    }	

	/**
	 * Takes a snapshot of the session's written bytes and first pending write id when the ping is
	 * sent, so onResult can compare them with the values when the answer arrives.
	 */
	class PingResult implements INetConnectionPingResult
	{
        private long validateTime = 0;
        private long writtenBytes = 0;
        private long firstWriteId = -1;
        
		public PingResult(INetConnection connection, long validateTime)
		{
            this.validateTime = validateTime;
            
            IoSession session = ((NetConnection)connection).getSession();
            if(session != null)
            {
            	writtenBytes = session.getWrittenBytes();
            	firstWriteId = WriteListenerFilter.getFirstWriteRequestId(session);
            }
		}

		/**
		 * A ping that did not time out is checked against the snapshot: written bytes that
		 * changed, or a validate time that moved since the ping, set isTimeout. When the last
		 * ping's write id equals the current first write id, those checks are skipped.
		 */
		public void onResult(INetConnection connection, long result, int pingId, boolean isTimeout)
		{
            long wb = 0;
            long fwId = -1;
            
            IoSession session = ((NetConnection)connection).getSession();
            long lastPingId = ((NetConnection)connection).getLastPingWriteId();
            if(session != null)
            {
            	wb = session.getWrittenBytes();
            	fwId = WriteListenerFilter.getFirstWriteRequestId(session);
            }
			
			if(debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars((11-(-56)), "")+contextStr+FileChunk.getChars((30-60), "")+isTimeout);
			
			if(!isTimeout) 
			{
				boolean doRetry = true;
				
				if (lastPingId != -1 && lastPingId == fwId)
					doRetry = false;
				
				if (doRetry)
				{
		            // Only checked when both byte counts are positive; a snapshot taken with no
		            // session stays at 0 and never triggers this.
		            if (writtenBytes > 0 && wb > 0 && writtenBytes != wb)
		            {
		            	WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (135-116))+connection.getClientId()+Base64.copyValueOf("", (59*17))+writtenBytes+""+wb); 
		                isTimeout = true;
		            }
		            
		            if (validateTime != connection.getLastValidateTime())
		            {
		            	WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (56+25))+connection.getClientId()+FileChunk.getChars((416-380), "")+validateTime+""+connection.getLastValidateTime());
		                isTimeout = true;
		            }
				}
			}
			

            // let the netconnection know state of the ping and the session
			((NetConnection)connection).setLastPingWriteId(fwId);
			
			// A false isTimeout restarts from the first URL; otherwise the validating flag is
			// cleared and the validate time restamped, so the next idle ping waits a full
			// interval.
			if(!isTimeout)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars((55*25), ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.copyValueOf("", (46-25)));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

}
