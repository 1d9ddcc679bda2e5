/*
 * Turns datagrams of 188-byte MPEG-2 transport stream packets, with or without an RTP header, into
 * timed audio and video packets on RTPTracks it creates. handleRTPPacketInner decodes each TS
 * header and adaptation field, then routes the payload by PID: PAT and PMT sections, reassembled
 * across packets, select one audio and one video PID, SCTE-35 sections are printed, and elementary
 * stream data goes to the frame builders. Audio runs through startAudioFrame, appendAudioPayload
 * and flushAudioFrames; video runs through startVideoFrame, appendPayloadInner and
 * flushVideoFrame. All reassembly state lives in shared fields, and startup must run before the
 * first PMT for configured PIDs to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Implements IRTPTimecodeProvider through getAdjTimecode and relies on members it does not
 * declare, such as removeRTPPadding, skipRTPExtensions, setAudioCodecId, setVideoCodecId,
 * rtcpHandler, properties and debugLog, which it inherits.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * A transport stream packet is always 188 bytes. TS_RTPHEADER is the fixed 12-byte RTP header
	 * with no CSRC entries, and 71 is 0x47, the sync byte that opens every TS packet.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;

	// splice_command_type
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	/**
	 * handleRTPPacketInner decodes only splice insert. Any other command type is logged as a
	 * warning, and the descriptor loop after it is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	// stream_type
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Each row maps a PMT stream_type to the codec id used here. streamTypeToVideoCodec returns
	 * the second column, which becomes videoCodecType and picks the branches in flushVideoFrame: 7
	 * takes the H.264 path with escapeStartCodes, 10 uses MPEG4Utils and 11 uses MPEG2Utils.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Both AAC stream types map to 10, which the audio code handles as ADTS with a 7 or 9 byte
	 * header. Both MP3 stream types map to 2, which it parses with MP3BufferedDecoder headers.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private long timeSyncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = true;
	private int unusedCount = 0;
	/**
	 * PID listed for program number 0 in the PAT. Packets on it are only dumped, never parsed.
	 */
	private int nitPid = -1;
	/**
	 * PMT PIDs gathered from every PAT entry with a nonzero program number. The set only grows, so
	 * a PID stays treated as a PMT even if a later PAT leaves it out.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT, -1 until a PMT selects one. Once set they change only
	 * when a program id is configured and a different PID matches the selection rule.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Copied from the RTPStream in startup. A negative value means no PID was configured, and
	 * parsePMT then takes the first matching stream.
	 */
	private int configuredVideoPid = -1;
	private int configuredAudioPid = -1;
	private String audioLanguage = null;
	private int programId = -1;
	private boolean dumpPackets = false;
	private boolean unusedFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * Despite their names these hold video PTS values. pcrValue is the latest PTS seen on the
	 * video PID, and lastPcrValue is the PTS that opened the current frame; comparing them merges
	 * PES packets that share one PTS.
	 */
	private long lastPcrValue = -1;
	private long pcrValue = -1;
	private int audioCodec = -1;
	/**
	 * pendingSize is the elementary byte count announced by the open audio PES (-1 when none is
	 * open). receivedBytes counts the bytes accepted so far, and the PES is flushed as soon as the
	 * two are equal.
	 */
	private int pendingSize = -1;
	private int receivedBytes = 0;
	private boolean firstFrame = true;
	/**
	 * Built with 33, the bit width of PES timestamps. startAudioFrame stores the raw tick value
	 * from the PES header here, and flushAudioFrames reads it back.
	 */
	private RolloverLong timestampRollover = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to drop from the audio payload: 7, or 9 when the frame carries a
	 * CRC. The skip can span two TS packets.
	 */
	private int audioHeaderSkip = 0;
	/**
	 * Sample rate index and channel index of the last codec config built. Both start at -1, so the
	 * first AAC frame always produces a config.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	private boolean codecConfigPending = false;
	/**
	 * 0 until the first frame of a PES has been examined. It then becomes 1 when the PES is longer
	 * than that frame (several frames, split later from audioBuffer), or -1 when the PES holds one
	 * frame that can be sent as fragments.
	 */
	private int sizeCheck = 0;
	private boolean audioFrameParse = true;
	private boolean videoFrameParse = true;
	/**
	 * Counts PES starts merged into the current video frame because they repeat its PTS. After
	 * pcrRepeatLimit such merges, a repeat opens a new frame anyway.
	 */
	private int pcrCount = 0;
	private int pcrRepeatLimit = 30;
	private boolean hasVideoFrame = false;
	/**
	 * Used only when videoFrameParse is false. Payload from a PES start is gathered here until a
	 * start code can be located, and the PES timestamps wait in pendingPts and pendingPcr.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLen = 0;
	private int pendingVideoPackets = 0;
	private long pendingPts = 0;
	private long pendingPcr = 0;
	private int pendingAdaptation = 0;
	/**
	 * audioBuffer holds a whole audio PES when frames must be split afterwards. audioLeftover
	 * carries an unfinished tail into the next PES, and maxAudioFrameSize limits how large that
	 * tail may be.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	private int maxAudioFrameSize = -1;
	private boolean loggedFirstPacket = false;
	/**
	 * Next expected continuity counter per stream (-1 before the first packet of a frame), and
	 * whether every packet so far matched it.
	 */
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;
	/**
	 * When true, flushVideoFrame drops any video frame whose packets showed a continuity gap.
	 */
	private boolean strictContinuity = false;
	private boolean logFrameWarnings = false;
	private int videoCodecType = -1;
	/**
	 * videoPendingLength is the announced elementary byte count of the current video frame (0 or
	 * less when unknown). videoPayloadBytes counts the payload bytes appended so far, and
	 * flushVideoFrame compares the two.
	 */
	private int videoPendingLength = -1;
	private int videoPayloadBytes = 0;
	/**
	 * Stays true until a video codec config has been found and written. Video frames are discarded
	 * while it is true.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Set by startVideoFrame. timeRollover holds the DTS if present, otherwise the PTS;
	 * dtsRollover holds the PTS and ptsRollover the DTS. hasDts and hasPts record which of the two
	 * the current PES carried.
	 */
	private RolloverLong timeRollover = new RolloverLong(33);
	private RolloverLong dtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong ptsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentIndex = 0;
	private PendingFragment pendingVideoFragment = new PendingFragment();
	private PacketFragment pendingFragment = null;
	private int pendingChunkCount = 0;
	private boolean bufferedTail = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedPrograms = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;
	private ITranscode transcoder = null;
	private int unusedPid = -1;
	private int packetIndex = -1;
	private byte[] packetBuffer = null;
	private int packetOffset = 0;
	private long pendingTimecode = -1;
	private long pendingTimeoffset = -1;
	/**
	 * With bufferVideoB, each H.264 frame is held in heldVideoPacket until the next one arrives,
	 * so its timecode can be adjusted. heldTimecode is the highest timecode written from that slot
	 * and starts at -1.
	 */
	private boolean bufferVideoB = false;
	private RTPPacket heldVideoPacket = null;
	private long heldTimecode = -1;
	/**
	 * Enables recognition of stream type 0x86 in parsePMT. spliceStreamPid then keeps the first
	 * such PID.
	 */
	private boolean spliceInfoEnabled = false;
	private RolloverLong spareRollover = new RolloverLong(33);
	private byte[] unusedBuffer = null;
	private int unusedCounter = -1;
	private int spliceCount = 0;
	private int spliceStreamPid = -1;
	/**
	 * Limits how often the per-packet warnings and errors below are written.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Scratch space for MP3 header sync. Whichever audio method needs it first creates it, and it
	 * is reused after that.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	/**
	 * Partial PMT sections keyed by PMT PID, so the tables of several programs can be reassembled
	 * at once. patHolder is the single partial PAT.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * Static, so the offset is added to every PTS and DTS parsed by every instance in the process.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Prints the new value and changes the offset for all instances at once; only timestamps
	 * parsed after the call get it.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.copyValueOf("", 35 * 27) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Prepares the two packet templates and reads tuning properties. Each boolean setting is
	 * looked up under two keys, and the second lookup gets the first result as its default. The
	 * log lines below fire only for values that differ from the field defaults.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39 - -33));

		// These codec ids are starting values; parsePMT replaces them through setCodec once the
		// PMT names the real stream types. The types 0x8 and 0x9 match the track types parsePMT
		// gives the audio and video tracks.
		audioPacket.setType(0x8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(0x9);
		videoPacket.setCodec(0x7);
		videoPacket.setDebugLog(debugLog);

		audioFrameParse = properties.getPropertyBoolean(FileChunk.getChars(635 / 150, ""), audioFrameParse);
		audioFrameParse = properties.getPropertyBoolean(Base64.copyValueOf("", 81 - 36), audioFrameParse);
		videoFrameParse = properties.getPropertyBoolean(FileChunk.getChars(439 / 65, ""), videoFrameParse);
		videoFrameParse = properties.getPropertyBoolean(Base64.copyValueOf("", 2 - -34), videoFrameParse);
		bufferVideoB = properties.getPropertyBoolean(FileChunk.getChars(372 / 68, ""), bufferVideoB);
		bufferVideoB = properties.getPropertyBoolean(Base64.copyValueOf("", 5 * 43), bufferVideoB);
		spliceInfoEnabled = properties.getPropertyBoolean(Base64.copyValueOf("", 31 + 5), spliceInfoEnabled);
		strictContinuity = properties.getPropertyBoolean(Base64.copyValueOf("", -57 - 63), strictContinuity);
		logFrameWarnings = properties.getPropertyBoolean(FileChunk.getChars(33 * 13, ""), logFrameWarnings);
		pcrRepeatLimit = properties.getPropertyInt(FileChunk.getChars(1 - 40, ""), pcrRepeatLimit);

		if (!audioFrameParse)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(745 / 113, "") + audioFrameParse);
		if (!videoFrameParse)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 1091 / 169) + videoFrameParse);
		if (bufferVideoB)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 71 + 9) + bufferVideoB);
		if (strictContinuity)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 1075 / 182));
		if (logFrameWarnings)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 9 + 43));
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO. For example 0x0f or 0x11 gives 10, 0x03 gives 2, and a
	 * video type such as 0x1b gives -1, which parsePMT reads as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same search over STREAMTYPES_VIDEO: 0x1b gives 7, 0x02 gives 11, 0x10 gives 10, and anything
	 * else gives -1.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts the track when its sample type, lowercased, starts with either of two prefixes. A
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && ((sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 1277 / 250)))
				|| sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 25 * 51))))
			return true;
		return false;
	}

	/**
	 * Supplies the RTCP time-sync timecode. The value is converted to the track's timescale only
	 * when timeSyncTimecode has been set and rtcpHandler reports the track ready; every other case
	 * returns -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timeSyncTimecode) == true)
				return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, track.getTimescale());
			else
				return -1;
		}
		else
			return -1;
	}

	public void handleRTCPPacket(SocketAddress inAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{

	}

	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Registers this object as the timecode provider for RTCP events and copies the MPEG-TS
	 * selection settings from the stream. parsePMT reads configuredAudioPid, configuredVideoPid,
	 * programId and audioLanguage, so a PMT handled before this call uses the defaults: any
	 * program and first-found streams.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();
		configuredAudioPid = stream.getMPEGTSAudioPID();
		configuredVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads a PAT program loop already stripped of its section header and CRC, four bytes per
	 * entry: a 16-bit program number, then a PID in the low 13 bits of the next two bytes.
	 * Leftover bytes are ignored, so len 10 gives two entries. Program 0 names the network PID,
	 * and every other entry adds a PMT PID, with duplicates merging in the set. Errors such as
	 * reading past the buffer are logged, and entries stored before the error are kept.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int offset, int len)
	{
		try
		{
			int bufOff = 0;
			int programCount = len / 4;

			for (int i = 0; i < programCount; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(buffer, offset + bufOff, 2);
				bufOff += 2;
				int programMapPID = BufferUtils.byteArrayToInt(buffer, offset + bufOff, 2) & 0x1fff;
				bufOff += 2;
				if (programNumber == 0)
					nitPid = programMapPID;
				else
					pmtPids.add(new Integer(programMapPID));

				if (dumpPackets)
				{
					System.out.println(Base64.copyValueOf("", 207 / 39) + programNumber);
					System.out.println(Base64.copyValueOf("", 2 - -49) + Integer.toHexString(programMapPID));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 35 + 102) + e.toString());
		}
	}

	/**
	 * Walks the elementary stream loop of a PMT and chooses at most one audio and one video PID.
	 * The buffer starts at the program info descriptors, so programInfoLength bytes are skipped
	 * first. Each entry has a stream type (1 byte), a PID (13 bits of 2 bytes), an ES info length
	 * (10 bits of 2 bytes) and that many descriptor bytes. Only the first selection of each kind
	 * creates a track, so a repeated section with the same PIDs changes nothing.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] buffer, int offset, int len, int programInfoLength)
	{
		int bufOff = 0;

		try
		{
			bufOff += programInfoLength;

			int audioPidDefault = -1;
			int videoPidDefault = -1;

			// Each entry needs five fixed bytes; a shorter tail ends the loop rather than reading
			// past len.
			do
			{
				if (bufOff + 5 > len)
					break;

				int streamType = (buffer[offset + bufOff] & 0xFF);
				bufOff += 1;
				int elementaryPID = (BufferUtils.byteArrayToInt(buffer, offset + bufOff, 2) & 0x1FFF);
				bufOff += 2;
				int esInfoLength = (BufferUtils.byteArrayToInt(buffer, offset + bufOff, 2) & 0x3FF);
				bufOff += 2;

				Set<String> streamLanguages = new HashSet<String>();
				String lids = "";

				// Scans the descriptors for tag 10 (ISO 639 language) and takes the first three
				// bytes of each as a lowercased language code. Several codes are joined into lids
				// for logging.
				if (esInfoLength > 0)
				{
					int pos = 0;
					while ((pos + 2 <= esInfoLength) && (bufOff + pos + 2 <= len))
					{
						int descriptorTag = (buffer[offset + bufOff + pos] & 0xFF);
						pos++;
						int descriptorLen = (buffer[offset + bufOff + pos] & 0xFF);
						pos++;

						// ISO 639 language descriptor
						if ((descriptorTag == 10) && (descriptorLen >= 3) && (bufOff + pos + 3 <= len))
						{
							String lid = null;
							try
							{
								lid = new String(buffer, (offset + bufOff + pos), 3);
							}
							catch (Exception ex)
							{
							}
							if (lid != null)
							{
								lid = lid.toLowerCase();
								streamLanguages.add(lid);
								if (lids.length() > 0)
									lids += "";
								lids += lid;
							}
						}
						pos += descriptorLen;
						if (pos >= esInfoLength)
							break;
					}
					// Advances by the declared ES info length, however much of it the descriptor
					// scan read, so the next entry stays aligned.
					bufOff += esInfoLength;
				}

				if (lids.length() <= 0)
					lids = FileChunk.getChars(57 * 33, "");

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 59 * 3) + Integer.toHexString(elementaryPID)
							+ Base64.copyValueOf("", 48 + 33) + Integer.toHexString(streamType)
							+ Base64.copyValueOf("", 51 * 59) + lids);
				}
				// With no program configured every program qualifies, so the first audio and video
				// streams of whichever program arrives first are chosen.
				boolean programPIDMatch = (programId < 0) || (programId == programNumber);
				Integer programNumberInt = new Integer(programNumber);
				Integer elementaryPIDInt = new Integer(elementaryPID);
				if (!loggedPrograms.contains(programNumberInt))
				{
					WMSLoggerFactory
							.getLogger(null)
							.info(FileChunk.getChars(20 + 103, "")
									+ (programPIDMatch ? Base64.copyValueOf("", 39 * 51) : Base64.copyValueOf("", 450 / 99))
									+ FileChunk.getChars(-35 - 16, "")
									+ Integer.toHexString(programNumber)
									+ Base64.copyValueOf("", 95 - 46)
									+ ((programId >= 0) ? (Base64.copyValueOf("", 1348 / 231) + Integer.toHexString(programId))
											: FileChunk.getChars(31 * 39, "")) + "");
					loggedPrograms.add(programNumberInt);
				}
				if (programPIDMatch)
				{

					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					// Audio selection order: a configured PID matches only itself; failing that, a
					// configured language matches any stream that lists it; failing that, the
					// first audio entry in this section is taken. Example: with entries 0x101 (no
					// descriptor) and 0x102 (wanted language) and no PID configured, only 0x102 is
					// chosen; with no language configured either, only 0x101 is chosen.
					// audioPidDefault is local, so each call chooses again.
					if (audioCodec >= 0)
					{
						boolean selectAudio = false;

						if (configuredAudioPid >= 0)
						{
							if (configuredAudioPid == elementaryPID)
								selectAudio = true;
						}
						else if (audioLanguage != null)
						{
							if (streamLanguages.contains(audioLanguage.toLowerCase()))
								selectAudio = true;
						}
						else if (audioPidDefault < 0)
						{
							selectAudio = true;
							audioPidDefault = elementaryPID;
						}

						if (selectAudio)
						{
							// Switching is allowed only when a program is configured. A newly
							// matching PID replaces audioPid and the stream's stored PID, while
							// audioTrack and the codec chosen at first selection stay as they are.
							if ((programId >= 0) && (audioPid >= 0) && (audioPid != elementaryPID))
							{
								WMSLoggerFactory
										.getLogger(null)
										.info(FileChunk.getChars(463 / 119, "")
												+ Integer.toHexString(programNumber)
												+ Base64.copyValueOf("", 48 - -27)
												+ Integer.toHexString(elementaryPID)
												+ FileChunk.getChars(768 / 181, "")
												+ ((configuredAudioPid >= 0) ? (FileChunk.getChars(915 / 131, "") + Integer
														.toHexString(configuredAudioPid))
														: ((audioLanguage != null) ? (FileChunk.getChars(844 / 236, "") + audioLanguage)
																: FileChunk.getChars(48 - -59, "")))
												+ Base64.copyValueOf("", 31 - -40)
												+ FLVUtils.audioCodecToString(audioCodec)
												+ ""
												+ streamType
												+ FileChunk.getChars(504 / 113, "")
												+ lids);
								audioPid = elementaryPID;
								track.getStream().setMPEGTSAudioPID(audioPid);
							}
							else if (audioPid == -1)
							{
								// First selection: creates the audio track, ties it to the stream
								// and copies the root track's info, so a codec config carried
								// there is available before the first frame. The PID is added to
								// loggedPids first, so the generic log after this block is skipped
								// for it.
								loggedPids.add(elementaryPIDInt);
								WMSLoggerFactory
										.getLogger(null)
										.info(FileChunk.getChars(-32 - -56, "")
												+ Integer.toHexString(programNumber)
												+ Base64.copyValueOf("", 49 * 21)
												+ Integer.toHexString(elementaryPID)
												+ FileChunk.getChars(276 / 56, "")
												+ ((configuredAudioPid >= 0) ? (FileChunk.getChars(55 * 19, "") + Integer
														.toHexString(configuredAudioPid))
														: ((audioLanguage != null) ? (Base64.copyValueOf("", 55 * 63) + audioLanguage)
																: FileChunk.getChars(933 / 134, "")))
												+ FileChunk.getChars(31 + 11, "")
												+ FLVUtils.audioCodecToString(audioCodec)
												+ ""
												+ streamType
												+ FileChunk.getChars(59 * 51, "")
												+ lids);

								this.audioCodec = audioCodec;
								audioPid = elementaryPID;
								track.getStream().setMPEGTSAudioPID(audioPid);

								// create audio track now that we have a pid number
								audioTrack = new RTPTrack(FileChunk.getChars(126 + 118, ""));

								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(0x8);
								setAudioCodecId(track, this.audioCodec);
								audioPacket.setCodec(this.audioCodec);
								RTPTrack rootTrack = track.getStream().getTrack(FileChunk.getChars(1445 / 245, ""));
								if (rootTrack != null)
								{
									// copy trackinfo
									for (String key : rootTrack.getTrackInfoKeys())
									{
										String value = rootTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						// Logs each audio PID of the program once, whether or not it was selected.
						if (!loggedPids.contains(elementaryPIDInt))
						{
							WMSLoggerFactory
									.getLogger(null)
									.info(Base64.copyValueOf("", 45 * 63)
											+ Integer.toHexString(programNumber)
											+ Base64.copyValueOf("", -58 - 50)
											+ Integer.toHexString(elementaryPID)
											+ Base64.copyValueOf("", 23 * 11)
											+ ((configuredAudioPid >= 0) ? (Base64.copyValueOf("", 219 / 72) + Integer
													.toHexString(configuredAudioPid))
													: ((audioLanguage != null) ? (Base64.copyValueOf("", 77 + 55) + audioLanguage)
															: FileChunk.getChars(605 / 159, "")))
											+ Base64.copyValueOf("", 35 + 95)
											+ FLVUtils.audioCodecToString(audioCodec)
											+ ""
											+ streamType
											+ FileChunk.getChars(43 * 31, "")
											+ lids);
							loggedPids.add(elementaryPIDInt);
						}
					}
					else if (videoCodec >= 0)
					{
						boolean selectVideo = false;

						// Video selection follows the audio rules without the language step: a
						// configured PID matches only itself; otherwise the first video entry in
						// the section is taken.
						if (configuredVideoPid >= 0)
						{
							if (configuredVideoPid == elementaryPID)
								selectVideo = true;
						}
						else if (videoPidDefault < 0)
						{
							selectVideo = true;
							videoPidDefault = elementaryPID;
						}

						if (selectVideo)
						{
							// As for audio, a configured program lets a later matching PID replace
							// videoPid, while the existing videoTrack and codec stay.
							if ((programId >= 0) && (videoPid >= 0) && (videoPid != elementaryPID))
							{
								WMSLoggerFactory
										.getLogger(null)
										.info(FileChunk.getChars(294 / 54, "")
												+ Integer.toHexString(programNumber)
												+ Base64.copyValueOf("", 23 - 11)
												+ Integer.toHexString(elementaryPID)
												+ Base64.copyValueOf("", 57 * 17)
												+ ((configuredVideoPid >= 0) ? (FileChunk.getChars(63 * 41, "") + Integer
														.toHexString(configuredVideoPid))
														: FileChunk.getChars(-58 - 58, ""))
												+ Base64.copyValueOf("", 64 + 107)
												+ FLVUtils.videoCodecToString(videoCodec)
												+ ""
												+ streamType);
								videoPid = elementaryPID;
								track.getStream().setMPEGTSVideoPID(videoPid);
							}
							else if (videoPid == -1)
							{
								// First video selection: creates the video track, sets its codec
								// and copies the root track's info.
								// extractCodecConfigFromTrackInfo may take a codec config from
								// that info, which flushVideoFrame then finds on the track.
								WMSLoggerFactory
										.getLogger(null)
										.info(Base64.copyValueOf("", 63 * 31)
												+ Integer.toHexString(programNumber)
												+ FileChunk.getChars(25 * 37, "")
												+ Integer.toHexString(elementaryPID)
												+ FileChunk.getChars(21 - -54, "")
												+ ((configuredVideoPid >= 0) ? (Base64.copyValueOf("", 22 + 98) + Integer
														.toHexString(configuredVideoPid))
														: FileChunk.getChars(55 * 13, ""))
												+ FileChunk.getChars(-24 - -7, "")
												+ FLVUtils.videoCodecToString(videoCodec)
												+ ""
												+ streamType);
								loggedPids.add(elementaryPIDInt);

								this.videoCodecType = videoCodec;
								videoPid = elementaryPID;
								track.getStream().setMPEGTSVideoPID(videoPid);

								// create video track now that we have a pid number
								videoTrack = new RTPTrack(FileChunk.getChars(971 / 146, ""));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(0x9);
								setVideoCodecId(track, this.videoCodecType);
								videoPacket.setCodec(this.videoCodecType);

								RTPTrack rootTrack = track.getStream().getTrack(Base64.copyValueOf("", 4 + 7));
								if (rootTrack != null)
								{
									// copy trackinfo
									for (String key : rootTrack.getTrackInfoKeys())
									{
										String value = rootTrack.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!loggedPids.contains(elementaryPIDInt))
						{
							WMSLoggerFactory
									.getLogger(null)
									.info(Base64.copyValueOf("", 99 - 68)
											+ Integer.toHexString(programNumber)
											+ Base64.copyValueOf("", 206 / 35)
											+ Integer.toHexString(elementaryPID)
											+ FileChunk.getChars(18 + 65, "")
											+ ((configuredVideoPid >= 0) ? (Base64.copyValueOf("", 57 * 9) + Integer
													.toHexString(configuredVideoPid))
													: FileChunk.getChars(63 - -30, ""))
											+ FileChunk.getChars(107 - 6, "")
											+ FLVUtils.videoCodecToString(videoCodec)
											+ ""
											+ streamType);
							loggedPids.add(elementaryPIDInt);
						}
					}
					else if (spliceInfoEnabled && (streamType == 0x86))
					{
						// Stream type 0x86 carries SCTE-35 splice information. Only the first such
						// PID is kept, and handleRTPPacketInner prints its sections.
						if (!loggedPids.contains(elementaryPIDInt))
						{
							WMSLoggerFactory
									.getLogger(null)
									.info(FileChunk.getChars(463 / 138, "")
											+ Integer.toHexString(programNumber)
											+ Base64.copyValueOf("", 438 / 105)
											+ Integer.toHexString(elementaryPID)
											+ Base64.copyValueOf("", 125 / 39)
											+ streamType);
							loggedPids.add(elementaryPIDInt);
						}
						if (spliceStreamPid == -1)
						{
							spliceStreamPid = elementaryPID;
						}
					}
					else
					{
						if (!loggedPids.contains(elementaryPIDInt))
						{
							WMSLoggerFactory
									.getLogger(null)
									.info(Base64.copyValueOf("", 931 / 141)
											+ Integer.toHexString(programNumber)
											+ FileChunk.getChars(18 + 79, "")
											+ Integer.toHexString(elementaryPID)
											+ FileChunk.getChars(-15 - 9, "")
											+ streamType);
							loggedPids.add(elementaryPIDInt);
						}
					}
				}

			} while (bufOff < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 4 + 9) + e.toString());
		}
	}

	/**
	 * Detects RTP framing from the byte layout. If the first byte is not the sync byte, the
	 * datagram has at least 200 bytes and a sync byte follows a 12-byte header, RTP padding and
	 * any header extension are removed before the TS walk. For example, a 12-byte header plus
	 * seven TS packets is 1328 bytes, leaving 1316 = 7 × 188. Anything else is passed on unchanged
	 * as raw TS.
	 */
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int len)
	{

		if ((buffer[offset] != TS_SYNCBYTE) && (len >= 200) && (buffer[offset + TS_RTPHEADER] == TS_SYNCBYTE))
		{
			len = removeRTPPadding(buffer, offset, len);

			// The returned length is added to offset and taken from len, so the inner walk starts
			// past the RTP header.
			int extLen = skipRTPExtensions(buffer, offset, len, TS_RTPHEADER);
			offset += extLen;
			len -= extLen;

			if (loggedFirstPacket == false)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(28 + 95, ""));
				loggedFirstPacket = true;
			}
		}
		handleRTPPacketInner(sender, track, buffer, offset, len);
		return;
	}

	/**
	 * Result of splice_time: the 33-bit PTS when a time is given, and size, the bytes consumed (5
	 * with a time, 1 without).
	 */
	class SpliceTime
	{
		boolean flag = false;
		long pts = 0;
		int size = 0;

		@Override
		public String toString()
		{
			return FileChunk.getChars(815 / 201, "") + pts;
		}
	}

	/**
	 * Parses an SCTE-35 splice_time. If the top bit (time_specified_flag) is set, the lowest bit
	 * of the first byte and the next four bytes form a 33-bit PTS. Example: FF 00 00 00 10 gives
	 * (1 << 32) + 0x10 = 4294967312 with size 5; a first byte below 0x80 gives pts 0 and size 1.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime st = new SpliceTime();

		int pos = 0;

		if ((buffer[offset + pos] & 0x80) == 0x80)
		{
			st.pts = (buffer[offset + pos] & 0x01);
			pos++;
			st.pts <<= 8;
			st.pts += (buffer[offset + pos] & 0xff);
			pos++;

			st.pts <<= 8;
			st.pts += (buffer[offset + pos] & 0xff);
			pos++;
			st.pts <<= 8;
			st.pts += (buffer[offset + pos] & 0xff);
			pos++;
			st.pts <<= 8;
			st.pts += (buffer[offset + pos] & 0xff);
			pos++;
		}
		else
			pos++;
		st.size = pos;
		return st;
	}

	/**
	 * One splice descriptor: tag, length, 32-bit identifier, the remaining payload bytes, and
	 * size, the total bytes consumed including tag and length.
	 */
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte[] data = null;
		int size = 0;

		@Override
		public String toString()
		{
			return Base64.copyValueOf("", -53 - 56) + tag + FileChunk.getChars(-24 - 9, "") + length
					+ FileChunk.getChars(363 / 62, "") + identifier
					+ FileChunk.getChars(1444 / 220, "")
					+ ((data == null) ? Base64.copyValueOf("", 38 - -51) : DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Reads a tag, a length and a 4-byte identifier, then length - 4 data bytes. Example: length 8
	 * gives 4 data bytes and size 10; a length of 4 or less gives no data and size 6, which the
	 * caller takes from the loop length. If the data copy would run past the buffer, data stays
	 * all zero but size still advances.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor sd = new SpliceDescriptor();

		int pos = 0;
		sd.tag = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.length = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.identifier = (buffer[offset + pos] & 0xFF);
		pos++;
		sd.identifier <<= 8;
		sd.identifier += (buffer[offset + pos] & 0xFF);
		pos++;
		sd.identifier <<= 8;
		sd.identifier += (buffer[offset + pos] & 0xFF);
		pos++;
		sd.identifier <<= 8;
		sd.identifier += (buffer[offset + pos] & 0xFF);
		pos++;

		if (sd.length > 4)
		{
			sd.data = new byte[sd.length - 4];
			try
			{
				System.arraycopy(buffer, offset + pos, sd.data, 0, sd.length - 4);
			}
			catch (Exception e)
			{
			}
			pos += (sd.length - 4);
		}

		sd.size = pos;
		return sd;
	}

	/**
	 * Checks that the pointer_field at synchOff, the bytes it skips and headerLen fixed header
	 * bytes all fit in the 188-byte packet. packetPos is an absolute buffer index (offset +
	 * packetStart). Example: synchOff 4, pointer 0 and headerLen 8 give 13 ≤ 188; a pointer of 180
	 * gives 193, and the section start is skipped.
	 */
	private boolean sectionHeaderFits(byte[] buffer, int packetPos, int synchOff, int headerLen)
	{
		int pointerField = (buffer[packetPos + synchOff] & 0xFF);
		return (synchOff + 1 + pointerField + headerLen) <= TS_PACKETLEN;
	}

	/**
	 * Walks the buffer in 188-byte steps from offset, with packetStart counted from offset. Each
	 * packet's 4-byte header, optional adaptation field and payload are decoded in place, and the
	 * payload is dispatched by PID. A trailing piece shorter than 188 bytes, or a buffer shorter
	 * than one packet, is dropped with a throttled warning.
	 */
	protected void handleRTPPacketInner(SocketAddress sender, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// start of the current TS packet within the buffer
		int packetStart = 0;

		while (packetStart + TS_PACKETLEN <= len)
		{
			// position within the current TS packet
			int synchOff = 0;

			packetIndex = packetStart + synchOff;
			packetBuffer = buffer;
			packetOffset = offset;

			// check for synch byte
			byte syncByte = buffer[offset + packetStart + synchOff];
			synchOff += 1;
			// A packet without the sync byte is skipped whole. The walk keeps its 188-byte stride
			// and does not search for the next sync byte.
			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(37 * 51, "") + Integer.toHexString(0xff & syncByte));
			}
			else
			{
				// Header bytes 1–3 hold the error, payload-unit-start and priority flags with the
				// top 5 PID bits, then the low 8 PID bits, then scrambling (2 bits), adaptation
				// field control (2 bits) and continuity counter (4 bits). Example: 47 41 00 1A
				// gives payload start set, PID 0x100, control 1 (payload only) and counter 10.
				boolean transportError = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
				boolean payloadUnitStart = ((buffer[offset + packetStart + synchOff] & 0x40) == 0x40);
				boolean transportPriority = ((buffer[offset + packetStart + synchOff] & 0x20) == 0x20);

				int pidHigh = (buffer[offset + packetStart + synchOff] & 0x1F);
				synchOff += 1;
				int pid = ((pidHigh << 8) + (buffer[offset + packetStart + synchOff] & 0xFF));
				Integer pidInt = new Integer(pid);
				synchOff += 1;

				int transportScramblingControl = ((buffer[offset + packetStart + synchOff] >> 6) & 0x03);
				int adaptationFieldControl = ((buffer[offset + packetStart + synchOff] >> 4) & 0x03);
				int continuityCounter = (buffer[offset + packetStart + synchOff] & 0x0f);
				synchOff += 1;

				if (dumpPackets)
				{
					System.out.println(Base64.copyValueOf("", 39 + 7) + Integer.toHexString(pid));
					System.out.println(Base64.copyValueOf("", -53 - -57) + Integer.toHexString(syncByte));
					System.out.println(Base64.copyValueOf("", 7 * 31) + transportError);
					System.out.println(Base64.copyValueOf("", 226 / 36) + payloadUnitStart);
					System.out.println(Base64.copyValueOf("", 29 - -26) + transportPriority);
					System.out.println(Base64.copyValueOf("", -24 - -57) + transportScramblingControl);
					System.out.println(FileChunk.getChars(10 + 96, "") + adaptationFieldControl);
					System.out.println(FileChunk.getChars(263 / 50, "") + continuityCounter);
				}

				// Control value 0 is reserved. It gets a warning, and with neither bit set,
				// neither an adaptation field nor a payload is read.
				if (adaptationFieldControl == 0 && loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1038 / 211, ""));

				// optional adaptation field
				if ((adaptationFieldControl & 0x02) == 0x02)
				{
					// Control bit 2 means an adaptation field follows. Its length is clamped so
					// that it cannot reach past the packet.
					int adaptationFieldLength = (buffer[offset + packetStart + synchOff] & 0xFF);
					synchOff += 1;
					if (synchOff + adaptationFieldLength > TS_PACKETLEN)
						adaptationFieldLength = TS_PACKETLEN - synchOff;

					if (adaptationFieldLength > 0)
					{
						int adaptationFieldStart = synchOff;

						if (dumpPackets)
							System.out.println(FileChunk.getChars(-48 - 6, "") + adaptationFieldLength + Base64.copyValueOf("", 435 / 83)
									+ DebugUtils.formatBytes(buffer, offset + packetStart + synchOff, adaptationFieldLength));

						int adaptationFieldMask = (buffer[offset + packetStart + synchOff] & 0xFF);
						boolean adaptationDiscontinuity = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
						boolean randomAccess = ((buffer[offset + packetStart + synchOff] & 0x40) == 0x40);
						boolean elementaryStreamPriority = ((buffer[offset + packetStart + synchOff] & 0x20) == 0x20);
						boolean pcrFlag = ((buffer[offset + packetStart + synchOff] & 0x10) == 0x10);
						boolean opcrFlag = ((buffer[offset + packetStart + synchOff] & 0x08) == 0x08);
						boolean splicingPointFlag = ((buffer[offset + packetStart + synchOff] & 0x04) == 0x04);
						boolean transportPrivateDataFlag = ((buffer[offset + packetStart + synchOff] & 0x02) == 0x02);
						boolean adaptationFieldExtensionFlag = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
						long pcrBase = 0;
						long pcrExt = 0;
						long opcrBase = 0;
						long opcrExt = 0;
						synchOff += 1;

						if (dumpPackets)
						{
							System.out.println(Base64.copyValueOf("", 552 / 137) + adaptationFieldLength);
							System.out.println(Base64.copyValueOf("", 39 * 23) + Integer.toHexString(adaptationFieldMask));
							System.out.println(FileChunk.getChars(408 / 61, "") + adaptationDiscontinuity);
							System.out.println(FileChunk.getChars(45 * 7, "") + randomAccess);
							System.out.println(FileChunk.getChars(639 / 133, "") + elementaryStreamPriority);
							System.out.println(Base64.copyValueOf("", -40 - -16) + pcrFlag);
							System.out.println(Base64.copyValueOf("", 39 - -7) + opcrFlag);
							System.out.println(FileChunk.getChars(30 - 32, "") + splicingPointFlag);
							System.out.println(FileChunk.getChars(61 * 13, "") + transportPrivateDataFlag);
							System.out.println(Base64.copyValueOf("", 33 - -49) + adaptationFieldExtensionFlag);
						}

						// PCR and OPCR take 6 bytes each. Shifting the first 5 bytes right by 7
						// drops the 6 reserved bits and the top extension bit, leaving the 33-bit
						// base; the low 9 bits of the next two bytes are the extension. These
						// values are only printed.
						if (pcrFlag)
						{
							pcrBase = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + synchOff, 5) >> 7); // 33 bits
							synchOff += 4;
							pcrExt = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + synchOff, 2) & 0x1FF); // last 9 bits
							synchOff += 2;
						}
						if (opcrFlag)
						{
							opcrBase = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + synchOff, 5) >> 7); // 33 bits
							synchOff += 4;
							opcrExt = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + synchOff, 2) & 0x1FF); // last 9 bits
							synchOff += 2;
						}

						if (dumpPackets)
						{
							System.out.println(FileChunk.getChars(14 + 33, "") + pcrBase);
							System.out.println(Base64.copyValueOf("", 702 / 145) + pcrExt);
							System.out.println(FileChunk.getChars(114 + 43, "") + opcrBase);
							System.out.println(FileChunk.getChars(1409 / 241, "") + opcrExt);
						}

						int spliceCountdown = 0;
						if (splicingPointFlag)
						{
							spliceCountdown = buffer[offset + packetStart + synchOff] & 0xff;
							synchOff += 1;
						}

						if (dumpPackets)
						{
							System.out.println(FileChunk.getChars(118 - 12, "") + spliceCountdown);
						}
						byte[] transportPrivateData = null;
						if (transportPrivateDataFlag)
						{
							int transportPrivateDataLen = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							transportPrivateData = new byte[transportPrivateDataLen];
							try
							{
								System.arraycopy(buffer, offset + packetStart + synchOff, transportPrivateData, 0,
										transportPrivateDataLen);
							}
							catch (Exception e)
							{
							}
							synchOff += transportPrivateDataLen;
						}

						if (dumpPackets && transportPrivateData != null)
						{
							System.out.println(FileChunk.getChars(-4 - 49, "") + transportPrivateData.length + FileChunk.getChars(692 / 155, "")
									+ DebugUtils.formatBytesShort(transportPrivateData));
						}

						if (adaptationFieldExtensionFlag && (synchOff < adaptationFieldStart + adaptationFieldLength))
						{
							int adaptationExtLen = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
						}

						// Jumps to the end of the adaptation field by its declared length.
						// Stuffing or extension bytes not decoded above are passed over, so the
						// payload starts at the right place.
						synchOff = adaptationFieldStart + adaptationFieldLength;
					}
				}

				// payload
				if (((adaptationFieldControl & 0x01) == 0x01) && (synchOff < TS_PACKETLEN))
				{
					// Payload is read only when control bit 1 is set and bytes remain after the
					// adaptation field. PID 0 carries the PAT.
					if (pid == 0) // Program Association Table
					{
						if (dumpPackets)
							System.out.println(FileChunk.getChars(45 * 15, ""));

						// Continuation of a PAT that spans packets. Bytes are appended only when
						// the counter equals the expected next value; a gap or a missing holder
						// drops the partial section. The copy is clamped to the room left, and the
						// PAT is parsed once the holder is full.
						if (payloadUnitStart == false)
						{
							if (patHolder != null)
							{
								int appendLen = TS_PACKETLEN - synchOff;

								if (appendLen > 0 && patHolder.continuity == continuityCounter)
								{
									if (patHolder.offset + appendLen > patHolder.data.length)
										appendLen = patHolder.data.length - patHolder.offset;

									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, patHolder.data, patHolder.offset,
												appendLen);
									}
									catch (Exception e)
									{
									}
									patHolder.offset += appendLen;
									patHolder.continuity = (continuityCounter + 1) % 16;

									if (patHolder.offset >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else if (sectionHeaderFits(buffer, offset + packetStart, synchOff, 8))
						{
							// the first payload byte carries the pointer_field
							int pointerField = (buffer[offset + packetStart + synchOff] & 0xFF);
							// A section start needs the pointer_field plus 8 header bytes in this
							// packet. section_length counts the 5 bytes after itself, the program
							// loop and a 4-byte CRC, so the loop length is section_length - 9; for
							// example, 13 means one 4-byte program entry.
							synchOff += 1;
							synchOff += pointerField;

							int tableId = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							boolean sectionSyntaxIndicator = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);

							int sectionLength = (buffer[offset + packetStart + synchOff] & 0x0f);
							synchOff += 1;
							sectionLength = (sectionLength << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;
							int transportStreamId = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2);
							synchOff += 2;
							int versionNumber = (buffer[offset + packetStart + synchOff] >> 1) & 0x1f;
							boolean currentNextIndicator = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
							synchOff += 1;
							int sectionNumber = (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;
							int lastSectionNumber = (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;

							if (dumpPackets)
							{
								System.out.println(Base64.copyValueOf("", 55 - 11) + tableId);
								System.out.println(Base64.copyValueOf("", 41 * 29) + sectionSyntaxIndicator);
								System.out.println(FileChunk.getChars(49 + 123, "") + sectionLength);
								System.out.println(FileChunk.getChars(61 * 63, "") + transportStreamId);
								System.out.println(Base64.copyValueOf("", 114 + 40) + versionNumber);
								System.out.println(Base64.copyValueOf("", 15 - -56) + currentNextIndicator);
								System.out.println(FileChunk.getChars(-17 - 11, "") + sectionNumber);
								System.out.println(FileChunk.getChars(1154 / 249, "") + lastSectionNumber);
							}

							int appendLen = TS_PACKETLEN - synchOff;
							// 5 header bytes after the section length plus the 4 byte CRC
							int remLen = sectionLength - 9;

							// Loop lengths from 1 to 5119 bytes are accepted. A loop longer than
							// what is left in this packet starts a PATHolder expecting counter + 1
							// mod 16 (15 is followed by 0); otherwise the loop is parsed at once.
							if ((appendLen > 0) && (remLen > 0) && (remLen < 5 * 1024))
							{
								if (remLen > appendLen)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[remLen];
									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, patHolder.data, patHolder.offset,
												appendLen);
									}
									catch (Exception e)
									{
									}
									patHolder.offset += appendLen;
									patHolder.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									parsePAT(track, buffer, offset + packetStart + synchOff, sectionLength - 9);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
						else
							patHolder = null;
					}
					else if (pmtPids.contains(pidInt)) // Program Map Table
					{
						if (dumpPackets)
							System.out.println(Base64.copyValueOf("", 23 * 25));

						// PMT continuation works like the PAT one, but holders are kept per PMT
						// PID. A holder is removed when complete, when the counter jumps, or when
						// none exists.
						if (payloadUnitStart == false)
						{
							PMTHolder holder = pmtHolders.get(pidInt);
							boolean finish = false;
							if (holder != null)
							{
								int appendLen = TS_PACKETLEN - synchOff;

								if (appendLen > 0 && holder.continuity == continuityCounter)
								{
									if (holder.offset + appendLen > holder.data.length)
										appendLen = holder.data.length - holder.offset;

									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, holder.data, holder.offset,
												appendLen);
									}
									catch (Exception e)
									{
									}
									holder.offset += appendLen;
									holder.continuity = (continuityCounter + 1) % 16;

									if (holder.offset >= holder.data.length)
									{
										parsePMT(track, holder.pcrPid, holder.data, 0, holder.data.length,
												holder.programInfoLength);
										finish = true;
									}
								}
								else
									finish = true;
							}
							else
								finish = true;

							if (finish)
								pmtHolders.remove(pidInt);
						}
						else if (sectionHeaderFits(buffer, offset + packetStart, synchOff, 12))
						{
							// After the pointer_field come table_id, the section length (masked
							// here to 10 bits) and 9 fixed bytes (program number, version, section
							// numbers, PCR PID, program info length); the 12-byte check covers
							// these. variableLen measures the 9 bytes, so streamLen =
							// section_length - 9 - 4 covers the program info descriptors and the
							// ES loop. For example, 23 leaves 10 bytes: two 5-byte entries when
							// program info is empty.
							int pointerField = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							synchOff += pointerField;

							int tableId = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							boolean sectionSyntaxIndicator = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
							int sectionLength = (buffer[offset + packetStart + synchOff] & 0x0f);
							synchOff += 1;
							sectionLength = (sectionLength << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
							sectionLength = (sectionLength & 0x3ff);
							synchOff += 1;

							int variableLen = synchOff;

							int programNumber = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2);
							synchOff += 2;
							int versionNumber = (buffer[offset + packetStart + synchOff] >> 1) & 0x1f;
							boolean currentNextIndicator = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
							synchOff += 1;
							int sectionNumber = (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;
							int lastSectionNumber = (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;
							int pcrPid = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2) & 0x1fff;
							synchOff += 2;
							int programInfoLength = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2) & 0x03ff;
							synchOff += 2;

							if (dumpPackets)
							{
								System.out.println(Base64.copyValueOf("", 21 - -21) + tableId);
								System.out.println(Base64.copyValueOf("", 14 - 13) + sectionSyntaxIndicator);
								System.out.println(Base64.copyValueOf("", -46 - 5) + sectionLength);
								System.out.println(FileChunk.getChars(-55 - 12, "") + programNumber);
								System.out.println(Base64.copyValueOf("", 11 + 42) + currentNextIndicator);
								System.out.println(Base64.copyValueOf("", 78 + 29) + sectionNumber);
								System.out.println(Base64.copyValueOf("", 206 / 42) + lastSectionNumber);
								System.out.println(FileChunk.getChars(1161 / 241, "") + Integer.toHexString(pcrPid));
								System.out.println(FileChunk.getChars(9 * 61, "") + programInfoLength);
							}

							variableLen = synchOff - variableLen;

							int crcLen = 4;
							int streamLen = sectionLength - variableLen - crcLen;

							int appendLen = TS_PACKETLEN - synchOff;

							boolean finish = false;

							if ((appendLen > 0) && (streamLen > 0) && (streamLen < 5 * 1024))
							{
								if (streamLen > appendLen)
								{
									PMTHolder holder = new PMTHolder();
									holder.data = new byte[streamLen];
									holder.offset = 0;
									holder.continuity = (continuityCounter + 1) % 16;
									// The field named pcrPid carries the program number here and
									// is handed to parsePMT as programNumber when the section
									// completes. The PCR PID read above is only printed.
									holder.pcrPid = programNumber;
									holder.programInfoLength = programInfoLength;

									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, holder.data, holder.offset, appendLen);
									}
									catch (Exception e)
									{
									}
									holder.offset += appendLen;
									pmtHolders.put(pidInt, holder);
								}
								else
								{
									parsePMT(track, programNumber, buffer, offset + packetStart + synchOff, streamLen, programInfoLength);
									finish = true;
								}
							}
							else
								finish = true;

							if (finish)
								pmtHolders.remove(pidInt);
						}
						else
							pmtHolders.remove(pidInt);
					}
					else if ((nitPid != -1) && (pid == nitPid)) // Network Information Table
					{
						// Network information packets are recognised but only dumped.
						if (dumpPackets)
							System.out.println(FileChunk.getChars(24 + 62, ""));
					}
					else if ((spliceStreamPid != -1) && (pid == spliceStreamPid)
							&& sectionHeaderFits(buffer, offset + packetStart, synchOff, 19))
					{
						// Decodes an SCTE-35 splice_info_section header and a splice insert
						// command, printing every field to standard output; nothing here changes
						// audio or video state. The check requires 19 bytes after the
						// pointer_field, more than the 14 fixed bytes read up to
						// splice_command_type.
						System.out.println(DebugUtils.formatBytes(buffer, offset + packetStart + synchOff, TS_PACKETLEN - synchOff));

						int pointerField = (buffer[offset + packetStart + synchOff] & 0xFF);
						synchOff += 1;
						synchOff += pointerField;

						int tableId = (buffer[offset + packetStart + synchOff] & 0xFF);
						synchOff += 1;
						System.out.println(Base64.copyValueOf("", 20 - -48) + Integer.toHexString(0xff & tableId));

						boolean sectionSyntaxIndicator = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
						boolean privateIndicator = ((buffer[offset + packetStart + synchOff] & 0x40) == 0x40);
						int sectionLength = (buffer[offset + packetStart + synchOff] & 0x0f) << 8;
						synchOff += 1;
						sectionLength += (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						System.out.println(FileChunk.getChars(61 * 41, "") + sectionSyntaxIndicator);
						System.out.println(FileChunk.getChars(33 * 25, "") + privateIndicator);
						System.out.println(Base64.copyValueOf("", 3 * 27) + sectionLength);

						int protocolVersion = (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						System.out.println(Base64.copyValueOf("", 11 * 49) + protocolVersion);

						// The encrypted flag, the 6-bit algorithm and the top bit of the 33-bit
						// pts_adjustment share one byte, so that byte is read twice before
						// advancing.
						boolean encryptedPacket = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
						int encryptedAlgo = (buffer[offset + packetStart + synchOff] >> 1) & 0x003f;
						System.out.println(Base64.copyValueOf("", 37 * 47) + encryptedPacket);
						System.out.println(Base64.copyValueOf("", 783 / 195) + encryptedAlgo);

						long pts_adjustment = (buffer[offset + packetStart + synchOff] & 0x01);
						synchOff += 1;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						pts_adjustment = (pts_adjustment << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						System.out.println(Base64.copyValueOf("", 72 + 108) + pts_adjustment);

						int cw_index = (buffer[offset + packetStart + synchOff] & 0xff);
						synchOff += 1;
						System.out.println(FileChunk.getChars(15 * 29, "") + cw_index);

						// skip top 4 bits
						synchOff += 1;
						// These three bytes hold two 12-bit fields. The value printed after them
						// is built from the low 4 bits of the second byte and all of the third.
						int tier = (buffer[offset + packetStart + synchOff] & 0xf);
						synchOff += 1;
						tier = (tier << 8) + (buffer[offset + packetStart + synchOff] & 0xFF);
						synchOff += 1;
						System.out.println(FileChunk.getChars(51 - 30, "") + tier);

						int splice_command_type = buffer[offset + packetStart + synchOff] & 0xFF;
						synchOff += 1;
						System.out.println(FileChunk.getChars(547 / 107, "") + splice_command_type);

						boolean okFlag = true;
						switch (splice_command_type)
						{
						case SPLICECOMMANDTYPE_SPLICEINSERT:
							long splice_event_id = buffer[offset + packetStart + synchOff] & 0xFF;
							synchOff += 1;
							splice_event_id = (splice_event_id << 8) + (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							splice_event_id = (splice_event_id << 8) + (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							splice_event_id = (splice_event_id << 8) + (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;
							System.out.println(Base64.copyValueOf("", 59 * 29) + splice_event_id);

							int splice_event_cancel_indicator = (buffer[offset + packetStart + synchOff] >> 7) & 0x01;
							synchOff += 1;
							System.out.println(FileChunk.getChars(682 / 173, "") + splice_event_cancel_indicator);

							// The body of a splice insert is a 32-bit event id and a cancel flag.
							// When the event is not cancelled, it continues with a flags byte, an
							// optional program-level splice_time, per-component times, an optional
							// 33-bit break duration and the unique program id. Each step first
							// checks that its bytes plus a margin of 3 fit in the packet, and
							// skips itself if they do not.
							if ((splice_event_cancel_indicator == 0) && (synchOff + 1 + 3 <= TS_PACKETLEN))
							{
								boolean out_of_network_indicator = (buffer[offset + packetStart + synchOff] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[offset + packetStart + synchOff] & 0x40) == 0x40;
								boolean duration_flag = (buffer[offset + packetStart + synchOff] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[offset + packetStart + synchOff] & 0x10) == 0x10;
								synchOff += 1;
								System.out.println(FileChunk.getChars(123 - 2, "") + out_of_network_indicator);
								System.out.println(Base64.copyValueOf("", 37 * 9) + program_splice_flag);
								System.out.println(Base64.copyValueOf("", 1367 / 215) + duration_flag);
								System.out.println(Base64.copyValueOf("", 46 - -23) + splice_immediate_flag);

								if (program_splice_flag && !splice_immediate_flag && (synchOff + 5 + 3 <= TS_PACKETLEN))
								{
									SpliceTime st = splice_time(buffer, offset + packetStart + synchOff);
									synchOff += st.size;
									System.out.println(FileChunk.getChars(428 / 64, "") + st.pts);
								}
								if (!program_splice_flag && (synchOff + 1 + 3 <= TS_PACKETLEN))
								{
									int component_count = buffer[offset + packetStart + synchOff] & 0xFF;
									synchOff += 1;
									System.out.println(FileChunk.getChars(39 + 110, "") + component_count);
									for (int i = 0; (i < component_count) && (synchOff + 6 + 3 <= TS_PACKETLEN); i++)
									{
										int component_tag = buffer[offset + packetStart + synchOff] & 0xFF;
										synchOff += 1;
										System.out.println(Base64.copyValueOf("", 51 + 65) + i + Base64.copyValueOf("", 96 - 70) + component_tag);
										if (!splice_immediate_flag)
										{
											SpliceTime st = splice_time(buffer, offset + packetStart + synchOff);
											synchOff += st.size;
											System.out.println(FileChunk.getChars(83 - 38, "") + st.pts);
										}
									}
								}
								// break_duration puts auto_return in the top bit, followed by 33
								// bits of duration built the same way as a PTS.
								if (duration_flag && (synchOff + 5 + 3 <= TS_PACKETLEN))
								{
									boolean auto_return = (buffer[offset + packetStart + synchOff] & 0x80) == 0x80;
									System.out.println(Base64.copyValueOf("", 39 * 11) + auto_return);
									long duration = buffer[offset + packetStart + synchOff] & 0x01;
									synchOff += 1;
									duration = (duration << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									duration = (duration << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									duration = (duration << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									duration = (duration << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									System.out.println(FileChunk.getChars(-66 - -2, "") + duration);
								}

								int unique_program_id = buffer[offset + packetStart + synchOff] & 0xFF;
								synchOff += 1;
								unique_program_id = (unique_program_id << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
								synchOff += 1;
								System.out.println(Base64.copyValueOf("", 11 - 63) + unique_program_id);

								int avail_num = buffer[offset + packetStart + synchOff] & 0xFF;
								System.out.println(Base64.copyValueOf("", 97 - 52) + avail_num);

								int avails_expected = buffer[offset + packetStart + synchOff] & 0xFF;
								System.out.println(Base64.copyValueOf("", 126 - 72) + avails_expected);
							}
							break;
						default:
							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(67 - 49, "") + splice_command_type);
							okFlag = false;
							break;
						}

						// The descriptor loop is read only after a recognised command. Each pass
						// consumes one descriptor of at least 6 bytes and takes its size from the
						// remaining loop length.
						if (okFlag && (synchOff + 2 <= TS_PACKETLEN))
						{
							int descriptor_loop_length = buffer[offset + packetStart + synchOff] & 0xff;
							synchOff += 1;
							descriptor_loop_length = (descriptor_loop_length << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
							synchOff += 1;
							System.out.println(Base64.copyValueOf("", 402 / 92) + descriptor_loop_length);

							int descriptorIndex = 0;
							while ((descriptor_loop_length >= 2 + 4) && (synchOff + 2 + 4 <= TS_PACKETLEN))
							{
								SpliceDescriptor sd = splice_descriptor(buffer, offset + packetStart + synchOff);
								System.out.println(FileChunk.getChars(37 * 49, "") + descriptorIndex + Base64.copyValueOf("", 26 - 22) + sd.toString());
								synchOff += sd.size;
								descriptor_loop_length -= sd.size;
								descriptorIndex++;
							}
						}

					}
					else if (((audioPid != -1) && (pid == audioPid)) || ((videoPid != -1) && (pid == videoPid)))
					{
						// Elementary stream data for one of the two selected PIDs; the audio and
						// video branches below share the PES header parsing.
						if (dumpPackets)
						{
							if (pid == audioPid)
								System.out.println(FileChunk.getChars(51 * 11, ""));
							else if (pid == videoPid)
								System.out.println(FileChunk.getChars(961 / 161, ""));
							else if (pid == spliceStreamPid)
								System.out.println(FileChunk.getChars(-5 - 34, ""));
							else
								System.out.println(FileChunk.getChars(-21 - -44, ""));
						}

						int pendingLen = -1;
						long pts = -1;
						long pcr = -1;

						// The PES header is parsed only at a payload unit start with at least 9
						// bytes left, the fixed part of a PES header: start code, stream id,
						// length, two flag bytes and the header data length.
						if (payloadUnitStart && (synchOff + 9 <= TS_PACKETLEN))
						{
							int tsHeaderLen = 0;
							int tsHeaderStart = synchOff;
							// Searches for the 00 00 01 start code. Bytes before it belong to the
							// previous PES and are appended to that frame before the new one is
							// opened below.
							while (synchOff < (TS_PACKETLEN - 9)
									&& ((buffer[offset + packetStart + synchOff] != 0x00)
											|| (buffer[offset + packetStart + synchOff + 1] != 0x00)
											|| (buffer[offset + packetStart + synchOff + 2] != 0x01)))
							{
								synchOff += 1;
								tsHeaderLen += 1;
							}

							if (tsHeaderLen > 0)
							{
								if (pid == audioPid)
									appendAudioPayload(track, continuityCounter, buffer, offset + packetStart + tsHeaderStart,
											tsHeaderLen);
								else if (pid == videoPid)
									appendVideoPayload(track, continuityCounter, buffer, offset + packetStart + tsHeaderStart,
											tsHeaderLen);
							}

							int packetStartCodePrefix = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 3);
							synchOff += 3;

							int streamId = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;

							int pesPacketLength = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2);
							synchOff += 2;

							int pesScramblingControl = (buffer[offset + packetStart + synchOff] >> 4) & 0x3;
							boolean pesPriority = ((buffer[offset + packetStart + synchOff] & 0x08) == 0x08);
							boolean dataAlignmentIndicator = ((buffer[offset + packetStart + synchOff] & 0x04) == 0x04);
							boolean copyright = ((buffer[offset + packetStart + synchOff] & 0x02) == 0x02);
							boolean originalOrCopy = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
							synchOff += 1;

							int pesFlags = (buffer[offset + packetStart + synchOff] & 0xFF);

							int ptsDtsIndicator = (buffer[offset + packetStart + synchOff] >> 6) & 0x03;
							boolean escrFlag = ((buffer[offset + packetStart + synchOff] & 0x20) == 0x20);
							boolean esRateFlag = ((buffer[offset + packetStart + synchOff] & 0x10) == 0x10);
							boolean dsmTrickModeFlag = ((buffer[offset + packetStart + synchOff] & 0x08) == 0x08);
							boolean additionalCopyInfoFlag = ((buffer[offset + packetStart + synchOff] & 0x04) == 0x04);
							boolean pesCrcFlag = ((buffer[offset + packetStart + synchOff] & 0x02) == 0x02);
							boolean pesExtensionFlag = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
							synchOff += 1;

							int pes_header_data_len = (buffer[offset + packetStart + synchOff] & 0xFF);
							synchOff += 1;

							int pesDataOff = synchOff;
							int pesDataEnd = Math.min(pesDataOff + pes_header_data_len, TS_PACKETLEN);

							// pendingLen is the elementary byte count. PES_packet_length counts
							// from after the length field, so the two flag bytes, the header
							// length byte and the header data are taken off. Example: 1500 with 5
							// header data bytes gives 1492. A length field of 0 (unbounded) gives
							// 0.
							pendingLen = pesPacketLength - (pes_header_data_len + 3);
							if (pendingLen < 0)
								pendingLen = 0;

							if (dumpPackets)
							{
								System.out.println(FileChunk.getChars(783 / 218, "") + Integer.toHexString(pesFlags));
								System.out.println(Base64.copyValueOf("", 11 * 37) + packetStartCodePrefix);
								System.out.println(FileChunk.getChars(97 + 119, "") + Integer.toHexString(streamId));
								System.out.println(Base64.copyValueOf("", -39 - -63) + pendingLen);
								System.out.println(Base64.copyValueOf("", 424 / 92) + pesScramblingControl);
								System.out.println(Base64.copyValueOf("", 90 + 78) + pesPriority);
								System.out.println(Base64.copyValueOf("", 33 - -50) + dataAlignmentIndicator);
								System.out.println(Base64.copyValueOf("", 859 / 222) + copyright);
								System.out.println(Base64.copyValueOf("", 119 - 2) + originalOrCopy);
								System.out.println(FileChunk.getChars(523 / 79, "") + ptsDtsIndicator);
								System.out.println(Base64.copyValueOf("", 1221 / 225) + escrFlag);
								System.out.println(Base64.copyValueOf("", 11 - 44) + esRateFlag);
								System.out.println(Base64.copyValueOf("", -17 - 56) + dsmTrickModeFlag);
								System.out.println(FileChunk.getChars(13 + 83, "") + additionalCopyInfoFlag);
								System.out.println(Base64.copyValueOf("", 27 * 15) + pesCrcFlag);
								System.out.println(Base64.copyValueOf("", 86 + 34) + pesExtensionFlag);
								System.out.println(Base64.copyValueOf("", 550 / 121) + pes_header_data_len);

								if (pes_header_data_len > 0)
								{
									byte[] tmpData = new byte[pes_header_data_len];
									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, tmpData, 0, tmpData.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(FileChunk.getChars(38 - 8, "") + DebugUtils.formatBytes(tmpData));
								}
							}

							// When the PTS flag is set, the 33-bit PTS is spread over 5 bytes as
							// 3, 8, 7, 8 and 7 bits around marker bits. Example: 21 00 05 BF 21
							// gives ((2 · 256) + 191) · 128 + 16 = 90000.
							if (((ptsDtsIndicator & 0x02) == 0x02) && (synchOff + 5 <= pesDataEnd))
							{
								pts = (buffer[offset + packetStart + synchOff] >> 1) & 0x07;
								synchOff += 1;
								pts = (pts << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
								synchOff += 1;
								pts = (pts << 7) + ((buffer[offset + packetStart + synchOff] >> 1) & 0x7f);
								synchOff += 1;
								pts = (pts << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
								synchOff += 1;
								pts = (pts << 7) + ((buffer[offset + packetStart + synchOff] >> 1) & 0x7f);
								synchOff += 1;

								pts += debugTSOffset;

								// When both flags are set, the second timestamp is the DTS,
								// decoded the same way. It is kept in the local named pcr, and
								// both values get debugTSOffset added.
								if (((ptsDtsIndicator & 0x01) == 0x01) && (synchOff + 5 <= pesDataEnd))
								{
									pcr = (buffer[offset + packetStart + synchOff] >> 1) & 0x07;
									synchOff += 1;
									pcr = (pcr << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									pcr = (pcr << 7) + ((buffer[offset + packetStart + synchOff] >> 1) & 0x7f);
									synchOff += 1;
									pcr = (pcr << 8) + (buffer[offset + packetStart + synchOff] & 0xff);
									synchOff += 1;
									pcr = (pcr << 7) + ((buffer[offset + packetStart + synchOff] >> 1) & 0x7f);
									synchOff += 1;

									pcr += debugTSOffset;
								}
							}

							if (dumpPackets)
							{
								System.out.println(Base64.copyValueOf("", 35 * 5) + Integer.toHexString(pid)
										+ FileChunk.getChars(62 + 85, "") + ptsDtsIndicator + FileChunk.getChars(1 + 23, "") + pts
										+ FileChunk.getChars(7 * 57, "") + pcr);
							}

							int escr = 0;
							int escr_extension = 0;
							// The ESCR is a 33-bit base split 3/15/15 around marker bits plus a
							// 9-bit extension, read with BitReader from a 6-byte copy. The values
							// are only printed.
							if (escrFlag)
							{
								byte[] b = new byte[6];
								try
								{
									System.arraycopy(buffer, offset + packetStart + synchOff, b, 0, b.length);
								}
								catch (Exception e)
								{
								}
								synchOff += b.length;

								BitReader br = new BitReader(b);
								br.skip(2);
								escr += br.getInt(3);

								escr <<= 15;
								br.skip(1);
								escr += br.getInt(15);
								escr <<= 15;
								br.skip(1);
								escr += br.getInt(15);

								br.skip(1);
								escr_extension += br.getInt(9);
							}

							if (dumpPackets)
							{
								System.out.println(FileChunk.getChars(772 / 144, "") + escr);
							}

							int esRate = 0;
							// The ES rate is the 22 bits between the marker bits of three bytes.
							if (esRateFlag && (synchOff + 3 <= pesDataEnd))
							{
								esRate = (BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 3));
								synchOff += 3;

								esRate = (esRate >> 1) & 0x003fffff;
							}

							if (dumpPackets)
							{
								System.out.println(FileChunk.getChars(2 - -14, "") + esRate);
							}

							if (dsmTrickModeFlag)
							{
								// skip 1 byte
								synchOff += 1;
							}
							if (additionalCopyInfoFlag)
							{
								// skip 1 byte
								synchOff += 1;
							}
							int previousPesCrc = 0;
							if (pesCrcFlag && (synchOff + 2 <= pesDataEnd))
							{
								previousPesCrc = BufferUtils.byteArrayToInt(buffer, offset + packetStart + synchOff, 2);
								synchOff += 2;
							}
							if (dumpPackets)
							{
								System.out.println(Base64.copyValueOf("", -10 - -2) + previousPesCrc);
							}

							boolean pesPrivateDataFlag = false;
							boolean packHeaderFieldFlag = false;
							boolean programPacketSequenceCounterFlag = false;
							boolean ps_std_bufferFlag = false;
							boolean pesExtColFieldFlag = false;
							byte[] pesPrivateData = null;
							byte[] packHeaderField = null;
							int seqCounter = 0;
							int origStuffLen = 0;
							int ps_std_buffer_size = 0;
							byte[] pesExtField = null;
							// PES extension fields: private data is 16 bytes, the pack header has
							// its own length byte, and the P-STD scale bit picks units of 1024 or
							// 128 bytes.
							if (pesExtensionFlag && (synchOff < pesDataEnd))
							{
								pesPrivateDataFlag = ((buffer[offset + packetStart + synchOff] & 0x80) == 0x80);
								packHeaderFieldFlag = ((buffer[offset + packetStart + synchOff] & 0x40) == 0x40);
								programPacketSequenceCounterFlag = ((buffer[offset + packetStart + synchOff] & 0x20) == 0x20);
								ps_std_bufferFlag = ((buffer[offset + packetStart + synchOff] & 0x10) == 0x10);
								// skip 3 bits
								pesExtColFieldFlag = ((buffer[offset + packetStart + synchOff] & 0x01) == 0x01);
								synchOff += 1;

								if (pesPrivateDataFlag)
								{
									pesPrivateData = new byte[16];
									try
									{
										System.arraycopy(buffer, offset + packetStart + synchOff, pesPrivateData, 0, pesPrivateData.length);
									}
									catch (Exception e)
									{
									}
									synchOff += pesPrivateData.length;
								}

								if (packHeaderFieldFlag && (synchOff < pesDataEnd))
								{
									int packHeaderFieldLength = (buffer[offset + packetStart + synchOff] & 0xFF);
									synchOff += 1;
									packHeaderField = new byte[packHeaderFieldLength];

									if (packHeaderFieldLength > 0)
									{
										try
										{
											System.arraycopy(buffer, offset + packetStart + synchOff, packHeaderField, 0,
													packHeaderField.length);
										}
										catch (Exception e)
										{
										}
										synchOff += packHeaderField.length;
									}
								}

								if (programPacketSequenceCounterFlag && (synchOff + 2 <= pesDataEnd))
								{
									seqCounter = (buffer[offset + packetStart + synchOff] & 0x7f);
									synchOff += 1;
									origStuffLen = (buffer[offset + packetStart + synchOff] & 0x3f);
									synchOff += 1;
								}
								if (ps_std_bufferFlag && (synchOff < pesDataEnd))
								{
									int ps_std_buffer_bits = (buffer[offset + packetStart + synchOff] & 0x1f);
									if ((buffer[offset + packetStart + synchOff] & 0x20) == 0x20)
										ps_std_buffer_size = ps_std_buffer_bits << 10;
									else
										ps_std_buffer_size = ps_std_buffer_bits << 7;
									synchOff += 1;
								}
								if (pesExtColFieldFlag && (synchOff < pesDataEnd))
								{
									int pesExtFieldLen = (buffer[offset + packetStart + synchOff] & 0x7f);
									synchOff += 1;

									pesExtField = new byte[pesExtFieldLen];
									if (pesExtFieldLen > 0)
									{
										try
										{
											System.arraycopy(buffer, offset + packetStart + synchOff, pesExtField, 0, pesExtField.length);
										}
										catch (Exception e)
										{
										}
										synchOff += pesExtField.length;
									}
								}
							}

							if (dumpPackets)
							{
								System.out.println(Base64.copyValueOf("", 206 / 31) + pesPrivateDataFlag);
								System.out.println(Base64.copyValueOf("", 33 * 15) +
										((pesPrivateData == null) ? FileChunk.getChars(37 * 37, "")
												: ("" + pesPrivateData.length + FileChunk.getChars(49 * 45, "") + DebugUtils
														.formatBytesShort(pesPrivateData))));
								System.out.println(FileChunk.getChars(-6 - -54, "") + packHeaderFieldFlag);
								System.out.println(Base64.copyValueOf("", -9 - 14) +
										((packHeaderField == null) ? FileChunk.getChars(-39 - 52, "")
												: ("" + packHeaderField.length + Base64.copyValueOf("", -12 - -18) + DebugUtils
														.formatBytesShort(packHeaderField))));
								System.out.println(Base64.copyValueOf("", 63 * 3) + programPacketSequenceCounterFlag);
								System.out.println(Base64.copyValueOf("", 1313 / 213) + seqCounter);
								System.out.println(Base64.copyValueOf("", 33 - -49) + origStuffLen);
								System.out.println(FileChunk.getChars(15 + 26, "") + ps_std_bufferFlag);
								System.out.println(FileChunk.getChars(120 + 33, "") + ps_std_buffer_size);
								System.out.println(Base64.copyValueOf("", 113 + 32) + pesExtColFieldFlag);
								System.out.println(FileChunk.getChars(47 * 47, "") + (pesExtField == null ? Base64.copyValueOf("", -53 - -55) :
										(("" + pesExtField.length + Base64.copyValueOf("", 9 * 11) + DebugUtils
												.formatBytesShort(pesExtField)))));
							}

							// Whatever the optional fields consumed, the payload starts exactly
							// pes_header_data_len bytes after the header length byte. A warning is
							// logged only when parsing ran past that point, and the result is
							// clamped to the packet end.
							if (synchOff - pesDataOff != pes_header_data_len)
							{
								if (((synchOff - pesDataOff) > pes_header_data_len) && loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 45 * 55) + (synchOff - pesDataOff) + ""
											+ pes_header_data_len);
								synchOff = pesDataOff + pes_header_data_len;
							}
							if (synchOff > TS_PACKETLEN)
								synchOff = TS_PACKETLEN;
						}

						// Audio: a payload unit start first flushes the previous PES and opens a
						// new one, then the rest of the packet is appended. The previous PES has
						// usually been flushed already by appendAudioPayload, so this flush then
						// only resets state.
						if (pid == audioPid)
						{
							if (payloadUnitStart)
							{
								flushAudioFrames(track);
								startAudioFrame(track, pendingLen, pts, pcr);
							}

							appendAudioPayload(track, continuityCounter, buffer, offset + packetStart + synchOff, TS_PACKETLEN
									- synchOff);
						}
						else if (pid == videoPid)
						{
							// pcrValue keeps the last PTS seen, so a PES without a PTS counts as
							// repeating the previous one.
							if (pts >= 0)
								pcrValue = pts;

							if (videoFrameParse)
							{
								// new frame?
								if (payloadUnitStart)
								{
									// A PES start that repeats the PTS of the current frame is
									// merged into it and its length is added. This happens up to
									// pcrRepeatLimit + 1 times in a row (31 with the default of
									// 30), and the next repeat opens a new frame. Before any PTS
									// arrives both values are -1, so early PES starts also count
									// as repeats while no frame is open.
									if (pcrCount <= pcrRepeatLimit && lastPcrValue == pcrValue)
									{
										if (hasVideoFrame)
											extendVideoLength(track, pendingLen);
										pcrCount++;
									}
									else
									{
										if (hasVideoFrame)
											flushVideoFrame(track);
										startVideoFrame(track, pendingLen, pts, pcr);
										hasVideoFrame = true;

										lastPcrValue = pcrValue;
										pcrCount = 0;
									}
								}
								appendVideoPayload(track, continuityCounter, buffer, offset + packetStart + synchOff,
										TS_PACKETLEN - synchOff);
							}
							else if (pendingVideoBuffer != null)
							{
								// Without frame parsing, PES lengths are ignored. Payload from a
								// PES start is buffered for two packets, at most 2 × 184 = 368
								// bytes of the 1024 allocated. The first 00 00 01 start code then
								// decides where the previous frame ends and where the new one,
								// with unknown length 0, begins.
								try
								{
									System.arraycopy(buffer, offset + packetStart + synchOff, pendingVideoBuffer, pendingVideoLen,
											TS_PACKETLEN - synchOff);
								}
								catch (Exception e)
								{
								}
								pendingVideoLen += (TS_PACKETLEN - synchOff);
								pendingVideoPackets += 1;

								// need at least this many packets buffered
								if (pendingVideoPackets >= 2)
								{
									int vlen = 0;
									while (vlen < (pendingVideoLen - 2))
									{
										if ((pendingVideoBuffer[vlen + 0] == 0x00)
												&& (pendingVideoBuffer[vlen + 1] == 0x00)
												&& (pendingVideoBuffer[vlen + 2] == 0x01))
										{
											// back up one byte
											if (vlen > 0 && pendingVideoBuffer[vlen - 1] == 0x00)
												vlen -= 1;

											// Bytes before the start code finish the previous
											// frame. Passing -1 as the counter skips the
											// continuity check for these re-fed bytes.
											if ((vlen > 0) && hasVideoFrame)
												appendVideoPayload(track, -1, pendingVideoBuffer, 0, vlen);

											if (hasVideoFrame)
												flushVideoFrame(track);
											startVideoFrame(track, 0, pendingPts, pendingPcr);
											hasVideoFrame = true;

											appendVideoPayload(track, -1, pendingVideoBuffer, vlen, pendingVideoLen
													- vlen);
											break;
										}
										vlen += 1;
									}

									// The buffer is released whether or not a start code was
									// found; when none was found, its bytes are not forwarded.
									pendingVideoBuffer = null;
									pendingVideoPackets = 0;
									pendingVideoLen = 0;
								}
							}
							else
							{
								// new frame?
								if (payloadUnitStart)
								{
									if (pcrCount <= pcrRepeatLimit && lastPcrValue == pcrValue)
									{
										if (hasVideoFrame)
											extendVideoLength(track, 0);
										pcrCount++;
									}
									else
									{
										// Starts the buffering described above instead of opening
										// the frame directly. The timestamps are kept until the
										// start code is located.
										pendingAdaptation = pendingLen;
										pendingPts = pts;
										pendingPcr = pcr;
										pendingVideoBuffer = new byte[1024];
										pendingVideoPackets = 0;
										pendingVideoLen = 0;
										try
										{
											System.arraycopy(buffer, offset + packetStart + synchOff, pendingVideoBuffer,
													pendingVideoLen, TS_PACKETLEN - synchOff);
										}
										catch (Exception e)
										{
										}
										pendingVideoLen += (TS_PACKETLEN - synchOff);
										pendingVideoPackets += 1;
										lastPcrValue = pcrValue;
										pcrCount = 0;
									}
								}

								// Packets outside the buffering window go straight to the current
								// frame.
								if (pendingVideoBuffer == null)
								{
									appendVideoPayload(track, -1, buffer, offset + packetStart + synchOff, TS_PACKETLEN
											- synchOff);
								}
							}
						}
					}
				}
			}

			packetStart += TS_PACKETLEN;
			// Returning here when the buffer was consumed exactly is what keeps the leftover-bytes
			// warning below from firing.
			if (packetStart == len)
				return;
		}

		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1028 / 201, "") + (packetStart + TS_PACKETLEN) + "" + len);
	}

	/**
	 * Emits the audio PES collected since startAudioFrame, but only when its declared size is
	 * known and was fully received; otherwise the bytes are discarded. Times are converted from
	 * stream ticks to milliseconds as ticks × 1000 / timescale, so 90000 ticks at a 90000
	 * timescale give 1000. State is reset at the end in every case, including after a swallowed
	 * exception.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try
		{
			if (pendingSize > 0 && receivedBytes == pendingSize)
			{
				int timescale = track.getTimescale();
				long timecode = Math.round((timestampRollover.get() * 1000.0) / timescale);

				// In unparsed mode the whole PES sits in audioBuffer and is cut into frames here.
				// appendAudioPayload reserved room at the front for the previous leftover, which
				// is copied in now.
				if (!audioFrameParse && audioBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					int lastOff = 0;
					// Despite its name, milliTimecode holds stream ticks; it advances by each
					// frame's duration.
					long milliTimecode = timestampRollover.get();
					// AAC scan: a frame is accepted only when another ADTS sync (0xFFF) follows
					// right after it, which confirms the boundary. Undecodable bytes are skipped
					// one at a time. The last frame in the buffer has no follower, so it stays
					// behind as leftover for the next PES.
					if (audioCodec == 10)
					{
						int off = 0;
						int sentCount = 0;
						while (true)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, off);
							if (aacFrame == null)
							{
								off += 1;
								continue;
							}
							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								off += 1;
								continue;
							}
							int off2 = off + frameSize;
							if (off2 + 2 >= audioBuffer.length)
								break;
							if ((((audioBuffer[off2 + 0]) & 0xff) == 0xff)
									&& ((audioBuffer[off2 + 1] & 0xf0) == 0xf0))
							{

								boolean needConfig = true;

								// A new config is built when the sample rate or channel index
								// differs from the last one, or when none has been built yet.
								if (audioRateIndex >= 0)
								{
									needConfig = !AACUtils.compareFrameParams(audioBuffer, off, audioRateIndex,
											audioChannelIndex);
								}

								// The ADTS header is 7 bytes, plus 2 when a CRC is present; the
								// fragment leaves it out.
								int errorLength = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								if (needConfig)
								{
									audioRateIndex = aacFrame.getRateIndex();
									audioChannelIndex = aacFrame.getChannelIndex();
									byte[] codecConfigBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfigBytes, 0);
									audioTrack.setCodecConfig(codecConfigBytes);
									track.getStream().resetSentMetadataFlag();

									codecConfigPending = true;
								}

								timecode = Math.round((milliTimecode * 1000.0) / timescale);

								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte[] buf = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(
													Base64.copyValueOf("", 9 * 3)
															+ DebugUtils.formatBytesShort(buf));
										RTPUtils.writeCodecConfig(audioTrack, timecode, buf);
									}
									codecConfigPending = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, off + (7 + errorLength),
										frameSize - (7 + errorLength));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								// compute next timecode
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									milliTimecode += (aacFrame.getSampleCount() * timescale / sampleRate);
								else
									milliTimecode += aacFrame.getSampleCount();

								off += frameSize;
								lastOff = off;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);

								sentCount++;
							}
							else
								off += 1;

							if (off >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 scan: frames are found by header sync and the size from
						// calculateFrameSize, each taking frameSize + 4 bytes. A frame that would
						// run past the buffer is skipped byte by byte until one frame has been
						// sent; after that it ends the scan.
						int off = 0;
						int sentCount = 0;
						while (off + 4 < audioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, off, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							int frameHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (frameHeader == 0)
								off += 1;
							else
							{
								MP3BufferedDecoder.decodeHeader(frameHeader, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0)
									off += 1;
								else
								{
									if (off + frameSize + 4 > audioBuffer.length)
									{
										if (sentCount > 0)
											break;
										off += 1;
									}
									else
									{
										timecode = Math.round((milliTimecode * 1000.0) / timescale);
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
										PacketFragment fragment = new PacketFragment(audioBuffer, off, frameSize + 4);
										audioPacket.addFragment(fragment);
										audioPacket.write(audioTrack, timecode);

										int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

										if (sampleRate > 0)
											milliTimecode += (sampleCount * timescale / sampleRate);
										else
											milliTimecode += sampleCount;

										off += (frameSize + 4);
										lastOff = off;

										maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);

										sentCount++;
									}
								}
							}
						}
					}

					// The unsent tail is carried into the next PES only when no frame size is
					// known yet or when it is at most three times the largest frame seen. For
					// example, a 1300-byte tail after 400-byte frames is dropped.
					int leftover = audioBuffer.length - lastOff;
					if (leftover > 0 && (maxAudioFrameSize <= 0 || leftover <= maxAudioFrameSize * 3))
					{
						audioLeftover = new byte[leftover];
						try
						{
							System.arraycopy(audioBuffer, lastOff, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}
					audioBuffer = null;
				}

				// In parsed mode nothing is written while firstFrame is true. For AAC it stays
				// true until the audio track has a codec config.
				if (firstFrame && (audioCodec != 10 || audioTrack.isCodecConfig()))
					firstFrame = false;

				// A config built by appendAudioPayload is written here, timed at the start of the
				// PES, ahead of the frames that need it.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte[] buf = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(
									FileChunk.getChars(854 / 241, "")
											+ DebugUtils.formatBytesShort(buf));
						RTPUtils.writeCodecConfig(audioTrack, timecode, buf);

					}
					codecConfigPending = false;
				}

				if (!firstFrame && audioFrameParse)
				{
					// In parsed mode audioBuffer is set only when sizeCheck found more than one
					// frame in the PES; the frames are cut by the sizes in their ADTS headers.
					// Example: 600 bytes holding two 300-byte frames without CRC give fragments at
					// 7 and 307, each 293 bytes long.
					if (audioBuffer != null)
					{
						long milliTimecode = timestampRollover.get();
						int offset = 0;
						int recLen = receivedBytes;
						if (audioCodec == 10)
						{
							while (recLen > 7)
							{
								timecode = Math.round((milliTimecode * 1000.0) / timescale);

								AACFrame audioFrame = AACUtils.decodeFrame(audioBuffer, offset);
								if (audioFrame == null)
									break;

								recLen -= 7;
								offset += 7;

								int frameSize = audioFrame.getSize();
								if (frameSize <= 7)
									break;

								if (recLen < frameSize - 7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1042 / 176, "") + timecode);

								int errorLength = audioFrame.isErrorBitsAbsent() ? 0 : 2;
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset + errorLength,
										frameSize - 7 - errorLength);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								recLen -= (frameSize - 7);
								offset += frameSize - 7;
								if (recLen <= 0)
									break;

								// compute next timecode
								int sampleRate = audioFrame.getSampleRate();
								if (sampleRate > 0)
								{
									milliTimecode += (audioFrame.getSampleCount() * timescale / sampleRate);
								}
								else
									milliTimecode += (audioFrame.getSampleCount());
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 split in parsed mode stops at the first position with no valid
							// header, or where a frame would overrun the buffer.
							do
							{
								if (offset + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
								int frameHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (frameHeader == 0)
									break;

								MP3BufferedDecoder.decodeHeader(frameHeader, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0)
									break;

								if (offset + frameSize + 4 > audioBuffer.length)
									break;

								timecode = Math.round((milliTimecode * 1000.0) / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
								{
									milliTimecode += (sampleCount * timescale / sampleRate);
								}
								else
									milliTimecode += sampleCount;

								recLen -= (frameSize + 4);
								offset += (frameSize + 4);

							} while (recLen > 0);
						}

					}
					else
					{
						// Single-frame PES: the fragments gathered by appendAudioPayload, already
						// stripped of the header, are written as one packet at the PES time.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(9 * 63, "") + timecode);
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		pendingSize = -1;
		receivedBytes = 0;
		audioPacket.clearFragments();
		sizeCheck = 0;

		audioBuffer = null;

		audioContinuity = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the video frame built since startVideoFrame. The frame is dropped when a known length
	 * was not matched exactly or, with strictContinuity, when a continuity gap was seen; a length
	 * of 0 or less skips the length test. State is reset afterwards in every case.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			if ((videoPendingLength > 0 && videoPayloadBytes != videoPendingLength)
					|| (strictContinuity && !videoContinuityOk))
			{
				if (logFrameWarnings)
					WMSLoggerFactory.getLogger(null).warn(
							FileChunk.getChars(-48 - 51, "") + videoPayloadBytes + "" + videoPendingLength
									+ "" + videoContinuityOk + Base64.copyValueOf("", 1045 / 230) + timeRollover.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round((timeRollover.get() * 1000.0) / timescale);
				long timeoffset = 0;
				// With both timestamps present, the DTS (kept in ptsRollover) becomes the
				// timecode, and the PTS (kept in dtsRollover) minus the DTS becomes the time
				// offset. Example at a 90000 timescale: PTS 93600 and DTS 90000 give timecode 1000
				// ms and offset 40 ms.
				if (hasDts && hasPts)
				{
					long pcr = Math.round((dtsRollover.get() * 1000.0) / timescale);
					long dts = Math.round((ptsRollover.get() * 1000.0) / timescale);
					timecode = dts;
					timeoffset = pcr - dts;
				}

				// H.264 start codes are rewritten as 4-byte length prefixes before the codec
				// config is looked for and before the frame is written.
				if (videoCodecType == 7)
				{
					escapeStartCodes(videoPacket);
				}

				// Finding a codec config: H.264 uses the track's config, or builds one from SPS
				// and PPS units found in this frame plus the track's profile-level-id; MPEG-4 and
				// MPEG-2 extract it from the frame. Once one is found it is written a single time,
				// and needCodecConfig stays false.
				if (needCodecConfig)
				{
					byte[] codecBuffer = null;

					switch (videoCodecType)
					{
					case 7:
						codecBuffer = videoTrack.getCodecConfig();
						if (codecBuffer == null)
						{
							RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
							if (configInfo != null)
							{
								byte[] h264ProfileLevelId = track.getProfileLevelIdBytes();
								codecBuffer = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, h264ProfileLevelId);
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(
											FileChunk.getChars(69 + 43, "") + DebugUtils.formatBytesShort(codecBuffer));
							}
						}
						break;
					case 10:
						codecBuffer = MPEG4Utils.extractCodecBytes(videoPacket);
						break;
					case 11:
						codecBuffer = MPEG2Utils.extractCodecBytes(videoPacket);
						break;
					default:
						break;
					}

					if (codecBuffer != null)
					{
						videoTrack.setCodecConfig(codecBuffer);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodecType, timecode, codecBuffer);
						needCodecConfig = false;
					}

				}

				if (needCodecConfig == false)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 100 + 59) + timecode);

					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeoffset);
					// B-frame buffering: the previous H.264 frame is written only when this one
					// arrives. If this frame's timecode is earlier, the held frame gets a timecode
					// halfway between this one and the field this.heldTimecode (not the local
					// copy), plus an offset that keeps its presentation at its original timecode.
					// Example: last written 1000, held 1080, current 1040 give 1020 with offset
					// 60. The newest frame always stays held.
					if (videoCodecType == 7 && bufferVideoB)
					{
						if (heldVideoPacket != null)
						{
							long heldTimecode = heldVideoPacket.getTimecode();
							if (timecode < heldTimecode)
							{
								long newTimecode = ((timecode + this.heldTimecode) / 2);
								long newTimeoffset = heldTimecode - newTimecode;

								heldVideoPacket.setTimecode(newTimecode);
								heldVideoPacket.setTimeoffset(newTimeoffset);
							}

							this.heldTimecode = Math.max(this.heldTimecode, heldVideoPacket.getTimecode());
							heldVideoPacket.write(videoTrack, heldVideoPacket.getTimecode());
						}
						heldVideoPacket = videoPacket.clone();
					}
					else
					{
						// Other cases: MPEG-4 formatting can decline the write, and MPEG-2
						// formatting can split the frame into several packets, each written at its
						// own timecode. An empty split writes nothing.
						boolean writeFlag = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> splitPackets = null;
						switch (videoCodecType)
						{
						case 10:
							writeFlag = MPEG4Utils.formatPacket(videoPacket, null);
							break;
						case 11:
							splitPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
							writeFlag = (splitPackets.size() > 0);
							break;
						default:
							break;
						}

						if (writeFlag)
						{
							if (splitPackets != null)
							{
								for (RTPPacket rtpPacket : splitPackets)
								{
									rtpPacket.setFixH264WrappingProblems(false);
									rtpPacket.write(videoTrack, rtpPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 62 + 64) + track.getTrackId() + FileChunk.getChars(32 - 4, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Reset even after a dropped or failed frame, so the next frame starts from empty
		// fragments and counters.
		videoPendingLength = -1;
		videoPayloadBytes = 0;
		videoFragmentIndex = 0;
		videoPacket.clearFragments();
		pendingVideoFragment.clear();
		pendingFragment = null;
		bufferedTail = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		videoContinuity = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio PES: the expected size, a 7-byte ADTS skip for AAC (raised by
	 * appendAudioPayload when a CRC is present), and the timestamp, which is the DTS when present,
	 * else the PTS. When the PES has neither, -1 is stored.
	 */
	private final void startAudioFrame(RTPTrack track, int pendingLen, long pts, long pcr)
	{
		pendingSize = pendingLen;
		receivedBytes = 0;

		// ADTS header bytes to skip
		audioHeaderSkip = ((audioCodec == 10) ? 7 : 0);

		audioPacket.clearFragments();
		long ts = (pcr >= 0) ? pcr : pts;
		timestampRollover.set(ts);

		sizeCheck = 0;
		audioBuffer = null;
	}

	/**
	 * Adds the length of a merged PES to the frame's expected byte count.
	 */
	private final void extendVideoLength(RTPTrack track, int pendingLen)
	{
		videoPendingLength += pendingLen;
	}

	/**
	 * Opens a video frame. The frame time changes only when the PES carries a timestamp, so a PES
	 * without one reuses the previous time. hasDts and hasPts are reset each time, so
	 * flushVideoFrame applies a time offset only when this PES had both.
	 */
	private final void startVideoFrame(RTPTrack track, int pendingLen, long pts, long pcr)
	{
		videoPendingLength = pendingLen;
		videoPayloadBytes = 0;

		videoPacket.clearFragments();
		videoFragmentIndex = 0;

		if (pcr >= 0 || pts >= 0)
		{
			long ts = (pcr >= 0) ? pcr : pts;
			timeRollover.set(ts);
		}

		hasDts = false;
		if (pts >= 0)
		{
			dtsRollover.set(pts);
			hasDts = true;
		}

		hasPts = false;
		if (pcr >= 0)
		{
			ptsRollover.set(pcr);
			hasPts = true;
		}

		pendingVideoFragment.clear();
		pendingFragment = null;
		bufferedTail = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}

	/**
	 * Adds one packet's audio bytes to the open PES. Continuity: the first packet records counter
	 * + 1, and later ones are compared with the expected value mod 16 (14, 15, then 0 is in
	 * order). Bytes are accepted only with an audio track, an open PES and room left. A PES of
	 * length 0 therefore takes no bytes, and a packet that would overflow is dropped whole, so
	 * flushAudioFrames later discards the incomplete PES.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if ((audioContinuity % 16) != continuityCounter)
					audioContinuityOk = false;
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		if ((audioTrack != null) && (pendingSize >= 0) && (receivedBytes + len <= pendingSize))
		{
			int recLen = len;
			int off = offset;

			if (audioFrameParse)
			{
				if (audioCodec == 10)
				{

					boolean needConfig = false;
					AACFrame audioFrame = null;

					// On the first AAC packet of a PES, the ADTS header decides whether a new
					// config is needed and how many header bytes to skip.
					if (receivedBytes == 0 && recLen >= 7)
					{
						audioFrame = AACUtils.decodeFrame(buffer, off);
						if (audioRateIndex >= 0)
							needConfig = !AACUtils.compareFrameParams(buffer, off, audioRateIndex, audioChannelIndex);
						else
							needConfig = true;

						audioHeaderSkip = 7;
						if (audioFrame != null)
							audioHeaderSkip += (audioFrame.isErrorBitsAbsent() ? 0 : 2);
					}

					// check for possible empty packet without size
					if (sizeCheck == 0 && audioFrame != null)
					{
						// Example: a 600-byte PES whose first frame is 300 bytes gives 1, so the
						// bytes are buffered for splitting; a PES the same size as its frame gives
						// -1, and the bytes become fragments.
						sizeCheck = (pendingSize > audioFrame.getSize()) ? 1 : -1;
					}

					if (needConfig && audioFrame != null)
					{
						audioRateIndex = audioFrame.getRateIndex();
						audioChannelIndex = audioFrame.getChannelIndex();
						byte[] codecConfigBytes = new byte[2];
						AACUtils.encodeAACCodecConfig(audioFrame, codecConfigBytes, 0);
						audioTrack.setCodecConfig(codecConfigBytes);
						track.getStream().resetSentMetadataFlag();

						codecConfigPending = true;
					}
				}
				else if (audioCodec == 2 && receivedBytes == 0 && recLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}

					try
					{
						System.arraycopy(buffer, off, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}

					int frameHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
					if (frameHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(frameHeader, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);

						// check for possible empty packet without size
						sizeCheck = (pendingSize > (frameSize + 4)) ? 1 : -1;
					}
				}
			}

			// In the fragment path the header skip may straddle packets; for example, a 9-byte
			// header with 5 bytes in this packet skips 5 now and 4 in the next.
			if (audioFrameParse && sizeCheck <= 0)
			{
				if (audioHeaderSkip > 0)
				{
					if (audioHeaderSkip <= recLen)
					{
						recLen -= audioHeaderSkip;
						off += audioHeaderSkip;
						audioHeaderSkip = 0;
					}
					else
					{
						audioHeaderSkip -= recLen;
						off += recLen;
						recLen = 0;
					}
				}
				if (recLen > 0)
				{
					PacketFragment fragment = new PacketFragment(buffer, off, recLen);
					audioPacket.addFragment(fragment);
				}
			}
			else
			{
				// In the buffer path the buffer is sized for the PES plus any leftover, and the
				// leftover's length is kept free at the front for flushAudioFrames to fill.
				int b1 = ((audioLeftover != null) ? audioLeftover.length : 0);
				if (audioBuffer == null)
					audioBuffer = new byte[pendingSize + b1];

				try
				{
					System.arraycopy(buffer, offset, audioBuffer, b1 + receivedBytes, len);
				}
				catch (Exception e)
				{
				}
			}
			receivedBytes += len;

			// A complete PES is flushed at once, without waiting for the next payload unit start.
			if (receivedBytes == pendingSize)
			{
				flushAudioFrames(track);
			}
		}
	}

	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len)
	{
		appendPayloadInner(track, continuityCounter, buffer, offset, len, false);
	}

	/**
	 * Converts Annex B start codes across the packet's fragments into 4-byte big-endian NAL
	 * lengths. It steps three bytes at a time, and on a byte of 0 or 1 backs up as far as two
	 * bytes to find 00 00 01. A 4-byte code is overwritten in place, while a 3-byte code gets a
	 * zero inserted in a copied buffer. Example: 00 00 00 01, five bytes, 00 00 01, three bytes
	 * becomes 00 00 00 05, five bytes, 00 00 00 03, three bytes.
	 */
	private final void escapeStartCodes(RTPPacket videoPacket)
	{
		int len = 0;
		int lastPrefixCounter = -1;
		int lastPrefixInc = -1;
		int lastPrefixOff = -1;
		byte[] lastPrefixBuffer = null;

		for (IPacketFragment pfrag : videoPacket.getFragments())
		{
			boolean changed = false;
			byte[] buf = pfrag.getBuffer();
			int off = pfrag.getOffset();
			int l = pfrag.getLen();
			for (int i = 0; i < l; i += 3)
			{
				if ((buf[off + i] & 0x000000ff) <= 1)
				{
					int matchCount = 0;
					int matchInc = 0;
					boolean breakFlag = true;
					int matchInc0 = i;
					while ((buf[off + i] & 0x000000ff) <= 1)
					{
						if ((i < l - 2) && (buf[off + i + 0] == 0) && (buf[off + i + 1] == 0) && (buf[off + i + 2] == 1))
						{
							breakFlag = false;
							break;
						}

						if (++matchCount > 2 || i <= 0)
							break;
						i--;
					}

					if (breakFlag)
						i = matchInc0;
					else
					{
						if (i > 0 && buf[off + i - 1] == 0)
						{
							i--;
							matchInc = 1;
						}

						// write the length of the previous unit into its prefix
						if (lastPrefixCounter >= 0)
						{
							// Length of the previous unit: the bytes from the end of its 4-byte
							// prefix to the start of this code, counted across fragments through
							// len.
							int extraLen = len + i - (lastPrefixCounter + lastPrefixInc) - 4;
							BufferUtils.intToByteArray(extraLen, lastPrefixBuffer, lastPrefixOff + lastPrefixInc, 4);
						}

						// 3 byte start code: insert a zero byte to make room for a 4 byte prefix
						if (matchInc == 0)
						{
							// The copy is one byte longer. The zero goes right before the 00 00
							// 01, so the 4-byte prefix starts at i.
							int extraLen = l + 1;
							byte[] buf0 = buf;
							buf = new byte[extraLen];
							int off1 = 0;
							if (i > 0)
							{
								try
								{
									System.arraycopy(buf0, off, buf, off1, i);
								}
								catch (Exception e)
								{
								}
								off1 += i;
							}

							buf[off1] = 0;
							off1++;

							try
							{
								System.arraycopy(buf0, off + i, buf, off1, l - i);
							}
							catch (Exception e)
							{
							}

							off = 0;
							l = extraLen;
							changed = true;
						}

						lastPrefixCounter = len;
						lastPrefixInc = i;
						lastPrefixOff = off;
						lastPrefixBuffer = buf;
						i += 2;
					}
				}

			}

			if (changed)
			{
				pfrag.setBuffer(buf);
				pfrag.setOffset(off);
				pfrag.setLen(l);
			}

			len += l;
		}

		// The last unit runs to the end of the final fragment.
		if (lastPrefixCounter >= 0)
		{
			int extraLen = len - (lastPrefixCounter + lastPrefixInc) - 4;
			BufferUtils.intToByteArray(extraLen, lastPrefixBuffer, lastPrefixOff + lastPrefixInc, 4);
		}
		// The packet size now includes any inserted zero bytes.
		videoPacket.setSize(len);
	}

	/**
	 * Appends video bytes as a fragment and checks continuity as on the audio side; a counter of
	 * -1 skips the check. When the last fragment ends in a byte of 0 or 1, it and the new bytes
	 * are copied into one buffer, so a start code split across TS packets lies inside one
	 * fragment. escapeStartCodes needs this because it scans each fragment on its own. Example: a
	 * fragment ending 00 00, followed by a payload starting 01, is merged.
	 */
	private final void appendPayloadInner(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len,
			boolean pending)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if ((videoContinuity % 16) != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] buf0 = lastFragment.getBuffer();
			int off0 = lastFragment.getLen();
			int off1 = 0;
			int off2 = lastFragment.getOffset();
			// merge with the previous fragment if it may end inside a start code
			if ((off0 > 0) && ((buf0[off2 + off0 - 1] & 0xff) <= 1))
			{
				byte[] buf1 = new byte[off0 + len];

				try
				{
					System.arraycopy(buf0, off2, buf1, off1, off0);
				}
				catch (Exception e)
				{
				}
				off1 += off0;
				off2 = 0;

				try
				{
					System.arraycopy(buffer, offset, buf1, off1, len);
				}
				catch (Exception e)
				{
				}
				off1 += len;
				off0 = off1;

				lastFragment.setBuffer(buf1);
				lastFragment.setOffset(off2);
				lastFragment.setLen(off0);

				videoPayloadBytes += len;
				videoPacket.incSize(len);
				return;
			}
		}

		videoPacket.addFragment(new PacketFragment(buffer, offset, len));
		videoPayloadBytes += len;
	}

	/**
	 * Partial PAT program loop: its full expected size, the bytes filled so far, and the
	 * continuity counter the next packet must carry.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuity = -1;
	}

	/**
	 * Partial PMT stream data for one PMT PID, with the program number (stored in pcrPid) and the
	 * program info length that parsePMT needs once the data is complete.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuity = -1;
		private int pcrPid = 0;
		private int programInfoLength = 0;
	}

	/**
	 * Cleared whenever a video frame is started or flushed.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}

	}

	/**
	 * Holds a descriptor's tag, length, system id, PID and payload, with a printable form.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;

		public byte[] data;

		public int totalLen;

		@Override
		public String toString()
		{
			return Base64.copyValueOf("", 269 / 78) + descriptorTag + FileChunk.getChars(38 + 106, "") + descriptorLen
					+ Base64.copyValueOf("", 25 - 22) + systemId + FileChunk.getChars(15 * 39, "") + Integer.toHexString(pid)
					+ Base64.copyValueOf("", 31 - 45) + ((data == null) ? FileChunk.getChars(35 * 45, "")
							: ("" + data.length + Base64.copyValueOf("", 17 * 51) + DebugUtils.formatBytesShort(data)));
		}
	}

	/**
	 * A byte range within a buffer. The tempChunks list of these is emptied whenever a video frame
	 * is started or flushed.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

}
