/*
 * Cuts a live media stream into numbered chunks for HTTP delivery, keeps a sliding window of
 * finished chunks, and publishes a playlist, a playlist fragment and binary bootstrap ("abst")
 * data that describe that window. Packets enter through internalHandlePacket and go to a
 * SanJosePacketHandler, which calls back through startChunk, addToChunk and endChunk. Inside a
 * chunk, sortTS interleaves audio and video blocks by timecode, encryptTS holds each block back
 * one step so the last one can be flagged as the end of the frame, and addToChunkTS appends it.
 * Chunk starts and ends, blocks, codec changes and metadata are also recorded as sequence-numbered
 * repeater holders so they can be replayed. One lock object guards the chunk map, the repeater
 * list and the published data, which reader threads share.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the packet handler's chunk writer, and as the store that playlist, bootstrap and chunk
 * requests read from.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter {

	/**
	 * Stream mode values; the mode stored on each chunk and start holder is whatever startChunkTS
	 * receives as streamMode.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on finished chunks kept in chunks; trimOldChunks removes the lowest indexes
	 * beyond it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once chunks holds at least this many entries.
	 */
	private int minPlaylistChunks = 1;
	private int chunkLogLimit = 10;					// log chunks up to this chunk index (0 means all)
	/**
	 * Number of trailing chunks listed in the start bootstrap; the full bootstrap lists one more.
	 * With 10 chunks and a window of 4, start lists 4 and full lists 5.
	 */
	private int abstWindowSize = 4;
	/**
	 * Repeater holders whose chunk id is below the newest chunk index minus this are dropped. At
	 * index 20 with a window of 4, holders for chunk ids below 16 go.
	 */
	private int repeaterWindowSize = 4;

	/**
	 * These three values are only passed on to the packet handler in configurePacketHandler.
	 */
	private int chunkDurationTarget = 10000;		// in ms
	private int chunkDurationTolerance = 500;		// +/- in ms
	private int waitForCodecTime = 8000;

	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	/**
	 * Also only forwarded to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init builds the encryption URL from this prefix, the application name, the
	 * instance name and the stream name.
	 */
	private String encKeyPrefix = null;				// prefix for encrypted URL
	/**
	 * Used to turn the encryption key into repeater bytes in init, and to turn repeater bytes back
	 * into a key in startChunkTS.
	 */
	private String repeaterKey = null;
	private boolean encryptionAllowed = true;
	private boolean logDataStats = false;
	private String title = null;
	private boolean cacheable = false;

	/**
	 * Monitor for chunks, repeaterHolders, the playlist strings and both bootstrap buffers.
	 * getLock exposes it, and the static playlist builder locks it on each stream.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk index; sorting makes firstKey the oldest and lastKey the
	 * newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * startChunk increments this before use, so chunk indexes start at 1 and rise by one.
	 */
	private int chunkCounter = 0;

	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Bootstrap buffers rebuilt by refreshABST; full covers one more chunk than start.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean startUsesFullABST = true;

	/**
	 * Stays -1 until the first rebuild, then equals the id written into both bootstrap buffers.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-to-key recovery in startChunkTS happen at most once.
	 */
	private boolean repeaterKeyApplied = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Sequence number for the next repeater holder. Each added holder takes the current value and
	 * increments it, which keeps the numbers consecutive; getRepeaterItemsSanJose depends on that
	 * to find a position by subtraction.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	/**
	 * startChunk sets these; when trackIdB or trackIdC is -1, sortTS skips interleaving.
	 */
	private int trackIdA = -1;
	private int trackIdB = -1;
	private int trackIdC = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The block held back one step by encryptTS until the next block, or the end of the chunk, is
	 * known.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-type queues that sortTS interleaves by timecode.
	 */
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	private int abstCounter = 0;

	/**
	 * Largest repeater list size seen after trimming; reported by getDebugRepeaterItemsSize.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Bits-per-second estimate set once in refreshABST from the oldest chunk; 0 until it can be
	 * computed.
	 */
	private int bitrateEstimate = 0;
	
	/**
	 * Empty unless random strings are enabled; buildPlaylists substitutes it into playlist URLs.
	 */
	private String randomId = "";
	
	public LiveStreamPacketizerSanJose() {}

	/**
	 * Calls the base init first, then reads settings, configures the packet handler, logs the
	 * chunk timing values and sets up any encryption info.
	 */
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem) {
		super.init(streamName, extension, appInstance, packetizerItem);

		WMSProperties props = getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		this.streamName = streamName;

		// Falls back to the stream name when no title property is set.
		title = props.getPropertyStr(Base64.copyValueOf("", 377 / 87), title);
		if(title == null)
			title = streamName;

		// Each read passes the value so far as its default, so a later key overrides an earlier
		// one only when it is present. Application-instance properties are read last, so they win
		// over the stream's own.
		encryptionAllowed = props.getPropertyBoolean(FileChunk.getChars(47 * 59, ""), encryptionAllowed);
		encryptionAllowed = props.getPropertyBoolean(FileChunk.getChars(79 - 64, ""), encryptionAllowed);
		encryptionAllowed = appInstProps.getPropertyBoolean(Base64.copyValueOf("", 524 / 123), encryptionAllowed);
		encryptionAllowed = appInstProps.getPropertyBoolean(Base64.copyValueOf("", 81 + 91), encryptionAllowed);
		startUsesFullABST = appInstProps.getPropertyBoolean(FileChunk.getChars(90 - 28, ""), startUsesFullABST);

		// The same two-key pattern applies to every numeric and flag setting below.
		maxChunkCount = props.getPropertyInt(FileChunk.getChars(-27 - -2, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.copyValueOf("", 33 - -41), maxChunkCount);

		minPlaylistChunks = props.getPropertyInt(Base64.copyValueOf("", 11 * 27), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(Base64.copyValueOf("", 60 - 21), minPlaylistChunks);

		chunkLogLimit = props.getPropertyInt(FileChunk.getChars(33 * 41, ""), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(FileChunk.getChars(5 * 45, ""), chunkLogLimit);

		abstWindowSize = props.getPropertyInt(Base64.copyValueOf("", 26 + 45), abstWindowSize);
		abstWindowSize = props.getPropertyInt(FileChunk.getChars(19 * 45, ""), abstWindowSize);

		repeaterWindowSize = props.getPropertyInt(Base64.copyValueOf("", 36 - 11), repeaterWindowSize);
		repeaterWindowSize = props.getPropertyInt(FileChunk.getChars(57 - -62, ""), repeaterWindowSize);

		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 882 / 212), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(161 / 36, ""), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(43 - 7, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", 9 * 13), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.copyValueOf("", 1042 / 174), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(33 * 37, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(1100 / 194, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.copyValueOf("", 8 - 48), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(17 * 11, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(-36 - -29, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(-13 - -20, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.copyValueOf("", 29 * 43), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.copyValueOf("", -31 - -44), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(966 / 252, ""), packetSortTime);

		debugEnabled = props.getPropertyBoolean(FileChunk.getChars(35 * 39, ""), debugEnabled);
		debugEnabled = props.getPropertyBoolean(FileChunk.getChars(55 * 55, ""), debugEnabled);

		debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(114 + 40, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 35 * 41), debugAACTimecodes);

		logDataStats = props.getPropertyBoolean(Base64.copyValueOf("", 11 + 124), logDataStats);

		cacheable = props.getPropertyBoolean(Base64.copyValueOf("", 502 / 123), cacheable);
		cacheable = props.getPropertyBoolean(Base64.copyValueOf("", 19 * 31), cacheable);

		encKeyPrefix = props.getPropertyStr(FileChunk.getChars(9 - -55, ""), encKeyPrefix);
		encKeyPrefix = appInstProps.getPropertyStr(FileChunk.getChars(23 * 55, ""), encKeyPrefix);

		repeaterKey = props.getPropertyStr(FileChunk.getChars(48 + 83, ""), repeaterKey);
		repeaterKey = appInstProps.getPropertyStr(Base64.copyValueOf("", -16 - -22), repeaterKey);

		// Starts from false and passes through four reads; the last key that is present decides.
		boolean randomStrEnabled = props.getPropertyBoolean(FileChunk.getChars(-1 - -24, ""), false);
		randomStrEnabled = appInstProps.getPropertyBoolean(Base64.copyValueOf("", 23 * 13), randomStrEnabled);
		randomStrEnabled = props.getPropertyBoolean(Base64.copyValueOf("", 1331 / 206), randomStrEnabled);

		randomStrEnabled = appInstProps.getPropertyBoolean(FileChunk.getChars(60 + 29, ""), randomStrEnabled);
		if(randomStrEnabled) {
			// Eight random characters follow a fixed prefix.
			this.randomId = Base64.copyValueOf("", 375 / 96)+HTTPStreamerUtils.getRandomString(8);
		}

		// Must come after the property reads, so that the handler gets the configured values
		// rather than the field defaults.
		configurePacketHandler();

		String logContext = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 60 - -58)+logContext+Base64.copyValueOf("", -37 - 22)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 936 / 156)+logContext+FileChunk.getChars(36 + 48, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 11 * 9)+logContext+FileChunk.getChars(1363 / 244, "")+abstWindowSize);
		if(debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", -36 - -23)+logContext+Base64.copyValueOf("", 25 * 55));

		// With a prefix, the key comes from the HTTP streamer context and the module hook is told
		// about it. The info is marked internal. Without a prefix, the info comes from a utility
		// lookup and may be null.
		if(encKeyPrefix != null) {
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance,streamName);
			if(key != null) {
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, key);
				String encUrl = encKeyPrefix;
				if(!encUrl.endsWith(""))
					encUrl += "";

				encUrl = encUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.copyValueOf("", 306 / 57);
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);

		if(encInfo != null) {
			// With a repeater key, a repeater form of the encryption key is derived and stored,
			// and startChunk later copies it into each chunk.
			byte[] repeaterKeyBytes = null;
			if(repeaterKey != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);

			if(repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);

			// Only the part of the hex key from character 28 onward is logged.
			if(encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 41 * 61)+logContext+FileChunk.getChars(1420 / 249, "")+encInfo.getEncKey().substring(28));
			if(encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 30 + 5)+logContext+FileChunk.getChars(815 / 162, "")+encInfo.getEncUrl());
		}
	}

	/**
	 * Pushes the timing and buffering settings into the current handler and registers this object
	 * as its chunk writer. It runs in init and again after a reset, because a reset creates a new
	 * handler.
	 */
	private final void configurePacketHandler() {
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Returns null when no encryption info was set up.
	 */
	public byte[] getEncryptionKeyBytes() { 
		return (encInfo == null) ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL() {
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo() {
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream) {
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler so no buffered packets or timing state carry over, configures a
	 * fresh one, and then clears the chunk state.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 4 - 53)+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops the chunk in progress, the held-back block and both queues, and closes any encryptor.
	 * It then empties the finished chunks under the lock. refreshABST only rebuilds when chunks
	 * exist, so the published playlist and bootstrap data keep their previous contents.
	 */
	public void resetStream() {
		currentChunk = null;
		pendingTSHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		if(encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized(lock) {
			chunks.clear();
			refreshABST();
		}

		// Adds a reset marker only when the last holder has a different type, so back-to-back
		// resets yield one marker. The sequence advances only when a holder is added.
		SanJoseRepeaterHolder holder =  new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock) {
			boolean add = true;
			int repeaterSize = repeaterHolders.size();
			if(repeaterSize > 0) {
				SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(repeaterSize-1);
				if(repeaterHolder.getRepeaterType() == holder.getRepeaterType())
					add = false;
			}

			if(add) {
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}

	/**
	 * Records activity time before the handler sees the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Turns the metadata packet into a block that keeps its type, codec and timecode. Packets that
	 * convert to null are ignored.
	 */
	public void setMetaData(SanJosePacketHolder holder) {
		byte[] metaData = SanJoseUtilities.holderToRTMPBlock(holder);
		if(metaData != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), metaData, 0, metaData.length, holder.getTimecode()));
	}

	/**
	 * Attaches the metadata to the chunk in progress, if there is one, and records a type 7
	 * repeater holder with chunk id 0.
	 */
	public void setMetaData(SanJoseTSHolder metaDataHolder) {
		touch(System.currentTimeMillis());
		if(currentChunk != null)
			currentChunk.setMetaDataHolder(metaDataHolder);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence,0,metaDataHolder);
		holder.setRepeaterType(7);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Attaches the audio codec info to the chunk in progress and records it as a type 6 repeater
	 * holder.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		touch(System.currentTimeMillis());
		if(currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		// add a repeater info
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(codecInfoAudio); 
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Attaches the video codec info to the chunk in progress and records it as a type 5 repeater
	 * holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		touch(System.currentTimeMillis());
		if(currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		// add a repeater info
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(codecInfoVideo); 
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Prints repeater types and collapses runs of one type, so types 5, 5, 6 print two lines. It
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater() {
		System.out.println(Base64.copyValueOf("", 722 / 121));

		int lastRepeatType = -1;
		for(SanJoseRepeaterHolder res : repeaterHolders) {
			if(res.getRepeaterType() == lastRepeatType)
				continue;

			lastRepeatType = res.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeatType));
		}
	}

	/**
	 * Opens the next chunk, then queues an 8-byte marker as its first block.
	 */
	public void startChunk(int trackIdA, int trackIdB, int trackIdC, long timecode) {
		chunkCounter++;

		this.trackIdA = trackIdA;
		this.trackIdB = trackIdB;
		this.trackIdC = trackIdC;

		String encUrl="";
		byte[] encRepeaterBytes = null;
		if(encInfo != null) {
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter,false,trackIdA,trackIdB,trackIdC,timecode,encUrl,encRepeaterBytes);

		// The first four bytes stay zero until endChunk writes the chunk size there; the last four
		// come from a fixed tag string.
		byte[] markerBlock = new byte[8];
		System.arraycopy(Base64.copyValueOf("", 386 / 120).getBytes(), 0, markerBlock, 4, 4);

		// Type 18 is neither audio nor video, so sortTS passes it straight on. It becomes block 0,
		// the block that endChunk patches.
		sortTS(new SanJoseTSHolder(18,-1, markerBlock, 0, markerBlock.length, timecode),false);
	}

	/**
	 * Drains all queued and held-back blocks, writes the chunk size into the marker, closes the
	 * chunk, and drops the encryptor so the next chunk starts fresh.
	 */
	public void endChunk(long timecode) {
		// flush
		sortTS(null,true);

		// update the size on the marker
		if(currentChunk.getBlockList().size() > 0) {
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// The size is written as a 4-byte value at the marker block's own offset, over the
			// bytes left zero in startChunk.
			BufferUtils.longToByteArray((long)currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		endChunkTS(timecode);
		if(encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * Interleaves audio and video by timecode before they reach encryptTS. Blocks of other types
	 * go out at once, ahead of anything still queued.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flushFlag) {
		if(trackIdB == -1 || trackIdC == -1) {
			if(tsHolder != null)
				encryptTS(tsHolder);
		}
		else {
			if(tsHolder != null) {
				switch(tsHolder.getType()) {
				case 8:
					audioTSHolders.add(tsHolder);
					break;
				case 9:
					videoTSHolders.add(tsHolder);
					break;
				default:
					// output now
					encryptTS(tsHolder);
					break;
				}
			}

			// Without a flush, output runs only while both queues hold blocks. That way the
			// earliest block is always known: with audio 100 and 140 and video 120 queued, 100 and
			// 120 go out and 140 waits.
			boolean flush = false;
			if(flushFlag) {
				if(audioTSHolders.size() > 0 || videoTSHolders.size() > 0)
					flush = true;
			}
			else if(audioTSHolders.size() > 0 && videoTSHolders.size() > 0)
				flush = true;

			while(flush) {
				// An empty queue counts as Long.MAX_VALUE so the other queue drains during a
				// flush. On equal timecodes audio goes first.
				long audioTime = Long.MAX_VALUE;
				if(audioTSHolders.size() > 0)
					audioTime = audioTSHolders.get(0).getTimecode();

				long videoTime = Long.MAX_VALUE;
				if(videoTSHolders.size() > 0)
					videoTime = videoTSHolders.get(0).getTimecode();

				if(videoTime < audioTime)
					encryptTS(videoTSHolders.remove(0));
				else
					encryptTS(audioTSHolders.remove(0));

				if(flushFlag) {
					if(audioTSHolders.size() == 0 && videoTSHolders.size() == 0)
						flush = false;
				}
				else if(audioTSHolders.size() == 0 || videoTSHolders.size() == 0)
					flush = false;
			}
		}

		// Pushes out the last held-back block, flagged as the end of the frame.
		if(flushFlag)
			encryptTS(null);
	}

	/**
	 * Delays each block by one call so the encryptor knows whether a block is the last one, which
	 * is the case when the next holder is null. Encrypted output replaces the block at offset 0. A
	 * null result leaves the original bytes.
	 */
	public void encryptTS(SanJoseTSHolder nextTSHolder) {
		if(pendingTSHolder != null) {
			if(encryptor != null) {
				byte[] pktData = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				boolean endframe = nextTSHolder == null;
				byte[] encData = encryptor.encryptChunk(pktData, offset, len, endframe);
				if(encData != null) {
					pendingTSHolder.setBlock(encData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encData.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = nextTSHolder;
	}

	/**
	 * Converts a packet to a block and passes it to sortTS. Audio and video codec config packets
	 * are skipped, since codec info arrives through setCodecInfoAudio and setCodecInfoVideo.
	 * Packets that convert to null are dropped. The original payload length is kept as dataLen for
	 * the size statistics.
	 */
	public void addToChunk(SanJosePacketHolder holder) {
		SanJoseTSHolder tsHolder = null;

		byte[] block = null;
		if(holder.getType() == 8) {
			if(!holder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null) {
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder,false);
				}
			}
		}
		else if(holder.getType() == 9) {
			if(!holder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null) {
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if(holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder,false);
				}
			}
		}
		else {
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if(block != null) {
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder,false);
			}
		}
	}

	/**
	 * Creates the chunk in progress and records a chunk-start repeater holder with the URL, the
	 * repeater bytes and the timecode.
	 */
	public void startChunkTS(int chunkId, boolean discontinuity, int streamMode, int trackIdA, int trackIdB, long timecode, String encUrl, byte[] encRepeaterBytes) {
		touch(System.currentTimeMillis());

		// On the first start marked as a discontinuity, repeater bytes plus a repeater key recover
		// the encryption key and replace the current one. The flag is set even when nothing is
		// recovered, so this is tried only once.
		if(discontinuity && !repeaterKeyApplied) {
			if(encRepeaterBytes != null) {
				if(this.repeaterKey != null && this.encInfo != null) {
					byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKey);
					if(encKeyBytes != null) {
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			repeaterKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, chunkId, streamMode, trackIdA, trackIdB, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Records a chunk-end holder, sets the duration, logs, then stores the chunk and rebuilds the
	 * published data. Each stage has its own catch, so a logging failure does not stop the chunk
	 * from being published.
	 */
	public void endChunkTS(long timecode) {
		touch(System.currentTimeMillis());

		if(currentChunk != null) {
			try {
				SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock) {
					repeaterHolders.add(holder);
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 48 + 22)+getContextStr()+FileChunk.getChars(92 - 54, "")+e.toString());
			}
		}

		long duration = 0;
		if(currentChunk != null) {
			try {
				// The duration is the end timecode minus the start: a start of 20000 and an end of
				// 30010 give 10010.
				duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);

				// With a limit of 10, chunk indexes 1 to 10 are logged; a limit of 0 logs every
				// chunk.
				if(chunkLogLimit == 0 || currentChunk.getChunkIndex() <= chunkLogLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(9 * 49, "")+getContextStr()+FileChunk.getChars(744 / 186, "")+currentChunk.getChunkIndex()+Base64.copyValueOf("", 5 * 61)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.copyValueOf("", 865 / 206)+duration);

				if(this.logDataStats) {
					long payloadSize = 0;
					long dataSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						payloadSize += block.getLen();

					long diff = payloadSize - dataSize;
					// Gives the overhead in percent with two decimal places, because the integer
					// division by dataSize happens before the division by 100. A payload of 1050
					// over data of 1000 gives 50*10000/1000 = 500, then 5.0.
					double percent = diff*10000/dataSize/(double)100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 25 * 45)+getContextStr()+Base64.copyValueOf("", 39 * 39)+currentChunk.getChunkIndex()+FileChunk.getChars(-19 - -38, "")+payloadSize+""+dataSize+Base64.copyValueOf("", 1445 / 251)+percent+"");
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 126 + 4)+getContextStr()+FileChunk.getChars(37 * 59, "")+e.toString());
			}
		}

		try {
			// With no chunk in progress, trimming uses the last counter value instead of a stored
			// chunk's index.
			int index = chunkCounter;
			synchronized(lock) {
				if(currentChunk != null) {
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					index = currentChunk.getChunkIndex();
				}
				trimOldChunks(index);
				refreshABST();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 7 - -48)+getContextStr()+Base64.copyValueOf("", -24 - 20)+e.toString());
		}

		currentChunk = null;
	}

	/**
	 * Records the block as a repeater holder tagged with the current chunk index, updates the
	 * audio, video and key-frame counts, and appends the bytes and the original payload length to
	 * the chunk.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder) {
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock) {
			repeaterHolders.add(holder);
		}

		if(currentChunk != null) {
			byte[] data = tsHolder.getBlock();
			switch(tsHolder.getType()) {
			case 8:
				currentChunk.incAudioCount();
				break;
			case 9:
				currentChunk.incVideoCount();
				if(tsHolder.isKey())
					currentChunk.incVideoKeyCount();
				break;
			default:
				break;
			}

			currentChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 while the repeater list is empty.
	 */
	public long getRepeaterLastSeqence() {
		long sequenceNumber = -1;
		synchronized(lock) {
			int repeaterSize = repeaterHolders.size();
			if(repeaterSize > 0) {
				SanJoseRepeaterHolder holder = repeaterHolders.get(repeaterSize-1);
				sequenceNumber = holder.getSequence();
			}
		}

		return sequenceNumber;
	}

	/**
	 * A negative sequence copies every holder. Otherwise the position is the requested sequence
	 * minus the first held sequence, which relies on consecutive numbers. With a first sequence of
	 * 100, a request for 105 and 10 holders, positions 5 to 9 (sequences 105 to 109) are added.
	 * Requests older than the first holder add nothing, and requests past the end add nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> tsRepeaterItems, long sequence) {
		synchronized(lock) {
			if(sequence < 0) {
				tsRepeaterItems.addAll(repeaterHolders);
				return;
			}

			int repeaterSize = repeaterHolders.size();
			if(repeaterSize > 0) {
				int startSeqNum = (int)(sequence - repeaterHolders.get(0).getSequence());
				if(startSeqNum < 0)
					return;

				for(int i=startSeqNum;i<repeaterSize;i++)
					tsRepeaterItems.add(repeaterHolders.get(i));
			}
		}
	}

	/**
	 * Callers hold the lock. Holders are removed only from the front, and scanning stops at the
	 * first holder kept, so a recent holder shields any older ones behind it.
	 */
	private final void trimOldChunks(int chunkIndex) {
		while(chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		int repeaterSize = repeaterHolders.size();
		while(repeaterSize > 0) {
			SanJoseRepeaterHolder holder = repeaterHolders.get(0);
			if(holder.getChunkId() < chunkIndex-repeaterWindowSize)
				repeaterHolders.remove(0);
			else
				break;
			repeaterSize--;
		}

		if(repeaterHolders.size() > peakRepeaterSize)
			peakRepeaterSize = repeaterHolders.size();
	}

	/**
	 * Returns null when the name does not parse to a non-negative index, when no such chunk is
	 * held, or when parsing throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try {
			int ci = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if(ci >= 0) {
				synchronized(lock) {
					Integer chunkKey = new Integer(ci);
					chunk = chunks.get(chunkKey);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(37 * 43, "")+e.toString());
		}

		return chunk;
	}
	
	/**
	 * Returns the oldest and newest held indexes. With no chunks, the exception from firstKey is
	 * logged and the array stays {0, 0}.
	 */
	public long[] getChunkRange() {
		long[] chunkIndexRange = new long[2];
		try {
			synchronized(lock) {
				chunkIndexRange[0] = chunks.firstKey();
				chunkIndexRange[1] = chunks.lastKey();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 19 * 25)+e.toString());
		}
		return chunkIndexRange;
	}

	/**
	 * The index is narrowed to int to match the map keys; negative indexes return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try {
			if(chunkIndex >= 0) {
				synchronized(lock) {
					Integer chunkKey = new Integer((int)chunkIndex);
					chunk = chunks.get(chunkKey);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 70 + 122)+e.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady() {
		boolean playlistReady = false;
		synchronized(lock) {
			if(chunks.size() >= minPlaylistChunks)
				playlistReady = true;
		}

		return playlistReady;
	}

	public String getPlaylistStr() {
		synchronized(lock) {
			return playlistStr;
		}
	}

	public String getPlaylistFragmentStr() {
		synchronized(lock) {
			return playlistFragmentStr;
		}
	}

	public byte[] getABSTFullData() {
		synchronized(lock) {
			return abstFull.data;
		}
	}

	/**
	 * Hands out the full bootstrap to start requests as well when startUsesFullABST is set.
	 */
	public byte[] getABSTStartData() {
		synchronized(lock) {
			return startUsesFullABST ? abstFull.data : abstStart.data;
		}
	}

	public int getABSTBoostrapVersion() {
		synchronized(lock) {
			return abstBootstrapVersion;
		}
	}

	/**
	 * Lets outside code synchronize on the same monitor that guards the chunk and repeater state.
	 */
	public Object getLock() {
		return lock;
	}

	public String getTitleStr() {
		return title;
	}

	public void setTitleStr(String title) {
		this.title = title;
	}

	/**
	 * Callers hold the lock. Nothing changes when no chunks exist. Both buffers share one
	 * incremented id, which is also published as the bootstrap version.
	 */
	private final void refreshABST() {
		try {
			int size = chunks.size();
			if(size > 0) {
				if(bitrateEstimate <= 0) {
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();

					if(dataSize > 0 && duration > 0)
						bitrateEstimate = (int)(dataSize * 8 * 1000 / duration);
				}

				buildPlaylists();
				abstCounter++;
				abstBootstrapVersion = abstCounter;
				abstFull = buildABST(true, abstCounter);
				abstStart = buildABST(false, abstCounter);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 1108 / 169)+e.toString());
			e.printStackTrace();
		}
	}

	public static String xmlCleanStr(String inStr) {
		String outStr = inStr;

		return outStr;
	}

	/**
	 * Takes the largest display width among the streams' newest chunks, together with that chunk's
	 * height, writes the header, and then appends each listed stream's fragment with its bitrate
	 * filled in. On an exception, the error is logged and whatever was built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, List<String> fileList, Map<String,LiveStreamPacketizerSanJose> streams) {
		String playlist = null;
		StringBuffer out = new StringBuffer();

		try {
			int width = 0;
			int height = 0;

			List<Long> indexBitrates = index.getBitrates();
			for(String key : streams.keySet()) {
				LiveStreamPacketizerSanJose stream = streams.get(key);

				LiveStreamPacketizerSanJoseChunk chunkInfo = null;
				MediaCodecInfoVideo codecInfo = null;
				// Each stream's own lock guards its chunk map. Streams without a chunk or without
				// video info are skipped.
				synchronized(stream.lock) {
					SortedMap<Integer,LiveStreamPacketizerSanJoseChunk> chunks = stream.chunks;
					chunkInfo = chunks.get(chunks.lastKey());
					if(chunkInfo == null)
						continue;

					codecInfo = chunkInfo.getCodecInfoVideo();
					if(codecInfo == null)
						continue;
				}

				int lowWidth = 0;
				int lowHeight = 0;

				int curWidth = codecInfo.getDisplayWidth();
				int curHeight = codecInfo.getDisplayHeight();

				if(curWidth > width) {
					width = curWidth;
					height = curHeight;
				}
			}

			out.append(Base64.copyValueOf("", 1286 / 247));
			out.append(FileChunk.getChars(11 + 114, ""));

			if(streamName != null)
				out.append(Base64.copyValueOf("", 21 - -34)+xmlCleanStr(streamName)+Base64.copyValueOf("", 26 + 11)+"\n");

			if(width > 0 && height > 0) {
				out.append(FileChunk.getChars(43 + 99, "")+width+FileChunk.getChars(9 * 63, "")+"\n");
				out.append(Base64.copyValueOf("", 532 / 168)+height+Base64.copyValueOf("", 107 + 57)+"\n");
			}

			out.append(Base64.copyValueOf("", 393 / 86));

			out.append(Base64.copyValueOf("", 20 - 6));

			out.append(FileChunk.getChars(60 + 58, ""));

			int c=0;
			long bitrateBps;
			long bitrateKbps;
			String bps;
			String kbps;

			for(String streamExt : fileList) {
				LiveStreamPacketizerSanJose liveStream = streams.get(streamExt);

				// Bitrates are taken by position, so index.getBitrates() must line up with
				// fileList, and every entry in fileList must be a key in streams.
				bitrateBps = indexBitrates.get(c).longValue();
				// Kilobits use a divisor of 1024 with a floor of 1: 500000 bps gives 488.
				bitrateKbps = bitrateBps/1024;
				if(bitrateKbps <= 0)
					bitrateKbps = 1;

				bps = bitrateBps+"";
				kbps = bitrateKbps+"";

				String fragment = liveStream.getPlaylistFragmentStr().replace(FileChunk.getChars(31 * 25, ""), bps).replace(Base64.copyValueOf("", 25 * 61), kbps).replace(Base64.copyValueOf("", 829 / 137), bps);
				out.append(fragment);
				c++;
			}

			out.append(FileChunk.getChars(100 - 20, ""));

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 65 + 95)+e.toString());
			e.printStackTrace();
		}

		playlist = out.toString();

		return playlist;
	}

	/**
	 * Builds the stand-alone playlist and the fragment used by the multi-bitrate playlist. The
	 * metadata comes from the oldest chunk; the video size comes from the newest. Both strings are
	 * swapped in under the lock at the end, so readers never see a half-built string.
	 */
	private final void buildPlaylists() {
		byte[] metaData = null;
		int offset = 0;
		int length = 0;

		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();
		try {
			int width = 0;
			int height = 0;

			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if(metaDataHolder != null) {
				metaData = metaDataHolder.getBlock();
				// Skips the 11-byte block header and leaves out 4 trailing bytes, so a 215-byte
				// block yields 200 bytes of metadata for Base64 encoding.
				offset = metaDataHolder.getOffset() + 11;
				length = metaDataHolder.getLen() - 15;
				int skip = 0;
				if(metaData[offset + skip] == 0)
					skip++;
			}

			LiveStreamPacketizerSanJoseChunk chunkInfo = chunks.get(chunks.lastKey());
			if(chunkInfo != null) {
				MediaCodecInfoVideo codecInfo = chunkInfo.getCodecInfoVideo();
				if(codecInfo != null) {
					width = codecInfo.getDisplayWidth();
					height = codecInfo.getDisplayHeight();
				}
			}

			String metaDataStr = null;

			if(metaData != null)
				metaDataStr = Base64.encodeBytes(metaData, offset, length, 8);

			String fragmentServerName = FileChunk.getChars(75 + 35, "");

			playlist.append(Base64.copyValueOf("", 37 + 109));
			playlist.append(FileChunk.getChars(94 + 85, ""));
			if(streamName != null)
				playlist.append(FileChunk.getChars(43 * 53, "")+xmlCleanStr(streamName)+FileChunk.getChars(47 * 35, "")+"\n");

			if(width > 0 && height > 0) {
				playlist.append(FileChunk.getChars(224 / 66, "")+width+Base64.copyValueOf("", 220 / 66)+"\n");
				playlist.append(FileChunk.getChars(1 - -12, "")+height+FileChunk.getChars(1160 / 183, "")+"\n");
			}

			playlist.append(FileChunk.getChars(17 * 49, ""));

			playlist.append(Base64.copyValueOf("", 21 * 31));

			playlist.append(FileChunk.getChars(351 / 115, ""));
			// Defaults to 125000 until refreshABST has an estimate.
			int bitrate = 125000;
			if(bitrateEstimate > 0)
				bitrate = bitrateEstimate;

			String sizeStr = "";
			// The size attribute is written only when both dimensions are known.
			if(width > 0 && height > 0)
				sizeStr = Base64.copyValueOf("", 21 * 57)+width+Base64.copyValueOf("", 573 / 82)+height+Base64.copyValueOf("", 40 - 4);

			String bitrateStr = "";
			if(bitrateEstimate > 0)
				bitrateStr = FileChunk.getChars(69 + 86, "")+(bitrateEstimate/1024)+FileChunk.getChars(112 + 115, "");

			playlist.append(FileChunk.getChars(31 - 58, "")+sizeStr+bitrateStr+Base64.copyValueOf("", 5 * 57)+FileChunk.getChars(24 - -7, "").replace("", randomId).replace(Base64.copyValueOf("", -33 - -48), bitrate+"")+Base64.copyValueOf("", 1084 / 233)+"\n");
			if(metaDataStr != null)
				playlist.append(Base64.copyValueOf("", 62 + 7)+metaDataStr+FileChunk.getChars(48 - -39, "")+"\n");
			playlist.append(FileChunk.getChars(-8 - 37, ""));
			playlist.append(Base64.copyValueOf("", 5 * 47)+fragmentServerName+Base64.copyValueOf("", 42 + 82)+FileChunk.getChars(61 * 49, "").replace("", bitrate+"")+FileChunk.getChars(-7 - -29, "")+"\n");
			playlist.append(Base64.copyValueOf("", 46 + 39));

			playlistFragment.append(FileChunk.getChars(-19 - -27, "")+fragmentServerName+Base64.copyValueOf("", 21 * 43)+Base64.copyValueOf("", 74 + 11).replace("", "")+Base64.copyValueOf("", 55 * 3)+"\n");

			String fragmentUrl = Base64.copyValueOf("", 56 - -30).replace("", randomId);
			String fragmentToken = FileChunk.getChars(33 * 3, "");
			playlistFragment.append(FileChunk.getChars(959 / 150, "")+sizeStr+Base64.copyValueOf("", -3 - 18)+Base64.copyValueOf("", 76 - 13)+Base64.copyValueOf("", 18 - 2)+fragmentUrl.replace(fragmentToken, fragmentToken)+FileChunk.getChars(37 * 13, "")+"\n");
			if(metaDataStr != null)
				playlistFragment.append(FileChunk.getChars(94 + 126, "")+metaDataStr+Base64.copyValueOf("", 40 + 45)+"\n");
			playlistFragment.append(FileChunk.getChars(112 - 97, ""));

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(39 * 11, "")+e.toString());
			e.printStackTrace();
		}

		synchronized(lock) {
			playlistStr = playlist.toString();
			playlistFragmentStr = playlistFragment.toString();
		}
	}

	/**
	 * Writes one bootstrap box into a buffer sized in advance. Box lengths are written as
	 * placeholders and filled in afterwards through writeAtomSize, using positions saved before
	 * each box. Returns null data only when no chunks exist.
	 */
	private final ABSTData buildABST(boolean full, int abstId) {
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer bos = null;
		int size = 0;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		try {
			int chunkCount = chunks.size();
			if(chunkCount > 0) {
				int segmentRunCount = 1;

				String streamName = title;
				String quality = Base64.copyValueOf("", 33 * 37);

				String drm = "";
				String metadata = "";
				String segment = "";
				String fragment = "";

				// number of leading chunks left out of the fragment table
				int startOffset = full ? chunkCount - (abstWindowSize+1) : chunkCount - abstWindowSize;
				if(startOffset < 0)
					startOffset = 0;

				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());

				int fragmentCount = chunkCount-startOffset;
				int startingChunkId = chunk.getChunkIndex();

				// precompute the buffer size
				size += 8;
				size += 4;
				size += 4;
				size++;
				size += 4;
				size += 8;
				size += 8;
				size += SanJoseUtilities.getABSTStringLength(streamName);
				size++;
				size++;
				size++;
				size += SanJoseUtilities.getABSTStringLength(quality) + SanJoseUtilities.getABSTStringLength(drm) + SanJoseUtilities.getABSTStringLength(metadata);
				size++;
				size += 8;
				size += 4;
				size++;
				size += SanJoseUtilities.getABSTStringLength(segment);
				size += 4;
				size += segmentRunCount << 3;
				size++;
				size += 8;
				size += 4;
				size += 4;
				size++;
				size += SanJoseUtilities.getABSTStringLength(fragment);
				size += 4;

				// Each fragment entry takes 16 bytes: a 4-byte number, an 8-byte timecode and a
				// 4-byte duration.
				bos = new SanJoseRandomAccessBuffer(size + (fragmentCount << 4));

				byte[] scratchBuffer = new byte[4];
				byte[] scratchBuffer8 = new byte[8];
				long abstStart = bos.getFilePointer(); 
				bos.write(scratchBuffer);			// 4 byte len, backfill at end
				bos.write(FileChunk.getChars(51 * 17, "").getBytes());
				BufferUtils.longToByteArray(1, scratchBuffer, 0, 1);
				bos.write(scratchBuffer, 0, 1);
				BufferUtils.longToByteArray(0, scratchBuffer, 0, 3);
				bos.write(scratchBuffer, 0, 3);					// version, flags
				BufferUtils.intToByteArray(abstId, scratchBuffer, 0, 4);
				bos.write(scratchBuffer);						// bootstrap version
				int abstProfile = 0;

				boolean liveEvent = true;
				boolean updateFlag = true;
				// Profile 0, the live bit 0x20 and the update bit 1 combine into 0x21.
				BufferUtils.intToByteArray((abstProfile << 6) + (liveEvent ? 0x20 : 0) + (updateFlag ? 1 : 0), scratchBuffer, 0, 1);
				bos.write(scratchBuffer, 0, 1);					// abstProfile, liveFlag, updateFlag
				BufferUtils.longToByteArray(1000, scratchBuffer8, 0, 4);
				bos.write(scratchBuffer8, 0, 4);				// timestamp scale
				// Replaced by the newest chunk's start timecode whenever that chunk exists.
				long currentMediaTime = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
				if(lastChunk != null)
					currentMediaTime = lastChunk.getStartTimecode();
				BufferUtils.longToByteArray(currentMediaTime, scratchBuffer8, 0, 8);
				bos.write(scratchBuffer8);						// current media time
				BufferUtils.longToByteArray(0L, scratchBuffer8, 0, 8);
				bos.write(scratchBuffer8);						// smpte time code offset

				bos.write(streamName.getBytes());
				bos.write(0);
				bos.write(1);
				bos.write(0);
				bos.write(1);
				bos.write(quality.getBytes());
				bos.write(0);
				bos.write(drm.getBytes());
				bos.write(0);
				bos.write(metadata.getBytes());
				bos.write(0);

				// segment run table
				bos.write(1);
				long abstTableStart = bos.getFilePointer(); 
				bos.write(scratchBuffer);			// 4 byte len, backfill at end
				bos.write(Base64.copyValueOf("", 131 / 35).getBytes());
				BufferUtils.longToByteArray(1, scratchBuffer, 0, 1);
				bos.write(scratchBuffer, 0, 1);
				BufferUtils.longToByteArray(updateFlag ? 1 : 0, scratchBuffer, 0, 3);
				bos.write(scratchBuffer, 0, 3);					// version, update flags

				bos.write(1);
				bos.write(segment.getBytes());
				bos.write(0);

				BufferUtils.longToByteArray(segmentRunCount, scratchBuffer, 0, 4);
				bos.write(scratchBuffer);

				int firstSegment = 1;
				// A single run that starts at segment 1, with a fragment count of -1 written in 4
				// bytes.
				for(int segmentNo=0;segmentNo<segmentRunCount;segmentNo++) {
					BufferUtils.longToByteArray(firstSegment, scratchBuffer, 0, 4);
					bos.write(scratchBuffer);
					BufferUtils.longToByteArray(-1L, scratchBuffer, 0, 4);
					bos.write(scratchBuffer);
					firstSegment++;
				}

				bos.writeAtomSize(abstTableStart);     	// write box size back to the header

				// fragment run table
				bos.write(1);
				long fragTableStart = bos.getFilePointer(); 
				bos.write(scratchBuffer);			// 4 byte len, backfill at end
				bos.write(FileChunk.getChars(23 - -64, "").getBytes());
				BufferUtils.longToByteArray(1, scratchBuffer, 0, 1);
				bos.write(scratchBuffer, 0, 1);
				BufferUtils.longToByteArray(updateFlag ? 1 : 0, scratchBuffer, 0, 3);
				bos.write(scratchBuffer, 0, 3);					// version, update flags

				BufferUtils.longToByteArray(1000, scratchBuffer, 0, 4);
				bos.write(scratchBuffer);						// timestamp scale
				bos.write(1);

				bos.write(fragment.getBytes());
				bos.write(0);

				BufferUtils.longToByteArray(fragmentCount, scratchBuffer, 0, 4);
				bos.write(scratchBuffer);

				for(int i=startOffset;i<chunkCount;i++) {
					// Fragment numbers are the oldest key plus the position, which assumes the
					// held keys are consecutive.
					int chunkNumber = startingChunkId+i;
					if(firstChunkIndex < 0)
						firstChunkIndex = chunkNumber;
					lastChunkIndex = chunkNumber;

					LiveStreamPacketizerSanJoseChunk cd = this.chunks.get(new Integer(startingChunkId+i));
					long chunkDuration = cd.getDuration();
					long timecode = cd.getStartTimecode();
					BufferUtils.longToByteArray(chunkNumber, scratchBuffer, 0, 4);
					bos.write(scratchBuffer);							// fragment
					BufferUtils.longToByteArray(timecode, scratchBuffer8, 0, 8);
					bos.write(scratchBuffer8);							// timecode
					BufferUtils.longToByteArray(chunkDuration, scratchBuffer, 0, 4);
					bos.write(scratchBuffer);							// duration

					timecode += chunkDuration;
					chunkNumber++;
				}

				bos.writeAtomSize(fragTableStart);     	// write box size back to the header

				bos.writeAtomSize(abstStart);     	// write abst size back to the header
				bos.close();
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(70 + 72, "")+e.toString());
			e.printStackTrace();
		}

		// A buffer that was partly written before an exception is still turned into data.
		if(bos != null) {
			abstData = new ABSTData();
			abstData.data = bos.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}

		return abstData;
	}

	/**
	 * A built bootstrap buffer, with the first and last chunk numbers listed in its fragment
	 * table; both numbers stay -1 when nothing was listed.
	 */
	class ABSTData {
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	class FlushResults{

	}

	/**
	 * Reads the metadata of the oldest held chunk, or null if there is none. buildPlaylists calls
	 * it while already holding the lock, which works because Java monitors are reentrant.
	 */
	public SanJoseTSHolder getMetaDataChunk() {

		SanJoseTSHolder currentMetaDataHolder = null;
		synchronized(lock) {
			if(chunks.size() > 0) {
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if(chunk != null) {
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if(metaDataHolder != null)
						currentMetaDataHolder = metaDataHolder;
				}
			}
		}

		return currentMetaDataHolder;
	}

	/**
	 * Returns the video profile of the oldest held chunk, or 0 when there is no chunk or no video
	 * info.
	 */
	public int getProfileIDC() {
		int profileIDC = 0;
		synchronized(lock) {
			if(chunks.size() > 0) {
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if(chunk != null) {
					MediaCodecInfoVideo codecInfo = chunk.getCodecInfoVideo();
					if(codecInfo != null)
						profileIDC = codecInfo.getVideoProfile();
				}
			}
		}

		return profileIDC;
	}

	public int getDebugRepeaterItemsSize() {
		return peakRepeaterSize;
	}

}
