/*
 * Turns a live stream's packets into numbered chunks and rolling playlist text for HTTP delivery,
 * with an optional second, audio-only rendition. Packets go from internalHandlePacket to a
 * CupertinoPacketHandler, and startChunk, addToChunk and endChunk open, fill and close chunks.
 * Each holder passes through sortTS for timecode interleaving, then encryptTS for optional
 * whole-chunk encryption, then addToChunkTS into the open chunk; the audio rendition has a twin of
 * each step. Finished chunks are filed in sorted maps, trimmed and rebuilt into playlists, and
 * every step appends a numbered repeater item that getRepeaterItems hands out. chunkLock,
 * playlistLock and encLock split the shared state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps one open TS chunk (tsChunk) and, when audioOnlyRendition is set, one open audio chunk
 * (audioChunk). Both are null between endChunk and the next startChunk, and
 * addToChunkTS/addToChunkAudioTS silently drop holders while they are null.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter {

    /**
     * Stream modes are picked per chunk. TS carries muxed audio and video, while MP3 and AAC
     * chunks start with an ID3 tag header from CupertinoTSPacketizer.getAudioID3TagHeader, as
     * startChunk shows.
     */
    public static final int STREAMMODE_TS = 1;
    public static final int STREAMMODE_MP3 = 2;
    public static final int STREAMMODE_AAC = 3;
    
    public static final String STREAMMODE_TS_FILEEXTENSION = "";
    public static final String STREAMMODE_MP3_FILEEXTENSION = "";
    public static final String STREAMMODE_AAC_FILEEXTENSION = "";

    /**
     * Defaults for the instance fields below, which init replaces from properties when they are
     * set. MAXCHUNKCOUNT bounds the chunks kept in each map, PLAYLISTCHUNKCOUNT the newest chunks
     * listed in a playlist, and REPEATERCHUNKCOUNT how many chunk ids back repeater items survive
     * trimming.
     */
    public static final int MAXCHUNKCOUNT = 10;
    public static final int MAXCHUNKLOGCOUNT = 10;
    public static final int PLAYLISTCHUNKCOUNT = 3;
    public static final int REPEATERCHUNKCOUNT = 3;
    
    public static final int CHUNKDURATIONTARGET = 10000; // in milli-seconds
    public static final int CHUNKDURATIONTOLERANCE = 500;
    public static final int PLAYSTARTTOLERANCE = 500;
    public static final int AUDIOGROUPCOUNT = 3;
    public static final int WAITFORCODECTIME = 8000;
    
    private int maxChunkCount = MAXCHUNKCOUNT;
    /**
     * Zero logs every finished chunk. Otherwise only chunks whose index is at most this value are
     * logged: with 10, chunks 1 to 10 are logged and later ones are not.
     */
    private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
    private int repeaterChunkCount = REPEATERCHUNKCOUNT;
    /**
     * Also bounds playlist durations: buildTsPlaylist and buildAudioPlaylist reset a stored
     * maximum above five times this value back to it.
     */
    private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
    private int audioGroupCount = AUDIOGROUPCOUNT;
    private int waitForCodecTime = WAITFORCODECTIME;
    private boolean forceH264BaselineProfile = false;
    private boolean audioOnlyRendition = false;
    /**
     * Negative leaves the AAC profile alone. init logs a forced profile only when this is 0 or
     * more, and passes the value to both packetizers.
     */
    private int forceAACProfile = -1;
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0;
    /**
     * When set and mod encryption is off, init obtains a key for the stream and publishes it under
     * a URL that starts with this prefix.
     */
    private String encKeyUrlPrefix = null;
    private boolean modEncryptionEnabled = false;
    /**
     * When set, applyRepeaterKey turns the encryption key into repeater bytes with it, and
     * startChunkTS/startChunkAudioTS with isRepeater turn repeater bytes back into a key.
     */
    private String repeaterKey = null;  
    private boolean useExtendedDurationTags = true;
    private boolean logChunkOverhead = false;
    /**
     * Appended after each chunk's duration on its playlist line.
     */
    private String titleStr = "";
    private boolean cacheable = false;
    private boolean enableDataEvents = true;
    private boolean assumeStreamHasVideo = false;
    private boolean packetizeAllStreamsAsTS = false;
    private boolean onChunkStartResetCounter = false;
   
    class FlushResults {}
    
    /**
     * Guards tsChunks, audioChunks, repeaterItems and both bitrate calculators. The playlist
     * builders run while this lock is held and then take playlistLock, so code that needs both
     * should take them in that order.
     */
    private Object chunkLock = new Object();
    /**
     * Keyed by chunk index. TreeMap order makes firstKey the oldest chunk, which trimming and
     * playlist building rely on.
     */
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> tsChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    /**
     * Incremented once per startChunk, so chunk indices start at 1. The same value is used as the
     * encryptor chunk id.
     */
    private int chunkCounter = 0;
    @SuppressWarnings("unused")
	private int completedChunkCount = 0;

    /**
     * Published playlist text, read and written under playlistLock in this class. Starting
     * non-null lets isEmptyPlaylist call equals before the first build.
     */
    String playlistStr = Base64.copyValueOf("", 8 + 113);
    String codecsStr = null;
    String resolutionStr = null;

    String playlistAudioStr = Base64.copyValueOf("", 765 / 193);
    String codecsAudioStr = null;

    /**
     * Guards playlistStr, codecsStr, resolutionStr, playlistAudioStr and codecsAudioStr, and is
     * exposed through getPlaylistLock.
     */
    private Object playlistLock = new Object();

    /**
     * Separate packetizer instances for the main and audio renditions keep their converter state
     * apart. Each gets its own encryptor in initEncryptors.
     */
    private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
    private CupertinoTSPacketizer audioTsPacketizer = new CupertinoTSPacketizer();
    private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

    /**
     * Next repeater sequence number. Each holder takes repeaterSequence++ and is appended at once,
     * so sequences in the list are consecutive; getRepeaterItems relies on this.
     */
    private long repeaterSequence = 0;
    private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

    /**
     * Mode of the current chunk, -1 before the first startChunk. audioStreamMode is set only for
     * the audio-only rendition.
     */
    private int streamMode = -1;
    private int audioStreamMode = -1;

    /**
     * FLV codec ids of the current chunk. -1 for either one makes sortTS skip interleaving.
     */
    private int videoCodec = -1;
    private int audioCodec = -1;

    private LiveStreamPacketizerCupertinoChunk tsChunk = null;
    private LiveStreamPacketizerCupertinoChunk audioChunk = null;
    /**
     * Codec info of the last finished chunk per rendition, compared at chunk end to flag a codec
     * change. resetStream clears these, so the first chunk after a reset is not flagged.
     */
    private MediaCodecInfoVideo lastTsVideoCodecInfo = null;
    private MediaCodecInfoAudio lastTsAudioCodecInfo = null;
    private MediaCodecInfoAudio lastAudioCodecInfo = null;
    
    private Object encLock = new Object();
    /**
     * Current encryption settings. init and refreshEncInfo replace the object, and the repeater
     * branches change it in place; all access here is under encLock.
     */
    private CupertinoEncInfo encInfo = null;
    private ICupertinoEncryptor tsEncryptor = null;
    private ICupertinoEncryptor audioEncryptor = null;
    
    /**
     * One-holder delay used by encryptTS/encryptAudioTS, so the chunk encryptor learns which block
     * is the last one of a chunk.
     */
    private CupertinoTSHolder pendingTsHolder = null;
    private CupertinoTSHolder pendingAudioHolder = null;
    /**
     * Per-type queues that sortTS merges by timecode. Type 8 holders queue as audio and type 9
     * holders as video.
     */
    private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();

    private BitrateCalculator videoBitrate = new BitrateCalculator();
    private BitrateCalculator audioBitrate = new BitrateCalculator();

    private ID3Frames id3HeaderFrames = new ID3Frames();
    private ID3Frames id3FooterFrames = new ID3Frames();
    private ID3Frames id3HeaderFramesAudio = new ID3Frames();
    private ID3Frames id3FooterFramesAudio = new ID3Frames();

    /**
     * Target of the packet handler's chunk callbacks. A new value reaches the handler only when
     * configurePacketHandler runs, that is in init or internalResetStream.
     */
    private ICupertinoChunkWriter chunkWriter = this;
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

    /**
     * Largest chunk duration seen for each playlist, kept across rebuilds; -1 until the first
     * build.
     */
    private long tsMaxChunkDuration = -1;
    private long audioMaxChunkDuration = -1;
    
    private IHTTPStreamerApplicationContext appContext = null;
    /**
     * Default chunk name prefix. init may replace it with a fixed text followed by eight random
     * characters.
     */
    private String chunkNamePrefix = FileChunk.getChars(101 + 58, "");

    /**
     * Bitrate over a sliding window of the last three chunks. Slot chunkCount % 3 is subtracted
     * out before it is overwritten, so the totals never cover more than three chunks.
     */
    class BitrateCalculator {

        long lastBitrate = -1;
        int chunkCount = 0;
        long totalBytes = 0;
        long totalDuration = 0;
        int[] sizeWindow = new int[3];
        long[] durationWindow = new long[3];

        /**
         * Example: three chunks of 125000 bytes and 10000 ms each give 375000 bytes and 30000 ms,
         * so 375000*8*1000/30000 = 100000 bits per second. The fourth chunk first removes slot 0,
         * the oldest. A zero total duration yields 1 instead of dividing by zero.
         */
        public void addChunk(int chunkSize, long chunkDuration) {
            if (chunkCount >= sizeWindow.length) {
                totalBytes -= sizeWindow[chunkCount % sizeWindow.length];
                totalDuration -= durationWindow[chunkCount % sizeWindow.length];
            }
            totalBytes += chunkSize;
            totalDuration += chunkDuration;
            sizeWindow[chunkCount % sizeWindow.length] = chunkSize;
            durationWindow[chunkCount % sizeWindow.length] = chunkDuration;
            if (totalDuration > 0)
                lastBitrate = totalBytes * 8 * 1000 / totalDuration;
            else
                lastBitrate = 1;
            chunkCount++;
        }

        /**
         * Returns -1 until the first chunk is added.
         */
        public long getBitrate() {
            return lastBitrate;
        }
    }

    /**
     * Reads the chunk duration target without an instance, from the server packetizer properties
     * and from the named packetizer definition when it exists. Four reads run in turn, each using
     * the previous result as its default, so the last key that is set wins and the final server
     * read has the last say. With no key set, the result is CHUNKDURATIONTARGET.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName) {
        WMSProperties serverProps = appInstance.getLiveStreamPacketizerProperties();
        WMSProperties appTypeProps = null;
        LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        if (packetizerItem != null)
            appTypeProps = packetizerItem.getProperties();

        int chunkDurationTarget = CHUNKDURATIONTARGET;

        if (appTypeProps != null)
            chunkDurationTarget = appTypeProps.getPropertyInt(Base64.copyValueOf("", 7 - -28), chunkDurationTarget);
        chunkDurationTarget = serverProps.getPropertyInt(FileChunk.getChars(347 / 88, ""), chunkDurationTarget);
        
        if (appTypeProps != null)
            chunkDurationTarget = appTypeProps.getPropertyInt(FileChunk.getChars(39 - 47, ""), chunkDurationTarget);
        chunkDurationTarget = serverProps.getPropertyInt(Base64.copyValueOf("", 51 * 53), chunkDurationTarget);

        return chunkDurationTarget;
    }

	@Override
    public void init(String streamName, String primaryServerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
    {
    	super.init(streamName, primaryServerName, appInstance, packetizerItem);
    
        // If this context is a HTTPStreamerApplicationContextCupertinoStreamer, the playlist
        // builders take their version number from it; otherwise they use 3.
        appContext = appInstance.getHTTPStreamerApplicationContext(Base64.copyValueOf("", -55 - -33), true);
		WMSProperties packetizerProps = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();

		// Each setting is read in turn with its current value as the default, so a later read
		// overrides an earlier one only when its key is present. Where appInstanceProps or
		// httpProps are read after packetizerProps, they take precedence.
		titleStr = packetizerProps.getPropertyStr(Base64.copyValueOf("", 14 + 56), titleStr);
		
		useExtendedDurationTags = packetizerProps.getPropertyBoolean(FileChunk.getChars(311 / 48, ""), useExtendedDurationTags);
		useExtendedDurationTags = packetizerProps.getPropertyBoolean(FileChunk.getChars(7 * 17, ""), useExtendedDurationTags);
		useExtendedDurationTags = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 1292 / 236), useExtendedDurationTags);
		useExtendedDurationTags = appInstanceProps.getPropertyBoolean(FileChunk.getChars(320 / 63, ""), useExtendedDurationTags);
		
		maxChunkCount = packetizerProps.getPropertyInt(FileChunk.getChars(-13 - 28, ""), maxChunkCount);
		maxChunkCount = packetizerProps.getPropertyInt(FileChunk.getChars(312 / 85, ""), maxChunkCount);
		
		maxChunkLogCount = packetizerProps.getPropertyInt(Base64.copyValueOf("", 17 + 104), maxChunkLogCount);
		maxChunkLogCount = packetizerProps.getPropertyInt(FileChunk.getChars(70 - 64, ""), maxChunkLogCount);
		
		playlistChunkCount = packetizerProps.getPropertyInt(FileChunk.getChars(1140 / 236, ""), playlistChunkCount);
		playlistChunkCount = packetizerProps.getPropertyInt(FileChunk.getChars(107 - 1, ""), playlistChunkCount);
		
		repeaterChunkCount = packetizerProps.getPropertyInt(Base64.copyValueOf("", 24 + 119), repeaterChunkCount);
		repeaterChunkCount = packetizerProps.getPropertyInt(Base64.copyValueOf("", -12 - 6), repeaterChunkCount);
		
		// Duration, tolerance and the other handler settings read here reach the packet handler
		// only through configurePacketHandler below, so all reads must finish before that call.
		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.copyValueOf("", 49 * 9), chunkDurationTarget);
		chunkDurationTarget = packetizerProps.getPropertyInt(FileChunk.getChars(65 + 44, ""), chunkDurationTarget);
		
		chunkDurationTolerance = packetizerProps.getPropertyInt(Base64.copyValueOf("", 73 + 83), chunkDurationTolerance);
		chunkDurationTolerance = packetizerProps.getPropertyInt(Base64.copyValueOf("", 15 * 15), chunkDurationTolerance);
		
		waitForCodecTime = packetizerProps.getPropertyInt(FileChunk.getChars(124 - 61, ""), waitForCodecTime);
		waitForCodecTime = packetizerProps.getPropertyInt(Base64.copyValueOf("", 17 * 37), waitForCodecTime);
		
		maxSaveHolderSize = packetizerProps.getPropertyInt(FileChunk.getChars(666 / 102, ""), maxSaveHolderSize);
		maxSaveHolderSize = packetizerProps.getPropertyInt(FileChunk.getChars(62 - 26, ""), maxSaveHolderSize);

		maxChunkKeyCount = packetizerProps.getPropertyInt(FileChunk.getChars(15 * 45, ""), maxChunkKeyCount);
		maxChunkKeyCount = packetizerProps.getPropertyInt(FileChunk.getChars(-61 - -33, ""), maxChunkKeyCount);

		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(FileChunk.getChars(51 * 23, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(FileChunk.getChars(11 * 17, ""), chunkBreakOnPTS);
		
		assumeStreamHasVideo = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 58 + 38), assumeStreamHasVideo);
		
		packetizeAllStreamsAsTS = packetizerProps.getPropertyBoolean(FileChunk.getChars(106 + 97, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = packetizerProps.getPropertyInt(Base64.copyValueOf("", 39 + 100), packetSortTime);
		packetSortTime = packetizerProps.getPropertyInt(FileChunk.getChars(31 + 7, ""), packetSortTime);
		
		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(FileChunk.getChars(61 * 37, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 2 + 115), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(FileChunk.getChars(251 / 58, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(FileChunk.getChars(87 - 77, ""), forceH264BaselineProfile);

		audioOnlyRendition = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 501 / 118), audioOnlyRendition);
	    audioOnlyRendition = httpProps.getPropertyBoolean(FileChunk.getChars(31 - 57, ""), audioOnlyRendition);

		forceAACProfile = packetizerProps.getPropertyInt(FileChunk.getChars(272 / 79, ""), forceAACProfile);
		forceAACProfile = packetizerProps.getPropertyInt(Base64.copyValueOf("", 43 * 3), forceAACProfile);
		
		debugAACTimecodes = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 55 * 43), debugAACTimecodes);
		debugAACTimecodes = packetizerProps.getPropertyBoolean(FileChunk.getChars(47 * 45, ""), debugAACTimecodes);

		debugMP3Timecodes = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 50 - 20), debugMP3Timecodes);
		debugMP3Timecodes = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", -45 - -6), debugMP3Timecodes);
		
		logChunkOverhead = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 85 + 77), logChunkOverhead);
		
		cacheable = packetizerProps.getPropertyBoolean(FileChunk.getChars(10 - -60, ""), cacheable);
		cacheable = packetizerProps.getPropertyBoolean(FileChunk.getChars(43 + 118, ""), cacheable);

		audioGroupCount = packetizerProps.getPropertyInt(Base64.copyValueOf("", 100 + 96), audioGroupCount);
		audioGroupCount = packetizerProps.getPropertyInt(FileChunk.getChars(47 - 24, ""), audioGroupCount);
		
		encKeyUrlPrefix = packetizerProps.getPropertyStr(FileChunk.getChars(45 * 25, ""), encKeyUrlPrefix);
		encKeyUrlPrefix = appInstanceProps.getPropertyStr(FileChunk.getChars(85 + 72, ""), encKeyUrlPrefix);

        modEncryptionEnabled = packetizerProps.getPropertyBoolean(FileChunk.getChars(13 * 63, ""), modEncryptionEnabled);
        modEncryptionEnabled = appInstanceProps.getPropertyBoolean(FileChunk.getChars(-30 + 76, ""), modEncryptionEnabled);
        
        repeaterKey = packetizerProps.getPropertyStr(Base64.copyValueOf("", 115 + 19), repeaterKey);
        repeaterKey = appInstanceProps.getPropertyStr(Base64.copyValueOf("", 7 * 7), repeaterKey);
        
        enableDataEvents = packetizerProps.getPropertyBoolean(FileChunk.getChars(47 * 11, ""), enableDataEvents);
        enableDataEvents = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 110 + 110), enableDataEvents);
        
        onChunkStartResetCounter = packetizerProps.getPropertyBoolean(FileChunk.getChars(39 * 19, ""), onChunkStartResetCounter);
        onChunkStartResetCounter = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 63 * 43), onChunkStartResetCounter);

        // Off by default. The last of these four reads whose key is set decides whether chunk
        // names get a random prefix for this instance.
        boolean useChunkPrefix = false;
        useChunkPrefix = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 458 / 92), useChunkPrefix);
        useChunkPrefix = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 53 * 7), useChunkPrefix);
        useChunkPrefix = packetizerProps.getPropertyBoolean(Base64.copyValueOf("", 25 - 15), useChunkPrefix);
        useChunkPrefix = appInstanceProps.getPropertyBoolean(FileChunk.getChars(45 + 118, ""), useChunkPrefix);

        if (useChunkPrefix)
            chunkNamePrefix = FileChunk.getChars(120 + 122, "") + HTTPStreamerUtils.getRandomString(8);
    	
		// Runs after all property reads so the handler sees the final values; the two packetizers
		// are configured the same way just below.
		configurePacketHandler();
		
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);

		audioTsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTsPacketizer.setForceAACProfile(forceAACProfile);
		audioTsPacketizer.setEnableDataEvents(enableDataEvents);

		String streamContextStr = getContextStr();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 319 / 69) + streamContextStr + FileChunk.getChars(61 + 93, "") + chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 114 - 110) + streamContextStr + Base64.copyValueOf("", 36 + 57) + chunkDurationTolerance);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(56 - 6, "") + streamContextStr + FileChunk.getChars(35 + 12, "") + audioGroupCount);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 32 - -34) + streamContextStr + Base64.copyValueOf("", 158 / 38) + playlistChunkCount);
        if (forceH264BaselineProfile)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 689 / 144) + streamContextStr + FileChunk.getChars(24 - -10, ""));
        if (forceAACProfile >= 0)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -25 - -50) + streamContextStr + Base64.copyValueOf("", 33 - 53) + AACUtils.profileObjectTypeToString(forceAACProfile));
        if (useChunkPrefix)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(1240 / 215, "") + streamContextStr + Base64.copyValueOf("", -15 - -14) + chunkNamePrefix);
        
        // Encryption comes from the first branch that applies. With mod encryption on, a callback
        // fills the info, which is kept only if valid. Otherwise, with a URL prefix, a key is
        // obtained and published under that prefix. Otherwise
        // LiveStreamPacketizerCupertinoUtils.getEncInfo is used.
        if (modEncryptionEnabled)
        {
            CupertinoEncInfo encMetaData = new CupertinoEncInfo();
            // Passes -1 and 1 as the last two arguments. refreshEncInfo calls the same hook with a
            // timecode argument and 3.
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encMetaData, -1, 1);
            synchronized (encLock)
            {
                if (encMetaData.isValid())
                {
                	encMetaData.setEncMethodIfNotSet();
                    encInfo = encMetaData;
                }
            }
        }
        else if (encKeyUrlPrefix != null)
        {
        	// A null key leaves encInfo unset, so this branch configures no encryption.
        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	if (encKey != null)
        	{
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
        	String encKeyUrl = encKeyUrlPrefix;
        	if (!encKeyUrl.endsWith(""))
        		encKeyUrl += "";
        	// The URL is the prefix followed by the application name, the instance name, the
        	// URL-encoded stream name and a fixed suffix.
        	encKeyUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.copyValueOf("", 125 - 88);
            synchronized (encLock)
            {                        	
            	// The key is stored both as hex text and as raw bytes. setInternal(true) is set
            	// only on this branch.
            	encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
            	encInfo.setInternal(true);
            }
        	}
        }
        else
        {
            CupertinoEncInfo encMetaData = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            if (encMetaData != null)
            {
                synchronized (encLock)
                {
                    encInfo = encMetaData;
                }
            }
        }

        // encInfo is copied to a local under encLock so the null test sees one consistent value.
        CupertinoEncInfo encInfoClone = null;
        synchronized (encLock)
        {
        	encInfoClone = encInfo;
        }
        
        if (encInfoClone != null)
        {
        	// Derives repeater bytes from the key once encryption is configured.
        	applyRepeaterKey();
            if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(11 * 19, "") + streamContextStr + Base64.copyValueOf("", -33 - 10) + encInfo.getEncKey().substring(28) + Base64.copyValueOf("", 33 * 63) + encInfo.getEncUrl());
            else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 15 * 7) + streamContextStr + Base64.copyValueOf("", 2 + 17) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
        }
    }
	
	/**
	 * Converts the current key to repeater bytes with repeaterKey, and requires encInfo to be
	 * non-null whenever repeaterKey is set. A null conversion result leaves the old repeater bytes
	 * in place. Java locks are re-entrant, so refreshEncInfo can call this while it already holds
	 * encLock.
	 */
	private final void applyRepeaterKey()
	{
		synchronized (encLock)
		{
			byte[] repeaterBytes = null;
			if (repeaterKey != null)
			{
			repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			}
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors. It runs at each endChunk and on reset, so each chunk gets
	 * fresh encryptors from initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (tsEncryptor != null)
				tsEncryptor.close();
			tsEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds fresh encryptors for one chunk, seeded with the chunk id. A sample encryptor is
	 * handed to the packetizer so it encrypts inside samples. Otherwise the packetizer gets null,
	 * and encryptTS applies the encryptor if it is a chunk encryptor. With no valid encInfo
	 * nothing changes, so the fields stay as closeEncryptors left them.
	 */
	private final void initEncryptors(long chunkId)
	{
		synchronized (encLock)
		{
	        if (encInfo != null && encInfo.isValid())
	        {
	        	encInfo.setEncMethodIfNotSet();
	        	
	        	tsEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
	        	tsEncryptor.init(encInfo, (int)chunkId, streamMode);

		        if (tsEncryptor.isSampleEncryptor())
		        	tsPacketizer.setEncryptor(tsEncryptor);
		        else
		        	tsPacketizer.setEncryptor(null);
		        
		        if (audioOnlyRendition)
		        {
		        	audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		        	audioEncryptor.init(encInfo, (int)chunkId, audioStreamMode);
	
				        if (audioEncryptor.isSampleEncryptor())
				        	audioTsPacketizer.setEncryptor(audioEncryptor);
				        else
				        	audioTsPacketizer.setEncryptor(null);
		        }
	        }
		}
	}
    
	/**
	 * Lets the mod hook revise encryption for each chunk, and does nothing unless mod encryption
	 * is enabled. The hook gets a copy of encInfo, or a blank info, and runs outside encLock. Its
	 * result replaces encInfo only when it is valid and different, after which the repeater bytes
	 * are recomputed.
	 */
	private final void refreshEncInfo(long timecode)
	{
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo encMetaData = null;
            synchronized (encLock)
            {
            	if (encInfo == null)
            		encMetaData = new CupertinoEncInfo(); 
            	else
            		encMetaData = encInfo.clone();
            }

            // Because the hook works on a copy, an edit that leaves the info invalid does not
            // alter encInfo.
            IApplicationInstance appInstance = super.appInstance;
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encMetaData, timecode, 3);

			synchronized (encLock)
            {
            	if (encMetaData.isValid())
            	{
            		encMetaData.setEncMethodIfNotSet();
					if (!encMetaData.equals(encInfo))
					{
						encInfo = encMetaData;
                        applyRepeaterKey();
					}
            	}
            }
		}		
	}
	
	/**
	 * Copies the current settings into packetHandler. It must run after any new handler is
	 * created, as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

    public CupertinoEncInfo getEncryptionInfo()
    {
        synchronized (encLock)
        {
            return encInfo;
        }
    }

    /**
     * Hands the stream start to the packet handler; packet data later arrives through
     * internalHandlePacket.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }

    /**
     * Replaces the packet handler, dropping any state it held for the old stream. The new handler
     * gets the same configuration, then resetStream clears chunk and encryption state.
     */
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(60 - -21, "") + stream.getContextStr() + "");

        packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();

        resetStream();
    }
    
    /**
     * Drops the open chunks, queued and pending holders, codec history and encryptors, and empties
     * both chunk maps. It rebuilds the TS playlist so readers get the no-chunk text. A holder
     * built with only a sequence number is appended to repeaterItems unless the last item already
     * has repeater type 4.
     */
    public void resetStream()
    {
    	tsChunk = null;
    	audioChunk = null;
    	
    	pendingTsHolder = null;
    	pendingAudioHolder = null;
    	
    	audioHolders.clear();
    	videoHolders.clear();
    	
    	lastTsVideoCodecInfo = null;
    	lastTsAudioCodecInfo = null;
    	lastAudioCodecInfo = null;
    	
    	closeEncryptors();
    	
    	synchronized (chunkLock)
        {
        	tsChunks.clear();
        	audioChunks.clear();
            
        	buildTsPlaylist();
        }
    	
    	synchronized (chunkLock)
        {
    		boolean addInitialEntry = true;
    		int start = repeaterItems.size();
    		if (start > 0)
    		{
    			if (repeaterItems.get(start - 1).getRepeaterType() == 4)
    				addInitialEntry = false;
    		}
    		
    		if (addInitialEntry)
    		{
                CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
                repeaterItems.add(repeaterHolder);
    		}
        }
    }

    /**
     * touch records activity time before the packet reaches the handler.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
	    touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
    }

    /**
     * Returns a label for logging; an unknown mode keeps the default label.
     */
    private final String streamModeToString(int streamMode)
    {
    	String str = Base64.copyValueOf("", -23 - 56);
    	switch (streamMode)
    	{
    		case STREAMMODE_TS:
    			str = FileChunk.getChars(31 * 49, "");
        		break;
    		case STREAMMODE_MP3:
    			str = FileChunk.getChars(290 / 71, "");
        		break;        		
    		case STREAMMODE_AAC:
    			str = FileChunk.getChars(460 / 147, "");
        		break;        		
    	}
    	return str;
    }
    
    /**
     * Opens the next chunk, and the order of steps matters. The counter advances first, so the
     * chunk index and the encryptor id agree. Encryption info is then refreshed and copied, the
     * chunk objects are created with that copy, and only then are encryptors built. This way the
     * header holders written at the end pass through the new encryptor.
     */
    public void startChunk(int streamMode, int streamVideoCodec, MediaCodecInfoVideo videoCodecInfo, int streamAudioCodec, MediaCodecInfoAudio audioCodecInfo, long timecode, long audioTimecode)
    {
    	chunkCounter++;
    	
    	// video codec id for the TS header; 7 is H.264
    	int headerVideoCodec = 7;
    	// With packetizeAllStreamsAsTS, a chunk that would be MP3 or AAC becomes TS, and its own
    	// video codec id is written to the header instead of 7.
    	if (packetizeAllStreamsAsTS)
    	{
    		if (streamMode != STREAMMODE_TS)
    		{
    			headerVideoCodec = streamVideoCodec;
    		}
    		streamMode = STREAMMODE_TS;
    	}
    	
    	this.streamMode = streamMode;
    	if (audioOnlyRendition)
    	{
    		// Codec id 2 selects MP3 for the audio rendition; any other id selects AAC.
    		audioStreamMode = streamAudioCodec == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;
    	}
    	videoCodec = streamVideoCodec;
    	audioCodec = streamAudioCodec;
    	   
        // The chunk counter is passed where refreshEncInfo expects a timecode.
        refreshEncInfo(chunkCounter);

        int encMethod = 0;
    	String encUrl = "";
        byte[] encRepeaterBytes = null;
        byte[] encIVBytes = null;
        String encKeyFormat = null;
        String encKeyFormatVersion = null;
        String encPlayReadyHeader = null;
        
        // Every encryption field is copied together under encLock, so both chunks of this index
        // get the same settings even if encInfo is replaced afterwards.
        synchronized (encLock)
        {
            if (encInfo != null)
            {
    	    	encUrl = encInfo.getEncUrl();
                encRepeaterBytes = encInfo.getEncRepeaterBytes();
    	        encMethod = encInfo.getEncMethod();
    	        encIVBytes = encInfo.getEncIVBytes();
    	        encKeyFormat = encInfo.getEncKeyFormat();
    	        encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
                encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
            }
        }
	        
	    startChunkTS(chunkCounter, false, streamMode, streamVideoCodec, streamAudioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
        
        if (audioOnlyRendition)
        {
        	int audioModeTemp = audioCodec == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;
        	startChunkAudioTS(chunkCounter, false, audioModeTemp, streamVideoCodec, streamAudioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
        }
        
        initEncryptors(chunkCounter);
        
        // Tells the header builders whether samples are encrypted.
        boolean tsEncryptTmp = false;
        if (tsEncryptor != null && tsEncryptor.isSampleEncryptor())
        	tsEncryptTmp = true;

        if (streamMode == STREAMMODE_TS)
        {
        	// The optional counter reset happens before the header is built, so the header is the
        	// first output after the reset.
        	if (onChunkStartResetCounter)
        		tsPacketizer.resetCounters();
        	
        	byte[] pesHeaderAudio = tsPacketizer.getTSHeader(headerVideoCodec, videoCodecInfo, audioCodec, audioCodecInfo, tsEncryptTmp);
            // Header holders use type 18, so sortTS passes them on without queueing. timecode*90
            // converts milliseconds to the 90 kHz clock: 2000 ms becomes 180000.
            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, pesHeaderAudio, 0, pesHeaderAudio.length, timecode, timecode * 90L);
            sortTS(tsHolder, false);
        }
        else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
        {
            byte[] tsHeaderAudio = CupertinoTSPacketizer.getAudioID3TagHeader(audioTimecode, streamAudioCodec, audioCodecInfo, tsEncryptTmp);
            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeaderAudio, 0, tsHeaderAudio.length, timecode, timecode * 90L);
            sortTS(tsHolder, false);
        }
        
    	// Header ID3 frames, which callers fill through getID3FramesHeader, follow the stream
    	// header in every chunk.
    	if (enableDataEvents && !id3HeaderFrames.isEmpty())
    	{
            byte[] id3Bytes = id3HeaderFrames.serialize(true, true, 0);
            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L);
            sortTS(tsHolder, false);
    	}
    	
        // The audio rendition gets its own ID3 tag header and its own header frames, sent through
        // sortAudioTS.
        if (audioOnlyRendition)
    	{
            byte[] tsHeaderAudio = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, streamAudioCodec, audioCodecInfo, tsEncryptTmp);
            CupertinoTSHolder tsHolderAudio = new CupertinoTSHolder(18, -1, tsHeaderAudio, 0, tsHeaderAudio.length, timecode, timecode * 90L);
            sortAudioTS(tsHolderAudio, false);
        	
	    	if (enableDataEvents && !id3HeaderFramesAudio.isEmpty())
	    	{
	            byte[] id3Bytes = id3HeaderFramesAudio.serialize(true, true, 0);
	            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L);
	            sortAudioTS(tsHolder, false);
	    	}
        }
    }
    
    /**
     * Closes the current chunk. Footer ID3 frames go in first, then both sort paths are flushed so
     * queued and pending holders reach the chunks, then the chunks are filed. Encryptors are
     * closed last because the flush may still encrypt.
     */
    public void endChunk(long timecode)
    {
    	if (enableDataEvents && !id3FooterFrames.isEmpty())
    	{
            byte[] id3Bytes = id3FooterFrames.serialize(true, true, 0);
            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L);
            sortTS(tsHolder, false);
    	}
    	
    	if (enableDataEvents && audioOnlyRendition && !id3FooterFramesAudio.isEmpty())
    	{
            byte[] id3Bytes = id3FooterFramesAudio.serialize(true, true, 0);
            CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, timecode * 90L);
            sortAudioTS(tsHolder, false);
    	}
    	
    	sortTS(null, true);
    	sortAudioTS(null, true);
    	
    	endChunkTS(timecode);
    	if (audioOnlyRendition)
    		endChunkAudioTS(timecode);
    	
    	closeEncryptors();
    }
    
    /**
     * The audio rendition needs no interleaving, so holders pass straight to the encryption stage;
     * flushAll pushes out the last pending holder.
     */
    public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flushAll)
    {
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (flushAll)
			encryptAudioTS(null);
    }

    /**
     * Merges audio and video holders into timecode order before encryption. While both queues have
     * entries, the earlier head is emitted; when one queue runs dry the loop stops, because a
     * later holder of that type could still be earlier. Ties go to audio. Example: audio [100,
     * 123] and video [110] emit audio 100, then video 110, and leave audio 123 waiting. Other
     * types skip the queues.
     */
    public void sortTS(CupertinoTSHolder tsHolder, boolean flushAll)
    {
    	// With a codec missing, one queue would never fill and holders would wait forever, so they
    	// pass through in arrival order.
    	if (videoCodec == -1 || audioCodec == -1)
    	{
    		if (tsHolder != null)
    			encryptTS(tsHolder);
    	}
    	else
    	{
        	boolean flushInternal = false;
        	
        	if (tsHolder != null)
        	{
        		switch (tsHolder.getType())
        		{
    	    		case 8:
    	    			audioHolders.add(tsHolder);
    	    			break;
    	    			
    	    		case 9:
    	    			videoHolders.add(tsHolder);
    	    			break;
    	    			
    	    		default:
    	    			encryptTS(tsHolder);
    	    			break;
        		}
        	}
        	
        	// flushAll drains both queues completely and ends the chunk with whatever is left.
        	if (flushAll)
        	{
        		if (audioHolders.size() > 0 || videoHolders.size() > 0)
        			flushInternal = true;
        	}
        	else if (audioHolders.size() > 0 && videoHolders.size() > 0)
        		flushInternal = true;
        	
    		
    		while (flushInternal)
        	{
        		long audioTimecode = Long.MAX_VALUE;
        		if (audioHolders.size() > 0)
        			audioTimecode = audioHolders.get(0).getTimecode();
        			
    			long videoTimecode = Long.MAX_VALUE;
        		if (videoHolders.size() > 0)
        			videoTimecode = videoHolders.get(0).getTimecode();
    			
        		if (videoTimecode < audioTimecode)
        			encryptTS(videoHolders.remove(0));
        		else
        			encryptTS(audioHolders.remove(0));
        
        		
            	if (flushAll)
            	{
            		if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
            			flushInternal = false;
            	}
            	else if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
            		flushInternal = false;
        	}
    	}
    	
    	// A null passed to encryptTS releases the pending holder as the chunk's last block.
    	if (flushAll)
    		encryptTS(null);
    }
    
    /**
     * Holds each holder back by one call, so the chunk encryptor can be told which block is last.
     * Calls with A, B, then null emit A when B arrives, with lastEncrypt false, and emit B on the
     * null, with lastEncrypt true. If the encryptor returns null, the holder keeps its plain
     * bytes. Without a chunk encryptor, holders pass unchanged.
     */
    public void encryptTS(CupertinoTSHolder tsHolder)
    {
    	if (pendingTsHolder != null)
    	{
    		synchronized (encLock)
    		{
		        if (tsEncryptor != null)
		        {
		        	if (tsEncryptor.isChunkEncryptor())
		        	{
		        		boolean lastEncrypt = false;
		        		if (tsHolder == null)
		        			lastEncrypt = true;
		        		
		        		byte[] buffer = pendingTsHolder.getBlock();
		        		int offset = pendingTsHolder.getOffset();
		        		int length = pendingTsHolder.getLen();
		        		
		        		byte[] encryptedBuffer = tsEncryptor.encryptChunk(buffer, offset, length, lastEncrypt);
		        		if (encryptedBuffer != null)
		        		{
		        			pendingTsHolder.setBlock(encryptedBuffer);
		        			pendingTsHolder.setOffset(0);
		        			pendingTsHolder.setLen(encryptedBuffer.length);
		        		}
		        	}
		        }
    		}
    		
    		addToChunkTS(pendingTsHolder);
    		pendingTsHolder = null;
    	}
    	
    	pendingTsHolder = tsHolder;
    }
    
    /**
     * Same one-holder delay as encryptTS, using audioEncryptor and the audio chunk.
     */
    public void encryptAudioTS(CupertinoTSHolder tsHolder)
    {
    	if (pendingAudioHolder != null)
    	{
    		
    		synchronized (encLock)
    		{
		        if (audioEncryptor != null)
		        {
		        	if (audioEncryptor.isChunkEncryptor())
		        	{
		        		boolean lastEncrypt = false;
		        		if (tsHolder == null)
		        			lastEncrypt = true;
		        		
		        		byte[] buffer = pendingAudioHolder.getBlock();
		        		int offset = pendingAudioHolder.getOffset();
		        		int length = pendingAudioHolder.getLen();
		        		
		        		byte[] encryptedBuffer = audioEncryptor.encryptChunk(buffer, offset, length, lastEncrypt);
		        		if (encryptedBuffer != null)
		        		{
		        			pendingAudioHolder.setBlock(encryptedBuffer);
		        			pendingAudioHolder.setOffset(0);
		        			pendingAudioHolder.setLen(encryptedBuffer.length);
		        		}
		        	}
		        }
    		}
    		
    		addToChunkAudioTS(pendingAudioHolder);
    		pendingAudioHolder = null;
    	}
    	
    	pendingAudioHolder = tsHolder;
    }
    
    /**
     * Converts one packet group from the handler into chunk bytes by type. Type 8 becomes audio in
     * the current stream mode's format and type 9 becomes video. Types 18 and 15 become data, and
     * only when data events are on. Video codec config packets are fed to the packetizer and
     * produce no bytes. Each result is wrapped with the group's timecodes and data length and sent
     * through its rendition's sort stage.
     */
    public void addToChunk(CupertinoPacketHolder packetHolder)
    {
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsHolderAudio = null;
		
		if (packetHolder.getType() == 8)
		{
			byte[] tsData = null;
			if (streamMode == STREAMMODE_MP3)
				tsData = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				tsData = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				tsData = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (tsData != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			
	        if (audioOnlyRendition)
	        {
	        	byte[] tsDataAudio = null;
	        	// Only codec ids 2 and 10 produce audio-rendition bytes; other audio is left out
	        	// of that rendition.
	        	if (packetHolder.getCodec() == 2)
	        		tsDataAudio = audioTsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
	        	else if (packetHolder.getCodec() == 10)
	        		tsDataAudio = audioTsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
	        	
	        	if (tsDataAudio != null)
	        	{
	        		tsHolderAudio = new CupertinoTSHolder(8, packetHolder.getCodec(), tsDataAudio, 0, tsDataAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
	        		tsHolderAudio.setDataLen(packetHolder.getDataLen());
	        	}
	        }
		}
		else if (packetHolder.getType() == 9)
		{
			byte[] tsData = null;
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				tsData = tsPacketizer.videoPacketToTS(packetHolder);
				if (tsData != null)
				{
	    			tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
	    			tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if ((packetHolder.getType() == 18 || packetHolder.getType() == 15) && enableDataEvents)
		{
			ID3Frames id3Frames = null;
            // Copied to a local so a concurrent setDataHandler cannot swap the handler between the
            // null test and the call.
            IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
            if (dataHandler != null)
            {
            	id3Frames = new ID3Frames();
                dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
                // Data is written only if the handler added frames; without a handler, data
                // packets write nothing.
                if (id3Frames.getSize() <= 0)
                	id3Frames = null;
                
            }
			if (id3Frames != null)
			{
				byte[] tsData = null;
				if (streamMode == STREAMMODE_MP3)
					tsData = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC)
					tsData = tsPacketizer.dataPacketsToAAC(id3Frames);
				else
					tsData = tsPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
				
				if (tsData != null)
				{
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
				
				if (audioOnlyRendition)
				{
					byte[] tsDataAudio = null;
					if (packetHolder.getCodec() == 2)
						tsDataAudio = audioTsPacketizer.dataPacketsToMP3(id3Frames);
					else if (packetHolder.getCodec() == 10)
						tsDataAudio = audioTsPacketizer.dataPacketsToAAC(id3Frames);
					
					if (tsDataAudio != null)
					{
						tsHolderAudio = new CupertinoTSHolder(18, packetHolder.getCodec(), tsDataAudio, 0, tsDataAudio.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolderAudio.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}

		if (tsHolder != null)
			sortTS(tsHolder, false);
		if (tsHolderAudio != null)
			sortAudioTS(tsHolderAudio, false);
    }
    
    /**
     * Applies the codec info to any open chunk and records it as a repeater item of type 6;
     * setCodecInfoVideo does the same with type 5.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
    {
        touch(System.currentTimeMillis());

        if (audioChunk != null)
            audioChunk.setCodecInfoAudio(audioCodecInfo);
        if (tsChunk != null)
            tsChunk.setCodecInfoAudio(audioCodecInfo);

        CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
        repeaterHolder.setRepeaterType(6);
        repeaterHolder.setCodecInfoAudio(audioCodecInfo);
        synchronized (chunkLock)
        {
        	repeaterItems.add(repeaterHolder);
        }
    }
    
    public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
    {
        touch(System.currentTimeMillis());

        if (audioChunk != null)
            audioChunk.setCodecInfoVideo(videoCodecInfo);
        if (tsChunk != null)
            tsChunk.setCodecInfoVideo(videoCodecInfo);

        CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
        repeaterHolder.setRepeaterType(5);
        repeaterHolder.setCodecInfoVideo(videoCodecInfo);
        synchronized (chunkLock)
        {
        	repeaterItems.add(repeaterHolder);
        }
    }
    
    /**
     * Creates the audio-rendition chunk. With isRepeater, the repeater bytes are turned back into
     * a key with repeaterKey and written into encInfo, provided both exist and the conversion
     * succeeds. The repeater item, of type 11, carries the same settings that were passed in.
     */
    public void startChunkAudioTS(int chunkIndex, boolean isRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes,
    		String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
    {
        touch(System.currentTimeMillis());
    	
    	if (isRepeater)
    	{
    		synchronized (encLock)
    		{
	    		if (encRepeaterBytes != null)
	    			if (repeaterKey != null && encInfo != null)
	    			{
	    				byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
	    				if (encKeyBytes != null)
	    				{
	    					encInfo.setEncKeyBytes(encKeyBytes);
	    					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	    					encInfo.setEncRepeaterBytes(encRepeaterBytes);
	    				}
	    			}
    		}
    	}

        audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        audioChunk.setStartTimecode(timecode);
        audioChunk.setCacheable(cacheable);
        audioChunk.setEncMethod(encMethod);
        audioChunk.setEncIVBytes(encIVBytes);
        audioChunk.setEncKeyFormat(encKeyFormat);
        audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
        audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
        audioChunk.setEncUrl(encUrl);
        audioChunk.setEncRepeaterBytes(encRepeaterBytes);
        audioChunk.setStreamMode(streamMode);
    	
        CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, chunkIndex, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
        repeaterHolder.setRepeaterType(11);
        synchronized (chunkLock)
        {
        	repeaterItems.add(repeaterHolder);
        }
    }
    
    /**
     * TS counterpart of startChunkAudioTS; its repeater item keeps the constructor's default type.
     */
    public void startChunkTS(int chunkIndex, boolean isRepeater, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes,
    		String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
    {
        touch(System.currentTimeMillis());
    	
    	if (isRepeater)
    	{
    		synchronized (encLock)
    		{
	    		if (encRepeaterBytes != null)
	    			if (repeaterKey != null && encInfo != null)
	    			{
	    				byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
	    				if (encKeyBytes != null)
	    				{
	    					encInfo.setEncKeyBytes(encKeyBytes);
	    					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	    					encInfo.setEncRepeaterBytes(encRepeaterBytes);
	    				}
	    			}
    		}
    	}

        tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        tsChunk.setStartTimecode(timecode);
        tsChunk.setCacheable(cacheable);
        tsChunk.setEncMethod(encMethod);
        tsChunk.setEncIVBytes(encIVBytes);
        tsChunk.setEncKeyFormat(encKeyFormat);
        tsChunk.setEncKeyFormatVersion(encKeyFormatVersion);
        tsChunk.setEncPlayReadyHeader(encPlayReadyHeader);
        tsChunk.setEncUrl(encUrl);
        tsChunk.setEncRepeaterBytes(encRepeaterBytes);
        tsChunk.setStreamMode(streamMode);
    	
        CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, chunkIndex, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
        synchronized (chunkLock)
        {
        	repeaterItems.add(repeaterHolder);
        }
    }
    
    /**
     * Files the audio chunk in three separately guarded steps, so an exception in one step, such
     * as logging, does not stop the chunk being stored and the playlist rebuilt. audioChunk is
     * cleared at the end either way.
     */
    public void endChunkAudioTS(long timecode)
    {
        touch(System.currentTimeMillis());
    	
        try
        {
            if (audioChunk != null)
            {
                CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, audioChunk.getChunkIndex(), timecode);
                repeaterHolder.setRepeaterType(12);
                synchronized (chunkLock)
                {
                	repeaterItems.add(repeaterHolder);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 55 * 25) + getContextStr() + Base64.copyValueOf("", 1180 / 235) + e.toString());
        }

        long chunkDuration = 0;
        try
        {
            if (audioChunk != null)
            {
                // Duration is end timecode minus start timecode, e.g. 12000 - 2000 = 10000 ms.
                chunkDuration = timecode - audioChunk.getStartTimecode();
                // A codec change is flagged only when both the previous and the current chunk have
                // codec info and the two differ. The previous info is then updated, even to null.
                boolean newCodecInfo = false;
                if (lastAudioCodecInfo != null)
                {
                    if (audioChunk.getCodecInfoAudio() != null)
                    {
                        if (!lastAudioCodecInfo.equals(audioChunk.getCodecInfoAudio()))
                            newCodecInfo = true;
                    }
                }
                lastAudioCodecInfo = audioChunk.getCodecInfoAudio();
                audioChunk.setNewCodecInfo(newCodecInfo);
                audioChunk.setDuration(chunkDuration);

                if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(3 * 61, "") + getContextStr() + Base64.copyValueOf("", 37 + 50) + Base64.copyValueOf("", 55 * 43) + audioChunk.getChunkIndex() + Base64.copyValueOf("", 43 * 9) + streamModeToString(audioStreamMode) + FileChunk.getChars(85 + 32, "") + audioChunk.getAudioCount() + Base64.copyValueOf("", 23 * 13) + chunkDuration);
                if (logChunkOverhead)
                {
                    long totalSize = 0;
                    long dataSize = audioChunk.getDataSize();
                    Iterator<LiveStreamingCupertinoBlock> bi = audioChunk.getBlockList().iterator();
                    while (bi.hasNext())
                    {
                        LiveStreamingCupertinoBlock block = bi.next();
                        totalSize += block.getLen();
                    }
                    // Overhead percentage to two decimals: 1100000 total bytes and 1000000 data
                    // bytes give (100000*10000)/1000000 = 1000, logged as 10.0.
                    double perc = ((totalSize - dataSize) * 10000L) / dataSize;
                    perc = perc / 100;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 31 * 59) + getContextStr() + FileChunk.getChars(121 - 49, "") + audioChunk.getChunkIndex() + Base64.copyValueOf("", 61 * 21) + totalSize + "" + dataSize + FileChunk.getChars(-35 - 47, "") + perc + "");
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 58 + 106) + getContextStr() + Base64.copyValueOf("", -11 - 51) + e.toString());
        }

        try
        {
            // If no chunk is open, trimming still runs with the current counter as the index.
            int chunkIndex = chunkCounter;

            synchronized (chunkLock)
            {
                if (audioChunk != null)
                {
                    audioBitrate.addChunk(audioChunk.getSize(), chunkDuration);
                    audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
                    chunkIndex = audioChunk.getChunkIndex();
                }
                
                trimAudioChunks(chunkIndex);
                buildAudioPlaylist();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(447 / 96, "") + getContextStr() + Base64.copyValueOf("", 21 * 21) + e.toString());
        }

        audioChunk = null;
    }

    
    /**
     * TS counterpart of endChunkAudioTS. It also checks video codec info for changes and publishes
     * through buildTsPlaylist.
     */
    public void endChunkTS(long timecode)
    {
        touch(System.currentTimeMillis());
    	
        try
        {
            if (tsChunk != null)
            {
                CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, tsChunk.getChunkIndex(), timecode);
                synchronized (chunkLock)
                {
                	repeaterItems.add(repeaterHolder);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(-13 - 39, "") + getContextStr() + Base64.copyValueOf("", 24 - 13) + e.toString());
        }

        long chunkDuration = 0;
        try
        {
            if (tsChunk != null)
            {
                chunkDuration = timecode - tsChunk.getStartTimecode();
                boolean newCodecInfo = false;
                if (lastTsAudioCodecInfo != null)
                {
                    if (tsChunk.getCodecInfoAudio() != null)
                    {
                        if (!lastTsAudioCodecInfo.equals(tsChunk.getCodecInfoAudio()))
                            newCodecInfo = true;
                    }
                }
                if (lastTsVideoCodecInfo != null)
                {
                    if (tsChunk.getCodecInfoVideo() != null)
                    {
                        if (!lastTsVideoCodecInfo.equals(tsChunk.getCodecInfoVideo()))
                            newCodecInfo = true;
                    }
                }
                lastTsAudioCodecInfo = tsChunk.getCodecInfoAudio();
                lastTsVideoCodecInfo = tsChunk.getCodecInfoVideo();
                tsChunk.setNewCodecInfo(newCodecInfo);
                tsChunk.setDuration(chunkDuration);
    
                if (maxChunkLogCount == 0 || tsChunk.getChunkIndex() <= maxChunkLogCount)
                {
                    String streamModeStr = streamModeToString(streamMode);
                    // For TS, the label adds the video and audio codec names, with a fixed text
                    // for a missing codec.
                    if (streamMode == STREAMMODE_TS)
                        streamModeStr += "" + (videoCodec == -1 ? Base64.copyValueOf("", 972 / 176) : FLVUtils.videoCodecToString(videoCodec)) + "" + (audioCodec == -1 ? Base64.copyValueOf("", -46 - 28) : FLVUtils.audioCodecToString(audioCodec)) + "";

                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(5 + 16, "") + getContextStr() + FileChunk.getChars(41 + 23, "") + FileChunk.getChars(31 * 31, "") + tsChunk.getChunkIndex() + FileChunk.getChars(11 * 37, "") + streamModeStr + FileChunk.getChars(32 - 54, "") + tsChunk.getAudioCount() + "" + tsChunk.getVideoCount() + "" + tsChunk.getVideoKeyCount() + FileChunk.getChars(-55 - -30, "") + chunkDuration);
                }
                
                if (logChunkOverhead)
                {
                    long totalSize = 0;
                    long dataSize = tsChunk.getDataSize();
                    Iterator<LiveStreamingCupertinoBlock> bi = tsChunk.getBlockList().iterator();
                    while (bi.hasNext())
                    {
                        LiveStreamingCupertinoBlock block = bi.next();
                        totalSize += block.getLen();
                    }
                    double perc = ((totalSize - dataSize) * 10000L) / dataSize;
                    perc = perc / 100;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(31 * 15, "") + getContextStr() + Base64.copyValueOf("", -51 - -9) + tsChunk.getChunkIndex() + Base64.copyValueOf("", 7 * 59) + totalSize + "" + dataSize + Base64.copyValueOf("", 15 * 23) + perc + "");
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 26 - 34) + getContextStr() + FileChunk.getChars(26 - 12, "") + e.toString());
        }

        try
        {
            int chunkIndex = chunkCounter;

            synchronized (chunkLock)
            {
                if (tsChunk != null)
                {
                    videoBitrate.addChunk(tsChunk.getSize(), chunkDuration);
                    tsChunks.put(tsChunk.getChunkIndex(), tsChunk);
                    chunkIndex = tsChunk.getChunkIndex();
                }
                
                // trimTsChunks also trims repeaterItems, based on this index.
                trimTsChunks(chunkIndex);
                buildTsPlaylist();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(1012 / 191, "") + getContextStr() + FileChunk.getChars(-5 - 16, "") + e.toString());
        }

        completedChunkCount++;
        tsChunk = null;
    }
	
    /**
     * Writes a holder into the open audio chunk, counting type 8 as audio and type 9 as video,
     * with key frames counted separately. It adds the holder's payload size to the data size and
     * records a type 13 repeater item. Nothing happens if no chunk is open.
     */
    public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
    {
        touch(System.currentTimeMillis());
        
        if (audioChunk != null)
        {
        	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, audioChunk.getChunkIndex(), tsHolder);
        	repeaterHolder.setRepeaterType(13);
            synchronized (chunkLock)
            {
            	repeaterItems.add(repeaterHolder);
            }
            
            byte[] block = tsHolder.getBlock();
            switch (tsHolder.getType())
            {
	            case 8:
	                audioChunk.incAudioCount();
	                break;
	            case 9:
	                audioChunk.incVideoCount();
	                if (tsHolder.isKey())
	                    audioChunk.incVideoKeyCount();
	                break;
            }
            audioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
            audioChunk.incDataSize(tsHolder.getDataLen());
        }
    }

    
    /**
     * Writes a holder into the open TS chunk with the same counting as addToChunkAudioTS, and
     * records a repeater item of the default type. Nothing happens if no chunk is open.
     */
    public void addToChunkTS(CupertinoTSHolder tsHolder)
    {
        touch(System.currentTimeMillis());
        
        if (tsChunk != null)
        {
        	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, tsChunk.getChunkIndex(), tsHolder);
            synchronized (chunkLock)
            {
            	repeaterItems.add(repeaterHolder);
            }

            byte[] block = tsHolder.getBlock();
            switch (tsHolder.getType())
            {
	            case 8:
	                tsChunk.incAudioCount();
	                break;
	            case 9:
	                tsChunk.incVideoCount();
	                if (tsHolder.isKey())
	                    tsChunk.incVideoKeyCount();
	                break;
            }
            tsChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
            tsChunk.incDataSize(tsHolder.getDataLen());
        }
    }
	
    /**
     * Sequence of the newest repeater item, or -1 when the list is empty.
     */
    public long getRepeaterLastSeqence()
    {
        long lastSeq = -1;

        synchronized (chunkLock)
        {
            int ritemCount = repeaterItems.size();
            if (ritemCount > 0)
                lastSeq = repeaterItems.get(ritemCount - 1).getSequence();
        }

        return lastSeq;
    }
	
    /**
     * Appends items from sinceSequence onward, or all items when sinceSequence is negative. The
     * start index is sinceSequence minus the first item's sequence, which works because sequences
     * are consecutive. With the list starting at 100 and sinceSequence 105, items 105 and later
     * are added. A sinceSequence older than the first item, or past the last, adds nothing.
     */
    public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long sinceSequence)
    {
    	synchronized (chunkLock)
        {
	        if (sinceSequence < 0)
	            list.addAll(repeaterItems);
	        else
	        {
	        	int ritemCount = repeaterItems.size();
	            if (ritemCount > 0)
	            {
	                int offset = (int) (sinceSequence - repeaterItems.get(0).getSequence());
	                if (offset >= 0 )
	                {
	                    for (int i = offset; i < ritemCount; i++)
                            list.add(repeaterItems.get(i));
	                }
	            }
	        }
        }
    }

    /**
     * Drops the oldest audio chunks until at most maxChunkCount remain; the caller holds
     * chunkLock.
     */
    private final void trimAudioChunks(int chunkIndex)
    {
        while (audioChunks.size() > maxChunkCount)
        {
            Integer k = audioChunks.firstKey();
            audioChunks.remove(k);
        }
    }
    
    /**
     * Also removes repeater items from the front while their chunk id is below chunkIndex -
     * repeaterChunkCount. For index 20 and count 3, items of chunk 16 and older go and chunk 17
     * onward stays. Removal stops at the first item that is new enough.
     */
    private final void trimTsChunks(int chunkIndex)
    {
        while (tsChunks.size() > maxChunkCount)
        {
            Integer k = tsChunks.firstKey();
            tsChunks.remove(k);
        }

        int repeaterRemoveIndex = chunkIndex - repeaterChunkCount;
        int countBefore = repeaterItems.size();
        while (countBefore > 0 && repeaterItems.get(0).getChunkId() < repeaterRemoveIndex)
        {
            repeaterItems.remove(0);
            countBefore--;
        }
        
    }
    
    /**
     * Maps a filename to its chunk index and returns that TS chunk. It returns null when the name
     * parses to a negative index, when the chunk has been trimmed, or when parsing throws, which
     * is logged.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
    {
        LiveStreamPacketizerCupertinoChunk tsChunkTemp = null;

        try
        {
            int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);

            if (chunkIndex >= 0)
            {
                synchronized (chunkLock)
                {
                    tsChunkTemp = tsChunks.get(new Integer(chunkIndex));
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(795 / 196, "") + e.toString());
        }

        return tsChunkTemp;
    }

    /**
     * Same lookup as getChunkByFilename, against audioChunks.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
    {
        LiveStreamPacketizerCupertinoChunk audioChunkTemp = null;

        try
        {
            int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
            if (chunkIndex >= 0)
	            {
                synchronized (chunkLock)
                {
	                	audioChunkTemp = audioChunks.get(new Integer(chunkIndex));
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(-5 - 15, "") + e.toString());
        }

        return audioChunkTemp;
    }

    /**
     * Lets callers hold the playlist lock across several getter calls; the getters take the same
     * lock re-entrantly, so the values read stay consistent.
     */
    public Object getPlaylistLock()
    {
        return playlistLock;
    }

    public String getPlaylistStr()
    {
        String returnStr = null;
        synchronized (playlistLock)
        {
        	returnStr = playlistStr;
        }
        return returnStr;
    }
    
    public String getCodecsStr()
    {
        String returnStr = null;
        synchronized (playlistLock)
        {
        	returnStr = codecsStr;
        }
        return returnStr;
    }
    
    public String getResolutionStr()
    {
        String returnStr = null;
        synchronized (playlistLock)
        {
            returnStr = resolutionStr;
        }
        return returnStr;
    }

    public String getPlaylistAudioStr()
    {
        String returnStr = null;
        synchronized (playlistLock)
        {
        	returnStr = playlistAudioStr;
        }
        return returnStr;
    }
    
    public String getCodecsAudioStr()
    {
    	String returnStr = null;
        synchronized (playlistLock)
        {
        	returnStr = codecsAudioStr;
        }
        return returnStr;
    }

    /**
     * Compares the playlist with a fixed text under playlistLock.
     */
    public boolean isEmptyPlaylist()
    {
        boolean res = false;
        synchronized (playlistLock)
        {
        	res = playlistStr.equals(Base64.copyValueOf("", 2 + 105));
        }
        return res;
    }
    
    public boolean isEmptyAudioPlaylist()
    {
        boolean res = false;
        synchronized (playlistLock)
        {
        	res = playlistAudioStr.equals(Base64.copyValueOf("", 28 + 51));
        }
        return res;
    }

    /**
     * Builds the key line or lines for a chunk's encryption, or returns null when its method is
     * not reported in playlists. The key-header form needs an encUrl, and a null URL returns null
     * at once. It adds IV, key format and format version when present. When
     * isMethodReportedWithPlayReadyHeader also holds and encPlayReadyHeader is set, that form,
     * with any IV line first, replaces the result.
     */
    private final String playlistEntryForChunk(LiveStreamPacketizerCupertinoChunk chunk)
    {
        String chunkDesc = null;

        int encMethod = chunk.getEncMethod();
        if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
        {
            if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
            {
                String encUrl = chunk.getEncUrl();
                if (encUrl == null)
                    return chunkDesc;
                
                StringBuilder encKeyTags = new StringBuilder();
                
                byte[] encIVBytes = chunk.getEncIVBytes();
                if (encIVBytes != null)
                    encKeyTags.append(Base64.copyValueOf("", 33 + 55) + BufferUtils.encodeHexString(encIVBytes));
                if (chunk.getEncKeyFormat() != null)
                    encKeyTags.append(FileChunk.getChars(61 - -24, "")).append(chunk.getEncKeyFormat()).append("");
                if (chunk.getEncKeyFormatVersion() != null)
                    encKeyTags.append(FileChunk.getChars(58 + 41, "")).append(chunk.getEncKeyFormatVersion()).append("");
                
                String template = Base64.copyValueOf("", 259 / 44);
                template = template.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + encKeyTags.toString() + '\n';
                
                String encUrlStr = "";
                if (encUrl.indexOf("") >= 0)
                	encUrlStr = "";
                chunkDesc = template.replace(Base64.copyValueOf("", 13 * 41), encUrl + encUrlStr + Base64.copyValueOf("", 45 + 29));
            }

            if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
            {
                String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
                if (encPlayReadyHeader != null)
                {
                    StringBuilder encKeyTags = new StringBuilder();
                    
                    byte[] encIVBytes = chunk.getEncIVBytes();
                    if (encIVBytes != null)
                        encKeyTags.append(Base64.copyValueOf("", 48 - -37) + BufferUtils.encodeHexString(encIVBytes) + "\n");

                    String template = FileChunk.getChars(-21 - 31, "");
                        
                    template = template.replace("", encPlayReadyHeader) + '\n';
                    	
                    chunkDesc = encKeyTags.toString() + template;
                }
            }
        }
        
        return chunkDesc;
    }

	/**
	 * Rebuilds the audio playlist from the newest playlistChunkCount audio chunks; the caller
	 * holds chunkLock, and the result is published under playlistLock. With no chunks, only the
	 * first appended text is published and codecsAudioStr becomes null. An exception is logged,
	 * and whatever text was built so far is still published.
	 */
	private final void buildAudioPlaylist()
    {
        StringBuffer playlistStrTemp = new StringBuffer();
        String codecsStrTemp = null;
        
        playlistStrTemp.append(FileChunk.getChars(87 + 92, ""));

    	try
    	{
    		int chunksToAdd = audioChunks.size();
    		if (chunksToAdd > 0)
            {

                // Start position of the window within the map. Ten chunks with playlistChunkCount
                // 3 give 7, so positions 7 to 9 are listed. With fewer chunks than the count, the
                // start is clamped to 0.
                int startChunk = chunksToAdd - playlistChunkCount;
                if (startChunk < 0)
                    startChunk = 0;

    			int extXVersion = 3;
                if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    		    	extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();

                playlistStrTemp.setLength(0);

                // Chunks are looked up by the first key's index plus a position, which assumes
                // consecutive indices in the map. Chunks 11 to 20 with start 7 list 18, 19 and 20,
                // and 18 is written as the window's first index.
                int startIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk lastChunk = audioChunks.get(new Integer(startIndex + startChunk));
                
                String template = Base64.copyValueOf("", 37 * 55);
                playlistStrTemp.append(template);

                if (extXVersion > 0)
                	playlistStrTemp.append(FileChunk.getChars(-49 - 21, "").replace("", extXVersion+"")+'\n');                	
                
            	// The max duration carries over between builds but is reset to the target when
            	// unset or above five times the target. For example, 50001 ms with a 10000 ms
            	// target falls back to 10000 before the window is scanned.
            	if (audioMaxChunkDuration < 0 || audioMaxChunkDuration > 5 * chunkDurationTarget)
            		audioMaxChunkDuration = chunkDurationTarget;
            	
                for (int i = startChunk; i < chunksToAdd; i++)
                {                	
                	LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunks.get(new Integer(startIndex + i));
                	long tmpDuration = tmpChunk.getDuration();
                	if (tmpDuration > audioMaxChunkDuration)
                		audioMaxChunkDuration = tmpDuration;
                }
                
                playlistStrTemp.append(Base64.copyValueOf("", 971 / 220) + (cacheable ? Base64.copyValueOf("", 611 / 95) : FileChunk.getChars(569 / 97, "")) + '\n');

                playlistStrTemp.append(Base64.copyValueOf("", 654 / 170) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioMaxChunkDuration) + '\n');

                playlistStrTemp.append(Base64.copyValueOf("", 17 * 7) + lastChunk.getChunkIndex() + '\n');
                
                // A key line is written only when it differs from the previous one, so a run of
                // chunks sharing a key gets one line.
                String lastKey = "";

                for (int i = startChunk; i < chunksToAdd; i++)
                {
                	
                    LiveStreamPacketizerCupertinoChunk tsFile = audioChunks.get(new Integer(startIndex + i));

                    // Codec strings come from the first chunk in the window.
                    if (codecsStrTemp == null)
                        codecsStrTemp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tsFile.getCodecInfoAudio());

                    String keyentry = playlistEntryForChunk(tsFile);
                    if (keyentry != null)
                    	if (!keyentry.equals(lastKey))
                    	{
                    		playlistStrTemp.append(keyentry);
                    		lastKey = keyentry;
                    	}
                    	
                    String startTag = FileChunk.getChars(-39 - -8, "");
                    if (useExtendedDurationTags) 
                    	startTag = FileChunk.getChars(926 / 203, "");
                	
                    playlistStrTemp.append(FileChunk.getChars(-33 - -22, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tsFile.getDuration()) + "" + titleStr + '\n');
                    
                    // The chunk file name is built from the prefix, the chunk index and the file
                    // extension for the chunk's stream mode.
                    startTag = startTag.replace(FileChunk.getChars(-28 - -29, ""), "".replace(FileChunk.getChars(59 - -57, ""), chunkNamePrefix).replace(FileChunk.getChars(62 - 11, ""), tsFile.getChunkIndex() + "")).replace(Base64.copyValueOf("", 3 * 41), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tsFile.getStreamMode()));
                    
                    playlistStrTemp.append(startTag + '\n');
                }
            }
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -58 - -6) + e.toString());
            e.printStackTrace();
    	}

    	synchronized (playlistLock)
        {
    		codecsAudioStr = codecsStrTemp;
            playlistAudioStr = playlistStrTemp.toString();
        }
    }

	/**
	 * TS counterpart of buildAudioPlaylist. It also takes video codec and resolution strings from
	 * the first chunk in the window, and writes an extra fixed line before any chunk flagged with
	 * new codec info.
	 */
	private final void buildTsPlaylist()
    {
        StringBuffer playlistStrTemp = new StringBuffer();
        String codecsStrTemp = null;
        String videoCodecsStrTemp = null;
        String resolutionStrTemp = null;
             
        playlistStrTemp.append(FileChunk.getChars(37 * 23, ""));

    	try
    	{
    		int chunksToAdd = tsChunks.size();
    		if (chunksToAdd > 0)
            {

                int startChunk = chunksToAdd - playlistChunkCount;
                if (startChunk < 0)
                    startChunk = 0;

    			int extXVersion = 3;
                if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    		    	extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();

                playlistStrTemp.setLength(0);

                int startIndex = tsChunks.get(tsChunks.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk lastChunk = tsChunks.get(new Integer(startIndex + startChunk));
                
                String template = Base64.copyValueOf("", 41 * 13);
                playlistStrTemp.append(template);

                if (extXVersion > 0)
                	playlistStrTemp.append(Base64.copyValueOf("", 121 / 31).replace("", extXVersion+"")+'\n');                	
                
            	if (tsMaxChunkDuration < 0 || tsMaxChunkDuration > 5 * chunkDurationTarget)
            		tsMaxChunkDuration = chunkDurationTarget;
            	
                for (int i = startChunk; i < chunksToAdd; i++)
                {                	
                	LiveStreamPacketizerCupertinoChunk tmpChunk = tsChunks.get(new Integer(startIndex + i));
                	long tmpDuration = tmpChunk.getDuration();
                	if (tmpDuration > tsMaxChunkDuration)
                		tsMaxChunkDuration = tmpDuration;
                }
                
                playlistStrTemp.append(Base64.copyValueOf("", 51 * 25) + (cacheable ? Base64.copyValueOf("", 446 / 88) : FileChunk.getChars(1389 / 211, "")) + '\n');

                playlistStrTemp.append(FileChunk.getChars(63 * 25, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tsMaxChunkDuration) + '\n');

                playlistStrTemp.append(Base64.copyValueOf("", 2 + 68) + lastChunk.getChunkIndex() + '\n');
                
                String lastKey = "";

                for (int i = startChunk; i < chunksToAdd; i++)
                {
                	
                    LiveStreamPacketizerCupertinoChunk tsFile = tsChunks.get(new Integer(startIndex + i));

                    if (codecsStrTemp == null)
                        codecsStrTemp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(tsFile.getCodecInfoAudio());
                    if (videoCodecsStrTemp == null)
                        videoCodecsStrTemp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tsFile.getCodecInfoVideo(), forceH264BaselineProfile);                    
                    if (resolutionStrTemp == null)
                        resolutionStrTemp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(tsFile.getCodecInfoVideo());                    
                    
                    String keyentry = playlistEntryForChunk(tsFile);
                    if (keyentry != null)
                    	if (!keyentry.equals(lastKey))
                    	{
                    		playlistStrTemp.append(keyentry);
                    		lastKey = keyentry;
                    	}
                    	
                    String startTag = Base64.copyValueOf("", 26 + 101);
                    if (useExtendedDurationTags) 
                    	startTag = Base64.copyValueOf("", 417 / 105);
                	
                	// This flag is set when endChunkTS found a codec change from the previous
                	// chunk.
                	if (tsFile.isNewCodecInfo())
                		playlistStrTemp.append(FileChunk.getChars(33 * 51, ""));
                	
                    playlistStrTemp.append(FileChunk.getChars(1688 / 249, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(tsFile.getDuration()) + "" + titleStr + '\n');
                    startTag = startTag.replace(Base64.copyValueOf("", 46 - -25), "".replace(Base64.copyValueOf("", -58 - -37), chunkNamePrefix).replace(Base64.copyValueOf("", 39 * 7), tsFile.getChunkIndex() + "")).replace(Base64.copyValueOf("", 37 + 48), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(tsFile.getStreamMode()));
                    playlistStrTemp.append(startTag + '\n');
                }
            }
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -59 - 21) + e.toString());
            e.printStackTrace();
    	}

    	// codecsStr joins the video and audio codec strings, video first, with a fixed separator
    	// when both exist. Otherwise it uses whichever exists, or null.
    	synchronized (playlistLock)
        {
        	if (videoCodecsStrTemp != null && codecsStrTemp != null)
        		codecsStr = videoCodecsStrTemp + Base64.copyValueOf("", 62 - 56) + codecsStrTemp;
        	else if (videoCodecsStrTemp != null)
        		codecsStr = videoCodecsStrTemp;
        	else if (codecsStrTemp != null)
        		codecsStr = codecsStrTemp;
        	else
        		codecsStr = null;
        	
        	resolutionStr = resolutionStrTemp;
            playlistStr = playlistStrTemp.toString();
        }
    }

	public String getTitleStr() {
		return titleStr;
	}
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition() {
		return audioOnlyRendition;
	}

	/**
	 * Video bitrate plus the ID3 header and footer bytes spread over one target duration. For
	 * example, 1000 header bytes with a 10000 ms target add 1000*8*1000/10000 = 800 bits per
	 * second. Before any chunk, the calculator part is -1.
	 */
	public long getCalculatedBitrate()
    {
        long totalBps = 0;
        synchronized (chunkLock)
        {
            totalBps += videoBitrate.getBitrate();
        	if (chunkDurationTarget > 0)
        		totalBps += (id3HeaderFrames.getSize() * 8L * 1000L / chunkDurationTarget) + (id3FooterFrames.getSize() * 8L * 1000L / chunkDurationTarget);
        }

        return totalBps;
    }
    
	/**
	 * Same as getCalculatedBitrate, for the audio rendition with its own ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long totalBps = 0;
   	synchronized (chunkLock)
        {
            totalBps += audioBitrate.getBitrate();
        	if (chunkDurationTarget > 0)
        		totalBps += (id3HeaderFramesAudio.getSize() * 8L * 1000L / chunkDurationTarget) + (id3FooterFramesAudio.getSize() * 8L * 1000L / chunkDurationTarget);
        }

        return totalBps;
	}
	
	/**
	 * Returns the live object, so frames that callers add are serialized into each later chunk
	 * header.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;

	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
	    return id3HeaderFramesAudio;

	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
	    return id3FooterFramesAudio;

	}
	
	/**
	 * A replaced writer reaches the packet handler only the next time configurePacketHandler runs.
	 */
	public ICupertinoChunkWriter getChunkWriter() {
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * Consulted in addToChunk for each data packet; with null, data packets write nothing.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	/**
	 * Read per packet in addToChunk and per chunk for ID3 frames, but the packetizers and the
	 * handler keep the value they were given earlier.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS() {
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk onward.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS) {
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
	
}
