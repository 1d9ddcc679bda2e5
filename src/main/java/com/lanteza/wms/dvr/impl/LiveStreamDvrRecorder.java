/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler, which is given
 * this recorder as its chunk writer, so chunk building comes back here through startChunk,
 * addToChunk and endChunk. startChunk creates the pending audio, video and data holders only when
 * they are null. addToChunk fills them, and endChunk works out the durations, stores the chunk
 * through the DVR manager while recording, and then clears the holders. Properties read in init
 * override the field defaults and are copied into the handler. Packets and metadata are dropped
 * while the license holder is missing or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	/**
	 * A static flag checked before verbose info logging in sendOnMetadata and startChunk; nothing
	 * in this class sets it.
	 */
	private static boolean debugEnabled = false;

	// internal settings
	private int maxStoredChunkLogs = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;

	private int chunkTimeoutMs = 60000; // chunk durations above this get adjusted
	private int maxTimecodeDrift = 500; // how much audio/video are allowed to drift in the chunk
	private int maxAdjustmentCount = 30; // how many adjustments get logged
	private int adjustmentCount = 0; // how many adjustments have been logged

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	/**
	 * Passed to the handler; init logs it only when it is above 0.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh handler in internalResetStream, so every setting must be reapplied
	 * through applyHandlerSettings after replacement.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int storedChunkCount = 0;
	/**
	 * Set to this recorder, so the handler's chunk output arrives at this class's IDvrPacketWriter
	 * methods.
	 */
	private IDvrPacketWriter chunkWriter = this;

	// state settings
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk, so codec details are logged once per recorder instance;
	 * resetStream does not set it again.
	 */
	private boolean needsCodecLog = true;
	private LicenseHolder licenseHolder;

	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
		this.licenseHolder = new LicenseHolder();
	}

	/**
	 * Reads each setting from the recording properties, falling back to the current field value,
	 * and then pushes the result into the packet handler. A recorder with both audio and video
	 * disabled only logs an error and keeps going.
	 */
	@Override
	public void init(String recordingStreamName, String streamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		super.init(recordingStreamName, streamName, appInstance, recorderItem);

		WMSProperties props = getProperties();

		maxStoredChunkLogs = props.getPropertyInt(FileChunk.getChars(15 * 11, ""), maxStoredChunkLogs);
		packetSortTime = props.getPropertyInt(Base64.copyValueOf("", 944 / 169), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.copyValueOf("", 11 * 23), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.copyValueOf("", 1389 / 222), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(65 + 106, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(1232 / 219, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.copyValueOf("", -24 - 61), maxSaveHolderSize);

		chunkTimeoutMs = props.getPropertyInt(FileChunk.getChars(85 + 62, ""), chunkTimeoutMs);
		maxTimecodeDrift = props.getPropertyInt(Base64.copyValueOf("", 27 * 29), maxTimecodeDrift);
		maxAdjustmentCount = props.getPropertyInt(FileChunk.getChars(60 - 21, ""), maxAdjustmentCount);

		canRecordAudio = props.getPropertyBoolean(FileChunk.getChars(29 - -20, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.getChars(58 - -61, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.getChars(32 + 106, ""), canRecordData);

		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(61 * 17, ""), getContextStr()));

		String pattern = props.getPropertyStr(Base64.copyValueOf("", 12 + 68), null);
		debugRawPackets = props.getPropertyBoolean(FileChunk.getChars(1 - -16, ""), debugRawPackets);
		// Raw-packet debugging stays on only for streams that match the configured name or regular
		// expression; with no pattern it applies to every stream.
		if (debugRawPackets && !StringUtils.isEmpty(pattern))
			debugRawPackets = matchesStreamPattern(recordingStreamName, pattern);
		debugRawPacketCount = props.getPropertyInt(FileChunk.getChars(55 * 13, ""), debugRawPacketCount);

		debugTossedHolders = props.getPropertyBoolean(Base64.copyValueOf("", 53 * 45), debugTossedHolders);

		chunkBreakOnPts = props.getPropertyBoolean(Base64.copyValueOf("", 55 * 41), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.copyValueOf("", 1165 / 198), chunkBreakOnPts);

		audioGroupCount = props.getPropertyInt(Base64.copyValueOf("", 20 - 7), audioGroupCount);

		// Must run after every property above has been read, because the handler receives copies
		// of these values.
		applyHandlerSettings();

		// logging settings
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (packetSortTime > 0)
			logger.info(Base64.copyValueOf("", 33 * 21) + getContextStr() + FileChunk.getChars(53 * 49, "") + packetSortTime + Base64.copyValueOf("", 1370 / 197));

		logger.info(Base64.copyValueOf("", 1385 / 242) + getContextStr() + FileChunk.getChars(9 * 9, "") + chunkTargetDuration + FileChunk.getChars(989 / 233, ""));
		logger.info(FileChunk.getChars(41 * 5, "") + getContextStr() + Base64.copyValueOf("", -88 + 110) + waitForCodecTime + FileChunk.getChars(49 - 21, ""));
		logger.info(FileChunk.getChars(9 * 45, "") + getContextStr() + FileChunk.getChars(42 - 7, "") + canRecordAudio());
		logger.info(FileChunk.getChars(21 + 10, "") + getContextStr() + Base64.copyValueOf("", 746 / 242) + canRecordVideo());
		logger.info(Base64.copyValueOf("", 19 - -63) + getContextStr() + FileChunk.getChars(-44 - 60, "") + canRecordData());
	}

	/**
	 * Returns true for an empty pattern, an exact name match or a regex match. An invalid regex,
	 * or a null stream name, throws inside matches, and the catch turns that into false.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		if (pattern.equals(streamName))
			return true;
		try
		{
			if (streamName.matches(pattern))
				return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		// Capabilities are passed from the canRecord accessors, so the handler sees the values
		// that init read from the properties.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);

	}

	/**
	 * Starts the handler on the given stream and then starts the base recorder on the stream the
	 * base class holds.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(798 / 143, "") + stream.getContextStr() + "");
		packetHandler.startStream(stream);

		startStream(super.stream);
	}

	/**
	 * Discards the old handler and its buffered state, builds a new one with the same settings and
	 * then drops the pending chunk holders.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", -30 - 49) + stream.getContextStr() + "");
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();

		resetStream();
	}

	/**
	 * Clears the pending holders under the shared lock so that this cannot interleave with
	 * endChunk, then resets the DVR manager when one exists.
	 */
	public void resetStream()
	{
		synchronized (super.lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			if (super.dvrManager != null)
				super.dvrManager.resetStream();
		}
	}

	/**
	 * Packets are silently dropped without a valid license; otherwise the activity time is
	 * refreshed before the handler processes the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Refreshes the activity time even when the packet is null. If recording has not started and
	 * start-on-startup is set, the metadata triggers startRecording before it is stored with both
	 * the stream timecode and the wall-clock time.
	 */
	public void sendOnMetadata(long timecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 109 - 96) + timecode + Base64.copyValueOf("", 1213 / 177) + amfPacket);

		if (amfPacket == null)
			return;

		synchronized (super.lock)
		{
			if (super.dvrManager != null)
			{
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					super.dvrManager.storeOnMetadata(timecode, utcTimecode, amfPacket);
			}
		}
	}

	/**
	 * Creates only the holders that are missing, so a holder already filled in the current chunk
	 * is kept. Each new holder is stamped with the current wall-clock time rather than the
	 * utctimecode argument. The data holder takes its start timecode from videoTimecode, while
	 * audio and video get theirs from the first packet added.
	 */
	public void startChunk(int videoDuration, int videoCodec, int audioCodec, long videoTimecode, long utctimecode)
	{
		long utcTimecode = System.currentTimeMillis();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(117 + 6, "") + videoTimecode + Base64.copyValueOf("", 273 / 81) + recordingStreamName + FileChunk.getChars(49 * 47, "") + videoDuration + Base64.copyValueOf("", 23 * 17) + videoCodec + FileChunk.getChars(85 + 4, "") + audioCodec);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			// Types 8, 9 and 18 mark the audio, video and data holders, and addToChunk routes each
			// packet holder by the same values.
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(videoTimecode);
		}
	}

	/**
	 * Builds one info line per track from codec ids and codec info, then adds warnings for codec
	 * settings outside the checked ranges and for a missing track. An id of -1 means no codec was
	 * seen for that track.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioPacketHolder, DvrPacketHolder pendingVideoPacketHolder)
	{
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (pendingAudioPacketHolder != null)
		{
			audioCodec = pendingAudioPacketHolder.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio) pendingAudioPacketHolder.getCodecInfo();
		}

		if (pendingVideoPackets != null)
		{
			videoCodec = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		String prefix = Base64.copyValueOf("", 48 - 22) + getContextStr() + "";

		String audioMessage = "";
		String videoMessage = "";
		String videoCodecStr = null;
		String audioCodecStr = null;

		if (audioCodecInfo == null)
			audioMessage = "";
		else
			audioMessage = FileChunk.getChars(-24 - -56, "") + audioCodecInfo.toString();
		if (videoCodecInfo == null)
			videoMessage = "";
		else
			videoMessage = Base64.copyValueOf("", 39 - 8) + videoCodecInfo.toString();

		// With no video codec the codec-info message is blanked, so only the missing-track text is
		// logged.
		if (videoCodec == -1)
		{
			videoMessage = "";
			videoCodecStr = prefix + Base64.copyValueOf("", 43 + 5);
		}
		else
		{
			// Only codec id 7 with known codec info gets a profile and level description; any
			// other id falls back to the generic text plus the numeric id.
			if (videoCodec == 7 && videoCodecInfo != null)
				videoCodecStr = Base64.copyValueOf("", 1350 / 198) + videoCodecInfo.getVideoProfile() + "" + videoCodecInfo.getVideoLevel();

			videoCodecStr = prefix + "" + (videoCodecStr == null ? FileChunk.getChars(-36 - 48, "") + videoCodec : videoCodecStr) + "";
		}
		if (audioCodec == -1)
		{
			audioCodecStr = prefix + FileChunk.getChars(43 - 28, "");
			audioMessage = "";
		}
		else
		{
			if (audioCodecInfo != null)
			{
				if (audioCodec == 10)
					audioCodecStr = FileChunk.getChars(78 + 11, "") + audioCodecInfo.getAudioObjectType();
				else if (audioCodec == 2)
					audioCodecStr = FileChunk.getChars(-5 - -35, "") + audioCodecInfo.getAudioObjectType();
			}
			audioCodecStr = prefix + "" + (audioCodecStr == null ? Base64.copyValueOf("", 81 + 96) + audioCodec : audioCodecStr) + "";
		}

		if (videoCodec == 7)
			logger.info(videoCodecStr + FileChunk.getChars(37 * 59, "") + videoMessage);
		else
			logger.info(videoCodecStr);
		if (audioCodec == 10)
			logger.info(audioCodecStr + FileChunk.getChars(-61 - 29, "") + audioMessage);
		else if (audioCodec == 2)
			logger.info(audioCodecStr + Base64.copyValueOf("", 61 * 29) + audioMessage);
		else
			logger.info(audioCodecStr);

		// Warning checks: codec 2 with an object type other than 34; codec 10 with more than 2
		// channels or a rate above 48000; codec 7 with profile not 66 or level above 30; and any
		// codec id outside 7, 10 and 2.
		if (audioCodec == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
			logger.warn(audioCodecStr + Base64.copyValueOf("", -23 - -59));

		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioCodecStr + Base64.copyValueOf("", 62 + 94) + audioMessage);
		if (videoCodec == 7 && (videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30)))
			logger.warn(videoCodecStr + Base64.copyValueOf("", 422 / 117) + videoMessage);

		if (videoCodec != -1 && videoCodec != 7)
			logger.warn(videoCodecStr + Base64.copyValueOf("", 43 - 40) + videoMessage);
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(audioCodecStr + Base64.copyValueOf("", 27 * 19) + audioMessage);

		// A missing audio track is reported first; the missing-video warning is written only when
		// audio is present.
		if (audioCodec == -1)
			logger.warn(audioCodecStr + FileChunk.getChars(1096 / 235, ""));
		else if (videoCodec == -1)
			logger.warn(videoCodecStr + FileChunk.getChars(105 + 16, ""));

	}

	/**
	 * Ends the current chunk. Each present track's duration is its end timecode minus its start
	 * timecode. A duration that looks wrong is replaced by the summed packet durations, and the
	 * chunk is stored only while recording.
	 */
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		// Video Processing
		// Video Duration is in milliseconds
		// Compare Audio and video timecodes. Are they in sync?
		// If not, is Audio Duration contiguous with Video Timecode?
		if (needsCodecLog)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			needsCodecLog = false;
		}

		// The audio end is the holder's start timecode plus its duration; the audioTimecode
		// argument does not affect it. This call needs pendingAudioPackets to be non-null.
		long audioEndTimecode = getPacketEndTimecode(audioTimecode, pendingAudioPackets);

		synchronized (super.lock)
		{
			DvrPacketHolder audioholder = null;
			int audioDuration = -1;
			DvrPacketHolder videoholder = null;
			int videoDuration = -1;
			DvrPacketHolder dataholder = null;
			int dataDuration = -1;

			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			boolean resync = false;

			if (super.dvrManager != null)
			{

				// Process Video
				// Don't care if we have audio yet
				if (hasVideo)
				{
					videoholder = pendingVideoPackets;
					videoDuration = (int) (videoTimecode - pendingVideoPackets.getPacketTimecode());
					resync = false;

					// Resync triggers: a negative or non-increasing end, a span above
					// chunkTimeoutMs, or audio/video drift above maxTimecodeDrift. Example: start
					// 10000 and videoTimecode 12000 give 2000 ms, but an audio end of 12600 drifts
					// by 600, which is over 500, so the duration is recomputed.
					if (videoTimecode < 0 || videoDuration <= 0)
						resync = true;
					else if (videoDuration > chunkTimeoutMs)
						resync = true;
					else if (hasAudio && audioEndTimecode < 0)
						resync = true;
					else if (hasAudio && Math.abs(audioEndTimecode - videoTimecode) > maxTimecodeDrift)
						resync = true;

					if (resync)
					{
						int oldDuration = videoDuration;
						videoDuration = adjustTimecode(pendingVideoPackets, oldDuration);

						// Only changed durations are logged, and the count stops at
						// maxAdjustmentCount so a stream that keeps drifting cannot flood the log.
						if (videoDuration != oldDuration && withinAdjustmentLimit())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(Base64.copyValueOf("", 127 / 33), FileChunk.getChars(644 / 130, ""), getContextStr(), oldDuration, videoDuration));
						}
					}
				}

				// Process Audio
				// Don't care if we have video yet
				if (hasAudio)
				{
					audioholder = pendingAudioPackets;
					audioDuration = (int) (audioEndTimecode - pendingAudioPackets.getPacketTimecode());
					resync = false;

					// Audio uses the same tests as video, judged on its computed end timecode
					// instead of the video timecode.
					if (audioEndTimecode < 0 || audioDuration <= 0)
						resync = true;
					else if (audioDuration > chunkTimeoutMs)
						resync = true;
					else if (hasVideo && videoTimecode < 0)
						resync = true;
					else if (hasVideo && Math.abs(audioEndTimecode - videoTimecode) > maxTimecodeDrift)
						resync = true;

					if (resync)
					{
						int oldDuration = audioDuration;
						audioDuration = adjustTimecode(pendingAudioPackets, oldDuration);
						if (audioDuration != oldDuration && withinAdjustmentLimit())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).warn(String.format(FileChunk.getChars(9 * 47, ""), Base64.copyValueOf("", 59 * 33), getContextStr(), oldDuration, audioDuration));
						}
					}
				}

				// Process Data
				if (hasData)
				{
					dataholder = pendingDataPackets;
					// Data has no timing of its own: it reuses the video duration, or else the
					// audio duration, and stays -1 when neither track has packets.
					if (hasVideo)
						dataDuration = videoDuration;
					else if (hasAudio)
						dataDuration = audioDuration;
				}

				if (isRecording())
				{
					long chunkSize = super.dvrManager.storeChunks(videoDuration, videoholder, audioDuration, audioholder, dataDuration, dataholder);

					// A negative size from storeChunks is logged at info level with per-track
					// packet counts and durations; stored chunks are logged only until the log cap
					// is reached.
					if (chunkSize < 0)
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String.format(FileChunk.getChars(38 + 98, ""), FileChunk.getChars(307 / 67, ""), getContextStr(), //
							audioholder == null ? 0 : audioholder.getPacketCount(), videoholder == null ? 0 : videoholder.getPacketCount(), dataholder == null ? 0 : dataholder.getPacketCount(), audioDuration, videoDuration, dataDuration));
					else if (maxStoredChunkLogs == 0 || (storedChunkCount <= maxStoredChunkLogs))
					{
						storedChunkCount++;
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.logClass).info(String.format(Base64.copyValueOf("", 126 + 28), Base64.copyValueOf("", 50 - 1), getContextStr(), chunkSize, //
							audioholder == null ? 0 : audioholder.getPacketCount(), videoholder == null ? 0 : videoholder.getPacketCount(), dataholder == null ? 0 : dataholder.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}
				}
			}
			// The holders are cleared even when not recording or when there is no DVR manager, so
			// the next startChunk always begins a new chunk.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * A negative maxAdjustmentCount means there is no limit.
	 */
	private final boolean withinAdjustmentLimit()
	{
		return (maxAdjustmentCount < 0 || (adjustmentCount < maxAdjustmentCount));
	}

	/**
	 * Example: a duration of 2010 with packet durations summing to 2000 differs by 10, so 2010 is
	 * kept. A duration of -5 with the same total differs by 2005, so 2000 is returned.
	 */
	private final int adjustTimecode(DvrPacketHolder holder, int duration)
	{
		int holderDur = getTotalDuration(holder);
		// keep the given duration when it is close to the holders' total
		if (Math.abs(duration - holderDur) <= 50)
			holderDur = duration;

		return holderDur;
	}

	/**
	 * Adds the durations of the leaf holders, descending into groups at any depth; a group's own
	 * duration is not counted.
	 */
	private final int getTotalDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>) (List) holder.getHolders();
			for (DvrPacketHolder h : holders)
			{
				duration += getTotalDuration(h);
			}
		}
		else
			duration += holder.getDuration();
		return duration;
	}

	/**
	 * Routes a packet holder into the pending holder of the same type, so startChunk must already
	 * have created that holder. The first non-zero timecode seen sets the chunk start, and codec
	 * and codec info are filled only while they are still unset.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long packetVal = -1;

		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);
				// Timecode90 counts 90 units per millisecond. Example: 1000 ms with 90270 gives a
				// diff of -270. Rounding 90270/90 gives 1003, which is within 3 of 1000, so 1003
				// replaces the timecode. With 90450 the rounded value is 1005, 5 ms away, so the
				// override is dropped.
				long diff = packetTimecode * 90 - packetTimecode90;
				if (Math.abs(diff) > 90)
				{
					packetVal = Math.round(packetTimecode90 / 90.0);
					if (Math.abs(packetTimecode - packetVal) > 3)
						packetVal = -1;
					else
					{
						// override the timecode
						pendingAudioPackets.setPacketTimecode(packetVal);
						holder.setPacketTimecode(packetVal);
					}
				}
			}
			appendHolders(holder, pendingAudioPackets);

			// The corrected start is applied again after appending, in case adding holders changed
			// the pending start timecode.
			if (packetVal != -1)
				pendingAudioPackets.setPacketTimecode(packetVal);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			// Codec-config holders only update the video codec info and codec id; they are not
			// appended, so they add no packets or duration to the chunk.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);

				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());

			}
			else
			{
				appendHolders(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			// Data holders record only the first 90-unit timecode here; their millisecond start
			// comes from startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingDataPackets.setPacketTimecode90(packetTimecode90);
			appendHolders(holder, pendingDataPackets);
		}
	}

	/**
	 * Flattens a group one level by adding its children; a group whose child list is null adds
	 * nothing.
	 */
	private final void appendHolders(DvrPacketHolder holder, DvrPacketHolder pendingHolder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>) (List) holder.getHolders();
			if (holders != null)
			{
				for (DvrPacketHolder h : holders)
				{
					pendingHolder.addHolder(h);
				}
			}
		}
		else
			pendingHolder.addHolder(holder);
	}

	/**
	 * Codec info is attached only to a chunk that is open; otherwise the call just refreshes the
	 * activity time.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
	}

	private final long getPacketEndTimecode(long packetTC, DvrPacketHolder pendingPackets)
	{
		return pendingPackets.getPacketTimecode() + pendingPackets.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
