/*
 * Packetizes a live stream into Smooth Streaming audio, video and data fragments, and keeps a
 * generated manifest plus its cached pieces up to date. Packets arrive through
 * internalHandlePacket and go to a SmoothStreamingPacketHandler, which is given this packetizer in
 * init. Each audio or video fragment is keyed by its start time and must be opened with
 * startFragment*; media packets are then added and endFragment* fixes its duration.
 * setFragment*Header moves it into the completed store and rebuilds the manifest. Every step is
 * also recorded as a repeater item, and all items share one sequence counter under
 * reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps fragment stores, pending fragments, repeater lists and manifest strings as per-stream
 * state. It is configured once in init before packets are handled.
 */
@SuppressWarnings({"unchecked", "unused", "static-access", "rawtypes", "rawuses"})
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	// Factor between milliseconds and fragment timecode units; the literal 10000 used below for
	// the manifest window, log durations and playlist duration plays the same role.
	static final public int MILLISTOSILVERLIGHT = 10000;
	
	// Completed fragment stores; the constructor argument is the type code, 9 for video here and 8
	// for audio, matching the codes set on repeater items.
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	// Fragments still being built, keyed by start time. An entry lives from startFragment* until
	// setFragment*Header removes it, so add and end calls must arrive in that window.
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	// Complete manifest text served by getXMLISMC; updateISMCXML replaces it in one assignment
	// under ismcXMLLock.
	protected String xmlISMC = Base64.copyValueOf("", 4 - -50);
	// Manifest pieces cached by updateISMCXML for callers that assemble their own manifest; each
	// is read and written under ismcXMLLock.
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	// Guards every xml* field; it is also handed to dataTracks so data track changes synchronize
	// with manifest reads and writes.
	protected Object ismcXMLLock = new Object();
	// Replaced by a fresh handler in internalResetStream, so no handler state survives a reset.
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	// Defaults below hold unless init finds a matching property.
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	// Durations here are in the same unit as smoothManifestTargetDuration, which updateISMCXML
	// multiplies by 10000 to reach timecode units.
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;	
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;	
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration =  2000;
	protected int smoothFragmentMaximumAudioDuration =  20000;
	// Fragment ids start at 0 and grow by one per started fragment; clearing fragments does not
	// reset them.
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	// 0 logs every completed fragment; otherwise only ids up to this value are logged, so the
	// default 10 logs ids 0 through 10, eleven fragments.
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	
	// Guards both repeater lists, repeaterSeq and the PlayReady fields.
	protected Object reapeaterItemsLock = new Object();
	// Counts repeater items added to either list, so a reader can tell whether anything new
	// arrived since its last look.
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	// Null means no encryption; when set, setPlayReadKeyInfo creates one encryptor per track from
	// the same key info.
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	// Data fragments use type code 18 and are completed in a single call by addDataFragment.
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;

	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	// Set by callers through the setters; updateISMCXML asks dataTrackHandler for the data track
	// description.
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	// Empty unless enabled in init, in which case it carries a random 8-character part and is
	// inserted into every StreamIndex text.
	private String uniqueStreamId = "";

	// Lets callers hold the manifest lock while reading several xml* getters so they see one
	// consistent manifest generation.
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	// Both repeater lists get the same lock object, so item order across audio and video and the
	// shared repeaterSeq stay consistent.
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	// Reads settings in a fixed order where a later read of the same field wins, pushes the
	// results into the three fragment stores, sets up optional PlayReady, and initializes the
	// packet handler last so it sees a fully configured packetizer.
	@Override
	public void init(String streamName, String filePath, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, filePath, appInstance, item);
		
		this.appContext = appInstance.getHTTPStreamerApplicationContext(Base64.copyValueOf("", 396 / 102), true);
		this.contextStr = appInstance.getContextStr() + "" + streamName;
		
		WMSProperties props = this.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each lookup passes the current field value as the default, so an absent property leaves
		// the default in place.
		readAheadSize = props.getPropertyInt(Base64.copyValueOf("", 583 / 118), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 33 * 3), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.getChars(57 * 9, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 55 * 53), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.getChars(104 + 74, ""), smoothRepeaterTargetDuration);
		
		smoothBufferMinFragmentCount = props.getPropertyInt(FileChunk.getChars(37 + 108, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.getChars(18 - -53, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.copyValueOf("", 1717 / 247), smoothRepeaterMinFragmentCount);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.copyValueOf("", 105 - 23), smoothPlayReadyH264ClearSize);
	
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.copyValueOf("", 30 - -19), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.getChars(17 - 8, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(Base64.copyValueOf("", 55 + 9), alignAudioWithVideo);
		
		// check to override chunk log count
		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(681 / 222, ""), maxChunkLogCount);
		// Two keys feed the same field; if both are present the second one wins.
		maxChunkLogCount = props.getPropertyInt(Base64.copyValueOf("", -37 - 46), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(68 + 27, ""), packetSortTime);
		// Same pattern: the second key overrides the first when both exist.
		packetSortTime = props.getPropertyInt(FileChunk.getChars(61 - -20, ""), packetSortTime);
		
		// configure data event
		enableDataEvents = props.getPropertyBoolean(Base64.copyValueOf("", 120 + 39), enableDataEvents);
		// Application instance properties are read after the packetizer's, so they take
		// precedence.
		enableDataEvents = appInstanceProps.getPropertyBoolean(FileChunk.getChars(54 + 41, ""), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(FileChunk.getChars(954 / 173, ""), dataEventFrequency);
		// Again the application instance value, when present, overrides the packetizer value.
		dataEventFrequency = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 5 - -64), dataEventFrequency);

		
		// The stores are configured only after all properties are read so they receive the final
		// values.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.copyValueOf("", 35 * 23), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.getChars(1353 / 254, ""), smoothStreamingMediaMinorVersion);

		// Application instance values override the packetizer's version settings.
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(FileChunk.getChars(48 - -42, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 47 + 83), smoothStreamingMediaMinorVersion);
		
		boolean liveStreamPacketizerSmoothAddUniqueIds = false;
		// Four lookups in sequence; the last one that finds a property decides the flag.
		liveStreamPacketizerSmoothAddUniqueIds = props.getPropertyBoolean(FileChunk.getChars(652 / 212, ""), liveStreamPacketizerSmoothAddUniqueIds);
		liveStreamPacketizerSmoothAddUniqueIds = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", -15 - 18), liveStreamPacketizerSmoothAddUniqueIds);
		liveStreamPacketizerSmoothAddUniqueIds = props.getPropertyBoolean(FileChunk.getChars(534 / 89, ""), liveStreamPacketizerSmoothAddUniqueIds);
		liveStreamPacketizerSmoothAddUniqueIds = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 38 + 120), liveStreamPacketizerSmoothAddUniqueIds);
		if (liveStreamPacketizerSmoothAddUniqueIds)
		{
			// A new random part per packetizer, so each init yields a different id.
			this.uniqueStreamId = Base64.copyValueOf("", 27 * 21) + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// Starts from the utility's key info or an empty one; the module hook may fill it in, and
		// if it is still incomplete it is dropped and no encryption is set up.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		if (playReadyKeyInfo != null)
			setPlayReadKeyInfo(playReadyKeyInfo);

		// Must run after the settings above, since the handler is bound to this packetizer.
		this.packetHandler.init(this);
	}
	
	// Swaps the key info and both encryptors under the repeater lock so getPlayReadKeyInfo never
	// returns a key whose encryptors are not yet built; null clears both encryptors.
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			
			if (this.playReadyKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		
		// Logs only when a key was set, reporting the algorithm and key id.
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(7 * 61, "") + contextStr + Base64.copyValueOf("", 25 * 33) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.copyValueOf("", 1043 / 215) + playReadyKeyInfo.getKeyIdAsString());
	}
	
	// Read under the same lock that setPlayReadKeyInfo writes under.
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
		
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}
	
	// Drops all handler state by building a new handler, then clears audio and video fragments;
	// each clear rebuilds the manifest and adds a type 5 repeater item. Data fragments are left as
	// they are.
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 5 - -21) + stream.getContextStr() + "");
		
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// One timestamp serves both touch and the handler, so both see the same receive time.
		long receviedTime = System.currentTimeMillis();
		touch(receviedTime);
		this.packetHandler.handlePacket(receviedTime, stream, amfPacket);	
	}
	
	// Delegates to the audio repeater list's own sequence.
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	// Fills the caller's list with audio repeater items starting at the given sequence, as the
	// list implementation selects them.
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> list, long seq)
	{
		repeaterListAudio.getRepeaterItems(list, seq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	// Returns the shared counter that every repeater add increments, read under the same lock that
	// writes it.
	public long getRepeaterLastSeqence()
	{
		long resultSeq = -1;
		
		synchronized(reapeaterItemsLock)
		{
			resultSeq = repeaterSeq;
		}
		
		return resultSeq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> list, long seq)
	{
		repeaterListVideo.getRepeaterItems(list, seq);
	}

	// Only endFragmentAudio passes trim as true, so the list is trimmed once per finished
	// fragment, against the minimum count, the target duration and the current last start timecode
	// (which may be -1).
	private final void addRepeaterItemAudio(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	// Video counterpart of addRepeaterItemAudio, sharing its lock and counter.
	private final void addRepeaterItemVideo(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}
	
	// Turns a pending fragment into a stored one; its stop timecode is start plus duration. Header
	// bytes are added before each frame's bytes, which fixes their order in the fragment list.
	// After storing and trimming, the manifest is rebuilt so it lists the new fragment.
	private final void addCompletedFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment fragment, SmoothStreamingFragmentHeader fragmentHeader, long trimDuration)
	{
		SmoothStreamingFragment completedFragment = new SmoothStreamingFragment();
		
		// Duration is whatever endFragment* set; if the header arrives first, the pending
		// fragment's initial duration is used.
		completedFragment.setStartTimecode(fragment.startTime);
		completedFragment.setStopTimecode(fragment.startTime + fragment.duration);
		completedFragment.setMediaInfoAudio(fragment.mediaInfoAudio);
		completedFragment.setMediaInfoVideo(fragment.mediaInfoVideo);
		completedFragment.setDuration(fragment.duration);
		
		PacketFragmentList fragmentList = completedFragment.getFragmentList();
		
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

		for(IMP4MediaPacket mediaPacket : fragment.frames)
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		
		fragments.addFragment(completedFragment.getStartTimecode(), completedFragment);
		fragments.trim(trimDuration);
		updateISMCXML();
	}
	
	// Empties pending and completed audio, rebuilds the manifest, then records a type 5 repeater
	// item carrying no fragment id or start time.
	public void clearFragmentAudio()
	{
		this.pendingAudioFragments.clear();
		this.audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(8);
		holder.setRepeaterType(5);
		addRepeaterItemAudio(holder, false);
	}
	
	// Assigns the next audio id and registers the pending fragment; a second start with the same
	// start time replaces the earlier pending entry in the map.
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdAudio++;
		
		// Repeater type 1 marks a fragment start.
		this.pendingAudioFragments.put(new Long(startTime), fragment);
		
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(fragment.fragmentId);
		holder.setType(8);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);
		addRepeaterItemAudio(holder, false);
	}
	
	// A null packet is ignored silently; a packet whose start time has no pending fragment is
	// logged and dropped.
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTime));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);		
				
				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setFragmentId(fragment.fragmentId);
				holder.setType(8);
				// Repeater type 2 carries one media packet.
				holder.setRepeaterType(2);
				holder.setStartTime(startTime);
				holder.setMediaPacket(mediaPacket);
				addRepeaterItemAudio(holder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(19 * 11, "") + this.getContextStr() + FileChunk.getChars(53 - 21, "") + startTime);
			}
		}
	}
	
	// Values of 0 or less count as absent. Example: audio 5000 and video 7000 give 5000; audio 0
	// and video 7000 give 7000; both absent gives -1.
	private final long getLastFragmentStartTimecode()
	{
		long startAudioTimecode = audioFragments.getLastStartTimecode();
		long startVideoTimecode = videoFragments.getLastStartTimecode();
		if (startAudioTimecode > 0 && startVideoTimecode > 0)
			return Math.min(startAudioTimecode, startVideoTimecode);
		if (startAudioTimecode > 0)
			return startAudioTimecode;
		if (startVideoTimecode > 0)
			return startVideoTimecode;
		
		return -1;
	}

	// Removes the pending fragment, so later add or end calls for this start time will warn. With
	// no pending fragment nothing happens and nothing is logged.
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment fragment = this.pendingAudioFragments.remove(new Long(startTime));
		
		if (fragment != null)
		{
			fragment.mediaInfoAudio = mediaInfoAudio;
			
			// Callers pass the earliest last start timecode as the trim argument.
			this.addCompletedFragment(this.audioFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());
			
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(fragment.fragmentId);
			holder.setType(8);
			// Repeater type 3 carries the header and media info of a completed fragment.
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(fragmentHeader);
			holder.setMediaInfoAudio(mediaInfoAudio);
			addRepeaterItemAudio(holder, false);
			
			// Divides the duration by 10000 for the log.
			if (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info((Base64.copyValueOf("", -4 - -11) + this.getContextStr() + Base64.copyValueOf("", 30 - 27) + fragment.fragmentId + FileChunk.getChars(60 - 28, "") + fragment.frames.size() + Base64.copyValueOf("", 61 - -8) + fragment.duration/(long)10000));
			}
		}
	}
	
	// Sums gaps between successive frame timecodes plus the gap from the last frame to endTime; a
	// negative gap reuses the previous non-negative gap. Example: timecodes 100, 300, 250 and
	// endTime 400 give 200 + 200 + 150 = 550. No frames gives 0.
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long endTime)
	{
		long recalculateDuration = 0;
		long lastDuration = 0;
		long lastTimecode = -1;

		Iterator<IMP4MediaPacket> it = fragment.frames.iterator();
		
		while (it.hasNext())
		{
			IMP4MediaPacket mediaPacket = it.next();
			long currentTimecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long packetDuration = currentTimecode - lastTimecode;
				if (packetDuration < 0)
					packetDuration = lastDuration;
				else
					lastDuration = packetDuration;
				recalculateDuration+=packetDuration;
			}
			lastTimecode = currentTimecode;
		}
		
		if (lastTimecode >= 0)
		{
			long packetDuration = endTime - lastTimecode;
			if (packetDuration < 0)
				packetDuration = lastDuration;
			recalculateDuration+=packetDuration;
		}
		
		return recalculateDuration;
	}
	
	// Uses endTime minus startTime, falling back to recalculateDuration when that is negative. The
	// fragment stays pending until its header arrives.
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTime));
		
		if (fragment != null)
		{
			fragment.duration = endTime - startTime;
			if (fragment.duration < 0)
				fragment.duration = recalculateDuration(fragment, endTime);

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(fragment.fragmentId);
			holder.setType(8);
			// Repeater type 4 marks a fragment end and is the only item added with trimming.
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(endTime);
			addRepeaterItemAudio(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 53 * 31) + this.getContextStr() + Base64.copyValueOf("", 37 - -34) + startTime);
		}
	}
	
	// Video counterpart of clearFragmentAudio.
	public void clearFragmentVideo()
	{
		this.pendingVideoFragments.clear();
		this.videoFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(5);
		addRepeaterItemVideo(holder, false);
	}
	
	// Video counterpart of startFragmentAudio with its own id sequence.
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdVideo++;

		this.pendingVideoFragments.put(new Long(startTime), fragment);
		
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(fragment.fragmentId);
		holder.setType(9);
		holder.setRepeaterType(1);
		holder.setStartTime(startTime);
		addRepeaterItemVideo(holder, false);
	}
	
	// Video counterpart of addFragmentAudioMediaPacket.
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTime));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setFragmentId(fragment.fragmentId);
				holder.setType(9);
				holder.setRepeaterType(2);
				holder.setStartTime(startTime);
				holder.setMediaPacket(mediaPacket);
				addRepeaterItemVideo(holder, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 31 + 71) + this.getContextStr() + FileChunk.getChars(46 - 59, "") + startTime);
			}
		}
	}
	
	// Video counterpart of setFragmentAudioHeader.
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment fragment = this.pendingVideoFragments.remove(new Long(startTime));
		
		if (fragment != null)
		{
			fragment.mediaInfoVideo = mediaInfoVideo;

			this.addCompletedFragment(this.videoFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());			

			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(fragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(3);
			holder.setStartTime(startTime);
			holder.setFragmentHeader(fragmentHeader);
			holder.setMediaInfoVideo(mediaInfoVideo);
			addRepeaterItemVideo(holder, false);
			
			if (maxChunkLogCount == 0 || fragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info((FileChunk.getChars(-26 - -49, "") + this.getContextStr() + Base64.copyValueOf("", -54 - -23) + fragment.fragmentId + Base64.copyValueOf("", 2 - 44) + fragment.frames.size() + Base64.copyValueOf("", 49 * 15) + fragment.duration/(long)10000));
			}
		}
	}
	
	// Video counterpart of endFragmentAudio, trimming the video repeater list.
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTime));
		
		if (fragment != null)
		{
			fragment.duration = endTime - startTime;
			if (fragment.duration < 0)
				fragment.duration = recalculateDuration(fragment, endTime);
			
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(fragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(4);
			holder.setStartTime(startTime);
			holder.setEndTime(endTime);
			addRepeaterItemVideo(holder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(43 * 63, "") + this.getContextStr() + Base64.copyValueOf("", 30 - -60) + startTime);
		}
	}
	
	// Rebuilds the whole manifest from the fragment stores. With no fragments of any kind nothing
	// is replaced and the previous manifest stays. All text is built first; only the final swap
	// takes ismcXMLLock.
	public void updateISMCXML()
	{
		try
		{
			String audioStreamIndex = "";
			String audioQualityLevel = "";
			StringBuffer audioSamples = new StringBuffer();
			String videoStreamIndex = "";
			String videoQualityLevel = "";
			StringBuffer videoSamples = new StringBuffer();
			StringBuffer dataSamples = new StringBuffer();
			StringBuffer protection = new StringBuffer();
			
			int countVideo = videoFragments.size();
			int countAudio = audioFragments.size();
			int countData = dataFragments.size();

			if (countVideo > 0 || countAudio > 0 || countData > 0)
			{
				long[] audioStartStop = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStop = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				// Example: the default 24000 gives 240,000,000 timecode units; a longer third
				// element from either track's start/stop array raises the window.
				long durationNeeded = smoothManifestTargetDuration * 10000L;
				
				if (audioStartStop != null)
					durationNeeded = Math.max(durationNeeded, audioStartStop[2]);
				
				if (videoStartStop != null)
					durationNeeded = Math.max(durationNeeded, videoStartStop[2]);
	
				long startTime = -1;
				long endTime = -1;
	
				// With both tracks, the window ends at the overlap's end when the overlap is long
				// enough. Example: audio 0 to 300M and video 10M to 290M overlap by 280M, at least
				// 240M, so the window runs 50M to 290M.
				if (audioStartStop != null && videoStartStop != null)
				{
					long minTime = Math.max(audioStartStop[0], videoStartStop[0]);
					long maxTime = Math.min(audioStartStop[1], videoStartStop[1]);
					long overlapDuration = (maxTime - minTime);
					
					if (overlapDuration >= durationNeeded)
					{
						endTime = maxTime;
						startTime = endTime - durationNeeded;
						// A negative start is clamped to 0 and the window is shifted forward,
						// keeping its length.
						if (startTime < 0)
						{
							startTime = 0;
							endTime = startTime + durationNeeded;
						}
					}
					else if (overlapDuration > 0)
					{
						startTime = minTime;
						endTime = startTime + durationNeeded;					
	
						if (endTime > Math.max(audioStartStop[1], videoStartStop[1]))
						{
							endTime = Math.max(audioStartStop[1], videoStartStop[1]);
							startTime = endTime - durationNeeded;
							if (startTime < 0)
							{
								startTime = 0;
								endTime = startTime + durationNeeded;
							}
	
						}						
					}
					else
					{
						endTime = Math.max(audioStartStop[1], videoStartStop[1]);
						startTime = endTime - durationNeeded;
						if (startTime < 0)
						{
							startTime = 0;
							endTime = startTime + durationNeeded;
						}
					}
				}
				else if (audioStartStop != null)
				{
					endTime = audioStartStop[1];
					startTime = endTime - durationNeeded;
					if (startTime < 0)
					{
						startTime = 0;
						endTime = startTime + durationNeeded;
					}
				}
				else if (videoStartStop != null)
				{
					endTime = videoStartStop[1];
					startTime = endTime - durationNeeded;
					if (startTime < 0)
					{
						startTime = 0;
						endTime = startTime + durationNeeded;
					}
				}
	
				// Root header carrying the major and minor versions and readAheadSize; also cached
				// alone as xmlSmoothStreamingMedia.
				String xmlISMCTmp = FileChunk.getChars(-18 - -59, "") + smoothStreamingMediaMajorVersion + FileChunk.getChars(1476 / 242, "") + smoothStreamingMediaMinorVersion + Base64.copyValueOf("", 4 + 38) + readAheadSize + FileChunk.getChars(52 + 82, "") + "\n";
				
				if (countAudio > 0)
				{
					// Holding the store's lock keeps the media info and the time list from the
					// same store state.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
	
						audioStreamIndex = Base64.copyValueOf("", 600 / 129) + uniqueStreamId + FileChunk.getChars(-20 - 2, "") + FileChunk.getChars(6 - 40, "") + FileChunk.getChars(5 * 31, "") + Base64.copyValueOf("", 407 / 106) + FileChunk.getChars(-63 - -51, "") + "\n";
	
						String wfx = "";
						// The wave format data is optional and written as hex only when present.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							wfx = Base64.copyValueOf("", 17 + 18) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						
						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						audioQualityLevel = FileChunk.getChars(122 + 86, "") + audioFourCC + FileChunk.getChars(55 - -36, "") + mediaInfoAudio.getAudioSamplingRate() + Base64.copyValueOf("", 63 - -55) + mediaInfoAudio.getAudioChannels() + FileChunk.getChars(3 * 35, "") + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.getChars(40 + 23, "") + mediaInfoAudio.getAudioPacketSize() + Base64.copyValueOf("", 11 * 63) + mediaInfoAudio.getAudioTag() + "" + wfx + FileChunk.getChars(32 + 5, "") + "\n";
						
						List<long[]> timeInfoList = audioFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						
						Iterator<long[]> it = timeInfoList.iterator();
	
						// Only the last entry gets an explicit length, computed as timeInfo[1]
						// minus timeInfo[0].
						int c = 0;
						while(it.hasNext())
						{
							long[] timeInfo = it.next();
							c++;
							String duration = "";
							if (c == timeInfoList.size())
								duration = Base64.copyValueOf("", 53 + 56) + (timeInfo[1] - timeInfo[0]) + "";
							
							audioSamples.append(FileChunk.getChars(62 - 58, "") + timeInfo[0] + "" + duration + FileChunk.getChars(689 / 184, "") + "\n");
						}
					}					
				}
				
				if (countVideo > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
	
						videoStreamIndex = FileChunk.getChars(9 * 41, "") + mediaInfoVideo.getVideoWidth() + FileChunk.getChars(33 * 43, "") + mediaInfoVideo.getVideoHeight() + FileChunk.getChars(26 + 11, "") + mediaInfoVideo.getDisplayWidth() + Base64.copyValueOf("", 116 + 58) + mediaInfoVideo.getDisplayHeight() + FileChunk.getChars(27 * 47, "") + uniqueStreamId + Base64.copyValueOf("", 61 * 31) + Base64.copyValueOf("", 126 + 48) + FileChunk.getChars(-39 - -9, "") + FileChunk.getChars(-66 - -59, "") + FileChunk.getChars(40 - 43, "") + "\n";
	
						String cpd = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							cpd = Base64.copyValueOf("", 31 * 53) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						
						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						
						// When an application context exists and the four-character code matches
						// this constant, it is replaced by the context's getH264CodecId value; the
						// cast throws if the context is another type, which the outer catch logs.
						if (this.appContext != null && Base64.copyValueOf("", 709 / 188).equals(videoFourCC))
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext).getH264CodecId();
						
						videoQualityLevel = FileChunk.getChars(47 * 3, "") + videoFourCC + Base64.copyValueOf("", 297 / 52) + mediaInfoVideo.getVideoWidth() + FileChunk.getChars(53 * 57, "") + mediaInfoVideo.getVideoHeight() + "" + cpd + Base64.copyValueOf("", 593 / 85) + "\n";					
						
						List<long[]> timeInfoList = videoFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						
						Iterator<long[]> it = timeInfoList.iterator();
	
						int c = 0;
						while(it.hasNext())
						{
							long[] timeInfo = it.next();
							c++;
							String duration = "";
							if (c == timeInfoList.size())
								duration = Base64.copyValueOf("", -57 - -48) + (timeInfo[1] - timeInfo[0]) + "";
							
							videoSamples.append(Base64.copyValueOf("", 126 - 123) + timeInfo[0] + "" + duration + FileChunk.getChars(31 - 5, "") + "\n");
						}
	
					}					
				}
				
				if (countData > 0)
				{
					// Appends nothing unless a data track handler is set and describes at least
					// one quality level.
					appendDataTrackManifest(dataSamples, startTime, endTime, dataTrackHandler);
				}
				
				if (playReadyKeyInfo != null)
				{					
					String transformToB64ProtectionHeader = "";
					// The protection header is Base64-encoded when present; otherwise an empty
					// value is written.
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						transformToB64ProtectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
	
					protection.append(FileChunk.getChars(-39 - 20, ""));
					protection.append(Base64.copyValueOf("", 11 * 19) + transformToB64ProtectionHeader + FileChunk.getChars(213 / 64, "") + "\n");
					protection.append(Base64.copyValueOf("", 42 + 43));
				}
				
				StringBuffer sbTmp = new StringBuffer();
				
				// Swapping all fields inside one lock lets readers holding getManifestLock see one
				// consistent generation.
				synchronized(this.ismcXMLLock)
				{
					sbTmp.append(FileChunk.getChars(51 * 49, ""));
					sbTmp.append(xmlISMCTmp);
					xmlSmoothStreamingMedia = xmlISMCTmp.toString();
					
					xmlIsAudio = countAudio > 0;
					if (xmlIsAudio)
					{
						sbTmp.append(audioStreamIndex);
						sbTmp.append(audioQualityLevel);
						sbTmp.append(audioSamples);
						sbTmp.append(FileChunk.getChars(11 * 45, ""));
					}
					xmlIsVideo = countVideo > 0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video StreamIndex with one substring removed;
						// the cached xmlStreamIndexVideo below keeps the unmodified text.
						sbTmp.append(videoStreamIndex.toString().replace(FileChunk.getChars(437 / 74, ""), ""));
						sbTmp.append(videoQualityLevel);
						sbTmp.append(videoSamples);
						sbTmp.append(FileChunk.getChars(45 * 3, ""));
					}
					
					// Cached pieces are assigned even for absent tracks, so they become empty
					// strings.
					xmlStreamIndexVideo = videoStreamIndex.toString();
					xmlQualityLevelVideo = videoQualityLevel.toString();
					xmlSamplesVideo = videoSamples.toString();
					
					xmlStreamIndexAudio = audioStreamIndex.toString();
					xmlQualityLevelAudio = audioQualityLevel.toString();
					xmlSamplesAudio = audioSamples.toString();
	
					xmlIsLiveData = countData > 0;
					if (xmlIsLiveData)
						sbTmp.append(dataSamples);
					
					xmlIsProtection = protection.length() > 0;
					if (xmlIsProtection)
					{
			    		sbTmp.append(protection);					
					}
					
					xmlProtection = protection.toString();
					
					sbTmp.append(Base64.copyValueOf("", 4 + 11));
					
		    		xmlISMC = sbTmp.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 55 * 35) + e.toString());
			e.printStackTrace();
		}
	}
	
	// Returns 0 when the video store has no media info yet.
	public int getVideoBitrate()
	{
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				return mediaInfoVideo.getVideoBitrate();
		}
		
		return 0;
	}
	
	public int getAudioBitrate()
	{
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				return mediaInfoAudio.getAudioBitrate();
			}
		}
		
		return 0;
	}
	
	// Delegates to the audio store; the wait flag is passed through to it.
	public PacketFragmentList getAudioPacket(long reqTimecode, boolean wait)
	{	
		return audioFragments.getFragmentBytes(reqTimecode, wait);
	}

	public PacketFragmentList getVideoPacket(long reqTimecode, boolean wait)
	{
		// Uses 0 as the H.264 frame size.
		return getVideoPacket(reqTimecode, wait, 0);
	}

	public PacketFragmentList getVideoPacket(long reqTimecode, boolean wait, int h264FrameSize)
	{	
		return videoFragments.getFragmentBytes(reqTimecode, wait, h264FrameSize);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	// Takes the longer of the two store durations and divides by 10000. Example: 600,000,000 gives
	// 60000.
	public long getPlaylistDuration()
	{
		long videoDuration = videoFragments.getDuration();
		long audioDuration = audioFragments.getDuration();
		
		return Math.max(videoDuration, audioDuration)/10000;
	}
	
	// A start time of 0 always passes; otherwise the playlist duration must reach it. Example:
	// duration 60000 passes 50000 and fails 70000.
	public boolean testPlaylistDuration(long startTime)
	{
		long totalDuration = getPlaylistDuration();
		return (startTime == 0 || totalDuration >= startTime);
	}
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	// Unlike audio and video clears, no repeater item is recorded.
	public void clearFragmentData()
	{
		this.dataFragments.clear();
		updateISMCXML();
	}
	
	// Data fragments skip the pending map and the repeater lists; they are stored immediately with
	// the given duration and no media packets are added through this path.
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		
		fragment.startTime = startTime;
		fragment.duration = duration;
		fragment.fragmentId = nextFragmentIdData++;
		
		this.addCompletedFragment(this.dataFragments, fragment, fragmentHeader, getLastFragmentStartTimecode());			
	}

	// Appends nothing when the handler, its track info or its quality levels are missing or empty.
	// Missing type and bitrate get fixed defaults; missing name, subtype, language and fourCC
	// become empty strings. Text appended before an exception stays in sb.
	private final void appendDataTrackManifest(StringBuffer sb, long startTime, long endTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrackInfo = dataTrackHandler.getTrackInfo();
				if (dataTrackInfo != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = dataTrackInfo.getQualityLevels();
					
					if (!CollectionUtils.isEmpty(qualityLevelList))
					{
						String type = dataTrackInfo.getType();
						if (StringUtils.isEmpty(type))
							type = Base64.copyValueOf("", 17 + 121);
						
						String name = dataTrackInfo.getName();
						if (StringUtils.isEmpty(name))
							name = "";
						else
							name = String.format(Base64.copyValueOf("", 9 + 82), name);
						
						String subtype = dataTrackInfo.getSubType();
						if (StringUtils.isEmpty(subtype))
							subtype = "";
						else
							subtype = String.format(Base64.copyValueOf("", -12 - -25), subtype);
						
						String language = dataTrackInfo.getLanguage();
						if (StringUtils.isEmpty(language))
							language = "";
						else
							language = String.format(FileChunk.getChars(49 * 37, ""), language);
						
						// The quality level count goes into the track header, and levels are then
						// indexed from 0 in list order.
						int qualityLevels = qualityLevelList.size();
						
						sb.append(String.format(FileChunk.getChars(1124 / 211, ""), type, subtype, name, language, qualityLevels));
						sb.append("\n");
						
						sb.append(String.format(Base64.copyValueOf("", 16 - 21) + uniqueStreamId + Base64.copyValueOf("", -6 - 19), FileChunk.getChars(1591 / 229, ""), FileChunk.getChars(-50 - 60, "")));
						sb.append("\n");
						
						int qualityLevelIndex = 0;
						for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevelList)
						{
							String fourCC = qualityLevel.getFourCC();
							if (StringUtils.isEmpty(fourCC))
								fourCC = "";
							else
								fourCC = String.format(FileChunk.getChars(279 / 52, ""), fourCC);
							
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = FileChunk.getChars(53 - 12, "");
							
							sb.append(String.format(Base64.copyValueOf("", 50 - 5), qualityLevelIndex, bitrate, fourCC));
							sb.append("\n");
							qualityLevelIndex++;
						}
						
						// Same sample pattern as audio and video: only the last entry carries an
						// explicit length.
						List<long[]> timeInfoList = dataFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						
						Iterator<long[]> it = timeInfoList.iterator();
	
						int c = 0;
						while(it.hasNext())
						{
							long[] timeInfo = it.next();
							c++;
							String duration = "";
							if (c == timeInfoList.size())
								duration = Base64.copyValueOf("", 67 - 50) + (timeInfo[1] - timeInfo[0]) + "";
							
							sb.append(Base64.copyValueOf("", 279 / 74) + timeInfo[0] + "" + duration + FileChunk.getChars(55 * 11, "") + "\n");	
						}
						
						sb.append(Base64.copyValueOf("", 103 + 18));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Returns the buffer of the first packet fragment of the data fragment at the requested
	// timecode, or null when there is no fragment or its list is empty.
	public byte[] getDataPacket(long reqTimecode, boolean wait)
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(reqTimecode, wait);	
		if (packetFragmentList == null)
			return null;
		
		List<IPacketFragment> fragmentList = packetFragmentList.getFragments();
		if (!CollectionUtils.isEmpty(fragmentList))
		{
			Iterator<IPacketFragment> it = fragmentList.iterator();
			if (it.hasNext())
			{
				IPacketFragment fragment = it.next();
				return fragment.getBuffer();
			}
		}
		
		return null;
	}
	
}
