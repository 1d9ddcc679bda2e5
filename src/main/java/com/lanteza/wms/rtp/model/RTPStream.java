/*
 * Tracks the state of one RTP/RTSP stream inside a session: its tracks, the server media stream
 * behind it, a file reader for on-demand content and the UDP transport it sends through.
 * getAppInstance finds the application instance through the session's virtual host and loads the
 * RTP properties once. createStream then builds a clientless media stream and, for on-demand
 * content, opens a reader. describe writes the SDP text and creates tracks and packetizers from
 * the newest audio and video packets, and play or record (via startPlayOrRecord) positions the
 * reader, builds RTP-Info and starts playing or publishing. idle drives playout and session
 * timeouts, and shutdown releases everything; most mutable state is guarded by streamLock, timeout
 * counters by timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Each instance belongs to one RTPSession (set through setSession) and reaches the server only
 * through that session's virtual host, so most lookups return null until a session is attached.
 */
public class RTPStream
{
	/**
	 * Location tags for extra SDP lines: session-level lines go out before any media section,
	 * audio lines after the audio media section, and video lines after the video section and also
	 * after the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * Mode is fixed by the first play or record call (startPlayOrRecord only sets it while it is
	 * still MODE_UNKNOWN) unless setMode changes it directly.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * SYSTEMCLOCK and RTPTIMECODE are the two values isAVSyncNonSR treats as not using sender
	 * reports; startPlayOrRecord switches a stream with at most one track to SYSTEMCLOCK on its
	 * first start.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	

    /**
     * Tracks announced to the client, used by describe, RTP-Info, pause, shutdown and the track
     * lookups; internal tracks are kept apart and only take over when the metadata packet is
     * built.
     */
    private Map<String, RTPTrack> tracksById = new HashMap<String, RTPTrack>();
    private Map<String, RTPTrack> internalTracksById = new HashMap<String, RTPTrack>();

	/**
	 * Maps a track id taken from an RTSP SETUP request to the RTP track id it was assigned.
	 */
	private Map<String, String> trackIdMap = new HashMap<String, String>();

    private RTPSession session = null;
    private RTPContext rtpContext = null;
    private IMediaStream stream = null;
    private String streamId = null;
    /**
     * Monitor for nearly all mutable state here; createStream also hands it to the RTP player so
     * player and stream serialize on the same object.
     */
    private Object streamLock = new Object();

    private boolean resyncAudioVideoOnSR = false;

    private Map<String, String> streamInfo = new HashMap<String, String>();
    private Map<String, String> streamAttributes = new HashMap<String, String>();

    /**
     * Track ids for which the metadata packet has already been sent; cleared by
     * resetSentMetadataFlag so metadata goes out again.
     */
    private Set<String> sentMetadataTrackIds = new HashSet<String>();

    private String streamType = null;
    
    private String host = null;
    private String outHost = null;

    private String appName = FileChunk.getChars(63 * 33, "");
    private String appInstanceName = FileChunk.getChars(-17 - -14, "");

    private String streamName = FileChunk.getChars(-23 + 28, "");
    private String streamNameLogging = FileChunk.getChars(796 / 229, "");
    
    private String streamExt = FileChunk.getChars(568 / 86, "");

    private String streamQueryStr = "";

    private String rtspBindIpAddress = null;
    
	private String rtspConnectionIpAddress = Base64.copyValueOf("", 15 * 49);
	private String rtspConnectionAddressType = FileChunk.getChars(112 - 57, "");
	private String rtspOriginIpAddress = FileChunk.getChars(59 * 11, "");
	private String rtspOriginAddressType = Base64.copyValueOf("", 16 - -19);

    private boolean rtspAlwaysUseSDPPorts = false;
    
    /**
     * -1 marks the SDP session id and version as not set yet.
     */
    private long streamSessionId = -1;
    private long streamSessionVersion = -1;
    private String streamSessionIp = null;
    
    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;
    private IUDPTransport udpTransport = null;
    /**
     * Default only; createStream replaces it with the application instance's configured method.
     */
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    /**
     * Overwritten in createStream from the application instance before it can be used.
     */
    private int maxRTCPWaitTime = 10000;
    private int mpegtsVideoPID = -1;
    private int mpegtsAudioPID = -1;
    private int mpegtsAudioBitrate = -1;
    private int mpegtsVideoBitrate = -1;
    private String mpegtsAudioLanguage = null;
    private int mpegtsProgramID = -1;
    
    private boolean rtsp = false;
    private boolean rtspPull = false;
    private int mode = MODE_UNKNOWN;
    private String transportMode = null;
    
    /**
     * Wall-clock base taken at construction; getNormalizedNTPTimecode offsets media timecodes from
     * it.
     */
    private long startTimeMillis = System.currentTimeMillis();
    /**
     * -1 until the first timecode passed to getNormalizedNTPTimecode is latched here.
     */
    private long firstTimecode = -1;
    
    // repeater
    private List<String> repeaterStreamNames = new ArrayList<String>();
    /**
     * Handles acquired from the media caster stream map in lockRepeaterStreams; each one is
     * released in unlockRepeaterStreams.
     */
    private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Once true, lockRepeaterStreams returns at once, so handles are acquired a single time per
     * stream.
     */
    private boolean repeaterStreamsLocked = false;
    
    /**
     * Guards the one-time load in initProperties; it is set only after every property was read
     * without an exception.
     */
    private boolean propertiesInitialized = false;
    /**
     * Upper bound compared with the stream's elapsed time in isPublishStreamReady; a value of zero
     * or less turns the bound off.
     */
    private int publishStreamTimeout = 10000;
    /**
     * Class name read from the RTP properties; when set, a new provider of that class builds each
     * metadata packet instead of getMetadataPacket.
     */
    private String metadataProviderClassName = null;

    private boolean forceMPEGTSOut = false;
    private boolean forceRTSPInterleaved = false;
    /**
     * Decided anew on each describe call from its argument, the RTP destination or forceMPEGTSOut;
     * it chooses between one muxed track and separate audio and video tracks.
     */
    private boolean mpegtsOut = false;
    /**
     * Both wait flags can be lowered per media caster in lockRepeaterStreams; isPublishStreamReady
     * ignores a media type whose flag is false.
     */
    private boolean waitForAudio = true;
    private boolean waitForVideo = true;
    
    private String rtspSessionName = null;
    private String rtspSessionDescription = null;
    private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
    
    private boolean sendSDESEvents = true;
    
    /**
     * Next free interleave channel; getAutoAllocateInterleavePorts advances it by two on each
     * call.
     */
    private int nextInterleavePort = 0;
    
    /**
     * Chooses between a live source (a stream in the application instance) and on-demand content
     * (the file reader) in describe, RTP-Info and playback.
     */
    private boolean live = false;
    private IMediaReader mediaReader = null;
    private boolean mediaReaderEnabled = true;
    
    /**
     * Default idle limit checked in idle; initProperties replaces it with the application
     * instance's value, and zero or less disables the check.
     */
    private int rtspSessionTimeout = 90000; 
    
    private boolean rtpIgnoreProfileLevelId = false;
    private int rtspMaxPendingWriteBytes = 0;
    
    /**
     * touchCounter counts touch calls; lastTouchCounter and lastTouchTime hold the counter and
     * time seen at the last isTimeout check that found activity.
     */
    private long touchCounter = 0;
    private Object timeoutLock = new Object();
    private long lastTouchCounter = -1;
    private long lastTouchTime = -1;
    /**
     * Starts true and is cleared by each play or record call, then set again by pause.
     */
    private boolean paused = true;
    private boolean resetPlayStream = false;
    private boolean streamStarted = false;
    
    /**
     * On-demand playback positions in milliseconds: the seek start, the last position sent and an
     * optional play length taken from the range stop.
     */
    private long vodStartTimeTC = 0;
    private long vodLastTimeTC = 0;
    private long vodPlayLen = 0;
    
    /**
     * When set, the stream is pushed to a fixed destination: describe takes addresses and ports
     * from it, and startPlayOrRecord and idle skip the client-driven playout steps.
     */
    private RTPDestination rtpDestination = null;
    private String sdpLang = FileChunk.getChars(71 - 11, "");
    private int udpManagedDeliveryDelay = 0;
    private int udpManagedDeliveryCount = 0;
    
    private boolean blockUDPOut = false;
    
    public RTPStream(RTPContext rtpContext, String streamId)
    {
		this.rtpContext = rtpContext;
        this.streamId = streamId;
    }
    
    public RTPContext getRTPContext()
    {
    	return rtpContext;
    }
    
    /**
     * Exposed so collaborators can hold the same monitor across several calls to this object.
     */
    public Object getStreamLock()
    {
    	return streamLock;
    }
    
