/*
 * Abstract base for a per-stream DVR store. It checks incoming groups of audio, video and data
 * chunks, maps their packet timecodes onto a continuous DVR timeline, writes each chunk as a file
 * artifact and hands the new manifest entries to the stream manager in one bulk call. init() must
 * run before anything else: it merges properties, then calls the hooks that set up storage,
 * caching, conversion, purging and the manifest, and last seeds the time mapper from the
 * manifest's latest DVR time. The recording flags (canRecord, isRecording, isRecordingPaused) gate
 * both store methods, and each state change is reported to the manager as a snapshot. Reads find a
 * manifest entry by exact time, nearby time or index, then try the memory cache, the subclass
 * store, an optional media cache and the repeater origins in that order. Storing, reading and
 * purging synchronize on the store instance, while the listener list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, the purge controller, manifest creation, reading chunks
 * back from their own store and removing purged artifacts; the shared logic here drives those
 * hooks.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	//flags for logging various events
	private boolean logStateChanges = false;
	/**
	 * Read in initProperties; when true, the lookup methods log their results and retrieveChunk
	 * logs which source supplied each chunk.
	 */
	private boolean logRetrievals = false;
	/**
	 * When true, retrieveChunk logs a warning when no source returns the chunk, followed by the
	 * first and last manifest entries of that content type.
	 */
	private boolean logFailedRetrievals = false;
	
	/**
	 * Turns packet holders into chunk objects; created in initPacketConverter, and while it is
	 * null no chunk or metadata can be stored.
	 */
	protected IDvrPacketConverter packetConverter;
		
	/**
	 * Maps packet timecodes to DVR time; built at the end of init from the manifest's next DVR
	 * time and given a new mapping by storeChunks whenever a timecode gap is detected.
	 */
	private DvrTimeMapper timeMapper;
	/**
	 * Set by the subclass in initPurgeController; if it stays null, changeCurrentTime does
	 * nothing.
	 */
	protected IDvrPurgeController purgeController;
	
	/**
	 * Largest allowed gap, in packet timecode units, between audio and video start timecodes and
	 * between audio and video durations before a group is rejected; for data drift it only raises
	 * a warning.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound on one audio or video chunk duration; a larger duration makes storeChunks reject
	 * the whole group.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	
	// flags to log invalid chunks
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Cap on invalid groups logged in detail; storeChunks also logs when this is 0, so 0 means no
	 * cap.
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Count of invalid groups logged so far; it is only ever incremented, so detailed logging
	 * stops for good once the cap is reached.
	 */
	protected int numInvalidChunksLogged = 0;
	
	// flags to log valid chunks 
	protected boolean logValidChunkDetails = false;
	/**
	 * The same cap rule, with 0 meaning no cap, applied to valid groups.
	 */
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	
	/**
	 * A gap between the expected and the actual start timecode larger than this makes storeChunks
	 * write a new time map entry.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * A gap larger than this also makes storeChunks call the manager's notifyTimeReset; with both
	 * values at 200, every gap that gets a new mapping is also notified.
	 */
	protected int packetDeltaToNotify = 200;
	/**
	 * Only read from properties here; the base stopIfMaximumRecordingReached does not use it, so
	 * any enforcement is left to subclasses.
	 */
	protected long maxRecordingLengthSeconds = 108000;
	
	/**
	 * Optional hook, created only when its class-name property is non-empty; when present, its
	 * return value replaces the UTC base time chosen in determineUtcTimes.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
		/**
		 * Values placed here before init take precedence over the manager's properties when
		 * initProperties merges the two.
		 */
		protected WMSProperties properties = new WMSProperties(); // default empty properties
	protected String streamName;
	/**
	 * Created by the subclass in createManifest; setCanRecord, setCanPlay, setHasEncryption,
	 * storeChunks, getClosestStartTime and addManifestEntries use it without a null check, so they
	 * need init to have run.
	 */
	protected IDvrManifest manifest;
	
	// in seconds
	protected int chunkGroupingSeconds = 600;
	
	//when this is specified, a class is used 
	protected String chunkMemoryCacheClass = Base64.copyValueOf("", 101);
	protected String purgeControlClass = Base64.copyValueOf("", 741);
	
	/**
	 * Built in init with chunkGroupingSeconds; createChunkArtifact asks it which container a DVR
	 * time belongs to.
	 */
	protected DvrArtifactChunker chunker;
	
	/**
	 * Set by initializeStorageSystem; createChunkArtifact uses it for every container and file
	 * operation.
	 */
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Read from properties in initProperties; an empty string when the property is unset.
	 */
	protected String manifestPersisterClass;
	
	/**
	 * canRecord and canPlay start true, so a new store can record without any configuration, while
	 * encryption starts off.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	/**
	 * Only meaningful while recording; stopRecording clears it together with isRecording.
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	/**
	 * Set together with isRecording in startRecording and cleared in stopRecording.
	 */
	protected boolean isLive = false;
	/**
	 * Reported by isLoaded and toString; this class only reads it.
	 */
	protected boolean isManifestLoaded = false;
	
	/**
	 * Prefix for log messages: the manager's context string followed by the stream name, built at
	 * the start of init.
	 */
	protected String contextString = "";
	
	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate over a copy.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * Timecode at which the next video chunk should start, i.e. the last video chunk's start plus
	 * its duration; -1 until the first video chunk, which forces a new time map entry.
	 */
	protected long vNextExpectedPacketTime = -1;
	/**
	 * Same meaning for audio, with -1 again forcing a new mapping on the first audio chunk.
	 */
	protected long aNextExpectedPacketTime = -1;
	/**
	 * Created in initChunkCaching from chunkMemoryCacheClass; when null, chunks are neither added
	 * to memory nor read from it.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin URL used to find repeater and media cache sources; taken from the DVR application
	 * context, or from the application instance when the context value is null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	
	/**
	 * Each flag limits its warning to once per store instance; after the first failed lookup,
	 * later failures from that source stay silent.
	 */
	private boolean repeaterNotFoundWarned = false;
	private boolean mediaCacheNotFoundWarned = false;
	
	/**
	 * When true and audio is present, determineUtcTimes takes the audio chunk as the UTC base;
	 * otherwise it uses video.
	 */
	private boolean videoTimecodeBase = true;
	/**
	 * When true, the UTC time of the holder's first packet replaces the holder's own UTC timecode
	 * as the base.
	 */
	private boolean useFirstPacketUtc = false;
	
	/**
	 * Turns on the media cache step of retrieveChunk; off unless a property sets it.
	 */
	private boolean mediaCacheEnabled = false;
	/**
	 * Reader implementation passed to RandomAccessReaderFactory in retrieveChunkFromMediaCache;
	 * the property value replaces this default.
	 */
	private String readerClass = Base64.copyValueOf("", 6);
	 
	/**
	 * The three name strings are returned by their getters; initProperties replaces each with a
	 * prefix plus an 8-character random string when its uniqueness property is on.
	 */
	String cupertinoMediaName = FileChunk.getChars(3, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	/**
	 * Starts from the manager's storage window and can be overridden by a property in
	 * initProperties; 0 until init runs.
	 */
	protected int dvrWindowSeconds = 0;

	/**
	 * Only stores the two references; the store is not usable until init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager DVRManager, String streamName)
	{
		this.dvrManager = DVRManager;
		this.streamName = streamName;
	}

	/**
	 * Must be called once before any chunk is stored or read.
	 */
	public void init()
	{
		// Holding the store lock for the whole setup keeps storeChunks and the readers, which take
		// the same lock, from seeing a half-built store.
		synchronized(this)
		{
			// The context string is built first so that every log line written by the steps below
			// carries it.
			this.contextString = dvrManager.getContextStr() + "" + streamName;
			logStateChange(FileChunk.getChars(4, ""));
			
			// Properties come first because later steps read values set here, such as the cache
			// class and chunkGroupingSeconds.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			// The chunker depends on chunkGroupingSeconds, which initProperties has just read.
			chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
			// The manifest has to exist before the time mapper is built, so that recording
			// continues after the latest DVR time already stored.
			createManifest();
			
			// For example, if manifest channels 8 and 9 end at 5000 and 4980, the mapper starts at
			// 5000; with no manifest it starts at 0.
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			//create a mapper of the packet time to the current truth
			this.timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);

		}
	}
	
	// called from init()
	protected abstract void initializeStorageSystem();
	
	protected abstract void initPurgeController();

	/**
	 * Subclasses may override this to supply another converter; if it leaves the field null, every
	 * store call fails.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	/**
	 * The factory receives chunkMemoryCacheClass after initProperties has replaced it with its
	 * property value.
	 */
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * Merges the properties, reads each tunable with its default, resolves the repeater origin,
	 * builds the optional UTC delegate and the name suffixes, then logs the resulting settings.
	 */
	protected void initProperties()
	{
		DvrApplicationContext dvrAppContext = resolveApplicationContext();

		// initialize our local copies.  we want to cache all properties
		WMSProperties defaultProperties = new WMSProperties();
		// Saves the current properties aside, replaces them with the manager's and lays the saved
		// copy back on top, so values set before init win; if this store holds a key as 1 and the
		// manager holds it as 2, the result is 1.
		defaultProperties.putAll(properties);
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(defaultProperties);
		
		
		// check if defined in the stream config
		this.chunkGroupingSeconds = properties.getPropertyInt(FileChunk.getChars(1947, ""), 600);
		this.allowableAVPacketDelta = properties.getPropertyInt(FileChunk.getChars(145, ""), 2000);
		this.allowableMaximumChunkDuration = properties.getPropertyInt(Base64.copyValueOf("", 20), 120000);
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.getChars(26, ""), 200);
		this.packetDeltaToNotify = properties.getPropertyInt(FileChunk.getChars(3, ""), 200);	
		this.maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.getChars(4, ""), 10);
		this.logInvalidChunkDetails = properties.getPropertyBoolean(FileChunk.getChars(495, ""), logInvalidChunkDetails);
		
		// Optional pattern: when set, detailed invalid-chunk logging stays on only if the stream
		// base name equals the pattern or matches it as a regular expression.
		String logIvdUrisPattern = properties.getPropertyStr(Base64.copyValueOf("", 58), null);

		if (logInvalidChunkDetails && !StringUtils.isEmpty(logIvdUrisPattern))
		{
			logInvalidChunkDetails = streamNameMatches(this.dvrManager.getStreamBaseName(), logIvdUrisPattern);
		}
		
		// Valid-chunk logging follows the same on-flag plus optional-pattern rule as invalid-chunk
		// logging.
		this.maxValidChunksLogged = properties.getPropertyInt(Base64.copyValueOf("", 1421), 10);
		this.logValidChunkDetails = properties.getPropertyBoolean(Base64.copyValueOf("", 4), logValidChunkDetails);
				
		String logVdUrisPattern = properties.getPropertyStr(Base64.copyValueOf("", 54), null);
		
		if (logValidChunkDetails && !StringUtils.isEmpty(logVdUrisPattern))						
		{
			logValidChunkDetails = streamNameMatches(this.dvrManager.getStreamBaseName(), logVdUrisPattern);
		}							

		// resolveApplicationContext supplies an empty context when there is no application
		// instance, so this read has a context object to work with.
		this.repeaterChunkOriginUrl = dvrAppContext.getRepeaterChunkOriginUrl();
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		// An unset property yields an empty string, which replaces the field's earlier default.
		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.getChars(5, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(Base64.copyValueOf("", 22), "");
		
		this.videoTimecodeBase = properties.getPropertyBoolean(Base64.copyValueOf("", 477), this.videoTimecodeBase);
		this.useFirstPacketUtc = properties.getPropertyBoolean(FileChunk.getChars(5, ""), this.useFirstPacketUtc);
		
		// No delegate is created when the class name is empty, which leaves utcDelegate null.
		String dvrChunkUTCDelegateClass = properties.getPropertyStr(FileChunk.getChars(86, ""), "");
		if (!StringUtils.isEmpty(dvrChunkUTCDelegateClass))
		{
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, dvrChunkUTCDelegateClass);
		}
		
		this.mediaCacheEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", 66), this.mediaCacheEnabled);
		this.readerClass = properties.getPropertyStr(Base64.copyValueOf("", 5), readerClass);

		this.logStateChanges = properties.getPropertyBoolean(Base64.copyValueOf("", 5), logStateChanges);
		this.logRetrievals = properties.getPropertyBoolean(FileChunk.getChars(1247, ""), logRetrievals);
		this.logFailedRetrievals = properties.getPropertyBoolean(FileChunk.getChars(6, ""), logFailedRetrievals);
		
		// The manager's window is read first and becomes the default for the property read on the
		// next line.
		this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();

		this.dvrWindowSeconds = properties.getPropertyInt(FileChunk.getChars(729, ""), this.dvrWindowSeconds);
		this.maxRecordingLengthSeconds = properties.getPropertyLong(FileChunk.getChars(-65, ""), this.maxRecordingLengthSeconds);

		// Two properties control each suffix: the second is read with the first as its default, so
		// it wins when present; a first value of true with the second missing gives true, while a
		// second value of false gives false.
		boolean enforceStreamNameUniqueness = properties.getPropertyBoolean(Base64.copyValueOf("", 48), false);
		//check against the property that used to control the unique suffix for cupertino
		enforceStreamNameUniqueness = properties.getPropertyBoolean(FileChunk.getChars(132, ""), enforceStreamNameUniqueness);
		
		if (enforceStreamNameUniqueness)
		{
			// A fixed prefix plus 8 random characters, so each store instance gets its own name.
			this.cupertinoMediaName = FileChunk.getChars(1363, "") + HTTPStreamerUtils.getRandomString(8);
		}
		
		
		// The same two-property rule applies to the second suffix.
		boolean enforceSmoothStreamNameUniqueness = properties.getPropertyBoolean(FileChunk.getChars(3, ""), false);
		//check against the property that used to control the Smooth unique suffix
		enforceSmoothStreamNameUniqueness = properties.getPropertyBoolean(FileChunk.getChars(101, ""), enforceSmoothStreamNameUniqueness);

		if (enforceSmoothStreamNameUniqueness)
		{
			this.smoothRandomString = Base64.copyValueOf("", 1325) + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// The same two-property rule applies to the third suffix.
		boolean enforceSanJoseStreamNameUniqueness = properties.getPropertyBoolean(Base64.copyValueOf("", 6), false);
		//check against the property
		enforceSanJoseStreamNameUniqueness = properties.getPropertyBoolean(Base64.copyValueOf("", 3), enforceSanJoseStreamNameUniqueness);
		
		if (enforceSanJoseStreamNameUniqueness)
		{
			this.sanJoseRandomString = Base64.copyValueOf("", 232) + HTTPStreamerUtils.getRandomString(8);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (this.repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.copyValueOf("", 6), FileChunk.getChars(3, ""), getContextStr(), this.repeaterChunkOriginUrl));

		// The settings summary is only built when info logging is enabled, so the formatting work
		// is skipped otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> strs = new ArrayList<String>();
			strs.add(String.format(Base64.copyValueOf("", 33), Base64.copyValueOf("", 6), chunkGroupingSeconds));
			strs.add(String.format(FileChunk.getChars(-69, ""), Base64.copyValueOf("", 84), allowableAVPacketDelta));
			strs.add(String.format(Base64.copyValueOf("", 4), Base64.copyValueOf("", 4), packetDeltaToTriggerTimeReset));
			strs.add(String.format(FileChunk.getChars(3, ""), FileChunk.getChars(173, ""), packetDeltaToNotify));
			if (enforceStreamNameUniqueness)
				strs.add(String.format(FileChunk.getChars(16, ""), this.cupertinoMediaName));
			
			if (enforceSmoothStreamNameUniqueness)
				strs.add(String.format(Base64.copyValueOf("", 2109), this.smoothRandomString));
			
			if (enforceSanJoseStreamNameUniqueness)
				strs.add(String.format(Base64.copyValueOf("", 6), this.sanJoseRandomString));
			logger.info(String.format(Base64.copyValueOf("", 6), Base64.copyValueOf("", 55), getContextStr(), strs));
		}
		
	}
	
	/**
	 * Returns true for an empty pattern, an exact match or a regular-expression match, and false
	 * when the pattern is not a valid expression. String.matches needs the whole name to match, so
	 * "cam" does not match "cam1" but "cam.*" does.
	 */
	private final boolean streamNameMatches(String streamName, String matchStr)
	{
		// if no pattern, default in enabled 
		if (StringUtils.isEmpty(matchStr))
			return true;
		
		// check name compare
		if (matchStr.equals(streamName))
			return true;
		
		// check for regex match 
		try
		{
			if (streamName.matches(matchStr))
				return true;
		}
		catch (Exception ex)
		{
			return false;
		}
		
		return false;
	}

	/**
	 * Returns a context built with null, rather than null itself, when there is no application
	 * instance.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance appInst = getAppInstance();
		if (appInst == null)
			return new DvrApplicationContext(null);
			
		return appInst.getDvrApplicationContext();
	}

	/**
	 * The base class has nothing to release.
	 */
	public void shutdown()
	{
	}
	
	/**
	 * Returns the larger of the DVR times of manifest channels 8 and 9, counting a missing channel
	 * or a missing manifest as 0; for example 4980 and 5000 give 5000, which becomes the DVR start
	 * of the next time map segment.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		//set the time from times in manifest.
		long biggestNext = 0;
		
		//get the biggest from audio and video and that is when we start next
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		
		if (this.manifest != null)
		{
			DvrChannelManifest manifestAudioChannel = this.manifest.getManifestChannel(8);
			if (manifestAudioChannel != null)
				audioDvrTime = manifestAudioChannel.getDvrTime();
			
			DvrChannelManifest manifestVideoChannel = this.manifest.getManifestChannel(9);
			if (manifestVideoChannel != null)
				videoDvrTime = manifestVideoChannel.getDvrTime();
		}
		
		biggestNext = videoDvrTime;
		if (audioDvrTime > videoDvrTime)
			biggestNext = audioDvrTime;
		
		return biggestNext;
	}
	
	abstract public void createManifest();
	
	/**
	 * Removes every match of the pattern from the name using String.replaceAll.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.copyValueOf("", 76), "");
	}
	
	/**
	 * These four queries return false before a manifest exists instead of failing.
	 */
	public boolean hasVideo()
	{
		if (this.manifest != null)
			return this.manifest.hasVideo();
		
		return false;
	}
	
	public boolean hasAudio()
	{
		if (this.manifest != null)
			return this.manifest.hasAudio();
		
		return false;
	}
	
	public boolean hasData()
	{
		if (this.manifest != null)
			return this.manifest.hasData();
		
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (this.manifest != null)
			return this.manifest.hasOnMetadata();
		
		return false;
	}

	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * The change is refused while recording, so permission cannot be withdrawn from a recording in
	 * progress; the state is logged either way.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(231, ""), Base64.copyValueOf("", 63), this.getContextStr()));
		
		logStateChange(Base64.copyValueOf("", 166));
	}

	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * Refreshes the manifest so it reflects the new flag; this needs createManifest to have run.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logStateChange(FileChunk.getChars(5, ""));
	}

	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	/**
	 * Like setCanPlay, this refreshes the manifest and so needs it to exist.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		
		logStateChange(FileChunk.getChars(-83, ""));
	}

	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	public boolean isRecording()
	{
		return this.isRecording;
	}

	public boolean isLive()
	{
		return this.isLive;
	}
	
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}

	/**
	 * Starts only when recording is allowed and not already running, and also marks the store
	 * live; returns true only when the state actually changed, and notifyStateChange tells the
	 * manager.
	 */
	public boolean startRecording()
	{
		boolean set = false;
		if (canRecord() && !isRecording())
		{
			this.isRecording = true;
			this.isLive = true;
			
			notifyStateChange();
			set = true;
		}
		else if (!canRecord())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(15, ""), Base64.copyValueOf("", 4), this.getContextStr()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 68), Base64.copyValueOf("", 85), this.getContextStr()));
			
		logStateChange(FileChunk.getChars(371, ""));
		return set;
	}

	/**
	 * Sends a snapshot of all five flags to the manager under this stream's name.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState dvrStoreState = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, dvrStoreState);
	}

	/**
	 * Pausing does not require recording to be active; along with the flag, it resets the time
	 * mapper to the manifest's latest DVR time through resetTimeMap.
	 */
	public boolean pauseRecording()
	{
		boolean set = false;
		if (!isRecordingPaused())
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			
			resetTimeMap();
			set = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 5), Base64.copyValueOf("", -57), this.getContextStr()));
			
		logStateChange(FileChunk.getChars(200, ""));
		return set;
	}

	/**
	 * Resuming leaves the time mapper and the expected timecodes alone; if the next chunk starts
	 * further from the expected timecode than packetDeltaToTriggerTimeReset, storeChunks writes a
	 * new mapping.
	 */
	public boolean resumeRecording()
	{
		boolean set = false;
		if (isRecordingPaused())
		{
			this.isRecordingPaused = false;
			
			notifyStateChange();
			set = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 75), FileChunk.getChars(3, ""), this.getContextStr()));
		
		logStateChange(FileChunk.getChars(3, ""));
		return set;
	}

	/**
	 * Clears pause, recording and live together, so a later startRecording begins unpaused.
	 */
	public boolean stopRecording()
	{
		boolean set = false;
		if (isRecording())
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			
			notifyStateChange();
			set = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(2107, ""), Base64.copyValueOf("", 61), this.getContextStr()));
		
		logStateChange(Base64.copyValueOf("", -80));
		return set;
	}

	public void start()
	{
	}

	/**
	 * Only seeds the time mapper again; the expected next timecodes are kept.
	 */
	public void reset()
	{
		synchronized(this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Checks one group of video, audio and data chunks, sets a new time mapping on a timecode gap,
	 * writes each chunk as an artifact, adds a codec entry when the codec changes and passes all
	 * new entries to the manager in one call. Any holder may be null. Returns the manifest chunk
	 * index shared by the group, or -1 when recording is off or the group is rejected.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		// Largest start timecode among the entries stored; stays -1 if none is stored.
		long latestMaxTimecode = -1;
	
		int invalidChunk = 0;
		
		// A single index for the whole group, so the audio, video and data entries share one
		// parent index.
		int newDvrEntryIndex = -1;
		// needsTimeChanged triggers a new mapping; needToNotifyTimeChange also triggers the
		// manager call after the lock is released.
		boolean needsTimeChanged = false;
		boolean needToNotifyTimeChange = false;
		
		// Declared outside the lock so the notification made after it can report the mapping that
		// was replaced.
		long previousDVRTime = 0;
		long previousPacketTime = 0;
		long currentDVRTime = 0;
		long currentPacketTime = 0;
		TimeMapRecord newSessionRecord = null;
		
		// Filled under the lock and written to the manager in one bulk call once the lock is
		// released.
		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		
		// Recording state is checked before taking the lock, and the group is dropped with -1 when
		// recording is not allowed, not running or paused.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(83, ""), Base64.copyValueOf("", 6), this.getContextStr(), videoPacketHolder.getPacketTimecode(), videoDuration));

			logStateChange(FileChunk.getChars(15, ""));
			return -1;
		}

		// The lock covers checking, time mapping, artifact writing and cache updates, so
		// concurrent groups cannot interleave the expected-timecode fields or the manifest
		// indexes.
		synchronized(this)
		{
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;

			long audioPacketTimecode = 0;
			long videoPacketTimecode = 0;
			long dataPacketTimecode = 0;

			if (audioPacketHolder != null)
			{
				hasAudio = true;
				audioPacketTimecode = audioPacketHolder.getPacketTimecode();

			}

			if (videoPacketHolder != null)
			{
				hasVideo = true;
				videoPacketTimecode = videoPacketHolder.getPacketTimecode();
			}

			if (dataPacketHolder != null)
			{
				hasData = true;
				dataPacketTimecode = dataPacketHolder.getPacketTimecode();
			}

			// UTC times for all three tracks are worked out before any checks, using every holder
			// that is present.
			DvrRelatedTimecodes relatedTimecodes = determineUtcTimes(audioPacketHolder, videoPacketHolder, dataPacketHolder);

			if (hasVideo)
			{
				// A zero or negative duration marks the group invalid; every check below still
				// runs and may log its own warning.
				if (videoDuration <= 0)
				{
					// here for bad chunks - 1st expedience dont take them if 0 
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(3, ""), Base64.copyValueOf("", 6), this.getContextStr(), videoDuration));
					invalidChunk = 1;	
				}

			}
			
			if (hasAudio)
			{
				if (audioDuration <= 0)
				{
					// here for bad chunks - 1st expedience dont take them
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1519), FileChunk.getChars(30, ""), this.getContextStr(), audioDuration));
					invalidChunk = 1;	
				}
			}
			
			// With the default maximum of 120000, a video duration of 150000 rejects the group.
			if (hasVideo)
			{
				//check that our video duration is not larger than some arbitrary number
				if (videoDuration > allowableMaximumChunkDuration)
				{
					//here for bad chunks - should not be over some arbitrary maximum duration
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -37), FileChunk.getChars(167, ""), this.getContextStr(), videoDuration, allowableMaximumChunkDuration));
					invalidChunk = 1;  
				}
			}

			if (hasAudio)
			{
				//check that our audio duration is not larger than some arbitrary number
				if (audioDuration > allowableMaximumChunkDuration)
				{
					//here for bad chunks - should not be over some arbitrary maximum duration
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 21), FileChunk.getChars(177, ""), this.getContextStr(), audioDuration, allowableMaximumChunkDuration));
					invalidChunk = 1;  
				}
			}
			
			// Start timecodes more than allowableAVPacketDelta apart reject the group; audio at
			// 12000 and video at 9500 differ by 2500, above the default 2000.
			if (hasAudio && hasVideo)
			{
				//alert us if audio and video duration don't seem to align
				long avPacketTimecodeDelta = Math.abs(audioPacketTimecode - videoPacketTimecode);
			
				if (avPacketTimecodeDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(793, ""), FileChunk.getChars(51, ""), this.getContextStr(), avPacketTimecodeDelta, allowableAVPacketDelta, audioPacketTimecode, videoPacketTimecode));
					invalidChunk = 1;
				}
				else
				{
					// check to see if duration is not too far off 
					// first check for extra audio duration of diff > allowable delta 
					long deltaPlay = audioDuration - videoDuration; 
					// Only audio that runs longer than video is checked: audio 6000 with video
					// 3500 gives 2500 and rejects, while video 6000 with audio 3500 gives -2500
					// and passes.
					if (deltaPlay > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-76, ""), Base64.copyValueOf("", 2079), this.getContextStr(), deltaPlay, allowableAVPacketDelta, audioDuration, videoDuration));
						invalidChunk = 1;
					}
				}
				
			}
			
			// A rejected group changes no state: the expected timecodes, the time map and the
			// manifest are left as they were.
			if (invalidChunk == 1)
			{
				// The count is compared before it is incremented, so with the default cap of 10
				// only the first 10 rejections are logged.
				if (this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
				{
					this.numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.copyValueOf("", 47), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
				}
				return -1;
			}
			
			
			// if we got here - we have valid chunks - see if we need to log
			if (this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
			{
				this.numValidChunksLogged++;
				logChunk(Level.INFO, Base64.copyValueOf("", 549), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
			}

			// The data timecode is forced onto the video timecode, or onto audio when there is no
			// video, so data chunks line up with their media; drift beyond allowableAVPacketDelta
			// only raises a warning.
			if (hasVideo)
			{
				if (hasData)
				{
					long vdPacketTimecodeDelta = Math.abs(videoPacketTimecode - dataPacketTimecode);
					if (vdPacketTimecodeDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(117, ""), FileChunk.getChars(6, ""), this.getContextStr(), allowableAVPacketDelta, videoPacketTimecode, dataPacketTimecode));
					}
					dataPacketTimecode = videoPacketTimecode;
				}
			}
			else
			{
				if (hasAudio && hasData)
				{
					long adPacketTimecodeDelta = Math.abs(audioPacketTimecode - dataPacketTimecode);
					if (adPacketTimecodeDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1029, ""), FileChunk.getChars(53, ""), this.getContextStr(), allowableAVPacketDelta, audioPacketTimecode, dataPacketTimecode));
					}
					dataPacketTimecode = audioPacketTimecode;
				}
			}

			// The first chunk of a track triggers a new mapping with notification. After that a
			// new mapping is needed only when the start timecode misses the expected one by more
			// than packetDeltaToTriggerTimeReset. Video at 8000 lasting 2000 expects 10000: a
			// chunk at 10150 keeps the mapping, while one at 10500 is 500 off and triggers both
			// the new mapping and the notification.
			if (hasVideo)
			{
				if (this.vNextExpectedPacketTime == -1)
				{
					//this is either the first time or we have not got any video yet.
					needsTimeChanged = true;
					needToNotifyTimeChange = true;
				}
				else
				{
					long vPacketTimecodeDelta = Math.abs(this.vNextExpectedPacketTime - videoPacketTimecode);
					if (vPacketTimecodeDelta > this.packetDeltaToTriggerTimeReset)
					{
						needsTimeChanged = true;
						if (vPacketTimecodeDelta > this.packetDeltaToNotify)
							needToNotifyTimeChange = true;
					}
				}
			}

			// Audio follows the same rule, and either track alone is enough to trigger.
			if (hasAudio)
			{
				if (this.aNextExpectedPacketTime == -1)
				{
					//this is either the first time or we have not got any audio yet.
					needsTimeChanged = true;
					needToNotifyTimeChange = true;
				}
				else
				{
					long aPacketTimecodeDelta = Math.abs(this.aNextExpectedPacketTime - audioPacketTimecode);
					if (aPacketTimecodeDelta > this.packetDeltaToTriggerTimeReset)
					{
						needsTimeChanged = true;
						if (aPacketTimecodeDelta > this.packetDeltaToNotify)
							needToNotifyTimeChange = true;
					}
				}
			}

			// The index is taken before any entry is built, so the time map entry and the chunk
			// entries all refer to the same group.
			newDvrEntryIndex = this.manifest.getNextChunkIndex();

			if (needsTimeChanged)
			{
				// The new segment starts at the manifest's latest DVR time.
				long nextTimeMapIndex = this.getNextDvrTimeFromManifest();				
				
				boolean fAudioSet = false;

				// The track with the earlier start timecode anchors the new mapping, and a tie
				// goes to video; audio at 10020 and video at 10000 anchor on video.
				if (hasAudio && hasVideo)
				{
					if (audioPacketTimecode < videoPacketTimecode)
						fAudioSet = true;
				}
				else if (hasVideo)
					fAudioSet = false;
				else if (hasAudio)
					fAudioSet = true;

				// The old pair is kept for the log line and for the reset notification.
				previousDVRTime = this.timeMapper.getDvrTime();
				previousPacketTime = this.timeMapper.getPacketTime();
				currentDVRTime = nextTimeMapIndex;
				currentPacketTime = 0;
				
				long utcTimecode = 0L;
				
				// The UTC time of the anchoring track is stored with the mapping: video by
				// default, switched to audio below.
				utcTimecode = relatedTimecodes.v;
				
				if (fAudioSet)
				{
					currentPacketTime = audioPacketTimecode;
					utcTimecode = relatedTimecodes.a;
				}
				else
					currentPacketTime = videoPacketTimecode;

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -12), FileChunk.getChars(4, ""), this.getContextStr(), previousDVRTime, previousPacketTime, currentDVRTime, currentPacketTime, utcTimecode));
				
				// From here on, getDvrTime converts packet timecodes against this new pair.
				this.timeMapper.setMapping(currentDVRTime, currentPacketTime);

				TimeMapRecord timeMapRecord = new TimeMapRecord(currentDVRTime, currentPacketTime, utcTimecode);
				
				// The time map entry is added to the list before the group's chunk entries.
				DvrManifestTimeMapEntry newTimeEntry = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), newDvrEntryIndex, nextTimeMapIndex, currentPacketTime, utcTimecode, timeMapRecord);
				newEntries.add(newTimeEntry);
			}

			//now we can add our DVR chunks to manifest
			//we need to add A and V chunks as a single chunk so we can report back a single index.
			long nextDvrTime = -1;
			long audioNexDvrTime = -1;
			long dataNexDvrTime = -1;
			
			if (hasVideo)
			{
				// A negative DVR time from the mapper stops the group here with -1.
				nextDvrTime = this.timeMapper.getDvrTime(videoPacketTimecode);
				
				//account where the end chunk is in the time dimension.
				this.vNextExpectedPacketTime = videoPacketTimecode + videoDuration;
				
				if (nextDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(112, ""), Base64.copyValueOf("", 41), this.getContextStr(), nextDvrTime));
					return -1;
				}
			}

			// The expected audio timecode is updated before the DVR time check, as it is for
			// video.
			if (hasAudio)
			{
				//account where the end chunk is in the time dimension.
				this.aNextExpectedPacketTime = audioPacketTimecode + audioDuration;
				audioNexDvrTime = this.timeMapper.getDvrTime(audioPacketTimecode);
				
				if (audioNexDvrTime < 0)
				{	
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(5, ""), Base64.copyValueOf("", 649), this.getContextStr(), audioNexDvrTime));
					return -1;
				}
			}

			// Data maps its timecode after the alignment above.
			if (hasData)
			{
				dataNexDvrTime = this.timeMapper.getDvrTime(dataPacketTimecode);
				
				if (dataNexDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(799, ""), Base64.copyValueOf("", -25), this.getContextStr(), dataNexDvrTime));
					return -1;
				}
			}
			
			MediaCodecInfoVideo vci = null;
			MediaCodecInfoAudio aci = null;
			
			// Set when the manifest has no codec entry at the chunk's DVR time or that entry's
			// codec differs; either track can set it.
			boolean codecChange = false;
			
			if (hasVideo && videoPacketHolder != null)
			{
				IMediaCodecInfo mci = videoPacketHolder.getCodecInfo();
				if (mci != null && mci instanceof MediaCodecInfoVideo)
				{
					vci = (MediaCodecInfoVideo) mci;
					// Looks up the codec entry in effect at the video chunk's DVR time.
					DvrManifestCodecEntry needToAddCodecEntry = this.manifest.getCodecEntryForTime(nextDvrTime);
					if (needToAddCodecEntry == null)
						codecChange = true;
					else 
					{
						if (needToAddCodecEntry instanceof DvrManifestCodecEntry)
						{
							if (!vci.equals(needToAddCodecEntry.getVideoCodec()))
								codecChange = true;
						}
					}
				}

				// A null entry means the holder was empty or conversion failed; the rest of the
				// group is still stored.
				DvrManifestEntry videoChunkEntry = storeVideoChunk(newDvrEntryIndex, nextDvrTime, videoPacketTimecode, relatedTimecodes.v, videoDuration, videoPacketHolder);
				if (videoChunkEntry != null)
				{
					newEntries.add(videoChunkEntry);
					latestMaxTimecode = laterStartTimecode(latestMaxTimecode, videoChunkEntry);
				}
				
			}
			
			if (hasAudio && audioPacketHolder != null)
			{
				IMediaCodecInfo mci = audioPacketHolder.getCodecInfo();
				if (mci != null && mci instanceof MediaCodecInfoAudio)
				{
					
					aci = (MediaCodecInfoAudio) mci;
					// The audio codec is checked against the entry in effect at the audio chunk's
					// own DVR time.
					DvrManifestCodecEntry needToAddCodecEntry = this.manifest.getCodecEntryForTime(audioNexDvrTime);
					if (needToAddCodecEntry == null)
						codecChange = true;
					else
					{
						if (needToAddCodecEntry instanceof DvrManifestCodecEntry)
						{
							DvrManifestCodecEntry prevDvrCodecEntry = needToAddCodecEntry;
							
							if (!aci.equals(prevDvrCodecEntry.getAudioCodec()))
								codecChange = true;
						}
					}
				}

				DvrManifestEntry audioChunkEntry = storeAudioChunk(newDvrEntryIndex, audioNexDvrTime, audioPacketTimecode, relatedTimecodes.a, audioDuration, audioPacketHolder);
				if (audioChunkEntry != null)
				{
					newEntries.add(audioChunkEntry);
					latestMaxTimecode = laterStartTimecode(latestMaxTimecode, audioChunkEntry);
				}
				
			}
			
			// The codec entry takes the earliest DVR time, packet timecode and UTC time of the
			// tracks present; audio at DVR 60010 with video at 60000 gives 60000. Either codec
			// object may be null.
			if (codecChange)
			{
				long codecTimeStamp = nextDvrTime;
				long codecTimeClock = videoPacketTimecode;
				long utcTimeVal = relatedTimecodes.v;
				
				if (hasAudio && hasVideo)
				{
					codecTimeStamp = Math.min(audioNexDvrTime, nextDvrTime);
					codecTimeClock = Math.min(audioPacketTimecode, videoPacketTimecode);
					utcTimeVal = Math.min(relatedTimecodes.a, relatedTimecodes.v);
				}
				else if (hasAudio)
				{
					codecTimeStamp = audioNexDvrTime;
					codecTimeClock = audioPacketTimecode;
					utcTimeVal = relatedTimecodes.a;
				}
				
				DvrManifestCodecEntry newCodecIndexEntry = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), codecTimeStamp, codecTimeClock, utcTimeVal, aci, vci);
				if (newCodecIndexEntry != null)
				{
					newEntries.add(newCodecIndexEntry);
				}
				
			}
			
			// Data has no duration check of its own: it takes the video duration, or the audio one
			// when there is no video, so its artifact spans the same time.
			if (hasData)
			{
				//use video or audio duration value for same sized data artifact
				if (hasVideo && videoDuration > 0)
					dataDuration = videoDuration;
				else if (hasAudio && audioDuration > 0)
					dataDuration = audioDuration;
				
				DvrManifestEntry dataChunkEntry = storeDataChunk(newDvrEntryIndex, dataNexDvrTime, dataPacketTimecode, relatedTimecodes.d, dataDuration, dataPacketHolder);
				if (dataChunkEntry != null)
				{
					newEntries.add(dataChunkEntry);
					latestMaxTimecode = laterStartTimecode(latestMaxTimecode, dataChunkEntry);
				}
			}
			
			
			// advance the purge controller's current time
			changeCurrentTime(latestMaxTimecode);
		}

		//bulk writes of entries.
		this.dvrManager.addManifestEntries(this.streamName, newEntries);
		
		// The manager is told outside the lock, with the previous DVR and packet times of the
		// mapping.
		if (needToNotifyTimeChange)
		{
			//notify the difference in time between prev and now.
			this.dvrManager.notifyTimeReset(this, previousDVRTime, previousPacketTime, newSessionRecord);
		}
		
		//the intent here is that we check and stop recording when we reach some pre-set duration.
		stopIfMaximumRecordingReached();
		
		// Returned whenever the group was accepted, even if some chunk conversions failed.
		return newDvrEntryIndex;
	}

	protected void stopIfMaximumRecordingReached()
	{
		//no-op in base class.
	}

	/**
	 * Picks one track's UTC time as the base and derives the others by packet timecode offset.
	 * With an audio base of UTC 1000000 at audio timecode 5000, video at 5040 and data at 5020
	 * give v = 1000040 and d = 1000020. A missing track keeps -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioPacketHolder, DvrPacketHolder videoPacketHolder, DvrPacketHolder dataPacketHolder)
	{
		long audioPacketTimecode = 0;
		long videoPacketTimecode = 0;
		long dataPacketTimecode = 0;
		
		long audioUTCTimecode, videoUTCTimecode;
		audioUTCTimecode = videoUTCTimecode = -1;

		long useUTCTimecode = -1;
		
		long audioFirstPacketUTCTimecode = -1;
		long videoFirstPacketUTCTimecode = -1;

		
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;
		
		if (audioPacketHolder != null)
		{
			hasAudio = true;
			audioPacketTimecode = audioPacketHolder.getPacketTimecode();
			audioUTCTimecode = audioPacketHolder.getUtcTimecode();
			audioFirstPacketUTCTimecode = getFirstPacketUtcTime(audioPacketHolder);

		}
		
		if (videoPacketHolder != null)
		{
			hasVideo = true;
			videoPacketTimecode = videoPacketHolder.getPacketTimecode();
			videoUTCTimecode = videoPacketHolder.getUtcTimecode();
			videoFirstPacketUTCTimecode = getFirstPacketUtcTime(videoPacketHolder);
			
		}

		if (dataPacketHolder != null)
		{
			hasData = true;
			dataPacketTimecode = dataPacketHolder.getPacketTimecode();
		}

		
		DvrRelatedTimecodes relatedTimecodes = new DvrRelatedTimecodes(audioUTCTimecode, videoUTCTimecode, -1);
		

		// When the flag is off or there is no audio, the video holder supplies the base; if video
		// is also missing, the base is -1 before any delegate runs.
		if (hasAudio && videoTimecodeBase)
		{
			useUTCTimecode = audioUTCTimecode;
			if (this.useFirstPacketUtc)
				useUTCTimecode = audioFirstPacketUTCTimecode;
		}
		else
		{
			useUTCTimecode = videoUTCTimecode;
			if (this.useFirstPacketUtc)
				useUTCTimecode = videoFirstPacketUTCTimecode;
		}

		// The delegate receives the chosen base, both tracks' holder and first-packet UTC times
		// and the first packets, and its return value replaces the base.
		if (utcDelegate != null)
			useUTCTimecode = utcDelegate.determineUtcTime(useUTCTimecode, audioUTCTimecode, audioFirstPacketUTCTimecode, DvrPacketHolder.getFirstPacket(audioPacketHolder), videoUTCTimecode, videoFirstPacketUTCTimecode, DvrPacketHolder.getFirstPacket(videoPacketHolder));
		
		//simple transform
		if (hasAudio && this.videoTimecodeBase)
		{
			relatedTimecodes.a = useUTCTimecode;

			if (hasVideo)
				relatedTimecodes.v = useUTCTimecode + (videoPacketTimecode - audioPacketTimecode);
			
			if (hasData)
				relatedTimecodes.d = useUTCTimecode + (dataPacketTimecode - audioPacketTimecode);

		}
		else
		{
			relatedTimecodes.v = useUTCTimecode;
			
			if (hasAudio)
				relatedTimecodes.a = useUTCTimecode + (audioPacketTimecode - videoPacketTimecode);
			
			if (hasData)
				relatedTimecodes.d = useUTCTimecode + (dataPacketTimecode - videoPacketTimecode);
			
		}
		
		return relatedTimecodes;
	}

	/**
	 * Returns -1 when the holder has no first packet or that packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder timeUpdateHolder)
	{
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(timeUpdateHolder);
		
		if (firstPacket != null && firstPacket instanceof DvrAMFPacket)
			return ((DvrAMFPacket)firstPacket).getUtcTime();
		
		return -1;
	}
	
	/**
	 * Adds the context string to the header before handing the chunk details to DvrDebugUtils.
	 */
	protected void logChunk(Level level, String header, int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				
		DvrDebugUtils.logChunk(logger, level, String.format(FileChunk.getChars(4, ""), this.getContextStr(), header), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
	}

	/**
	 * Stores an onMetaData packet at the current DVR time of manifest channel 9, under the same
	 * recording rules as storeChunks. Returns false without storing for a null packet, recording
	 * that is off or paused, a negative DVR time, or a converter that is missing or returns null.
	 */
	public boolean storeOnMetadata(long packetTime, long packetUtcTime, AMFPacket onMetaDataPacket)
	{
		if (onMetaDataPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(3, ""), Base64.copyValueOf("", -53), this.getContextStr(), packetTime));
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 3), Base64.copyValueOf("", 1647), this.getContextStr(), onMetaDataPacket.getAbsTimecode()));
			logStateChange(Base64.copyValueOf("", 6));
			return false;
		}
		
		// A negative value means the channel has no usable DVR time yet.
		long dvrTime = this.manifest.getDvrTime(9);
		if (dvrTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -23), Base64.copyValueOf("", 54), this.getContextStr(), dvrTime));
			return false;
		}

		DvrChunk newDvrOnMetadataChunk = null;
		if (this.packetConverter != null)
			newDvrOnMetadataChunk = this.packetConverter.createDvrOnMetadataChunk(dvrTime, packetTime, onMetaDataPacket);
		
		if (newDvrOnMetadataChunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(5, ""), Base64.copyValueOf("", 6), this.getContextStr(), packetTime));
			return false;
		}
		
		addOnMetadataChunk(dvrTime, packetTime, packetUtcTime, newDvrOnMetadataChunk, onMetaDataPacket);

		return true;
	}

	/**
	 * Converts a non-empty audio holder into a chunk, writes it through addChunk and copies the
	 * holder's encryption information onto the entry; returns null for a null or empty holder or a
	 * failed conversion.
	 */
	protected DvrManifestEntry storeAudioChunk(int parentIndex, long dvrTime, long packetTime, long startTimecode, int duration, DvrPacketHolder audioPacketHolder)
	{
		FileChunk.getChars(5, "");
		DvrChunk newDvrChunk = null;
		
		if (audioPacketHolder != null && audioPacketHolder.getPacketCount() > 0)
		{
			if (this.packetConverter != null)
				newDvrChunk = this.packetConverter.createDvrAudioChunk(dvrTime, parentIndex, duration, audioPacketHolder);
			
			if (newDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(663, ""), Base64.copyValueOf("", 184), FileChunk.getChars(6, ""), this.getContextStr(), dvrTime, duration));
				return null;
			}
		
			
			DvrManifestChunkEntry newDvrEntry = addChunk(audioPacketHolder.getType(), dvrTime, packetTime, startTimecode, duration, parentIndex, newDvrChunk);
			newDvrEntry.setEncryptions(audioPacketHolder.getEncryptions());
			return newDvrEntry;
		}
		
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(345, ""), FileChunk.getChars(-53, ""), FileChunk.getChars(5, ""), this.getContextStr(), duration));
		
		return null;
	}

	/**
	 * Same steps as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int parentIndex, long dvrTime, long packetTime, long startTimecode, int duration, DvrPacketHolder videoPacketHolder)
	{
		FileChunk.getChars(5, "");
		DvrChunk newDvrChunk = null;
		
		if (videoPacketHolder != null && videoPacketHolder.getPacketCount() > 0)
		{				
			if (this.packetConverter != null)
				newDvrChunk = this.packetConverter.createDvrVideoChunk(dvrTime, parentIndex, duration, videoPacketHolder);

			if (newDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(4, ""), FileChunk.getChars(-29, ""), FileChunk.getChars(48, ""), this.getContextStr(), dvrTime, duration));
				return null;
			}
			
			DvrManifestChunkEntry newDvrEntry = addChunk(videoPacketHolder.getType(), dvrTime, packetTime, startTimecode, duration, parentIndex, newDvrChunk);
			newDvrEntry.setEncryptions(videoPacketHolder.getEncryptions());
			return newDvrEntry;
		}
		
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(273, ""), FileChunk.getChars(4, ""), Base64.copyValueOf("", 2891), this.getContextStr(), duration));
		return null;
	}
	
	/**
	 * Like the audio and video versions, but it also rejects a negative duration while accepting
	 * zero, and copies no encryption information.
	 */
	protected DvrManifestEntry storeDataChunk(int DVRContainerIndex, long dvrTime, long packetTime, long startTimecode, int duration, DvrPacketHolder dataPacketHolder)
	{
		Base64.copyValueOf("", 2193);
		
		DvrChunk newDvrChunk = null;
		if (dataPacketHolder != null && dataPacketHolder.getPacketCount() > 0)
		{
			if (duration < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 64), FileChunk.getChars(6, ""), FileChunk.getChars(-62, ""), this.getContextStr(), duration));
				return null;
			}
			
			if (this.packetConverter != null)
				newDvrChunk = this.packetConverter.createDvrDataChunk(dvrTime, DVRContainerIndex, duration, dataPacketHolder);
			
			if (newDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 2501), FileChunk.getChars(52, ""), Base64.copyValueOf("", -95), this.getContextStr(), dvrTime, duration));
				return null;
			}
			
			return addChunk(dataPacketHolder.getType(), dvrTime, packetTime, startTimecode, duration, DVRContainerIndex, newDvrChunk);
		}
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-68, ""), Base64.copyValueOf("", 21), FileChunk.getChars(297, ""), this.getContextStr(), duration));

		return null;
	}
	
	/**
	 * Wraps the write in pre and post listener notifications, writes the artifact and builds an
	 * entry from dvrTime to dvrTime plus duration (60000 and 2000 give 60000 to 62000). It also
	 * caches the chunk, so an immediate read needs no disk access. The entry only reaches the
	 * manifest through the caller's bulk add.
	 */
	protected DvrManifestChunkEntry addChunk(int chunkType, long dvrTime, long packetTime, long startTimecode, int duration, int DVRContainerIndex, DvrChunk dvrChunk)
	{
		notifyPreChunkAdded(this);
		 
		DvrChunkArtifact dvrChunkArtifact = createChunkArtifact(chunkType, dvrTime, dvrChunk);

		DvrManifestChunkEntry dvrChunkEntry = new DvrManifestChunkEntry(chunkType, DVRContainerIndex, dvrTime, dvrTime + duration, packetTime, startTimecode, dvrChunkArtifact);

		if (this.chunkCache != null)
			this.chunkCache.addToCache(dvrChunkEntry, dvrChunk);
		
		notifyPostChunkAdded(this);
		
		return dvrChunkEntry;
	}

	
	/**
	 * Metadata entries take the manifest's own metadata index and go to the manager at once
	 * instead of being batched with chunk entries; content type 0 selects their file name pattern.
	 */
	protected void addOnMetadataChunk(long dvrTime, long timecode, long utcTimecode, DvrChunk dvrChunk, AMFPacket amfPacket)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact ca = createChunkArtifact(0, dvrTime, dvrChunk);

		int metadataIndex = this.manifest.getNextMetadataIndex();
		
		// create our entry
		DvrManifestOnMetadataEntry dvrChunkEntry = new DvrManifestOnMetadataEntry(metadataIndex, dvrTime, timecode, utcTimecode, ca, amfPacket.getData());

		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		newEntries.add(dvrChunkEntry);

		this.dvrManager.addManifestEntries(this.streamName, newEntries);
		
		notifyPostChunkAdded(this);
	}

	/**
	 * Places the chunk in the container the chunker picks for its DVR time, creating the container
	 * when needed, and returns null when it cannot be created.
	 */
	protected DvrChunkArtifact createChunkArtifact(int contentType, long dvrTime, DvrChunk dvrChunk) 
	{
		
		String chunkGroupSrnIdentifier = chunker.determineChunkGroupIdentifier(dvrTime);
		// resolve our container
		if (!this.fileSystem.exists(chunkGroupSrnIdentifier) && !this.fileSystem.createContainer(chunkGroupSrnIdentifier))
		{
			String errStr = String.format(Base64.copyValueOf("", 5), Base64.copyValueOf("", 5), this.getContextStr(), chunkGroupSrnIdentifier);
			WMSLoggerFactory.getLogger(logClass).error(errStr);
			return null;
		}
		
		// get our targeted chunk 
		String chunkNameOnly = this.buildChunkName(contentType, dvrTime, dvrChunk);
		
		// get absolute path 
		String chunkPath = chunkGroupSrnIdentifier + IDvrFileSystem.separator + chunkNameOnly;
		
		// An existing file with the same name is deleted first so that the new chunk replaces it;
		// a failed delete is only logged.
		if (this.fileSystem.exists(chunkPath))
		{
			if (!this.fileSystem.delete(chunkPath))
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 120), this.getContextStr(), chunkPath));
		}

		// write out our chunk
		try
		{
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), chunkPath, dvrChunk);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(29, ""), Base64.copyValueOf("", 45), this.getContextStr(), chunkPath), ex);
			chunkPath = null;
		}
		
		// get the current size
		long chunkSize = this.fileSystem.getSize(chunkPath);
		
		// setup return 
		DvrChunkArtifact ca = new DvrChunkArtifact(chunkGroupSrnIdentifier, chunkNameOnly, (int)chunkSize);
		
		return ca;
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds for the name: 3723456
	 * gives 1 h, 2 min, 3 s and 456 ms. Hours do not wrap at 24.
	 */
	private final String buildChunkName(int contentType, long dvrTime, DvrChunk dvrChunk) 
	{
	    long msThruHours = dvrTime % 3600000L;                    // remove hours, retain msTHisHour
	    long hours = (dvrTime - msThruHours) / 3600000L;            // remove msThruHours and divide by hours
	    long msThruMinutes = msThruHours % 60000L;                 // remove minutes, retain msThisMinute
	    long minutes = (msThruHours - msThruMinutes) / 60000L;      // remove msThisMinute and divide by minutes
	    long msThruSeconds = msThruMinutes % 1000L;               // remove seconds, retain msThisSecond
	    long seconds = (msThruMinutes - msThruSeconds) / 1000L;     // remove msThisSecond and divide by seconds

	    long remainingMilliseconds = msThruSeconds;
	    
	    String pattern = FileChunk.getChars(2, "");
	    

	    // Content types 0, 8, 9 and 18 each have their own name pattern; any other type keeps the
	    // default pattern.
	    switch (contentType)
	    {
	    	case 0:
	    		pattern = Base64.copyValueOf("", 5);
	    		break;
	    	case 8:
	    		pattern = Base64.copyValueOf("", 4);
	    		break;
	    	case 9:
	    		pattern = FileChunk.getChars(21, "");
	    		break;
	    	case 18:
	    		pattern = FileChunk.getChars(95, "");
	    		break;
	    }

	    return String.format(pattern, hours, minutes, seconds, remainingMilliseconds);
	}
	
	/**
	 * Exact time-key lookup; only chunk entries are fetched, so any other kind of entry gives
	 * null.
	 */
	public DvrChunk getDvrChunkAtTime(int contentType, long dvrTime)
	{
		DvrChunk dvrChunk = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.copyValueOf("", -29), FileChunk.getChars(295, ""), this.getContextStr(), contentType, dvrTime));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry dvrChunkEntry = this.manifest.getRecordedEntryByTimeKey(contentType, dvrTime);
			
			if (dvrChunkEntry != null)
			{
				if (dvrChunkEntry instanceof DvrManifestChunkEntry)
					dvrChunk = retrieveChunk((DvrManifestChunkEntry) dvrChunkEntry);
			}
			
			if (this.logRetrievals)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(11, ""), Base64.copyValueOf("", 525), this.getContextStr(), contentType, dvrTime, dvrChunkEntry, dvrChunk));
		}
		
		return dvrChunk;
	}

	/**
	 * Returns the chunk starting closest to the requested time, but only within timeDeltaMS.
	 */
	public DvrChunk getDvrChunkNearTime(int contentType, long dvrTime, long timeDeltaMS)
	{
		DvrChunk dvrChunk = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(175, ""), FileChunk.getChars(5, ""), this.getContextStr(), contentType, dvrTime, timeDeltaMS));
			return null;
		}
			
		synchronized(this)
		{
			long closestTime = this.getClosestStartTime(contentType, dvrTime);
			// A request at 10000 whose closest start is 9800 is 200 away, so a delta of 500
			// fetches the chunk at 9800 while a delta of 100 returns null.
			if (Math.abs(dvrTime - closestTime) <= timeDeltaMS)
			{
	
				DvrManifestEntry dvrChunkEntry = this.manifest.getRecordedEntryByTimeKey(contentType, closestTime);
				if (dvrChunkEntry != null)
				{
					if (dvrChunkEntry instanceof DvrManifestChunkEntry)
						dvrChunk = retrieveChunk((DvrManifestChunkEntry) dvrChunkEntry);
				}
				
				if (this.logRetrievals)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(8, ""), Base64.copyValueOf("", 6), this.getContextStr(), contentType, dvrTime, timeDeltaMS, closestTime, dvrChunkEntry, dvrChunk));
				
				return dvrChunk;
			}
			else if (this.logRetrievals)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 4), FileChunk.getChars(-7, ""), this.getContextStr(), contentType, dvrTime, timeDeltaMS, closestTime));
		}
		
		return null;
	}
	
	/**
	 * Looks the entry up by index under the store lock, then fetches it through retrieveChunk like
	 * the time-based lookups.
	 */
	public DvrChunk getDvrChunkByIndex(int contentType, int index)
	{
		DvrChunk dvrChunk = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(6, ""), Base64.copyValueOf("", 6), this.getContextStr(), contentType, index));
			return null;
		}
			
		synchronized(this)
		{
			DvrManifestEntry dvrChunkEntry = this.manifest.getRecordedEntryByIndex(contentType, index);
			if (dvrChunkEntry != null)
			{
				if (dvrChunkEntry instanceof DvrManifestChunkEntry)
					dvrChunk = retrieveChunk((DvrManifestChunkEntry) dvrChunkEntry);
			}
			
			if (this.logRetrievals)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 5), Base64.copyValueOf("", 42), this.getContextStr(), contentType, index, dvrChunkEntry, dvrChunk));
		}
		
		return dvrChunk;
	}
	
	/**
	 * Tries each source only when the earlier ones returned null: memory, the subclass store, the
	 * media cache when enabled, and then the repeater.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry dvrEntry)
	{
		if (dvrEntry == null)
			return null; 
		
		DvrChunk dvrChunk = null;
		
		dvrChunk = retrieveChunkFromMemoryCache(dvrEntry);
		if (this.logRetrievals && dvrChunk != null)
			logRetrieval(Base64.copyValueOf("", 6), dvrEntry, dvrChunk);

		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromDvrStore(dvrEntry);
			if (this.logRetrievals && dvrChunk != null)
				logRetrieval(FileChunk.getChars(36, ""), dvrEntry, dvrChunk);
		}

		if (dvrChunk == null && this.mediaCacheEnabled)
		{
			dvrChunk = retrieveChunkFromMediaCache(dvrEntry);
			if (this.logRetrievals && dvrChunk != null)
				logRetrieval(Base64.copyValueOf("", 65), dvrEntry, dvrChunk);
		}
		
		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromRepeater(dvrEntry);
			if (this.logRetrievals && dvrChunk != null)
				logRetrieval(Base64.copyValueOf("", 97), dvrEntry, dvrChunk);
		}
		
		// Any chunk found is written back to the memory cache, including one that came from
		// memory, which is simply added again.
		if (dvrChunk != null)
			addChunkToMemoryCache(dvrEntry, dvrChunk);
		
		if (this.logFailedRetrievals && dvrChunk == null)
		{
			logFailedRetrieval(FileChunk.getChars(4, ""), dvrEntry);
		}
		return dvrChunk;
	}
	

	/**
	 * Returns null when there is no memory cache.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry dvrEntry)
	{
		if (dvrEntry == null)
			return null;
		
		DvrChunk dvrChunk = null;
		
        if (this.chunkCache != null)
        {
        	dvrChunk = this.chunkCache.retrieveRawChunk(dvrEntry);
        }

        return dvrChunk;
	}

	/**
	 * Ignores null arguments and a missing cache.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry dvrEntry, DvrChunk dvrChunk)
	{
		if (dvrEntry == null || dvrChunk == null || this.chunkCache == null)
			return;
		
        this.chunkCache.addToCache(dvrEntry, dvrChunk);
	}

	abstract protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrEntry);

	/**
	 * For each origin URL, builds a stream path from the URL's application, the stream name and
	 * the entry's type and index, and a prefix from the domain and port. It then reads over HTTP
	 * and keeps the first response that deserializes to a chunk.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry dvrEntry)
	{
		DvrChunk dvrChunk = null;

		LiveMediaStreamURL[] liveMediaStreamURL = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);
		if (liveMediaStreamURL != null && liveMediaStreamURL.length != 0)
		{
			for (LiveMediaStreamURL smilUrl : liveMediaStreamURL)
			{
				String streamPath = String.format(FileChunk.getChars(-42, ""), smilUrl.getApplication(), this.streamName, dvrEntry.type, dvrEntry.index);
				String urlStr = String.format(Base64.copyValueOf("", 159), smilUrl.getDomain(), smilUrl.getPort());
				String repeaterChunkOriginUrlPrefix = String.format(Base64.copyValueOf("", 124), urlStr);
				
				HTTPDvrRawChunkReader httpReader = new HTTPDvrRawChunkReader();
				httpReader.init(repeaterChunkOriginUrlPrefix, streamPath);
				
				byte[] b = httpReader.read();
				dvrChunk = deserializeChunk(b);
				
				if (dvrChunk != null)
					break;
			}
	
			// Only the first failure per store is reported, listing every origin URL that was
			// tried.
			if (dvrChunk == null && !this.repeaterNotFoundWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 55), FileChunk.getChars(3, ""), this.getContextStr()));
				for (LiveMediaStreamURL smilUrl : liveMediaStreamURL)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(5, ""), FileChunk.getChars(61, ""), this.getContextStr(), smilUrl.toString().replace(Base64.copyValueOf("", 1443), "")));
				this.repeaterNotFoundWarned = true;
			}
		}
		else
		{
			if (!this.repeaterNotFoundWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(99, ""), Base64.copyValueOf("", 1701), this.getContextStr()));
				this.repeaterNotFoundWarned = true;
			}
		}
		
		return dvrChunk;
	}

	/**
	 * For each origin URL, asks the reader factory for a reader on a temporary name built from the
	 * URL and stream path, reads all its bytes and deserializes them. A null reader skips to the
	 * next URL, and any exception is logged and counts as a miss for that URL.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry dvrEntry)
	{
		DvrChunk dvrChunk = null;
		if (!this.mediaCacheEnabled)
			return null;
		
		LiveMediaStreamURL liveMediaStreamURL[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);

		if (liveMediaStreamURL != null && liveMediaStreamURL.length != 0)
		{
			for (LiveMediaStreamURL smilUrl : liveMediaStreamURL)
			{
				String streamPath = String.format(Base64.copyValueOf("", 40), smilUrl.getApplication(), this.streamName, dvrEntry.type, dvrEntry.index);
				String urlStr = String.format(Base64.copyValueOf("", -19), smilUrl.getDomain(), smilUrl.getPort());
				String.format(Base64.copyValueOf("", 4), urlStr);
				
				try
				{
					byte[] b = null;
					
					IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		            
					String streamStoragePath = appInstance.getStreamStoragePath();
		            
					MediaStreamMap streamStorage = appInstance.getStreams();
		            
					String tmpStreamName = Base64.copyValueOf("", 6) + "" + urlStr + "" + streamPath;
					String sessionId = null;
					String expectedExt = FileChunk.getChars(11, "");
					String connectionId = "";
					
					// The disconnected stream gives the reader factory a stream object that
					// carries the temporary name.
					IMediaStream stream = new MediaStreamDisconnected();
		            stream.init(streamStorage, 0, new WMSProperties());
		            stream.setName(tmpStreamName, sessionId, expectedExt, connectionId, 0.0, -1.0, 1);
		            		            
		            IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(
		                	appInstance,
		                	readerClass, 
		                	streamStoragePath, 
		                	tmpStreamName, 
		                	expectedExt,
		                	stream);

		            // A missing reader is logged as an error and the loop moves on to the next
		            // URL.
		            if (reader == null)
		            {
		            	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-84, ""), FileChunk.getChars(53, ""), this.getContextStr(), readerClass));
		            	continue;
		            }

		            if (reader.exists())
		            {
	                	try
	                	{
	                		reader.open();
	                	}
	                	catch (IOException e) 
	                	{
	            			e.printStackTrace();
	            		}
	            		
	                	// The whole content is read in one call, with its length narrowed to int.
	                	int length = (int)reader.length();
	                	b = new byte[length];
	                	reader.read(b, 0, length);
	                	
	                	try
	                	{
	                		reader.close();
	                	}
	                	catch (IOException e) 
	                	{
	            			e.printStackTrace();
	            		}
	                	
	                	dvrChunk = deserializeChunk(b);
	                }
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 50), Base64.copyValueOf("", 4), this.getContextStr(), e.getMessage()), e);
					dvrChunk = null;
				}
				
				if (dvrChunk != null)
					break;
			}

			if (dvrChunk == null && !this.mediaCacheNotFoundWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 459), Base64.copyValueOf("", -23), this.getContextStr()));
				for (LiveMediaStreamURL smilUrl : liveMediaStreamURL)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-57, ""), Base64.copyValueOf("", 5), this.getContextStr(), smilUrl.toString().replace(FileChunk.getChars(6, ""), "")));
				this.mediaCacheNotFoundWarned = true;
			}
		}
		else
		{
			if (!this.mediaCacheNotFoundWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(377, ""), Base64.copyValueOf("", 3), this.getContextStr()));
				this.mediaCacheNotFoundWarned = true;
			}
		}
		
		return dvrChunk;
	}


	/**
	 * Logs which source supplied the chunk, along with the entry's type and index.
	 */
	protected void logRetrieval(String via, DvrManifestChunkEntry dvrEntry, DvrChunk dvrChunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 6), Base64.copyValueOf("", 3), via, this.getContextStr(), dvrEntry.getType(), dvrEntry.getIndex(), dvrEntry, dvrChunk));
	}

	/**
	 * After the failure warning it also logs the first and last recorded entries of the same type,
	 * showing the range that was available.
	 */
	protected void logFailedRetrieval(String failureReason, DvrManifestChunkEntry dvrEntry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 112), Base64.copyValueOf("", 24), failureReason, this.getContextStr(), dvrEntry.getType(), dvrEntry.getIndex(), dvrEntry));
	
		IDvrManifest manifest = getManifest();
		if (manifest == null)
			return;
		DvrManifestEntry firstChunkForType = null;
		DvrManifestEntry lastChunkForType = null;
		String firstChunkStr = "";
		String lastChunkStr = "";
		firstChunkForType = manifest.getFirstEntry(dvrEntry.getType());
		if (firstChunkForType != null)
			firstChunkStr = String.format(Base64.copyValueOf("", 6), firstChunkForType.getIndex(), firstChunkForType);
		
		lastChunkForType = manifest.getLastRecordedEntry(dvrEntry.getType());
		if (lastChunkForType != null)
			lastChunkStr = String.format(FileChunk.getChars(1645, ""), lastChunkForType.getIndex(), lastChunkForType);
		
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1421), Base64.copyValueOf("", 177), failureReason, this.getContextStr(), firstChunkStr, lastChunkStr));
	}
	
	/**
	 * Only the first block is used; null or empty input, or a holder with no blocks, gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] b)
	{
		DvrChunk dvrChunk = null;
		if (b != null && b.length > 0)
		{
			DvrRawChunksHolder dvrRawChunksHolder = new DvrRawChunksHolder();
			dvrRawChunksHolder.deserialize(b);
			List<DvrRawChunkBlock> blockList = dvrRawChunksHolder.getBlockList();
			
			if (!blockList.isEmpty())
				dvrChunk = blockList.get(0).getChunk();
		}
		return dvrChunk;
	}

	/**
	 * Unlike the chunk fetches, this lookup takes no lock and only logs at debug level on a miss.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int contentType, int index)
	{
		DvrManifestEntry recordedManifestEntryByIndex = null;
		
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(5, ""), FileChunk.getChars(1, ""), this.getContextStr(), contentType, index));
			return null;
		}
		
		recordedManifestEntryByIndex = this.manifest.getRecordedEntryByIndex(contentType, index);
		if (recordedManifestEntryByIndex == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(4, ""), Base64.copyValueOf("", -103), this.getContextStr(), contentType, index));
		
		return recordedManifestEntryByIndex;
	}

	public DvrManifestEntry getRecordedEntryByTime(int contentType, long dvrTime)
	{
		DvrManifestEntry recordedManifestEntryByTimeKey = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(1813, ""), Base64.copyValueOf("", 121), this.getContextStr(), contentType, dvrTime));
			return null;
		}
		
		recordedManifestEntryByTimeKey =  this.manifest.getRecordedEntryByTimeKey(contentType, dvrTime);
		if (recordedManifestEntryByTimeKey == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(44, ""), Base64.copyValueOf("", 1591), this.getContextStr(), contentType, dvrTime));
				
		return recordedManifestEntryByTimeKey;
	}

	/**
	 * Read under the store lock, which storeChunks and purgeEntries also hold.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int contentType, long dvrTime, int maxChunks)
	{
		List<DvrManifestEntry> newLiveEntries = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(637, ""), FileChunk.getChars(158, ""), this.getContextStr(), contentType, dvrTime));
			return null;
		}
		
		synchronized(this)
		{
			newLiveEntries = this.manifest.getLiveEntriesWithLimit(contentType, dvrTime, maxChunks);
		}
		
		return newLiveEntries;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int contentType, long dvrTime, int maxChunks)
	{
		List<DvrManifestEntry> newRecordedEntries = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(6, ""), Base64.copyValueOf("", 3), this.getContextStr(), contentType, dvrTime));
			return null;
		}
		
		synchronized(this)
		{
			newRecordedEntries = this.manifest.getRecordedEntriesWithLimit(contentType, dvrTime, maxChunks);
		}
		
		return newRecordedEntries;
	}

	/**
	 * Does nothing before init; otherwise seeds the mapper with the manifest's latest DVR time.
	 */
	protected void resetTimeMap()
	{
		if (this.timeMapper == null)
			return;
		
		long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(241, ""), FileChunk.getChars(4, ""), this.getContextStr(), nextDvrTimeFromManifest));

		this.timeMapper.resetNextDvrTime(nextDvrTimeFromManifest);
	}

	
	/**
	 * Needs a manifest; it is called from getDvrChunkNearTime after that method's null check.
	 */
	public long getClosestStartTime(int contentType, long startDvrTime)
	{
		return this.manifest.getClosestStartTime(contentType, startDvrTime);
	}
	
	/**
	 * Keeps the larger of the current value and the entry's start timecode; a null entry leaves
	 * the current value.
	 */
	private final long laterStartTimecode(long currStartTimecode, DvrManifestEntry dvrManifestEntry)
	{
		if (dvrManifestEntry == null)
			return currStartTimecode;
		
		long newStartTimecode = dvrManifestEntry.getStartTimecode();
		if (newStartTimecode > currStartTimecode)
			return newStartTimecode;
		
		return currStartTimecode;
	}
	
	/**
	 * Does not move the purge controller backward: with the controller at 70000 and a new value of
	 * 65000, it logs a warning and keeps 70000. With no purge controller it does nothing.
	 */
	protected void changeCurrentTime(long newDvrSessionTime)
	{
		if (this.purgeController != null)
		{
			//if the current time has already advanced to the time of this entry
			if (newDvrSessionTime < this.purgeController.getCurrentTime()) 
			{
				String errstr = String.format(FileChunk.getChars(1593, ""), FileChunk.getChars(3, ""), this.getContextStr(), this.purgeController.getCurrentTime(), newDvrSessionTime);
				WMSLoggerFactory.getLogger(logClass).warn(errstr); 
				return;
			}
			
			this.purgeController.setCurrentDvrTime(newDvrSessionTime);
		}
	}
	
	/**
	 * A null or empty group returns at once without notifying anyone.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup manifestEntryRangeGroup)
	{
		if (manifestEntryRangeGroup == null || manifestEntryRangeGroup.isEmpty())
			return;
		
		List<DvrManifestEntry> removedEntries = null;
		
		// Listeners are told before the lock is taken; the manifest purge and the subclass's
		// artifact removal then run under the store lock, so no store or read interleaves. The
		// post notification gets the removed entries, which are null when there was no manifest.
		notifyPreChunksPurged(this, manifestEntryRangeGroup);
		
		//get lock to entries that might change during iteration
		synchronized(this)
		{
			//iterate over range group
			if (this.manifest != null)
			{
				//traverse ranges and get the entries that lie in them
				Collection<DvrManifestEntry> entriesInRange = new ArrayList<DvrManifestEntry>();
				for (DvrManifestEntryRange aRange : manifestEntryRangeGroup.ranges)
				{
					entriesInRange.addAll(this.manifest.getRecordedEntriesInRange(aRange));
				}
	
				//lock manifest and get them out of it
				removedEntries = this.manifest.purgeEntries(manifestEntryRangeGroup);
				
				//get rid of actual artifacts on disk
				removeArtifacts(removedEntries);
			}
			
		}
		
		notifyPostChunksPurged(this, manifestEntryRangeGroup, removedEntries);
	}

	abstract protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries);

	/**
	 * Adding and removing lock the list itself, not the store.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Each notify method works on a copy of the listener list, so callbacks run without the list
	 * lock and may add or remove listeners; every listener receives this store.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		ArrayList<IDvrStoreChunkListener> v = copyChunkListeners();

		for (IDvrStoreChunkListener listener : v)
		{
			listener.preChunkAdded(this);
		}
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		ArrayList<IDvrStoreChunkListener> v = copyChunkListeners();
		for (IDvrStoreChunkListener listener : v)
		{
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup manifestEntryRangeGroup)
	{
		ArrayList<IDvrStoreChunkListener> v = copyChunkListeners();
		for (IDvrStoreChunkListener listener : v)
		{
			listener.preChunksPurged(this, manifestEntryRangeGroup);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup manifestEntryRangeGroup, List<DvrManifestEntry> removedEntries)
	{
		ArrayList<IDvrStoreChunkListener> v = copyChunkListeners();
		for (IDvrStoreChunkListener listener : v)
		{
			listener.postChunksPurged(this, manifestEntryRangeGroup, removedEntries);
		}
	}
	

	/**
	 * The copy is made under the list lock, so it is consistent even while listeners are being
	 * added or removed.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copiedListeners = null;
		synchronized(this.dvrChunkListeners)
		{
			copiedListeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return copiedListeners;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	public IDvrChunker getChunker() 
	{
		return chunker;
	}
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	/**
	 * Adds straight to the manifest without taking the store lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> dvrManifestEntries)
	{
		this.manifest.addToManifest(dvrManifestEntries);
	}
	
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}

	/**
	 * When enabled, logs the action with all five state flags.
	 */
	private final void logStateChange(String action)
	{
		if (this.logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 4), this.getContextStr(), action, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}
	
	/**
	 * Includes the merged properties along with the state flags.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 5), Base64.copyValueOf("", -15), this.streamName, this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isRecording, this.isRecordingPaused, this.properties);
	}
}