    /**
     * Sets the track's back reference before storing it; a track with the same id replaces the
     * earlier one.
     */
    public void addTrack(RTPTrack rtpTrack)
    {
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			this.tracksById.put(rtpTrack.getTrackId(), rtpTrack);
		}
    }
    
    public RTPTrack removeTrack(String trackId)
    {
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = this.tracksById.remove(trackId);
		}
		return rtpTrack;
    }

    /**
     * Internal tracks are not announced; getMetadataPacket describes them instead of the public
     * tracks whenever at least one exists.
     */
    public void addTrackInternal(RTPTrack rtpTrack)
    {
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			this.internalTracksById.put(rtpTrack.getTrackId(), rtpTrack);
		}
    }

    public RTPTrack removeTrackInternal(String trackId)
    {
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = this.internalTracksById.remove(trackId);
		}
		return rtpTrack;
    }
    
    /**
     * Only the public track map is emptied; internal tracks and the SETUP id map stay.
     */
    public void clearTracks()
    {
		synchronized(streamLock)
		{
			this.tracksById.clear();
		}
    }
    
    /**
     * Byte counts arriving before createStream or after shutdown are dropped because there is no
     * stream to count them on.
     */
    public void incrementMediaInBytes(long bytesReceived)
    {
    	synchronized(streamLock)
    	{
    		if (stream != null)
    			stream.incrementMediaInBytes(bytesReceived);
    	}
    }
    
    /**
     * Matches loosely: a request id that ends with a track's id, or equals it ignoring case,
     * selects that track, so a full SETUP URL ending in the id is accepted. With several matches
     * the winner depends on map iteration order; null when nothing matches.
     */
    public RTPTrack sloppyGetTrack(String trackId)
    {
    	RTPTrack track = null;
    	synchronized(streamLock)
    	{
	    	for(RTPTrack t : tracksById.values())
	    	{
	    		if (trackId.endsWith(t.getTrackId()))
	    			track = t;
	    		else if (trackId.equalsIgnoreCase(t.getTrackId()))
	    			track = t;
	    		
	    		if (track != null)
	    			break;
	    	}
    	}

    	return track;
    }
    
    public RTPTrack getTrack(String trackId)
    {
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = this.tracksById.get(trackId);
		}
		return rtpTrack;
    }

    
    public void addTrackId(String setupRTSPTrackId, String rtpTrackId)
    {
		synchronized(streamLock)
		{
			trackIdMap.put(setupRTSPTrackId, rtpTrackId);
		}
    }
    
    public String getTrackId(String setupRTSPTrackId)
    {
		String rtpTrackId = null;
		synchronized(streamLock)
		{
			rtpTrackId = this.trackIdMap.get(setupRTSPTrackId);
		}
		return rtpTrackId;
    }

    /**
     * Returns a snapshot copy, so callers may iterate it while tracks are added or removed.
     */
    public List<String> getTrackNames()
    {
    	List<String> l = new ArrayList<String>();
    	synchronized(streamLock)
    	{
    		l.addAll(tracksById.keySet());
    	}
    	
    	return l;
    }
    
    public RTPSession getSession()
    {
    	return this.session;
    }
    
    public void setSession(RTPSession session)
    {
    	this.session = session;
    }
    
    public String getStreamId()
    {
        return streamId;
    }
    
    /**
     * Null before createStream and after shutdown.
     */
    public IMediaStream getStream()
    {
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
    }

	
    /**
     * Returns the first audio track in map iteration order, or null; with more than one audio
     * track which one is returned is not defined.
     */
    public RTPTrack getAudioTrack()
    {
		RTPTrack rtpTrack = null;
    	synchronized(streamLock)
    	{
			for(RTPTrack t : tracksById.values())
			{
				if (t.isAudio())
				{
					rtpTrack = t;
					break;
				}
			}
    	}
		return rtpTrack;
    }

    public RTPTrack getVideoTrack()
    {
		RTPTrack rtpTrack = null;
    	synchronized(streamLock)
    	{
			for(RTPTrack t : tracksById.values())
			{
				if (t.isVideo())
				{
					rtpTrack = t;
					break;
				}
			}
    	}
		return rtpTrack;
    }

    public RTPTrack getStreamTrack()
    {
		RTPTrack rtpTrack = null;
    	synchronized(streamLock)
    	{
			for(RTPTrack t : tracksById.values())
			{
				if (t.isStreamTrack())
				{
					rtpTrack = t;
					break;
				}
			}
    	}
		return rtpTrack;
    }

    
    /**
     * Entries added here end up in the stream info object of the metadata packet; a null value is
     * skipped there.
     */
    public void addStreamInfo(String key, String value)
    {
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
    }
    
    public String getStreamInfo(String key)
    {
		String val = null;
		synchronized(streamLock)
		{
			val = streamInfo.get(key);
		}
    	return val;
    }
    
    public void addStreamAttribute(String key, String value)
    {
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
    }
    
	/**
	 * The session reference is read under the lock, but the host lookup itself runs outside it.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}

		if (session != null)
			return session.getVHost();
		else
			return null;
	}
    
    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
    	this.host = host;
    }

    public boolean streamExists()
    {
    	boolean streamExists = stream != null;
    	return streamExists;
    }

    /**
     * Answers whether a publish source is ready for clients. Without a media caster type, or for
     * on-demand content, it is ready at once. A live stream must first exist in the application
     * instance; it then counts as ready when the publish timeout has passed, or when the stream
     * reports itself ready and a usable last frame exists for each media type being waited for.
     */
    public boolean isPublishStreamReady()
    {
    	boolean isPublishStreamReady = false;
    	
    	String mediaCasterType = getMediaCasterType();
    	
    	if (mediaCasterType == null)
    		isPublishStreamReady = true;
    	else
    	{
    		IApplicationInstance appInstance = getAppInstance();
    		if (appInstance != null)
    		{
    			boolean live = isLive();
    			if (!live)
    				isPublishStreamReady = true;
    			else
    			{
    				IMediaStream stream = null;

    				if (live)
    				{
	    		    	stream = appInstance.getStreams().getStream(getStreamName());
	    		    	if (stream == null)
	    		    		return isPublishStreamReady;
    				}
    				else
    				{
    					if (this.mediaReader == null)
    						return isPublishStreamReady;
    				}

    	    		// Passing the timeout forces readiness, so a source that never delivers one of
    	    		// the awaited media types stops blocking after publishStreamTimeout.
    	    		if (this.publishStreamTimeout > 0 && stream.getElapsedTime().getTime() > this.publishStreamTimeout)
    	    			isPublishStreamReady = true;
    	    		else if (stream.isPublishStreamReady(this.waitForAudio, this.waitForVideo))
    	    		{
    	    			// Index 0 of the result holds the newest audio frame and index 1 the
    	    			// newest video frame; either is null if none was found.
    	    			AMFPacket[] pktArray = getLastPacketsByType(stream);
    	    			AMFPacket audioPkt = pktArray[0];
    	    			AMFPacket videoPkt = pktArray[1];
    	    			
	    				// Example: with waitForAudio true and waitForVideo false, a video-only
	    				// stream stays not ready until an audio frame shows up or the timeout
	    				// passes.
	    				isPublishStreamReady = (!this.waitForAudio || audioPkt != null) && (!this.waitForVideo || videoPkt != null);
    	    		}
    			}
    		}
    	}
    	
    	return isPublishStreamReady;
    }
    
    /**
     * Acquires a media caster stream handle for each given name so the repeated sources stay alive
     * while this stream uses them. Synchronizing on the repeater name list and checking
     * repeaterStreamsLocked make the body run once. Nothing is acquired when no media caster type
     * is configured or its definition is missing.
     */
    public void lockRepeaterStreams(List<String> mediaCasterNames)
    {
    	synchronized(this.repeaterStreamNames)
    	{
	    	if (this.repeaterStreamsLocked)
	    		return;
	    	
	    	this.repeaterStreamsLocked = true;

	    	String mediaCasterType = getMediaCasterType();
	    	if (mediaCasterType != null)
	    	{
	        	IApplicationInstance appInstance = getAppInstance();
	    		IVHost vhost = appInstance.getVHost();
	    		
	    		MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();

	    		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				// The flat-directory flag can be read only when the media caster definition was
				// found; otherwise it stays false.
				boolean mediaCasterFlatDirectory = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.getChars(-24 - -49, ""), false);
	    		if (mediaCasterDef == null)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.getChars(757 / 211, "") + mediaCasterType);
	    		}
	    		else
	    		{    
		    		// Each wait flag is read first from the media caster definition and then from
		    		// the application's media caster properties, so the application value wins and
		    		// the current value is the fallback for both.
		    		this.waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 59 * 21), this.waitForAudio);
		    		this.waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.copyValueOf("", 40 - -38), this.waitForAudio);
		    		this.waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.getChars(15 * 19, ""), this.waitForVideo);
		    		this.waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.copyValueOf("", 966 / 237), this.waitForVideo);
		    		
		    		// All acquisitions happen under the map's write lock, released in finally even
		    		// when an acquire throws; an exception stops the loop, keeps the handles
		    		// acquired so far and is only logged.
		    		WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
		    		lock.writeLock().lock();
		    		try
		    		{
		    			for(String mediaCasterId : mediaCasterNames)
		    			{
		    				// In flat-directory mode each name is mapped first and the stream name
		    				// is replaced by it, so with several names the last mapped one becomes
		    				// the stream name.
		    				if (mediaCasterFlatDirectory)
		    				{
		    	    			mediaCasterId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterId);
		    	    			this.setStreamName(mediaCasterId);
		    				}
		    				
		    				MediaCasterStreamItem msi = mediaCasterStreamMap.acquire(mediaCasterId, mediaCasterDef);
		    				// A name that yields no handle is skipped, so the list holds only
		    				// acquired items.
		    				if (msi != null)
		    					mediaCasterStreamItems.add(msi);
		    			}
		    		}
		    		catch (Exception e)
		    		{
	    				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", -65 - 56) + e.toString());
		    		}
		    		finally
		    		{
		    			lock.writeLock().unlock();
		    		}
		    		
		    		// Logging runs after the write lock is released, so it does not extend the
		    		// time the lock is held.
		    		for(String mediaCasterId : mediaCasterNames)
		    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(5 - 2, "") + mediaCasterId);
	    		}
	    	}
    	}
    }
    
    /**
     * Releases every handle acquired by lockRepeaterStreams under the map's write lock, then logs
     * the released ids after unlocking. It does nothing if no handle was acquired or the
     * application instance can no longer be found.
     */
    public void unlockRepeaterStreams()
    {
    	synchronized(this.repeaterStreamNames)
    	{
	    	if (!this.repeaterStreamsLocked || this.mediaCasterStreamItems.size() <= 0)
	    		return;

	    	IApplicationInstance appInstance = getAppInstance();
	    	if (appInstance == null)
	    		return;
	    	
	    	List<String> mediaCasterNames = new ArrayList<String>();
	    	
    		MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
    		
    		WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
    		lock.writeLock().lock();
    		try
    		{
	    		for(MediaCasterStreamItem msi : this.mediaCasterStreamItems)
	    		{
	    			if (msi == null)
	    				continue;
	    			
	    			msi.release();

	    			mediaCasterNames.add(msi.getMediaCasterId());
	    		}
    		}
    		catch (Exception e)
    		{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 40 + 97) + e.toString());
    		}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
    		
    		for(String mediaCasterId : mediaCasterNames)
    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(5 - 63, "") + mediaCasterId);
    	}
    }
    
    /**
     * Resolves the media caster type for this stream's type, falling back to the application's
     * stream type. The stream type definition gives the first value and the application's stream
     * properties may override it. Null when there is no application instance, no definition, or
     * neither place sets it.
     */
    public String getMediaCasterType()
    {
    	String mediaCasterType = null;

    	IApplicationInstance appInstance = getAppInstance();
    	if (appInstance != null)
    	{
    		String streamType = getStreamType();
    		if (streamType == null)
    			streamType = appInstance.getStreamType();
    		
    		StreamItem sd = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    		if (sd != null)
    		{
        		mediaCasterType = sd.getProperties().getPropertyStr(FileChunk.getChars(20 - 47, ""), mediaCasterType);
        		mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(348 / 88, ""), mediaCasterType);
    		}
    	}
    	
    	return mediaCasterType;
    }
    
	/**
	 * Picks a reader by file extension, initializes it with the application's storage path and
	 * opens it only when asked. A failure is logged and the reader obtained so far, possibly
	 * unopened, or null is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamId, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String useStreamPath = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, stream, streamExt, useStreamPath, streamId);
				
				if (open)
					mediaReader.open(useStreamPath, streamId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 5 * 7) + e.toString());
		}
		
		return mediaReader;
	}

    /**
     * Creates the clientless server stream that backs this RTP stream and links the two. It
     * returns true only when a new stream was made; it returns false if one already exists, no
     * application instance is found, or creation fails. For on-demand content with the reader
     * enabled it also opens the file reader.
     */
    public boolean createStream(RTPRequestStatus status)
    {
    	boolean ret = false;
    	
    	try
    	{
	    	synchronized(streamLock)
	    	{
	        	if (stream != null)
	        		return ret;
	        	
	        	IApplicationInstance appInstance = getAppInstance();
	        	if (appInstance == null)
	        		return ret;

	        	this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
	        	this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

		    	MediaStreamMap streams = appInstance.getStreams();
				// The stream map's next index is used for the new stream and appears in the log
				// entry.
				int nextStreamIndex = streams.getNextStreamIndex();
    			
				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				// Mode is usually still unknown here unless setMode was called, so only a stream
				// explicitly set to publish keeps the configured stream type; all others get a
				// fixed play type.
				if (!isModePublish())
					streamType = FileChunk.getChars(-28 - -42, "");

				stream = streams.getStreamClientless(nextStreamIndex, streamType);
				if (stream != null)
				{
					stream.setRTPStream(this);

					// The player shares streamLock so its packet output and this object's state
					// changes never run concurrently.
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
						rtpPlayer.setLock(streamLock);
					
					appInstance.getModFunctions();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-1 - -45, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -8 - -11), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -27 - -10), appInstance.getName());
				
					WMSLoggerFactory.getLogger(null).info(null, stream, Base64.copyValueOf("", 66 + 7), "", 200, FileChunk.getChars(25 * 47, "") + streamType + Base64.copyValueOf("", 254 / 53) + nextStreamIndex);

					// A reader is opened only for on-demand content; live streams get their
					// packets from the application instance instead.
					if (mediaReaderEnabled && !isLive())
						mediaReader = this.openMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(), true);

					ret = true;
				}
	    	}
    	}
    	catch (Exception e)
    	{
   			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(14 - 31, "") + e.toString());
   			e.printStackTrace();
    	}

    	return ret;
    }

    /**
     * Tears the stream down in a fixed order: repeater handles, tracks, reader, server stream,
     * then transport. Each step has its own try block, so one failing step is logged and the rest
     * still run. Finally the stream, reader and transport fields are cleared and the track map is
     * emptied, which lets a later createStream build a new stream.
     */
    public void shutdown(RTPRequestStatus status)
    {
    	// Runs before streamLock is taken; the repeater release uses its own monitor and the media
    	// caster map lock.
    	this.unlockRepeaterStreams();
    	
		try
		{
	    	synchronized(streamLock)
	    	{
	        	// Tracks are copied first so the track map can be cleared at the end without
	        	// disturbing the loop.
	        	List<RTPTrack> tracks = new ArrayList<RTPTrack>();
	    		tracks.addAll(tracksById.values());
	    		
	    		IMediaReader mediaReader = this.mediaReader;
	    		IMediaStream stream = this.stream;
	    		IUDPTransport udpTransport = this.udpTransport;
	    		IApplicationInstance appInstance = getAppInstance();
	    		// Identifies the objects being torn down; every error logged below carries it.
	    		String logPrefix = FileChunk.getChars(107 - 98, "")+mediaReader+FileChunk.getChars(588 / 96, "")+stream+FileChunk.getChars(11 * 17, "")+udpTransport+Base64.copyValueOf("", 5 * 3)+appInstance+"";
	    		
	        	for(RTPTrack track : tracks)
	        	{
		    		try
		    		{
	        			track.shutdown(status);
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(9 * 23, "") + logPrefix + FileChunk.getChars(52 - 35, "") + e.toString());        				
		    		}
	        	}

	        	if (mediaReader != null)
	        	{
	        		try
	        		{
	        			mediaReader.close();
	        		}
	        		catch(Exception e)	
	        		{
	        			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 59 - 20) + logPrefix + FileChunk.getChars(-48 - 37, "") + e.toString());        				
	        		}
	        	}
	        	
	        	if (stream != null)
	        	{
	        		// set logger properties
	        		try
	        		{
	        			if (appInstance != null)
	        			{	        			
	        				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33 * 29, ""), appInstance.getVHost().getName());
		        			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 * 61, ""), appInstance.getApplication().getName());
		        			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 55 * 17), appInstance.getName());
	        			}
	        			
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(41 * 45, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 98 + 97), "", 200, stream.getName());
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(65 + 56, "") + logPrefix + Base64.copyValueOf("", 908 / 160) + e.toString());        				
		    		}
	        		
	        		try
	        		{
	                	stream.close();
	                	
						// A publishing stream is stopped after close; a playing stream is instead
						// removed from the application's registry of play streams.
						if (!stream.isPlay())
						{
		                	stream.publish();
		                	stream.stopPublishing();
						}
						else if (appInstance != null)
							appInstance.removePlayStreamByName(stream);

						if (stream.isPlay())
						{
		        			// The flag is cleared before notifying, so the stop event is reported
		        			// at most once even if shutdown runs again.
		        			if (stream.isSendPlayStopLogEvent())
		        			{
		        				stream.setSendPlayStopLogEvent(false);
				    			stream.notifyActionStop();
		        			}
						}
						else
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	        		}
	        		catch(Exception e)
	        		{
	        			// The cause is preferred over a wrapping exception, and only its first
	        			// stack frame is logged to point at where the failure began.
	        			Throwable t = e.getCause() != null ? e.getCause() : e;
	        			
	        			String stackLine = FileChunk.getChars(21 + 120, "");
	        			StackTraceElement[] ste = t.getStackTrace();
	        			if (ste != null && ste.length > 0)
	        			{
	        				stackLine = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber() + "";
	        			}

	        			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 1717 / 253) + logPrefix + "" + stackLine + Base64.copyValueOf("", 55 * 57) + e.toString());        				
	        		}

	        		try
	        		{
		        		if (appInstance != null)
		        			appInstance.getStreams().removeStream(stream.getSrc());
	        		}
	        		catch(Exception e)
	        		{
	        			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 424 / 137) + logPrefix + FileChunk.getChars(333 / 62, "") + e.toString());        				
	        		}
	        	}
	        	
	    		try
	    		{
		        	if (udpTransport != null)
			        	udpTransport.unbindAll();
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(911 / 213, "") + logPrefix + Base64.copyValueOf("", 1505 / 232) + e.toString());        				
	    		}
	        	
	        	// Clearing these fields makes a second shutdown skip the reader, stream and
	        	// transport steps, and makes createStream work again.
	        	this.mediaReader = null;
	        	this.stream = null;
	        	this.udpTransport = null;
	        	
	        	this.tracksById.clear();
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(57 * 39, "") + e.toString());           		
		}
    }

    /**
     * Loads RTP settings once per stream. Address settings are first copied from the application
     * instance, then the application's RTP properties may override each one, with the current
     * value as default. Double-checked locking on propertiesInitialized keeps concurrent callers
     * from loading twice.
     */
    public void initProperties(IApplicationInstance appInstance)
    {
    	IVHost vhost = appInstance.getVHost();
    	
		if (appInstance != null && !this.propertiesInitialized)
		{
			try
			{
		    	synchronized(streamLock)
		    	{
		    		if (!this.propertiesInitialized)
		    		{
		    			WMSProperties appRTPProperties = appInstance.getRTPProperties();
				    	
		    			this.setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
		    			this.setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
		    			this.setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
		    			this.setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
		    			this.setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

		    			// Each override passes the current value as default, so an absent property
		    			// keeps what the application instance set just above.
		    			this.setRTSPBindIpAddress(appRTPProperties.getPropertyStr(FileChunk.getChars(606 / 92, ""), this.getRTSPBindIpAddress()));
		    			this.setRTSPConnectionIpAddress(appRTPProperties.getPropertyStr(FileChunk.getChars(31 * 55, ""), this.getRTSPConnectionIpAddress()));
		    			this.setRTSPConnectionAddressType(appRTPProperties.getPropertyStr(Base64.copyValueOf("", 29 * 9), this.getRTSPConnectionAddressType()));
		    			this.setRTSPOriginIpAddress(appRTPProperties.getPropertyStr(Base64.copyValueOf("", 461 / 136), this.getRTSPOriginIpAddress()));
		    			this.setRTSPOriginAddressType(appRTPProperties.getPropertyStr(FileChunk.getChars(1493 / 238, ""), this.getRTSPOriginAddressType()));
		    			
		    			this.publishStreamTimeout = appRTPProperties.getPropertyInt(FileChunk.getChars(-10 + 113, ""), this.publishStreamTimeout);
		    			this.metadataProviderClassName = appRTPProperties.getPropertyStr(FileChunk.getChars(111 - 4, ""), this.metadataProviderClassName);
		    			this.forceMPEGTSOut = appRTPProperties.getPropertyBoolean(Base64.copyValueOf("", -6 - 44), this.forceMPEGTSOut);
		    			this.forceRTSPInterleaved = appRTPProperties.getPropertyBoolean(FileChunk.getChars(790 / 177, ""), this.forceRTSPInterleaved);
		    			this.udpManagedDeliveryDelay = appRTPProperties.getPropertyInt(FileChunk.getChars(95 + 59, ""), this.udpManagedDeliveryDelay);
		    			this.udpManagedDeliveryCount = appRTPProperties.getPropertyInt(FileChunk.getChars(42 - -47, ""), this.udpManagedDeliveryCount);
		    			this.rtspSessionName = appRTPProperties.getPropertyStr(Base64.copyValueOf("", 316 / 57), this.rtspSessionName);
		    			this.rtspSessionDescription = appRTPProperties.getPropertyStr(FileChunk.getChars(37 * 43, ""), this.rtspSessionDescription);
		    			this.sendSDESEvents = appRTPProperties.getPropertyBoolean(FileChunk.getChars(51 * 13, ""), this.sendSDESEvents);
		    			this.mediaReaderEnabled = appRTPProperties.getPropertyBoolean(FileChunk.getChars(45 * 61, ""), this.mediaReaderEnabled);
		    			this.rtspAlwaysUseSDPPorts = appRTPProperties.getPropertyBoolean(Base64.copyValueOf("", 349 / 59), this.rtspAlwaysUseSDPPorts);
		    			this.rtpIgnoreProfileLevelId = appRTPProperties.getPropertyBoolean(FileChunk.getChars(68 + 34, ""), this.rtpIgnoreProfileLevelId);
		    			this.resyncAudioVideoOnSR = appRTPProperties.getPropertyBoolean(Base64.copyValueOf("", 55 * 29), this.resyncAudioVideoOnSR);
		    			
		    			this.blockUDPOut = appRTPProperties.getPropertyBoolean(FileChunk.getChars(479 / 159, ""), this.blockUDPOut);
		    			this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
		    			this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
		
		    			String streamType = getStreamType();
		    			if (streamType == null)
		    				streamType = appInstance.getStreamType();
		    			
		    			// The live flag is taken from the stream type definition, using this
		    			// stream's type or the application's default type.
		    			StreamItem sd = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
		    			if (sd != null)
		    			{
		    				WMSProperties props = sd.getProperties();
		    				// live changes only when the property is present, so a value set
		    				// through setLive survives when the definition does not mention it.
		    				if (props.containsKey(Base64.copyValueOf("", 45 * 41)))
		    					this.live = props.getPropertyBoolean(FileChunk.getChars(62 - -5, ""), this.live);
		    			}
		    			
		    			// Set last, so an exception above leaves the flag false and the next
		    			// getAppInstance call tries the whole load again.
		    			this.propertiesInitialized = true;
		    		}
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(47 * 43, "") + e.toString());
				e.printStackTrace();
			}
		}
    }
    
	/**
	 * Looks the application and its instance up by name through the session's virtual host while
	 * holding the host's application write lock. Returns null when there is no session or host, a
	 * name is null, the application does not exist (logged as a warning) or the lookup throws. A
	 * successful lookup also triggers the one-time property load.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(49 * 21, "") + appName + FileChunk.getChars(31 * 17, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.copyValueOf("", 55 * 27) + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
			this.initProperties(appInstance);
		
    	return appInstance;
    }

    public boolean isPaused()
    {
		boolean paused = false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		
		return paused;
	}

	/**
	 * Converts the reader's duration from milliseconds to seconds, for example 95500 to 95.5;
	 * returns -1.0 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		synchronized(streamLock)
		{
			if (this.mediaReader != null)
			{
				long d = this.mediaReader.getDuration();
				if (d > 0)
					duration = (double)d / 1000.0;
			}
		}
		return duration;
	}
    
    public boolean isResetPlayStream()
    {
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}
    
    public void setResetPlayStream(boolean resetPlayStream)
    {
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
    }
    
    /**
     * Requires a non-null stream. Returns the internal RTP player only when the stream's player is
     * a MediaStreamRTPPlay, otherwise null.
     */
    private final RTPPlayer getRTPPlayer()
    {
    	RTPPlayer rtpPlayer = null;
    	
		IMediaStreamPlay player = this.stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
		{
			MediaStreamRTPPlay msrp = (MediaStreamRTPPlay)player;
			rtpPlayer = msrp.getInternalPlayer();
		}
		
		return rtpPlayer;
    }
    
    /**
     * Shared body of play and record. Under streamLock it fixes the mode, stores or restores the
     * play range on the session and, for client playback, positions the on-demand reader and
     * builds the RTP-Info text. Under the stream's own monitor it starts publishing or playing on
     * the first call and logs and notifies each time. The returned result carries the range
     * actually used and the RTP-Info string; with no stream it only echoes the requested range.
     */
    private final RTPStreamPlayResult startPlayOrRecord(RTPRequestStatus status, int newMode, double rangeStart, double rangeStop)
    {
    	RTPStreamPlayResult ret = new RTPStreamPlayResult();
    	ret.setRangeStart(rangeStart);
    	ret.setRangeStop(rangeStop);
    	
    	if (this.stream == null)
    		return ret;
    	
    	try
    	{
    		String rtpInfoStr = null;
    		RTPInfo rtpInfo = null;
	    	synchronized(streamLock)
	    	{
	    		if (this.mode == MODE_UNKNOWN)
	    			this.mode = newMode;
	    		
	    		// A negative start on on-demand content means resume: the reader is not
	    		// repositioned and playback continues from the next packets already queued.
	    		// Example: play with -1 after a pause resumes; play with 0 seeks to the start.
	    		boolean rewindOnResume = (rangeStart < 0 && !isLive());
	    		
	    		this.paused = false;
	    		
	    		// A repeat play that is not a resume marks the play stream for reset, so the
	    		// player drops its old position.
	    		if (this.streamStarted && !rewindOnResume)
	    			this.resetPlayStream = true;
	    		
	        	IApplicationInstance appInstance = getAppInstance();
				
		    	MediaStreamMap mediaStreamMap = appInstance.getStreams();
	
		    	RTPSession session = getSession();
		    	
		    	// Without a start the range last stored on the session is reported back; with one,
		    	// the new range replaces the stored range for later calls.
		    	if (rangeStart < 0)
		    	{
		    		ret.setRangeStart(session.getRTSPPlayRangeStart());
		    		ret.setRangeStop(session.getRTSPPlayRangeStop());
		    	}
		    	else
		    	{
		    		session.setRTSPPlayRangeStart(rangeStart);
		    		session.setRTSPPlayRangeStop(rangeStop);
		    	}
		    	
		    	boolean record = false;
		    	boolean append = stream.isAppend();
		    	String playStreamName2 = null;
	
		    	// Client-driven playback only; a stream pushed to a fixed destination gets no seek
		    	// or RTP-Info here.
		    	if (this.mode == MODE_PLAY && this.rtpDestination == null)
		    	{
		    		if (!isLive() && !rewindOnResume)
		    		{
	    		    	this.vodPlayLen = 0;
	    		    	this.vodStartTimeTC = 0;
	
	    		    	IMediaReader mediaReader = getMediaReader();
	    		    	if (mediaReader != null)
	    		    	{
    	    		    	if (rangeStart >= 0)
    	    		    	{
    	    		    		// Seconds become rounded milliseconds, for example 12.3456 becomes
    	    		    		// 12346.
    	    		    		long rangeStartMS = Math.round(rangeStart * 1000.0);
    	    		    		long rangeStopMS = Math.round(rangeStop * 1000.0);
    	    		        	
    	    		    		if (rangeStopMS > 0)
    	    		    		{
    	    		    			long duration = mediaReader.getDuration();
    	    		    			// The range stop becomes the play length only when it lies
    	    		    			// within 2 ms of the file duration; for example a duration of
    	    		    			// 60000 and a stop of 59.999 gives 59999, while a stop of 30
    	    		    			// gives no play length.
    	    		    			if (Math.abs(duration - rangeStopMS) <= 2)
    	    		    				this.vodPlayLen = rangeStopMS;
    	    		    		}
    	    		    		
	    	    		    	// A start of zero or less just rewinds; a failed seek also falls
	    	    		    	// back to a rewind and a start timecode of 0.
	    	    		    	if (rangeStartMS > 0)
	    	    		    	{
	    	    		    		PlaylistSeekResult seekResult = mediaReader.seek(rangeStartMS, 3);
	    	    		    		if (seekResult == null)
	    	    		    		{
	    	    		    			this.vodStartTimeTC = 0;
	    	    		    			
	    	    		    			mediaReader.rewind();
	    	    		    		}
	    	    		    		else
	    	    		    		{
	    	    		    			long seekTimecode = 0;
	    	    		    			switch(1)
	    	    		    			{
	    	    		    				case 3:
	    	    		    				case 4:
	    	    		    					seekTimecode = seekResult.getResultTimecode();
	    	    		    					mediaReader.setStreamPosition(seekResult.getStreamPos());
	    	    		    					break;

	    	    		    				case 1:	
		    	    		    				// The video position is preferred when the seek
		    	    		    				// result holds a valid one, so playback begins on
		    	    		    				// the video seek point; otherwise the combined
		    	    		    				// position and timecode are used.
		    	    		    				boolean validStreamPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
		    	    		    				if (validStreamPos)
		    	    		    				{
		    	    		    					seekTimecode = seekResult.getResultVideoTimecode();
		    	    		    					mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
		    	    		    				}	
		    	    		    				else
		    	    		    				{
		    	    		    					seekTimecode = seekResult.getResultTimecode();
		    	    		    					mediaReader.setStreamPosition(seekResult.getStreamPos());
		    	    		    				}
	    	    		    			}
	    	    		    			// The timecode actually reached, which can differ from the
	    	    		    			// requested start, becomes the on-demand start and is what
	    	    		    			// a seek notification reports.
	    	    		    			this.vodStartTimeTC = seekTimecode;
	    	    		    		}
	    	    		    	}
	    	    		    	else 
	    	    		    	{
	    	    		    		this.vodStartTimeTC = 0;
	    	    		    		mediaReader.rewind();
	    	    		    	}
    	    		    	}
    	    		    	else 
    	    		    	{
    	    		    		this.vodStartTimeTC = 0;
    	    		    		mediaReader.rewind();
    	    		    	}
	    		    	}
		    		
	    		    	// Playback progress restarts from the new start position.
	    		    	this.vodLastTimeTC = this.vodStartTimeTC;
		    		}
		    	
		    		List<AMFPacket> pktList = null;
		    	
		    		// Sequence numbers default to 1 when no RTP player exists; otherwise the
		    		// player's next sequences are announced so RTP-Info matches the packets that
		    		// follow.
		    		int nextVideoSeq = 1;
		    		int nextAudioSeq = 1;

		    		RTPPlayer rtpPlayer = getRTPPlayer();
		    		if (rtpPlayer != null)
		    		{
		        		nextVideoSeq = rtpPlayer.getNextVideoSequence();
		        		nextAudioSeq = rtpPlayer.getNextAudioSequence();
		    		}
	
		        	if (rewindOnResume)
		        	{
		        		// look ahead for the first audio or video packet to resume from
		    			long lastPktTimecode = -1;
		        		// Looks ahead in growing windows of 1000, 2000 and so on up to 8000 ms,
		        		// stopping at the first audio or video packet.
		        		for(int c=0; c<8 && lastPktTimecode<0; c++)
		        		{
		        			pktList = rtpPlayer.peekVODPackets(this, 1000 + c * 1000);
		        			for(AMFPacket pkt : pktList)
				        	{
				        		int pktType = pkt.getType();
				        		// 8 and 9 are the FLV audio and video packet types; data packets
				        		// are passed over.
				        		if (pktType == 8 || pktType == 9)
				        		{
				        			lastPktTimecode = pkt.getAbsTimecode();
				        			break;
				        		}
				        	}
		        		}
	
		        		// If no media packet turns up within the eight windows, the result keeps
		        		// its range and carries no RTP-Info.
		        		if (lastPktTimecode >= 0)
		        		{
		        			// The resume point is reported in seconds, for example a timecode of
		        			// 12345 gives 12.345.
		        			ret.setRangeStart((double)lastPktTimecode/1000.0);
			        		rtpInfoStr = formatRTPInfo(lastPktTimecode, nextVideoSeq, nextAudioSeq);
			            	// Throttling restarts at the resume timecode so on-demand packets are
			            	// not sent in a burst to catch up.
			            	rtpPlayer.resetVODThrottling(lastPktTimecode);
		        		}
		        	}
		    		else
		    		{
		    			rtpInfo = getRTPInfo(rangeStart, nextVideoSeq, nextAudioSeq);
		    			if (rtpInfo != null)
		    			{
		            		rtpInfoStr = rtpInfo.rtpInfo;
		    			}
		    		}

		        	ret.setRTPInfo(rtpInfoStr);
		    	}
		    		    
		    	// Nested inside streamLock; the stream object's monitor also serializes these
		    	// changes with other code that locks the stream.
		    	synchronized(this.stream)
		    	{
			    	// Setup runs only on the first start; later calls only log and notify.
			    	if (!this.streamStarted)
			    	{
				    	if (isModePublish())
				    	{
				    		this.stream.setOpen(true);
				    		this.stream.setRecord(record);
							this.stream.setAppend(append);
				    		this.stream.setName(streamName);
				    		this.stream.setExt(streamExt);
				    		this.stream.setQueryStr(streamQueryStr);
				    		
				    		// Listeners are notified before publishing starts so they see the
				    		// stream before any media.
				    		mediaStreamMap.notifyPlayPublish(this.stream);
				    		this.stream.startPublishing();
				    	}
				    	else
				    	{
				    		this.stream.setOpen(true);
				    		this.stream.setPlay(true);
				    		this.stream.setName(streamName, playStreamName2, streamExt, streamQueryStr, 0, -1, 1);
				    		this.stream.setIsPlaying(true);
				    		IMediaStreamPlay player = this.stream.getPlayer();
				    		if (player != null)
				    		{
				    			// The player is reset and interrupted before starting, so any
				    			// earlier play loop stops before the new one begins.
				    			player.reset(true);
				    			player.interruptPlay();
				    			player.startPlay();
				    		}
				    	}
			    	}
			    	
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 2 + 10), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 * 55, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 43 * 17), appInstance.getName());

					if (isModePublish())
			    	{
						// The session's logging values are set just for the log calls and cleared
						// right after.
						getSession().updateLoggingValues();
		    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf("", 1267 / 216), "", 200, this.streamName);
		    			if (record)
		    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.getChars(2 + 87, ""), "", 200, this.streamName);
						getSession().clearLoggingValues();
		    			this.stream.notifyActionPublish(this.streamName, record, append);
			    	}
			    	else
			    	{
			    		// Computed before streamStarted is set at the end, so the first play is
			    		// reported as a play and only later on-demand plays as seeks.
			    		boolean isPlaySeek = this.streamStarted && !isLive();
	
						getSession().updateLoggingValues();
			    		if (rewindOnResume)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf("", 1165 / 199), "", 200, this.streamName);
			    		else if (isPlaySeek)
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.getChars(29 + 119, ""), "", 200, this.streamName);
			    		else
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.getChars(27 * 17, ""), "", 200, this.streamName);
						getSession().clearLoggingValues();
	
	    				// Arms the one-time stop event that shutdown sends.
	    				this.stream.setSendPlayStopLogEvent(true);
						if (session != null)
						{
				    		// The play session is registered with the application only on the
				    		// first start.
				    		if (!this.streamStarted)
				    			appInstance.registerPlayRTPSession(session);
						}
	    				if (isPlaySeek)
	            			this.stream.notifyActionSeek(this.vodStartTimeTC);
	    				else
	    					this.stream.notifyActionPlay(this.streamName, 0, -1, 1);
			    	}
		    	}
		    	
		    	IMediaStream stream = getStream();
		    	// The target sequences tell the player which packets line up with the announced
		    	// RTP-Info; -1 means no packet was found and leaves the player unchanged.
		    	if (rtpInfo != null && stream != null)
		    	{
			    	IMediaStreamPlay player = stream.getPlayer();
			    	if (player != null)
			    	{
			    		if (player instanceof MediaStreamRTPPlay)
			    		{
			    			if (rtpInfo.audioPacketSeq >= 0)
			    				((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
			    			
			    			if (rtpInfo.videoPacketSeq >= 0)
			    				((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
			    		}
			    	}
		    	}
		
		    	// With at most one track there is no second track to align against sender reports,
		    	// so the system clock is used; this happens only on the first start.
		    	if (this.tracksById.size() <= 1 && !this.streamStarted)
		    		this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
		    	
				this.streamStarted = true;
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(800 / 177, "") + e.toString());        				
			e.printStackTrace();
    	}

    	return ret;
    }
    
    /**
     * Records without a range; -1 makes startPlayOrRecord keep the range stored on the session.
     */
    public RTPStreamPlayResult record(RTPRequestStatus status)
    {
    	return record(status, -1.0, -1.0);
    }

    public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
    {
    	return startPlayOrRecord(status, MODE_PUBLISH, (double)rangeStart, (double)rangeStop);
    }

    /**
     * Plays without a range; on on-demand content this resumes from the current position instead
     * of seeking.
     */
    public RTPStreamPlayResult play(RTPRequestStatus status)
    {
		return play(status, -1.0, -1.0);
    }
    
    public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
    {
    	return startPlayOrRecord(status, MODE_PLAY, (double)rangeStart, (double)rangeStop);
    }

    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
		synchronized(streamLock)
		{
	    	for(RTPTrack t : tracksById.values())
	    		t.attachToWMSSession(sessionInfo);
		}
    }
    
    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
		synchronized(streamLock)
		{
	    	for(RTPTrack t : tracksById.values())
	    		t.detachFromWMSSession(sessionInfo);
		}
    }
    
    /**
     * Marks the stream paused, logs it, and pauses tracks in map order until one reports a bad
     * status; tracks after that one are left running.
     */
    public void pause(RTPRequestStatus status)
    {
    	try
    	{
	    	synchronized(streamLock)
	    	{
	    		this.paused = true;
	    		
		    	IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(39 * 43, ""), "", 200, this.streamName);

		    	for(RTPTrack track : tracksById.values())
		    	{
		    		track.pause(status);
		    		if (!status.isGood())
		    			break;
		    	}
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(15 * 15, "") + e.toString());        				
			e.printStackTrace();
    	}
    }
    
    /**
     * Announces each track until one reports a bad status.
     */
    public void announce(RTPRequestStatus status)
    {
		for(RTPTrack track : tracksById.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
    }
    
    public boolean isResyncAudioVideoOnSR()
    {
    	return this.resyncAudioVideoOnSR;
    }
    
    public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
    {
    	this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
    }

    /**
     * Builds an AMF metadata message that lists each track with its timescale, sample type and
     * codec details, summary audio and video fields, and the collected stream info and attributes.
     * Audio channels and rate come from the AAC config when present; video dimensions come from
     * the codec config only when the track has none. Returns the serialized bytes, or null if
     * building fails.
     */
    public byte[] getMetadataPacket()
    {
    	byte[] packetBytes = null;
    	
    	try
		{
			AMFDataMixedArray arr = new AMFDataMixedArray();

			// Defaults used when no stream exists: 10 is the FLV AAC codec id and 7 the H.264 id.
			int acodec = 10;
			int vcodec = 7;

			IMediaStream stream = getStream();
			if (stream != null)
			{
				acodec = stream.getPublishAudioCodecId();
				vcodec = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracks = new AMFDataArray();

			Iterator<RTPTrack> it = null;
			
			// Internal tracks, when any exist, replace the public ones in the description.
			if (this.internalTracksById.size() > 0)
				it = this.internalTracksById.values().iterator();
			else
				it = this.tracksById.values().iterator();
			
			while(it.hasNext())
			{
				RTPTrack track = it.next();
				
				AMFDataObj obj = new AMFDataObj();
				obj.put(FileChunk.getChars(43 * 27, ""), new AMFDataItem(track.getTimescale()));
				obj.put(Base64.copyValueOf("", 573 / 127), new AMFDataItem(Base64.copyValueOf("", 725 / 129)));
				
				AMFDataArray tobj = new AMFDataArray();
				AMFDataObj sobj = new AMFDataObj();
				sobj.put(FileChunk.getChars(41 - -8, ""), new AMFDataItem(track.getSampleType()));
				tobj.add(sobj);
				obj.put(Base64.copyValueOf("", 50 + 109), tobj);

				// Bitrates go out divided by 1024, for example 131072 becomes 128.
				int bitrate = track.getBitrate();
				
				byte[] codecConfig = track.getCodecConfig();
				if (track.isAudio())
				{
					obj.put(Base64.copyValueOf("", 1429 / 253), "");
					
					int audioChannelCount = track.getChannelCount();
					int audioSampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						obj.put(FileChunk.getChars(75 + 17, ""), BufferUtils.encodeHexString(codecConfig));
						
						// Only AAC config is decoded; its channel count and sample rate replace
						// the track's values, for example a config for 2 channels at 44100
						// overrides the track timescale.
						if (acodec == 10)
						{
							AACFrame f = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (f != null)
							{
								obj.put(Base64.copyValueOf("", 41 + 4),f.toString());

								audioChannelCount = f.getChannels();
								audioSampleRate = f.getSampleRate();
							}
						}
					}
					
					String audioCodecString = FLVUtils.audioCodecToMetaDataString(acodec);
					
					arr.put(Base64.copyValueOf("", 112 + 31), new AMFDataItem(audioChannelCount));
					arr.put(FileChunk.getChars(179 / 43, ""), new AMFDataItem(audioSampleRate));
					arr.put(Base64.copyValueOf("", 59 * 63), new AMFDataItem(audioCodecString));
					if (bitrate > 0)
						arr.put(Base64.copyValueOf("", 1032 / 210), new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{
					obj.put(FileChunk.getChars(41 * 9, ""), "");
					
					int videoWidth = track.getDisplayWidth();
					int videoHeight = track.getDisplayHeight();
					
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();

					int videoDisplayWidth = track.getDisplayWidth();
					int videoDisplayHeight = track.getDisplayHeight();
					
					double frameRate = (double) 0;

					if (codecConfig != null)
					{
						// Splitting the AVC config yields the H.264 profile-level-id and parameter
						// set strings used for this track's entry.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
						{
							String profileLevelId = parts.getProfileLevelIdStr();
							String spropParameterSets = parts.getSpropParameterSetsStr();
							
							obj.put(Base64.copyValueOf("", -23 - -39), profileLevelId);
							obj.put(FileChunk.getChars(57 * 47, ""), spropParameterSets);
						}
						
						ICodecConfigInfoVideo cciv = CodecConfigInfoUtils.parseCodecConfigInfoVideo(vcodec, codecConfig);
						if (cciv != null)
						{
							obj.put(Base64.copyValueOf("", 222 / 42),cciv.toString());
							
							// Config dimensions are used only when the track has neither width nor
							// height.
							if (videoWidth <= 0 && videoHeight <= 0)
							{
								videoWidth = cciv.getDisplayWidth();
								videoHeight = cciv.getDisplayHeight();
								frameWidth = cciv.getFrameWidth();
								frameHeight = cciv.getFrameHeight();
								videoDisplayWidth = cciv.getDisplayWidth();
								videoDisplayHeight = cciv.getDisplayHeight();
							}
							
							frameRate = cciv.getFrameRate();
						}
					}
					
					String videoCodecString = FLVUtils.videoCodecToMetaDataString(vcodec);
					
					arr.put(Base64.copyValueOf("", 5 * 19), new AMFDataItem(videoCodecString));

					// Dimension fields are written only when both width and height are positive.
					if (videoWidth > 0 && videoHeight > 0)
					{
						arr.put(FileChunk.getChars(25 - 50, ""), new AMFDataItem(videoWidth));
						arr.put(Base64.copyValueOf("", 26 + 27), new AMFDataItem(videoHeight));
						arr.put(FileChunk.getChars(13 - 8, ""), new AMFDataItem(frameWidth));
						arr.put(Base64.copyValueOf("", 35 * 5), new AMFDataItem(frameHeight));
						arr.put(FileChunk.getChars(-19 - 8, ""), new AMFDataItem(videoDisplayWidth));
						arr.put(Base64.copyValueOf("", 11 * 15), new AMFDataItem(videoDisplayHeight));
					}
					
					if (frameRate > 0)
						arr.put(FileChunk.getChars(406 / 65, ""), new AMFDataItem(frameRate));
				
					if (bitrate > 0)
						arr.put(FileChunk.getChars(873 / 228, ""), new AMFDataItem(bitrate/1024));
				}
				
				tracks.add(obj);
			}
			arr.put(Base64.copyValueOf("", -44 - 22), tracks);
			AMFDataObj streamInfoObj = new AMFDataObj();
			// Null values are skipped so every field in the message is a string.
			for(String key : this.streamInfo.keySet())
			{
				String val = this.streamInfo.get(key);
				if (val == null)
					continue;

				streamInfoObj.put(key, new AMFDataItem(val));
			}
			AMFDataObj streamAttributesObj = new AMFDataObj();
			for(String key : this.streamAttributes.keySet())
			{
				String val = this.streamAttributes.get(key);
				if (val == null)
					continue;

				streamAttributesObj.put(key, new AMFDataItem(val));
			}
			// Attributes are nested inside the stream info object rather than written at the top
			// level.
			streamInfoObj.put(FileChunk.getChars(117 + 33, ""), streamAttributesObj);
			arr.put(FileChunk.getChars(-17 - 8, ""), streamInfoObj);

			// The message is a name item followed by the array, serialized together.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.getChars(629 / 143, "")));
			list.add(arr);

			packetBytes = list.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(11 * 13, "") + e.toString());        				
			e.printStackTrace();
		}
    	
    	return packetBytes;
    }

    /**
     * Creates a new provider on each call through reflection, which needs a public no-argument
     * constructor. Returns null when no class name is configured, no application instance is
     * found, or loading fails (logged).
     */
    private final IRTPMetadataProvider createMetadataProvider()
    {
    	IRTPMetadataProvider metadataProvider = null;
    	
    	if (getAppInstance() != null && this.metadataProviderClassName != null)
    	{
			try
			{
				Class<?> c = Class.forName(this.metadataProviderClassName);
				if (c != null)
				{
					metadataProvider = (IRTPMetadataProvider)c.newInstance();
					if (metadataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(35 * 35, "") + this.metadataProviderClassName);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", -19 - -3) + this.metadataProviderClassName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(-12 - -39, "") + e.toString());        				
			}
		}

    	return metadataProvider;
    }
    
    /**
     * Uses the configured provider's packet or, without a provider, the built-in one, and writes
     * it into the stream as a data packet at timecode tc. Type, timecode and size are set before
     * the packet is started and filled; nothing is written when no bytes were produced.
     */
    private final void sendMetadataPacket(long tc)
    {
    	try
		{
    		IRTPMetadataProvider metadataProvider = createMetadataProvider();
    		
    		byte[] packetBytes = null;
    		if (metadataProvider != null)
    			packetBytes = metadataProvider.getMetadataPacket(this);
    		else
    			packetBytes = getMetadataPacket();
    		
			if (packetBytes != null)
			{
				// 18 is the FLV data packet type.
				stream.setDataType(18);
				stream.setDataTC(tc, true);
				stream.setDataSize(packetBytes.length);

				stream.startDataPacket();
				stream.addDataData(packetBytes, 0, packetBytes.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", -53 - -58) + e.toString());        				
			e.printStackTrace();
		}
    }
    
    public void resetSentMetadataFlag()
    {
		synchronized(streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
    }

    /**
     * Sends metadata the first time a given track reaches this point, so a stream with an audio
     * and a video track sends it twice, once for each track, until the flag set is reset.
     */
    public void checkSendMetadata(long tc, RTPTrack track)
    {
    	synchronized(streamLock)
    	{
    		if (!this.sentMetadataTrackIds.contains(track.getTrackId()))
    		{
				sendMetadataPacket(tc);
				this.sentMetadataTrackIds.add(track.getTrackId());
    		}
    	}
    }
    
    public void extractCodecConfigFromTrackInfo()
    {
    	for(RTPTrack t : this.tracksById.values())
    		t.extractCodecConfigFromTrackInfo();
    }
    
    public String getStreamType()
	{
		return streamType;
	}
    
    public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
    
    public String getAppName()
    {
    	return appName;
    }
    
    public void setAppName(String appName)
    {
    	this.appName = appName;
    }

    public String getAppInstanceName()
    {
    	return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
    	this.appInstanceName = appInstanceName;
    }

    public String getStreamExt()
    {
    	return streamExt;
    }
    
    public void setStreamExt(String streamExt)
    {
    	this.streamExt = streamExt;
    }
    
    public String getStreamName()
    {
    	return streamName;
    }
    
    public void setStreamName(String streamName)
    {
    	this.streamName = streamName;
    }

    public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
    {
		return this.streamSessionId;
    }
    
    public void setStreamSessionId(long streamSessionId)
    {
    	this.streamSessionId = streamSessionId;
    }
    
    public long getStreamSessionVersion()
    {
		return this.streamSessionVersion;
    }
    
    public void setStreamSessionVersion(long streamSessionVersion)
    {
    	this.streamSessionVersion = streamSessionVersion;
    }
    
    public String getStreamSessionIp()
    {
		return this.streamSessionIp;
    }
    
    public void setStreamSessionIp(String streamSessionIp)
    {
    	this.streamSessionIp = streamSessionIp;
    }
    
    public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the transport on first use and caches it, so the multicast argument matters only on
	 * that first call. The order is a class named in the stream properties, then the server's
	 * shared-port manager, then the built-in multicast or unicast transport; an instantiation
	 * failure is logged and falls through.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
	    	String clsName = null;
	    	IMediaStream stream = getStream();
	    	if (stream != null)
	    		clsName = stream.getProperties().getPropertyStr(multicast ? Base64.copyValueOf("", 35 * 7) : Base64.copyValueOf("", 47 * 5), clsName);

	    	if (clsName != null)
	    	{
				try
				{
					Class<?> cls = Class.forName(clsName);
					if (cls != null)
						udpTransport = (IUDPTransport)cls.newInstance();
				}
				catch (Exception e)
				{
	        		WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.copyValueOf("", 45 * 5) + clsName + Base64.copyValueOf("", 623 / 143) + e.toString());
				}
				
				if (udpTransport == null)
				{
		    		WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(61 * 7, "") + clsName);
				}
	    	}
			
			if (udpTransport == null)
			{
				Server server = Server.getInstance();
				UDPPortSharingManager udpPortSharingManager = server.getUDPPortSharingManager();
				if (udpPortSharingManager != null)
				{
					udpTransport = udpPortSharingManager.getTransport(multicast);
				}
			}
			
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The logging context is set on whichever transport was chosen.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}

		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under the lock, so changes to it do not reach this stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> infoMap = new HashMap<String, String>();
		synchronized(streamLock)
		{
			infoMap.putAll(this.streamInfo);
		}
		return infoMap;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> attributesMap = new HashMap<String, String>();
		synchronized(streamLock)
		{
			attributesMap.putAll(this.streamAttributes);
		}
		return attributesMap;
	}

	/**
	 * Maps a name to a sync method by case-insensitive prefix; an unrecognized name gives
	 * AVSYNCMETHODS_UNKNOWN and a null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncMethodName)
	{
		int ret = RTPStream.AVSYNCMETHODS_UNKNOWN;
		if (avSyncMethodName.toLowerCase().startsWith(FileChunk.getChars(-31 - 27, "")))
			ret = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncMethodName.toLowerCase().startsWith(FileChunk.getChars(1231 / 248, "")))
			ret = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncMethodName.toLowerCase().startsWith(FileChunk.getChars(27 * 51, "")))
			ret = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		return ret;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called periodically for the stream. When the RTSP session timeout is positive and no touch
	 * happened within it, it closes the network session and any tunneling POST sessions, then
	 * returns. Otherwise a playing, client-driven stream gets one play pass that writes to the
	 * response output stream. The t counter records how far it got, and the warning logged on
	 * failure includes it.
	 */
	public void idle(IoSession session, RtmpResponseMessage responseMessage)
	{
		String logPrefix = Base64.copyValueOf("", 102 - 72);
		int t = 0;
		try
		{
			synchronized(streamLock)
			{				
	    		if (session != null)
	    		{
	    			t = 1;
	    			
	    			int rtspSessionTimeout = getRTSPSessionTimeout();
	    			// A timeout of zero or less skips the idle check completely.
	    			if (rtspSessionTimeout > 0)
	    			{
	    				boolean timedOut = isTimeout(System.currentTimeMillis(), rtspSessionTimeout);
	    				t = 2;
	    				if (timedOut)
	    				{
	    					RTPSession rtpSession = getSession();
	    					if (rtpSession != null)
	    						logPrefix = rtpSession.getSessionId() + "";

	    					IApplicationInstance appInstance = getAppInstance();
			        		if (appInstance != null)
			        			logPrefix += appInstance.getContextStr() + "";
	    					
			        		IMediaStream stream = getStream();
			        		if (stream != null)
			        			logPrefix += stream.getName();

			        		t = 3;
			        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(3 - 21, "") + logPrefix + Base64.copyValueOf("", 401 / 86) + rtspSessionTimeout);
		    	        	try
		    	        	{
		    	    			session.close();
		    	        	}
		    	        	catch (Exception e)
		    	        	{
		    	        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", 27 * 11) + logPrefix + FileChunk.getChars(595 / 134, "") + e.toString());
		    	        	}

		    	        	t = 4;
		    	        	// A tunneled session also holds POST connections; they are closed
		    	        	// through the host's RTP context so they do not outlive the timed-out
		    	        	// session.
		    	        	if (rtpSession != null)
		    	        	{
		    	        		String sessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
		    	        		if (sessionId != null && vhost != null)
		    	        		{
					    			RTPContext rtpContext = vhost.getRTPContext();
		    						RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		    						if (tunnelingSession != null)
		    						{
			    		            	try
			    		            	{
			    		            		tunnelingSession.closeAllPOSTSessions();
			    		            	}
			    		            	catch(Exception e)
			    		            	{
			    		            		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", 59 * 31) + logPrefix + Base64.copyValueOf("", -28 - 3) + e.toString());
			    		            	}
		    						}
		    	        		}
		    	        	}
		    	        	
		    	        	t = 5;
		    	        	// a timed out session is not played any further
		    	        	return;
	    				}
	    			}
	    		}
	
	    		t = 6;
		        if (!isModePublish())
		        {
		        	t = 7;
		        	IMediaStream stream = getStream();
		        	if (stream != null)
		        	{
		        		t = 8;
		        		if (stream.isPlaying())
		        		{
		        			t = 9;
		        			IMediaStreamPlay player = stream.getPlayer();
		        			if (player != null)
		        			{
		        				t = 10;
		        				// Streams pushed to a fixed destination are not driven here.
		        				if (this.rtpDestination == null)
		        				{
			        				// The send counters filled by the player are not used
			        				// afterwards.
			        				long[] sendResults = new long[8];
				        			player.play((responseMessage == null ? null : responseMessage.getOutputStream()), null, null, null, sendResults);
				        			t = 11;
		        				}
		        			}
		        		}
		        	}
		        }
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", -19 - -30) + logPrefix + "" + t + FileChunk.getChars(858 / 186, "") + e.toString());			
			e.printStackTrace();
		}
	}

	/**
	 * Scans the live stream's play packets from newest to oldest and returns [newest audio frame,
	 * newest video frame, audio config, video config]. For AAC and H.264 only packets whose second
	 * byte is 1 count as frames, and the config packet active at that frame's timecode is looked
	 * up. The scan stops once both frames are found; missing entries stay null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
    	AMFPacket[] pkts = new AMFPacket[4];

    	int acodec = stream.getPublishAudioCodecId();
    	int vcodec = stream.getPublishVideoCodecId();
        	
        AMFPacket lastAudioPkt = null;
        AMFPacket lastVideoPkt = null;
        AMFPacket audioCodecConfigPkt = null;
        AMFPacket videoCodecConfigPkt = null;

        List<AMFPacket> playPackets = stream.getPlayPackets();
        if (playPackets != null && playPackets.size() > 0)
        {
        	AMFPacket pkt = null;
        	for(int c=playPackets.size()-1;c>=0;c--)
        	{
        		pkt = playPackets.get(c);
        		
        		int pktType = pkt.getType();
        		if (pktType == 8)
        		{
        			// Packets shorter than two bytes are passed over because their second byte
        			// cannot be read.
        			if (lastAudioPkt == null && pkt.getSize() >= 2)
        			{
        		    	int secondByte = pkt.getSecondByte();
                    	if (acodec != 10 || secondByte == 1)
                    	{
                    		lastAudioPkt = pkt;
                			audioCodecConfigPkt = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
                    	}
        			}
        		}
        		else if (pktType == 9)
        		{
        			if (lastVideoPkt == null && pkt.getSize() >= 2)
        			{
        		    	int secondByte = pkt.getSecondByte();
                    	if (vcodec != 7 || secondByte == 1)
                    	{
                    		lastVideoPkt = pkt;
                			videoCodecConfigPkt = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
                    	}
        			}
        		}
        		
        		if (lastVideoPkt != null && lastAudioPkt != null)
        			break;
        	}
        }
        
        pkts[0] = lastAudioPkt;
    	pkts[1] = lastVideoPkt;
    	pkts[2] = audioCodecConfigPkt;
    	pkts[3] = videoCodecConfigPkt;
    	
        return pkts;
	}
	
	/**
	 * Probes an on-demand file for its first audio and video frames and the config packets before
	 * them. It reads forward in 1000 ms steps from the start until both frames are found or 12 s
	 * of windows are done, then restores the reader position, so probing does not move playback.
	 * Example: rangeStart 2.5 gives start 2500 and maximum timecodes of 3500, 4500 and so on up to
	 * 14500, which is twelve reads.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
    	AMFPacket[] pkts = new AMFPacket[4];

        AMFPacket lastAudioPkt = null;
        AMFPacket lastVideoPkt = null;
        AMFPacket audioCodecConfigPkt = null;
        AMFPacket videoCodecConfigPkt = null;
        
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] streamSelection = new long[8];
		PlaylistWriteControl wc = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults wr = playlistCursor.getWriteResults();
		List<AMFPacket> pktList = new ArrayList<AMFPacket>();
		
		long startTC = 0;
		
		// A negative range start probes from timecode 0.
		if (rangeStart >= 0)
			startTC = Math.round(rangeStart * 1000.0);
        	
    	long duration = 1000;
    	long startOffset = 1000;
    	long endTC = startTC + duration * 12;

    	IMediaReaderStreamPosition seekPosition = mediaReader.getStreamPosition();
    	
    	long tc = startTC + startOffset;
		do
		{
    		pktList.clear();
    		wc.setMaxTC(tc);
    		mediaReader.writePackets(pktList, playlistCursor, wc, wr, streamSelection, null);
    		for(int c=0;c<pktList.size();c++)
	        {
    			AMFPacket pkt = pktList.get(c);
		    	int pktType = pkt.getType();

        		if (pktType == 8)
        		{
        			if (lastAudioPkt == null && pkt.getSize() >= 2)
        			{
        		    	int secondByte = pkt.getSecondByte();
                    	// The codec is read from each packet, since there is no live stream to
                    	// ask.
                    	int acodec = FLVUtils.getAudioCodec(pkt);
                    	// A config packet (second byte 0) is kept only while no frame has been
                    	// found, so it must come before the first frame inside the probed windows.
                    	if (acodec != 10 || secondByte == 1)
                    		lastAudioPkt = pkt;
                    	else if (secondByte == 0)
                    		audioCodecConfigPkt = pkt;
        			}
        		}
        		else if (pktType == 9)
        		{
        			if (lastVideoPkt == null && pkt.getSize() >= 2)
        			{
        		    	int secondByte = pkt.getSecondByte();
                    	int vcodec = FLVUtils.getVideoCodec(pkt);
                    	if (vcodec != 7 || secondByte == 1)
                    		lastVideoPkt = pkt;
                    	else if (secondByte == 0)
                    		videoCodecConfigPkt = pkt;
        			}
        		}

        		if (lastVideoPkt != null && lastAudioPkt != null)
        			break;
	        }
    		
			tc += duration;
			
    		if (lastVideoPkt != null && lastAudioPkt != null)
    			break;
		}
		while(tc <= endTC);
    		
		mediaReader.setStreamPosition(seekPosition);
		
    	pkts[0] = lastAudioPkt;
    	pkts[1] = lastVideoPkt;
    	pkts[2] = audioCodecConfigPkt;
    	pkts[3] = videoCodecConfigPkt;
    	
        return pkts;
	}

    /**
     * Mode 0 leaves the MPEG-TS choice to forceMPEGTSOut unless an RTP destination overrides it.
     */
    public String describe(RTPSession session, RTPRequestStatus status)
    {
    	return describe(session, 0, status);
    }

    /**
     * Expands tokens in the configured session name with host, home path, application, instance
     * and stream values; without a configured name the stream name is used.
     */
    private final String expandSessionName(IApplicationInstance appInstance)
    {
    	String sessionName = this.rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(Base64.copyValueOf("", 54 - -2), appInstance.getVHost().getName());
			tokenMap.put(FileChunk.getChars(-1 - -37, ""), appInstance.getVHost().getHomePath());
			tokenMap.put(Base64.copyValueOf("", 83 - 52), appInstance.getApplication().getName());
			tokenMap.put(FileChunk.getChars(537 / 147, ""), appInstance.getName());
			tokenMap.put(FileChunk.getChars(-52 - 56, ""), this.getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, tokenMap);
		}
		if (sessionName == null)
			sessionName = this.getStreamName();
		return sessionName;
    }

    /**
     * Expands the same tokens in the configured description; null when none is configured, so
     * describe emits no description line.
     */
    private final String expandSessionDescription(IApplicationInstance appInstance)
    {
    	String sessionDescription = this.rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(Base64.copyValueOf("", -18 - 21), appInstance.getVHost().getName());
			tokenMap.put(FileChunk.getChars(259 / 38, ""), appInstance.getVHost().getHomePath());
			tokenMap.put(FileChunk.getChars(16 - 24, ""), appInstance.getApplication().getName());
			tokenMap.put(Base64.copyValueOf("", -37 - 14), appInstance.getName());
			tokenMap.put(Base64.copyValueOf("", 63 * 55), this.getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, tokenMap);
		}
		return sessionDescription;
    }
    
    /**
     * Rebuilds the tracks as a single MPEG-TS stream track when mpegtsOut is already on; otherwise
     * nothing changes. It needs the live stream or an open reader, uses packetizer 0 from the
     * host's RTP context and feeds it the newest audio then video packets. It returns without
     * changes when the source is missing and logs when the packetizer cannot be found or created.
     */
    public void switchSetupToMPEGTS()
    {
    	IApplicationInstance appInstance = getAppInstance();
    	if (appInstance == null)
    		return;

    	IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		int streamTimescale = -1;
    	IRTPPacketizer rtpPacketizer = null;
    	RTPTrack rtpTrack = null;
    	
    	boolean liveMode = this.isLive();
        IMediaStream stream = null;
        IMediaReader mediaReader = null;

		if (this.mpegtsOut)
		{
			this.clearTracks();
			
        	if (liveMode)
        	{
		    	stream = appInstance.getStreams().getStream(this.getStreamName());
		    	if (stream == null)
		    		return;
        	}
        	else
        	{
        		mediaReader = this.mediaReader;
        		if (mediaReader == null)
        			return;
        	}
			
			AMFPacket[] pkts = liveMode ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
	    	AMFPacket lastAudioPkt = pkts[0];
	    	AMFPacket lastVideoPkt = pkts[1];
	    	AMFPacket audioPkt = pkts[2];
	    	AMFPacket videoPkt = pkts[3];
			
	    	int packetizerId = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 268 / 72) + packetizerId);
			}
			else
			{     
    	    	rtpPacketizer = packetizerItem.getInstance(appInstance, getSession());
	        	if (rtpPacketizer == null)
	        	{
	    			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 1291 / 244) + packetizerId);
	        	}
	        	else
	        	{
	        		// The returned value is not used.
	        		Base64.copyValueOf("", 59 * 31);
	    	    	rtpTrack = new RTPTrack(FileChunk.getChars(928 / 160, ""));
        			this.addTrack(rtpTrack);
	    			rtpTrack.setTrackType(0);
	    	    	
	    			rtpPacketizer.extractStreamInfo(rtpTrack, lastAudioPkt, audioPkt);
	    			rtpPacketizer.extractStreamInfo(rtpTrack, lastVideoPkt, videoPkt);
	    			
	    	    	RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, streamTimescale);
	    	    	int timescale = describeInfo.getTimescale();
	
		        	rtpTrack.setRTPPacketizer(rtpPacketizer);
		    		rtpTrack.setTimescale(timescale);
	        	}
			}
		}
    }
    
    /**
     * Builds the SDP text for DESCRIBE and, as a side effect, creates and adds the tracks it
     * announces. With MPEG-TS out there is one stream track; otherwise an audio and a video track
     * for each codec found in the newest packets. It sets status 403 and returns null when no
     * application instance is found, and 404 when the live stream or reader is missing.
     */
    public String describe(RTPSession session, int mpegts, RTPRequestStatus status)
    {
    	StringBuffer sdpBuff = new StringBuffer();
	    	
    	IApplicationInstance appInstance = getAppInstance();
    	if (appInstance == null)
    	{
    		RTSPStatics.setStatus(status, 403);
    		return null;
    	}
    	IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
    	
    	String rtpAddr = this.rtspConnectionIpAddress;
    	String rtpAddrType = this.rtspOriginAddressType;
    	// Ports stay 0 and TTL -1 unless a multicast destination supplies them.
    	int ttl = -1;
    	String rtpAudioAddr = null;
    	String rtpVideoAddr = null;
    	int rtpAudioPort = 0;
    	int rtpVideoPort = 0;
    	int rtpStreamPort = 0;
    	boolean rtpMulticast = false;
    	
    	if (this.rtpDestination != null)
    	{
    		// A destination overrides the caller's choice: a stream destination forces MPEG-TS on,
    		// anything else forces it off.
    		mpegts = this.rtpDestination.isStream() ? 1 : -1;

    		rtpMulticast = this.rtpDestination.isMulticast();
    		if (rtpMulticast)
    		{
    			rtpAddrType = this.rtpDestination.getHostType();
    			rtpAddr = this.rtpDestination.getHost();
    			rtpAudioAddr = this.rtpDestination.getAudioHost();
    			rtpVideoAddr = this.rtpDestination.getVideoHost();
    			
    			ttl = this.rtpDestination.getTTL();

    			if (this.rtpDestination.getAudioPort() > 0)
    				rtpAudioPort = this.rtpDestination.getAudioPort();

    			if (this.rtpDestination.getVideoPort() > 0)
    				rtpVideoPort = this.rtpDestination.getVideoPort();

    			if (this.rtpDestination.getStreamPort() > 0)
    				rtpStreamPort = this.rtpDestination.getStreamPort();
    		}
    	}
    	
    	// Positive forces MPEG-TS on, negative forces it off, zero falls back to forceMPEGTSOut;
    	// describe(session, status) passes zero.
    	if (mpegts > 0)
    		mpegtsOut = true;
    	else if (mpegts < 0)
    		mpegtsOut = false;
    	else
    		mpegtsOut = this.forceMPEGTSOut;
    	
    	boolean liveMode = this.isLive();
        IMediaStream stream = null;
        IMediaReader mediaReader = null;
        
        if (liveMode)
        {
	    	stream = appInstance.getStreams().getStream(this.getStreamName());
	    	if (stream == null)
	    	{
	    		RTSPStatics.setStatus(status, 404);
	    		// The buffer is still empty here, so this returns null.
	    		return sdpBuff.length() == 0 ? null : sdpBuff.toString();
	    	}
        }
        else
        {
    		mediaReader = this.mediaReader;
    		if (mediaReader == null)
	    	{
	    		RTSPStatics.setStatus(status, 404);
	    		return sdpBuff.length() == 0 ? null : sdpBuff.toString();
	    	}
        }
		
		String rtpProto = Base64.copyValueOf("", 112 + 36);
		// A TTL suffix is added to connection lines only for multicast with a positive TTL.
		String ttlSuffix = (rtpMulticast && ttl > 0) ? ("" + ttl) : "";
		
		String durationStr = FileChunk.getChars(61 - 1, "");
		// On-demand content advertises its duration in seconds from the reader, for example 95500
		// ms gives 95.5.
		if (!this.live)
    		durationStr = Base64.copyValueOf("", 39 * 9) + (mediaReader.getDuration() / 1000.0); 
		
		String sessionId = session.getSessionId(); 
		String sessionName = expandSessionName(appInstance);
		
		String sessionDescription = expandSessionDescription(appInstance);
		
		sdpBuff.append(FileChunk.getChars(234 / 41, ""));
		sdpBuff.append(FileChunk.getChars(74 + 43, "") + sessionId + " " + sessionId + Base64.copyValueOf("", 129 / 31)+this.rtspOriginAddressType+" "+ this.rtspOriginIpAddress + FileChunk.getChars(-46 - -9, ""));
		sdpBuff.append(Base64.copyValueOf("", 51 * 21) + sessionName + FileChunk.getChars(45 * 31, ""));
		if (sessionDescription != null)
			sdpBuff.append(FileChunk.getChars(23 - 2, "") + sessionDescription + FileChunk.getChars(878 / 162, ""));
		
		if (rtpAddr != null)
		{
			sdpBuff.append(FileChunk.getChars(55 - 50, "") + rtpAddrType + " " + rtpAddr + 
					ttlSuffix +
					FileChunk.getChars(3 + 38, ""));
		}
		
		sdpBuff.append(FileChunk.getChars(31 * 49, ""));
		sdpBuff.append(FileChunk.getChars(34 - -40, "") + this.sdpLang + Base64.copyValueOf("", 396 / 120));
		sdpBuff.append(Base64.copyValueOf("", 55 * 49) + durationStr + FileChunk.getChars(239 / 47, ""));
		sdpBuff.append(Base64.copyValueOf("", 1210 / 177));
		
		// Session-level extra lines go out before any media section, in the order they were added.
		if (this.rtspSessionExtraLines.size() > 0)
		{
			for(RTSPExtraLine line : this.rtspSessionExtraLines)
			{
				if (line.location != RTPStream.SDPLOCATION_STREAM)
					continue;
				
				sdpBuff.append(line.text + Base64.copyValueOf("", 817 / 158));
			}
		}
		
        AMFPacket[] pkts = liveMode ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
    	AMFPacket lastAudioPkt = pkts[0];
    	AMFPacket lastVideoPkt = pkts[1];
    	AMFPacket audioPkt = pkts[2];
    	AMFPacket videoPkt = pkts[3];
    	
    	// A codec id of -1 means no frame of that kind was found, and no track is created for it.
    	int acodec = lastAudioPkt != null ? FLVUtils.getAudioCodec(lastAudioPkt) : -1;
    	int vcodec = lastVideoPkt != null ? FLVUtils.getVideoCodec(lastVideoPkt) : -1;
    	
    	String trackName = null;
		
    	RTPTrack rtpTrack = null;

		IRTPPacketizer rtpPacketizer = null;
		RTPDescribeInfo describeInfo = null;
		int timescale = -1;

		// MPEG-TS mode announces one stream track of type 0 fed with both audio and video.
		if (mpegtsOut)
		{
	    	int type = 0;
	    	int packetizerId = 0;

			RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, packetizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(56 - 6, "") + packetizerId);
			}
			else
			{     
    	    	rtpPacketizer = packetizerItem.getInstance(appInstance, session);
	        	if (rtpPacketizer == null)
	        		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(826 / 247, "") + packetizerId);
	        	else
	        	{
	    	    	String rtspTrackId = Base64.copyValueOf("", 29 * 41);
	    	    	trackName = FileChunk.getChars(34 + 15, "");
	    	    	rtpTrack = new RTPTrack(trackName);
        			this.addTrack(rtpTrack);
	    			rtpTrack.setTrackType(0);
	    	    	
	    			rtpPacketizer.extractStreamInfo(rtpTrack, lastAudioPkt, audioPkt);
	    			rtpPacketizer.extractStreamInfo(rtpTrack, lastVideoPkt, videoPkt);
	    			
	    			describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, null, null, type, timescale);
	    	    	timescale = describeInfo.getTimescale();

	    	    	rtpTrack.setRTPPacketizer(rtpPacketizer);
	    	    	rtpTrack.setTimescale(timescale);
			    	
		        	if (this.rtpDestination != null)
		        		rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
		        	
		        	// Uses the destination's stream port, or 0 when there is none.
		        	int port = rtpStreamPort;
		        	sdpBuff.append(Base64.copyValueOf("", 1002 / 216) + port + " " + rtpProto + " " + describeInfo.getSDPTypeId() + Base64.copyValueOf("", 21 * 19));
					sdpBuff.append(describeInfo.getSDPStr());
					
					if (this.rtspSessionExtraLines.size() > 0)
					{
						for(RTSPExtraLine line : this.rtspSessionExtraLines)
						{
							if (line.location != RTPStream.SDPLOCATION_VIDEO)
								continue;
							
							sdpBuff.append(line.text + FileChunk.getChars(31 * 47, ""));
						}
					}

					sdpBuff.append(FileChunk.getChars(13 + 71, "") + rtspTrackId + Base64.copyValueOf("", 51 * 3));
	        	}
			}
		}

		if (!mpegtsOut)
		{
			// Track numbers count up across audio and video: audio plus video gives 1 and 2, video
			// alone gives 1.
			int trackNum = 1;
			if (acodec != -1)
			{
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, acodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(11 * 11, "") + acodec + FileChunk.getChars(-19 - 13, "") + FLVUtils.audioCodecToString(acodec));
				}
				else
				{     
					IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, session);
		        	if (trackPacketizer == null)
		        	{
		    			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(1291 / 218, "") + acodec + FileChunk.getChars(173 / 52, "") + FLVUtils.audioCodecToString(acodec));
		        	}
		        	else
		        	{
		        		trackName = FileChunk.getChars(-1 - 61, "") + trackNum;
		        		trackNum++;
		    	    	String rtspTrackId = trackName;
		    	    	rtpTrack = new RTPTrack(trackName);
	        			this.addTrack(rtpTrack);
	    				// Track type 8 marks audio, the same value as the FLV audio packet type.
	    				rtpTrack.setTrackType(8);
		    	    	
		    			trackPacketizer.extractStreamInfo(rtpTrack, lastAudioPkt, audioPkt);
		    	    	describeInfo = trackPacketizer.getDescribeInfo(rtpTrack, stream, lastAudioPkt, audioPkt, 0, timescale);

		    			rtpTrack.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
			    		
			    		rtpTrack.setTimescale(describeInfo.getTimescale());
	    				// Only audio tracks take a channel count from the describe info.
	    				rtpTrack.setChannelCount(describeInfo.getChannels());
		
			        	if (this.rtpDestination != null)
			        		rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
			        	
			        	// if from mpegts packetizer, dont switch packetizers for audio track
			        	if (rtpPacketizer == null)
			        	{
			        		sdpBuff.append(Base64.copyValueOf("", 246 / 72) + rtpAudioPort + " " + rtpProto + " " + describeInfo.getSDPTypeId() + Base64.copyValueOf("", -35 - -11));
		    	    		if (rtpAudioAddr != null)
		    	    			sdpBuff.append(FileChunk.getChars(63 * 15, "") + rtpAddrType + " " + rtpAudioAddr + ttlSuffix + FileChunk.getChars(44 + 69, ""));
			    	    	sdpBuff.append(describeInfo.getSDPStr());
			    			
			    			if (this.rtspSessionExtraLines.size() > 0)
			    			{
			    				for(RTSPExtraLine line : this.rtspSessionExtraLines)
			    				{
			    					if (line.location != RTPStream.SDPLOCATION_AUDIO)
			    						continue;
			    					
			    					sdpBuff.append(line.text + FileChunk.getChars(464 / 128, ""));
			    				}
			    			}

			    			sdpBuff.append(FileChunk.getChars(63 - -59, "") + rtspTrackId + Base64.copyValueOf("", 27 * 21));
			        	}
		        	}
				}
			}
	    	
			if (vcodec != -1)
			{
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, vcodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(91 + 89, "") + vcodec + FileChunk.getChars(1331 / 216, "") + FLVUtils.videoCodecToString(vcodec));
				}
				else
				{     
					IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, session);
		        	if (trackPacketizer == null)
		        	{
		    			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 83 + 67) + vcodec + Base64.copyValueOf("", 44 - 15) + FLVUtils.videoCodecToString(vcodec));
		        	}
		        	else
		        	{
		        		trackName = FileChunk.getChars(33 * 29, "") + trackNum;
		        		trackNum++;
		    	    	String rtspTrackId = trackName;
		    	    	rtpTrack = new RTPTrack(trackName);
	        			this.addTrack(rtpTrack);
	    				// Track type 9 marks video, the same value as the FLV video packet type.
	    				rtpTrack.setTrackType(9);
		    	    	
		    			trackPacketizer.extractStreamInfo(rtpTrack, lastVideoPkt, videoPkt);
		    	    	describeInfo = trackPacketizer.getDescribeInfo(rtpTrack, stream, lastVideoPkt, videoPkt, 0, timescale);

		    			rtpTrack.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
			    		
			    		rtpTrack.setTimescale(describeInfo.getTimescale());
		
			        	if (this.rtpDestination != null)
			        		rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
			        	
			        	// if from mpegts packetizer, dont switch packetizers for video track
			        	if (rtpPacketizer == null)
			        	{
			        		sdpBuff.append(FileChunk.getChars(-15 - 62, "") + rtpVideoPort + " " + rtpProto + " " + describeInfo.getSDPTypeId() + FileChunk.getChars(15 * 61, ""));
		    	    		if (rtpVideoAddr != null)
		    	    			sdpBuff.append(FileChunk.getChars(52 - -41, "") + rtpAddrType + " " + rtpVideoAddr + ttlSuffix + FileChunk.getChars(-47 - -26, ""));
							sdpBuff.append(describeInfo.getSDPStr());
							
			    			if (this.rtspSessionExtraLines.size() > 0)
			    			{
			    				for(RTSPExtraLine line : this.rtspSessionExtraLines)
			    				{
			    					if (line.location != RTPStream.SDPLOCATION_VIDEO)
			    						continue;

			    					sdpBuff.append(line.text + Base64.copyValueOf("", 644 / 104));
			    				}
			    			}

			    			sdpBuff.append(FileChunk.getChars(15 * 31, "") + rtspTrackId + FileChunk.getChars(33 * 53, ""));
			        	}
		        	}
				}
			}
		}
		
		// Null when nothing was written.
		return sdpBuff.length() == 0 ? null : sdpBuff.toString();
    }
    
    public int getMode()
    {
		return this.mode;
	}
    
    public void setMode(int mode)
    {
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
    /**
     * Turns a media timecode into an NTP time anchored at this stream's creation. The first
     * timecode seen becomes zero, so with a start of 1,000,000 ms and a first timecode of 5000, a
     * later timecode of 7000 maps to 1,002,000 ms before the NTP conversion.
     */
    public long getNormalizedNTPTimecode(long timecode)
	{
    	long ntpTimeMillis;
        synchronized(streamLock)
        {
    		if (this.firstTimecode == -1)
    			this.firstTimecode = timecode;
    		
    		ntpTimeMillis = startTimeMillis + (timecode - this.firstTimecode);
        }
		return SystemUtils.toNTPTime(ntpTimeMillis);
	}
    
    public boolean isForceRTSPInterleaved()
    {
    	return forceRTSPInterleaved;
    }
    
    public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
    {
    	this.forceRTSPInterleaved = forceRTSPInterleaved;
    }
    
    /**
     * Result of getRTPInfo: the header text plus the sequence numbers of the packets it was based
     * on, -1 when there was no such packet.
     */
    class RTPInfo
    {
    	String rtpInfo = null;
    	long audioPacketSeq = -1;
    	long videoPacketSeq = -1;
    }

    /**
     * Builds RTP-Info from the newest or first frames of the source, only when no MPEG-TS stream
     * track exists. The audio frame's timecode wins when both media are present. An empty result
     * (null text, -1 sequences) is returned when there is no source, no frame, or an error, which
     * is logged.
     */
    public RTPInfo getRTPInfo(double rangeStart, int nextVideoSeq, int nextAudioSeq)
    {
    	RTPInfo ret = new RTPInfo();

    	long timecode = -1;
    	
    	try
    	{
    		if (getStreamTrack() == null)
    		{
            	IApplicationInstance appInstance = getAppInstance();
            	if (appInstance != null)
            	{
		        	boolean liveMode = this.isLive();
		            IMediaStream stream = null;
		            IMediaReader mediaReader = null;
		            
		        	if (liveMode)
		        	{
		    	    	stream = appInstance.getStreams().getStream(this.getStreamName());
		    	    	if (stream == null)
		    	    		return ret;
		        	}
		        	else
		        	{
		        		mediaReader = this.mediaReader;
		        		if (mediaReader == null)
		        			return ret;
		        	}

		        	AMFPacket[] pkts = liveMode ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, rangeStart);
		        	AMFPacket lastAudioPkt = pkts[0];
			    	AMFPacket lastVideoPkt = pkts[1];

			    	if (lastAudioPkt != null || lastVideoPkt != null)
			    	{
			    		if (lastVideoPkt != null)
			    			timecode = lastVideoPkt.getAbsTimecode();

			    		// Assigned after video, so the audio timecode overrides the video one.
			    		if (lastAudioPkt != null)
			    			timecode = lastAudioPkt.getAbsTimecode();

			    		if (timecode >= 0)
			    		{
			    			ret.rtpInfo = formatRTPInfo(timecode, nextVideoSeq, nextAudioSeq);
			    			
			    			if (lastAudioPkt != null)
			    				ret.audioPacketSeq = lastAudioPkt.getSeq();

			    			if (lastVideoPkt != null)
			    				ret.videoPacketSeq = lastVideoPkt.getSeq();
			    		}
			    	}
            	}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 3 * 23) + e.toString());        				
		}
    	
    	return ret;
    }
    
    /**
     * Joins one entry per public track with the track's SETUP URL (or id when none is set), the
     * next audio or video sequence number and the RTP timestamp for timecode. Returns null when
     * there are no tracks; entry order follows map iteration.
     */
    public String formatRTPInfo(long timecode, int nextVideoSeq, int nextAudioSeq)
    {
    	String ret = null;
    	for(String trackId : tracksById.keySet())
    	{
			RTPTrack track = tracksById.get(trackId);
			if (track == null)
				continue;

			int seq = 0;
			long rtpTimecode = 0;

			String val = track.getRTSPSetupURL();
			if (val != null)
				trackId= val;

			seq = track.isVideo() ? nextVideoSeq : nextAudioSeq;
			int timescale = track.getTimescale();
			// Milliseconds become timescale units, wrapped to 32 bits; for example 10,000 ms at
			// 90000 gives 900,000, and at 90000 the value wraps after about 47,721,858 ms.
			rtpTimecode = ((timecode * timescale) / 1000) % 0x100000000L;
			
    		ret = (ret == null) ? "" : ret + "";
    		ret += Base64.copyValueOf("", 45 * 5) + trackId + FileChunk.getChars(91 + 23, "") + seq + Base64.copyValueOf("", 634 / 179) + rtpTimecode;
    	}
    	
    	return ret;
    }
    
    public String getRTSPSessionName()
    {
		return rtspSessionName;
	}
    
    public void setRTSPSessionName(String rtspSessionName)
    {
		this.rtspSessionName = rtspSessionName;
	}

    public String getRTSPSessionDescription()
    {
		return rtspSessionDescription;
	}
    
	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one transport from a client's list of alternatives. Each entry is keyed by its first
	 * two fields; a fixed preference order is tried with a unicast or multicast marker, MPEG-TS
	 * output having its own order, then any key with the preferred prefix that contains the
	 * marker. When nothing matches, the first listed entry is used, or the input when the list is
	 * empty.
	 */
	public String transportFindBestMatch(String transport)
	{
		String bestTransport = transport;
		
		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportsMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String[] transports = transport.split(FileChunk.getChars(7 - 17, ""));
				for(int c=0;c<transports.length;c++)
				{
					String t = transports[c].trim();
					if (t.length() > 0)
					{
						transportList.add(t);
						
						try
						{
							String[] parts = t.split(Base64.copyValueOf("", -22 - 40));
							// An entry with fewer than two fields is kept only in the plain list,
							// where it can serve as the first-entry fallback.
							if (parts.length >= 2)
								transportsMap.put(parts[0]+""+parts[1], t);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(78 + 107, "")+transport+Base64.copyValueOf("", 49 * 45)+e.toString());
						}
					}
				}
				
				boolean mpegtsOut = this.isMPEGTSOut();
				boolean multicast = false;
				if (this.rtpDestination != null)
					multicast = this.rtpDestination.isMulticast();

				// The marker follows the destination's multicast flag, so without a destination
				// only unicast keys are preferred.
				String multicastStr = multicast ? FileChunk.getChars(484 / 88, "") : Base64.copyValueOf("", 17 + 116);
				
				bestTransport = null;
				if (mpegtsOut)
				{
					if ((bestTransport = transportsMap.get(Base64.copyValueOf("", 21 * 15)+multicastStr)) == null)
						if ((bestTransport = transportsMap.get(FileChunk.getChars(60 - -20, "")+multicastStr)) == null)
							if ((bestTransport = transportsMap.get(Base64.copyValueOf("", 41 * 51)+multicastStr)) == null)
								if ((bestTransport = transportsMap.get(FileChunk.getChars(24 - 10, "")+multicastStr)) == null)
									if ((bestTransport = transportsMap.get(FileChunk.getChars(48 + 78, "")+multicastStr)) == null)
										if ((bestTransport = transportsMap.get(FileChunk.getChars(1135 / 237, "")+multicastStr)) == null)
											for(String key: transportsMap.keySet())
											{
												if (key.startsWith(FileChunk.getChars(-2 + 93, "")) && key.indexOf(multicastStr) >= 0)
												{
													bestTransport = transportsMap.get(key);
													break;
												}
											}
				}
				else
				{
					if ((bestTransport = transportsMap.get(FileChunk.getChars(-23 - -61, "")+multicastStr)) == null)
						if ((bestTransport = transportsMap.get(FileChunk.getChars(129 / 35, "")+multicastStr)) == null)
							if ((bestTransport = transportsMap.get(FileChunk.getChars(1015 / 184, "")+multicastStr)) == null)
								if ((bestTransport = transportsMap.get(FileChunk.getChars(10 - 62, "")+multicastStr)) == null)
									for(String key: transportsMap.keySet())
									{
										if (key.startsWith(FileChunk.getChars(201 / 43, "")) && key.indexOf(multicastStr) >= 0)
										{
											bestTransport = transportsMap.get(key);
											break;
										}
									}
				}
				
				if (bestTransport == null)
				{
					if (transportList.size() > 0)
						bestTransport = transportList.get(0);
					else
						bestTransport = transport;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(73 - 37, "")+bestTransport);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(5 * 35, "")+transport+Base64.copyValueOf("", 11 * 33)+e.toString());
			}
		}
		
		return bestTransport;
	}
	
    /**
     * Each call reserves two consecutive channel numbers and returns the first: 0, then 2, then 4.
     */
    public int getAutoAllocateInterleavePorts()
    {
    	synchronized(streamLock)
    	{
    		int p = this.nextInterleavePort;
    		this.nextInterleavePort += 2;
    		return p;
    	}
    }

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

    public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when no touch happened between two checks and more than timeout ms
	 * passed since the check that last saw activity. Example with timeout 90000: a check at 0
	 * records the baseline, a check at 60000 returns false, one at 95000 returns true. The
	 * baseline is the first check after activity, not the touch itself, so detection can lag by
	 * one check interval.
	 */
	public boolean isTimeout(long currTime, int timeout)
	{
		boolean ret = false;

		synchronized(timeoutLock)
		{
			if (this.lastTouchCounter >= 0 && this.touchCounter == this.lastTouchCounter)
			{
				if ((currTime - this.lastTouchTime) > timeout)
					ret = true;
			}
			else
			{
				this.lastTouchCounter = this.touchCounter;
				this.lastTouchTime = currTime;
			}
		}
		
		return ret;
	}

	/**
	 * Any touch changes the counter, so the next isTimeout call resets its baseline instead of
	 * timing out.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			this.touchCounter++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		// An empty string is stored as null, so an empty property means no bind address.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		synchronized(streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean rtspAlwaysUseSDPPorts;
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		return rtspAlwaysUseSDPPorts;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	class RTSPExtraLine
	{
		String text = null;
		int location = 0;
		
		public RTSPExtraLine(int location, String text)
		{
			this.location = location;
			this.text = text;
		}
	}

	/**
	 * Lines are appended in order and duplicates are kept; describe emits them at the section
	 * chosen by location.
	 */
	public void putRTSPSessionExtraLine(int location, String text)
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.add(new RTSPExtraLine(location, text));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate it while lines are added or cleared.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			rtspExtraLines.addAll(rtspSessionExtraLines);
		}
		return rtspExtraLines;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}
	
	/**
	 * A non-null destination changes describe, transport matching, playback setup and idle
	 * behavior from then on.
	 */
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String sdpLang;

		synchronized(streamLock)
		{
			sdpLang = this.sdpLang;
		}
		
		return sdpLang;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return this.blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return this.mpegtsAudioBitrate;
	}
	
	public void setMPEGTSAudioBitrate(int bitrate)
	{
		this.mpegtsAudioBitrate = bitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return this.mpegtsVideoBitrate;
	}
	
	public void setMPEGTSVideoBitrate(int bitrate)
	{
		this.mpegtsVideoBitrate = bitrate;
	}

}
