/*
 * Runs one live-stream transcoding session. init creates a native transcoder instance and, for
 * each enabled destination, encoder workers and encode sessions; it then creates decoder and
 * scaler workers when some destination needs that media. Incoming packets arrive through
 * handlePacket and handleOnMetadata, which initialize destinations on the first call, learn source
 * codecs and bitrates, and route audio and video to the decoders and data packets to the data
 * encoders. A sampled lag measure drives a behind filter that skips video frames, keeps key frames
 * only, or drops video or audio as the decoder queues fall behind. init must run before any other
 * call, and shutdown stops the sorter, the workers, the native instance and then the destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video levels of the behind filter, ordered from no dropping to no video; updateBehindFilter
	 * picks one by comparing the averaged lag with the matching threshold field, and 255 marks the
	 * fully-off level.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	/**
	 * Audio has only two levels: everything decoded, or off once the averaged lag reaches
	 * audioOffThreshold.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array returned by getEncoderCounts; a destination counts under audio, video
	 * or audio-video depending on which of its encoders report themselves in use.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Monitor for the source bitrate, codec, packet-counter, last-receive-time and active-timeout
	 * fields; getLock hands it out so other code can synchronize on the same object.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds shutdownWorkers waits for deactivated workers to stop before it gives up; a
	 * property read in init or setWaitForShutdownTimeout can change it.
	 */
	private int shutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Native instance handle; 0 means no instance exists, and shutdown only destroys a non-zero
	 * handle.
	 */
	private long nativeHandle = 0;
	private TranscoderStream stream = null;

	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;
	/**
	 * Per-destination workers keyed by destination name; init fills them, and the public accessors
	 * lock on each map itself.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * Stays true until the first packet or metadata call, which then initializes every destination
	 * against the incoming stream.
	 */
	private boolean metadataPending = true;
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * Time of the last behind-filter sample; -1 forces a sample on the first packet, and later
	 * samples need more than filterIntervalMs to pass, so at least 1001 ms apart by default.
	 */
	private long lastFilterTime = -1;
	private long filterIntervalMs = 1000;

	/**
	 * Ring buffer of the last five lag samples plus their running sum; sampleCount picks the slot
	 * and shows whether the window is full yet.
	 */
	private long delayWindow[] = new long[5];
	private long delaySum = 0;
	private long sampleCount = 0;

	private boolean behindFilterDisabled = false;

	/**
	 * Lag thresholds in milliseconds for each filter level; a value of zero or less turns that
	 * level's check off.
	 */
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500;
	private int videoSkip4Threshold = 3500;
	private int videoKeyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 12000;

	/**
	 * Settings for the cycling mode of updateBehindFilter, which steps through the thresholds
	 * every filterStepIntervalMs in place of measured lag.
	 */
	private int filterStepIntervalMs = 20000;
	private long stepStartTime = -1;
	private int stepIndex = 0;

	private boolean cyclingFilter = false;
	private boolean logFilterDetails = false;

	/**
	 * Measures source bitrates from packets until it finishes on its own or extractStreamInfo
	 * stops it.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Levels currently applied; updateBehindFilter pushes settings to the decoders and encoders
	 * only when a new level differs from these.
	 */
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
	private boolean packetTimingEnabled = true;

	/**
	 * Source bitrates and codec ids stay -1 until learned; the Known flags record that metadata,
	 * RTP or the calculator has set a bitrate, so later sources do not overwrite it.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;

	private boolean sourceVideoBitrateKnown = false;
	private boolean sourceAudioBitrateKnown = false;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * Cleared after the first unsupported-codec warning, so each media kind warns at most once per
	 * session.
	 */
	private boolean audioCodecCheckEnabled = true;
	private boolean videoCodecCheckEnabled = true;

	/**
	 * Extra context text for native log lines, keyed by context type followed by context index.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	/**
	 * Counters of media packets passed to decoders, and the wall-clock time of the last such
	 * packet, which isSessionActive compares against.
	 */
	private long audioPacketsProcessed = 0;
	private long videoPacketsProcessed = 0;
	private long lastPacketTimecode = -1;
	private long sessionActiveTimeout = 500;

	public TranscoderSession()
	{
	}

	/**
	 * Builds the session in a fixed order: tuning properties, native instance, sorter,
	 * per-destination workers and encode sessions, decoders, then encoder init. The encoders are
	 * initialized in a second pass so the decoders and scaler already exist when each encoder
	 * starts. A failure while creating the native instance is logged, and setup goes on with
	 * whatever handle was obtained.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		this.transcoder = transcoder;
		this.stream = stream;

		bitrateCalculator.init(transcoder, stream);

		WMSProperties props = transcoder.getProperties();
		// Each property call passes the field's current value as the default argument, so the
		// values declared on the fields apply unless the property is configured.
		this.behindFilterDisabled = props.getPropertyBoolean(Base64.copyValueOf("", 53 - -28), this.behindFilterDisabled);
		this.videoSkip1Threshold = props.getPropertyInt(FileChunk.getChars(503 / 72, ""), this.videoSkip1Threshold);
		this.videoSkip2Threshold = props.getPropertyInt(Base64.copyValueOf("", 59 - 2), this.videoSkip2Threshold);
		this.videoSkip4Threshold = props.getPropertyInt(Base64.copyValueOf("", 42 + 61), this.videoSkip4Threshold);
		this.videoKeyOnlyThreshold = props.getPropertyInt(FileChunk.getChars(78 + 11, ""), this.videoKeyOnlyThreshold);
		this.videoOffThreshold = props.getPropertyInt(Base64.copyValueOf("", -7 - -48), this.videoOffThreshold);
		this.audioOffThreshold = props.getPropertyInt(FileChunk.getChars(9 + 111, ""), this.audioOffThreshold);
		this.logFilterDetails = props.getPropertyBoolean(FileChunk.getChars(622 / 108, ""), this.logFilterDetails);
		this.shutdownTimeout = props.getPropertyInt(Base64.copyValueOf("", 59 * 19), this.shutdownTimeout);

		try
		{
			// Drains native log lines right away, so messages from instance creation are written
			// before the handle is checked.
			nativeHandle = nativeSession.createInstance();
			doNativeLogging();

			// A zero handle only produces a warning; the rest of init still runs.
			if (nativeHandle == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(45 * 51, ""));
			else
			{
		        String fkey = (String) MediaStreamBase.sinfo.get("");
		        if (RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()), fkey).indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 728 / 116)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
		    	{
		    		// The 8-byte challenge from the native session is mixed with 16 key bytes in
		    		// sixteen XOR steps. The starting offsets come from challenge bytes 3 and 5
		    		// and wrap modulo 8 and 16, so each challenge byte is changed twice before the
		    		// result is handed back.
		    		TranscoderLongByReference lbr = new TranscoderLongByReference();
		    		nativeSession.getLicenseChallenge(nativeHandle, lbr);
		    		byte[] licenseKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
		    		byte[] challengeKey = BufferUtils.longToByteArray(lbr.value);
		    		int ii, oi = challengeKey[3] & 0x00FF;
		    		int ti = challengeKey[5]& 0x00FF;

		    		for (ii=15;ii>=0;ii--)
		    			challengeKey[(oi+ii)%8] ^= licenseKey[(ti+ii)%16];

		    		nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(challengeKey));
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(118 - 45, "") + e.toString());
			e.printStackTrace();
		}


		// packetSorter stays null when sorting is off, and every later use checks for that.
		startPacketSorter();

		List<TranscoderStreamDestination> sdests = stream.getDestinations();

		int cntVideoDests = 0;
		int cntAudioDests = 0;
		int cntDataDests = 0;

		Iterator<TranscoderStreamDestination> it = sdests.iterator();

		TranscoderStreamDestination sdest = null;
		TranscoderStreamDestinationVideo sdestVideo = null;
		TranscoderStreamDestinationAudio sdestAudio = null;
		TranscoderStreamDestinationData sdestData = null;
		// Distinct fourcc codes requested by the enabled video destinations.
		Set<Integer> fccSet = new HashSet<Integer>();

		while (it.hasNext())
		{
			sdest = it.next();

			// Disabled destinations get no session destination, workers or encode sessions, and
			// the second pass below skips them too.
			if (!sdest.isEnable())
				continue;

			// Maps are keyed by destination name, so a later destination with a duplicate name
			// replaces the earlier entry in each map.
			TranscoderSessionDestination sd = new TranscoderSessionDestination(this, sdest);
			sessionDestinations.put(sdest.getName(), sd);
			transcoder.notifySessionDestinationCreate(sd);

			sdestVideo = sdest.getVideo();
			if (sdestVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoders.put(sdest.getName(), videoEncoderWorker);

				TranscoderSessionVideoEncode sve = sessionVideo.addEncodeSession(sdest.getName());
				// The encode session takes the worker's lock, so both sides synchronize on one
				// monitor.
				sve.setLock(videoEncoderWorker.getLock());

				fccSet.add(new Integer(sdestVideo.getFourcc()));

				cntVideoDests++;
				transcoder.notifySessionVideoEncodeCreate(sve);
			}
			sdestAudio = sdest.getAudio();

			if (sdestAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoders.put(sdest.getName(), audioEncoderWorker);

				TranscoderSessionAudioEncode sae = sessionAudio.addEncodeSession(sdest.getName());
				sae.setLock(audioEncoderWorker.getLock());

				cntAudioDests++;
				transcoder.notifySessionAudioEncodeCreate(sae);
			}

			sdestData = sdest.getData();
			if (sdestData != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoders.put(sdest.getName(), dataEncoderWorker);

				TranscoderSessionDataEncode sde = sessionData.addEncodeSession(sdest.getName());
				sde.setLock(dataEncoderWorker.getLock());

				cntDataDests++;
				transcoder.notifySessionDataEncodeCreate(sde);
			}

			// Every enabled destination gets a sort adder, whatever media it carries.
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			sortAdders.put(sdest.getName(), sortAdder);
		}


		// The source is told to use a fourcc only when all video destinations ask for the same
		// one; with none or with two distinct codes, the source fourcc is left as configured.
		if (fccSet.size() == 1)
		{
			int videoFourcc = -1;

			// The set holds exactly one element here, so the loop just reads it.
			for (Integer fcc : fccSet)
				videoFourcc = fcc.intValue();

			// One fourcc value is swapped for another before it is applied to the source.
			if (videoFourcc == 842094158)
				videoFourcc = 842094169;

			stream.getSource().getVideo().setFourcc(videoFourcc);
		}

		TranscoderStreamSource source = stream.getSource();
		TranscoderStreamSourceVideo svideo = source.getVideo();
		TranscoderStreamSourceAudio saudio = source.getAudio();
		// Hands buffer counts from the transcoder and true-encode and pass-through counts from the
		// stream to the shared video and audio sessions.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(stream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(stream.getCountOfPassThroughVideoEncodes());

		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());

		sessionAudio.setEncoderCount(stream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(stream.getCountOfPassThroughAudioEncodes());

		// Decoders exist only when some destination wants that media and the source declares it;
		// otherwise handlePacket finds null and routes those packets nowhere after feeding the
		// sorter.
		if (cntVideoDests > 0 && svideo != null)
		{
			videoDecoder = new TranscoderWorkerVideoDecoder();
			videoScaler = new TranscoderWorkerVideoScaler();

			videoDecoder.init(transcoder, svideo);
			videoScaler.init(transcoder, svideo);
		}

		if (cntAudioDests > 0 && saudio != null)
		{
			audioDecoder = new TranscoderWorkerAudioDecoder();

			audioDecoder.init(transcoder, saudio);
		}

		// Second pass: every encoder and sort adder created above is initialized now that the
		// decoders exist.
		for (TranscoderStreamDestination sd : sdests)
		{
			if (!sd.isEnable())
				continue;

			sdestVideo = sd.getVideo();
			if (sdestVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoders.get(sd.getName());
				// A missing worker is tolerated, and the encode-init notification is still sent.
				if (videoEncoderWorker != null)
					videoEncoderWorker.init(transcoder, sdestVideo);

				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(sd.getName()));
			}

			sdestAudio = sd.getAudio();

			if (sdestAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoders.get(sd.getName());

				if (audioEncoderWorker != null)
					audioEncoderWorker.init(transcoder, sdestAudio);

				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(sd.getName()));
			}

			sdestData = sd.getData();
			if (sdestData != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoders.get(sd.getName());
				if (dataEncoderWorker != null)
					dataEncoderWorker.init(transcoder, sdestData);

				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(sd.getName()));
			}

			TranscoderWorkerSortAdder sortAdder = sortAdders.get(sd.getName());
			if (sortAdder != null)
				sortAdder.init(transcoder, sd);
		}


		// Drains native log lines produced during worker setup.
		doNativeLogging();

		// Bitrates that the live stream's metadata or RTP tracks already provide are taken up at
		// once.
		IMediaStream liveStream = transcoder.getStream();
		if (liveStream != null)
			extractStreamInfo(liveStream);
	}


	/**
	 * Pulls every pending native log statement and writes it through the session logger.
	 * Statements with a non-negative context type get the transcoder context string plus any
	 * logContextMap entry; for example, type 1 and index 2 look up key 12, and the result replaces
	 * a placeholder token. Levels 1 to 5 map to debug, info, warn, error and fatal, and any other
	 * level is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, statements);

		// make sure we have something to log... if nothing, nothing was logged by native and we have nothing to do here.
		if (statements.size() > 0)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);

			// Walk through the statements and log them. The TranscoderLogStatement defines a log message and a log level.
			for (TranscoderLogStatement logStatement : statements)
			{
				// Context text used when the statement carries no context type.
				String contextKeys = FileChunk.getChars(340 / 56, "");

				if (logStatement.contextType >= 0)
				{
					contextKeys = transcoder.getContextStr();
					String logContext = null;

					String contextKey = logStatement.contextType + "" + logStatement.contextIndex;
					// addLogContextMap writes the map under this same monitor.
					synchronized(logContextMap)
					{
						logContext = logContextMap.get(contextKey);
					}

					if (logContext != null)
						contextKeys += "" + logContext;
				}

				// The statement is rewritten in place: a fixed prefix is added, and the
				// placeholder is replaced with the context text.
				logStatement.statement = FileChunk.getChars(1145 / 210, "") + logStatement.statement.replace(Base64.copyValueOf("", 83 + 33), contextKeys);

				switch(logStatement.level)
				{
					case 1:
						log.debug(logStatement.statement);
						break;
					case 2:
						log.info(logStatement.statement);
						break;
					case 3:
						log.warn(logStatement.statement);
						break;
					case 4:
						log.error(logStatement.statement);
						break;
					case 5:
						log.fatal(logStatement.statement);
						break;
				}
			}
		}
	}


	public Object getLock()
	{
		return lock;
	}


	/**
	 * Creates and starts the sorter thread only when the transcoder sorts packets. It is a daemon
	 * thread, so it does not keep the JVM running, and its name carries the application context
	 * and stream name.
	 */
	private final void startPacketSorter()
	{
		// start the sort thread
		if (transcoder.isSortPackets())
		{
			String streamName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(streamName);
			packetSorter.setName(FileChunk.getChars(55 * 45, "") + streamName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	/**
	 * Does nothing when sorting was off and no sorter exists.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}


	/**
	 * Runs once, from the first packet or metadata call while metadataPending is true.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination s : sessionDestinations.values())
			s.init(stream);
	}


	/**
	 * shutdown, reset and close each walk every session destination; resetStream and close wrap
	 * the calls in a catch, while shutdown calls shutdownDestinations last without one.
	 */
	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination s : sessionDestinations.values())
			s.shutdown();
	}


	private final void resetDestinations()
	{
		for (TranscoderSessionDestination s : sessionDestinations.values())
			s.reset();
	}


	private final void closeDestinations()
	{
		for (TranscoderSessionDestination s : sessionDestinations.values())
			s.close();
	}


	/**
	 * Metadata can be the first thing a session sees, so it also triggers the one-time destination
	 * init. metadataPending is cleared even if that init throws, so a failed init is not retried.
	 * The timecode then goes to the sorter as data, bitrate measuring sees the packet, and each
	 * active data encoder receives it as pass-through metadata.
	 */
	public void handleOnMetadata(IMediaStream inStream, AMFPacket inPacket, long inTimecode, boolean isRecording)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(inStream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 31 - -5) + e.toString());
			}
			metadataPending = false;
		}

		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(inTimecode);

		calculateBitrate(inStream, inPacket);

		encodeOnMetadataPacket(inStream, inPacket, inTimecode, isRecording);
	}

	/**
	 * Decides from the packet type and codec id whether the source codec can be handled: type 9
	 * reads a video codec, type 8 an audio codec, 18 and 15 are data and always accepted, and
	 * anything else is not. An empty packet never warns. handlePacket calls this only for its
	 * warning and does not use the result.
	 */
	private final boolean checkCodecSupport(AMFPacket inPacket)
	{
		boolean support = false;

		switch (inPacket.getType())
		{
			case 9:
				int codec = FLVUtils.getVideoCodec(inPacket);
				support = (codec == 7 || codec == 10 || codec == 11 || codec == 9);
				if (inPacket.getSize() > 0 && !support && videoCodecCheckEnabled)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 21 + 126) + transcoder.getAppInstance().getContextStr() + FileChunk.getChars(112 - 65, "") + FLVUtils.videoCodecToString(codec));
					videoCodecCheckEnabled	= false;
				}
				break;
			case 8:
				codec = FLVUtils.getAudioCodec(inPacket);
				support = codec == 10 || codec == 2 || codec == 11 || codec == 7 || codec == 8;
				if (inPacket.getSize() > 0 && !support && audioCodecCheckEnabled)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 597 / 101) + transcoder.getAppInstance().getContextStr() + Base64.copyValueOf("", 42 - -11) + FLVUtils.audioCodecToString(codec));
					audioCodecCheckEnabled = false;
				}
				break;
			case 18:
			case 15:
				support = true;
				break;
			default:
				support = false;
				break;
		}

		return support;
	}

	/**
	 * Seeds the source bitrates without waiting for the calculator. Metadata from the stream's
	 * provider is tried first, and RTP track bitrates fill in only what metadata did not. Each
	 * value is written under the lock and announced outside it. Once both are known, the
	 * calculator is stopped, so calculateBitrate no longer measures.
	 */
	public void extractStreamInfo(IMediaStream inStream)
	{
		boolean bAudioCalculated = false;
		boolean bVideoCalculated = false;

		// Metadata is requested at the later of the two stream timecodes, never below 0.
		long extractTime = Math.max(inStream.getAudioTC(), inStream.getVideoTC());
		if (extractTime < 0)
			extractTime = 0;

		IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metadata = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metadata, extractTime);
			if (metadata.size() > 0)
			{
				// Only the first returned packet is read.
				AMFPacket onMetadataPacket = metadata.get(0);
				OnMetadataBasic metaData = FLVUtils.getOnMetadataData(onMetadataPacket);
				if (metaData != null)
				{
					if (metaData.audiodatarate > 0 && !bAudioCalculated)
					{
						synchronized(lock)
						{
							// Scaled by 1024 and truncated, e.g. an audiodatarate of 96.3 gives
							// 98611.
							sourceAudioBitrate = (int)(metaData.audiodatarate*1024.0);
							sourceAudioBitrateKnown = true;
						}
						transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						bAudioCalculated = true;
					}

					if (metaData.videodatarate > 0 && !bVideoCalculated)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(metaData.videodatarate*1024.0);
							sourceVideoBitrateKnown = true;
						}
						transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						bVideoCalculated = true;
					}
				}
			}
		}

		RTPStream rtpStream = inStream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				// RTP rates count only when positive and when metadata has not already set this
				// bitrate.
				if (bitrate > 0 && !bVideoCalculated)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateKnown = true;
					}
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					bVideoCalculated = true;
				}
			}

			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !bAudioCalculated)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateKnown = true;
					}
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					bAudioCalculated = true;
				}
			}
		}

		if (sourceVideoBitrateKnown && sourceAudioBitrateKnown)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 * Feeds packets to the calculator while it is measuring. On the packet that ends measuring, a
	 * value is stored only for each bitrate not already set by extractStreamInfo. Notifications
	 * for the newly stored values go out after the lock is released.
	 */
	public void calculateBitrate(IMediaStream inStream, AMFPacket inPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(inStream, inPacket);
			if (!bitrateCalculator.isCalculating())
			{
				boolean audioCalculated = false;
				boolean videoCalculated = false;
				synchronized(lock)
				{
					if (!sourceVideoBitrateKnown)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateKnown = true;
						videoCalculated = true;
					}

					if (!sourceAudioBitrateKnown)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateKnown = true;
						audioCalculated = true;
					}
				}

				if (videoCalculated)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

				if (audioCalculated)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}



	/**
	 * Main entry for each source packet. The order matters: destinations are initialized once, the
	 * behind filter is sampled with the current wall-clock time, source codec ids are captured,
	 * bitrate measuring runs, and only then is the packet routed. Audio and video bump the
	 * processed counters and last-receive time only when their decoder exists. Any exception while
	 * routing is logged with the packet type and not rethrown.
	 */
	public void handlePacket(IMediaStream inStream, AMFPacket inPacket)
	{
		checkCodecSupport(inPacket);

		if (metadataPending)
		{
			try
			{
				initDestinations(inStream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-10 - 30, "") + e.toString());
			}
			metadataPending = false;
		}

		long cTime = System.currentTimeMillis();

		this.updateBehindFilter(cTime);

		int packetType = inPacket.getType();

    	// Codec ids are learned once. The published id is preferred, and the packet's own codec is
    	// used only when none is published and the packet is of that kind; a -1 result keeps the
    	// search going on later packets.
    	synchronized (lock)
    	{
			if (this.sourceAudioCodec == -1)
			{
				int codecID = inStream.getPublishAudioCodecId();
				if (codecID == -1 && packetType == 8)
					codecID = FLVUtils.getAudioCodec(inPacket);

				if (codecID != -1)
					this.sourceAudioCodec = codecID;
			}

			if (this.sourceVideoCodec == -1)
			{
				int codecID = inStream.getPublishVideoCodecId();
				if (codecID == -1 && packetType == 9)
					codecID = FLVUtils.getVideoCodec(inPacket);

				if (codecID != -1)
					this.sourceVideoCodec = codecID;
			}
		}


		calculateBitrate(inStream, inPacket);

		try
		{
		 	switch (packetType)
		 	{
	    		case 8:
	    			// The sorter sees every audio timecode, even when there is no audio decoder.
	    			if (packetSorter != null)
	    				packetSorter.addAudioSubmitTimecode(inPacket.getAbsTimecode());

	    			if (audioDecoder != null)
	    			{
	    				incMediaPacketsAudioProcessed();
	    				touchMediaPacketsReceived(cTime);

	    				audioDecoder.handlePacket(inStream, inPacket);
	    			}

	    			break;
	    		case 9:
	    			if (packetSorter != null)
	    				packetSorter.addVideoSubmitTimecode(inPacket.getAbsTimecode());

	    			if (videoDecoder != null)
	    			{
	    				incMediaPacketsVideoProcessed();
	    				touchMediaPacketsReceived(cTime);

	    				videoDecoder.handlePacket(inStream, inPacket);
	    			}
	    			break;
				case 18:
				case 15:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(inPacket.getAbsTimecode());

					// Data packets are routed whatever decoders exist and are not counted as
					// media.
					encodeDataPacket(inStream, inPacket);
					break;
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 117 + 67) + packetType + Base64.copyValueOf("", -55 - 2) + e.toString());
		}
	}


	/**
	 * Samples decoder lag at most once per filterIntervalMs. Lag is now minus the systime of the
	 * oldest packet waiting in the video or audio session queue, or 0 when both are empty. Five
	 * samples are averaged, the average picks the most severe level whose enabled threshold it
	 * meets, and settings are pushed only when the level changes.
	 */
	protected void updateBehindFilter(long time)
	{
		if (lastFilterTime < 0 || (time-lastFilterTime) > filterIntervalMs)
		{
			lastFilterTime = time;

			if (behindFilterDisabled)
				return;

			long oldestSysTime = Long.MAX_VALUE;

			TranscoderAMFPacketHolder videoPacketHolder = sessionVideo.peekPacket();
			if (videoPacketHolder != null && videoPacketHolder.systime < oldestSysTime)
				oldestSysTime = videoPacketHolder.systime;

			TranscoderAMFPacketHolder audioPacketHolder = sessionAudio.peekPacket();
			if (audioPacketHolder != null && audioPacketHolder.systime < oldestSysTime)
				oldestSysTime = audioPacketHolder.systime;

			long maxDelay = 0;
			// In cycling mode the measured lag is ignored. The step index advances every
			// filterStepIntervalMs, and steps 0 to 10 walk the thresholds up to audioOffThreshold
			// and back down; e.g. step 13 uses 13 % 11 = 2, which is videoSkip2Threshold.
			if (cyclingFilter)
			{
				if (stepStartTime < 0)
					stepStartTime = time;

				boolean stepChanged = false;

				if ( (time-stepStartTime) > filterStepIntervalMs)
				{
					stepStartTime = time;
					stepIndex++;
					stepChanged = true;
				}

				switch (stepIndex % 11)
				{
					case 0:
						maxDelay = 0;
						break;
					case 1:
						maxDelay = videoSkip1Threshold;
						break;
					case 2:
						maxDelay = videoSkip2Threshold;
						break;
					case 3:
						maxDelay = videoSkip4Threshold;
						break;
					case 4:
						maxDelay = videoKeyOnlyThreshold;
						break;
					case 5:
						maxDelay = videoOffThreshold;
						break;
					case 6:
						maxDelay = audioOffThreshold;
						break;
					case 7:
						maxDelay = videoKeyOnlyThreshold;
						break;
					case 8:
						maxDelay = videoSkip4Threshold;
						break;
					case 9:
						maxDelay = videoSkip2Threshold;
						break;
					case 10:
						maxDelay = videoSkip1Threshold;
						break;

				}

				if (stepChanged)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(1186 / 196, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(15 * 35, "") + maxDelay);
			}
			else if (oldestSysTime == Long.MAX_VALUE)
				maxDelay = 0;
			else
				maxDelay = time-oldestSysTime;

			long currentDelay = maxDelay;

			// Once five samples exist, the old value in the slot leaves the sum before the new one
			// enters. E.g. after samples 1000 to 5000, a sixth sample of 6000 lands in slot 0, and
			// the sum goes from 15000 to 15000 - 1000 + 6000 = 20000.
			int curWinPosition = (int)(sampleCount%delayWindow.length);
			if (sampleCount >= delayWindow.length)
				delaySum -= delayWindow[curWinPosition];

			delaySum += currentDelay;
			delayWindow[curWinPosition] = currentDelay;
			sampleCount++;

			// The first five samples only fill the window; decisions start with the sixth, about
			// six intervals after the first packet.
			if (sampleCount <= delayWindow.length)
				return;

			// Averaged lag, e.g. 20000 / 5 = 4000, which meets the default videoKeyOnlyThreshold
			// but not videoOffThreshold.
			maxDelay = delaySum/delayWindow.length;

			if (logFilterDetails)
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", -61 - 25) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(49 * 23, "") + currentDelay + Base64.copyValueOf("", 10 - -32) + maxDelay);

			// Thresholds are checked from most to least severe, so the first one met wins; e.g.
			// 2600 ms with the defaults passes over 6000, 4000 and 3500 and lands on SKIP2FRAME.
			int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;

			if (videoOffThreshold > 0 && maxDelay >= videoOffThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
			else if (videoKeyOnlyThreshold > 0 && maxDelay >= videoKeyOnlyThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
			else if (videoSkip4Threshold > 0 && maxDelay >= videoSkip4Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if (videoSkip2Threshold > 0 && maxDelay >= videoSkip2Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if (videoSkip1Threshold > 0 && maxDelay >= videoSkip1Threshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;

			if (newVideoFilterLevel != videoFilterLevel)
			{
				// The decoder filter value is 255 for the off level, 1 for key-only and 0
				// otherwise. The skip count goes to every video encode and is 0 whenever the
				// decoder filter handles the level.
				switch(newVideoFilterLevel)
				{
					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(255);
						setVideoSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						setVideoSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(0);
						break;
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(1);
						break;
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(2);
						break;
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(0);
						setVideoSkipFrames(4);
						break;
					default:
						break;
				}
				// ignore notification on first change (setup).
				if (getMediaPacketsVideoProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", 15 * 43) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(59 * 57, "") + getVideoFilterName(newVideoFilterLevel));

				videoFilterLevel = newVideoFilterLevel;
			}

			// Audio switches off only at audioOffThreshold, which by default is twice the
			// video-off lag; below it, all audio is decoded.
			int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;

			if (audioOffThreshold > 0 && maxDelay >= audioOffThreshold)
				newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;

			if (newAudioFilterLevel != audioFilterLevel)
			{
				switch(newAudioFilterLevel)
				{
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(255);
						break;
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(0);
						break;
					default:
						break;
				}
				// ignore notification on first change (setup).
				if (getMediaPacketsAudioProcessed() > 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(34 + 9, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(-57 - 7, "") + getAudioFilterName(newAudioFilterLevel));

				audioFilterLevel = newAudioFilterLevel;
			}
		}
	}


	/**
	 * Applies one skip count to every video encode session.
	 */
	private final void setVideoSkipFrames(int sfCount)
	{
		for (TranscoderSessionVideoEncode sve: sessionVideo.getEncodes())
			sve.setSkipFrameCount(sfCount);
	}

	/**
	 * Gives a display name for a video level, used only in the level-change log; an unknown level
	 * keeps the initial text.
	 */
	private final String getVideoFilterName(int filter)
	{
		String name = FileChunk.getChars(43 * 23, "");

		switch(filter)
		{
			case BEHINDFILTER_VIDEO_OFF:
				name = Base64.copyValueOf("", 655 / 136);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				name = FileChunk.getChars(21 * 63, "");
				break;
			case BEHINDFILTER_VIDEO_ALL:
				name = FileChunk.getChars(658 / 128, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				name = FileChunk.getChars(-56 - 55, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				name = Base64.copyValueOf("", 293 / 96);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				name = Base64.copyValueOf("", -56 - -19);
				break;
			default:
				break;
		}

		return name;
	}

	/**
	 * Audio counterpart of getVideoFilterName, with just the off and all levels.
	 */
	private final String getAudioFilterName(int filter)
	{
		String name = FileChunk.getChars(4 + 85, "");

		switch(filter)
		{
			case BEHINDFILTER_AUDIO_OFF:
				name = Base64.copyValueOf("", 13 + 68);
				break;
			case BEHINDFILTER_AUDIO_ALL:
				name = FileChunk.getChars(1222 / 187, "");
				break;
			default:
				break;
		}

		return name;
	}


	/**
	 * Only data encoders that report themselves active receive the metadata packet.
	 */
	protected void encodeOnMetadataPacket(IMediaStream inStream, AMFPacket inPacket, long inTimecode, boolean isRecording)
	{
		for (TranscoderWorkerDataEncoder d: dataEncoders.values())
			if (d.isActive())
				d.addPassThroughOnMetadataPacket(inPacket, inTimecode, isRecording);
	}


	/**
	 * Forwards a data packet to each active data encoder as pass-through.
	 */
	protected void encodeDataPacket(IMediaStream inStream, AMFPacket inPacket)
	{
		for (TranscoderWorkerDataEncoder d: dataEncoders.values())
			if (d.isActive())
				d.addPassThroughPacket(inPacket);
	}

	/**
	 * Deactivates the decoders, the scaler and every encoder, and collects the ones whose
	 * deactivate returns true. When blocking, it polls about every millisecond until each
	 * collected worker reports not running or shutdownTimeout ms pass. Sort adders are not
	 * deactivated here.
	 */
	public void shutdownWorkers(boolean blocking)
	{
		List<ITranscoderWorker> workersToWaitOn = new ArrayList<ITranscoderWorker>();

		// Shutdown the major workers
		if (videoDecoder != null && videoDecoder.deactivate())
			workersToWaitOn.add(videoDecoder);
		if (videoScaler != null && videoScaler.deactivate())
			workersToWaitOn.add(videoScaler);
		if (audioDecoder != null && audioDecoder.deactivate())
			workersToWaitOn.add(audioDecoder);

		// shutdown the encoder workers
		for (TranscoderWorkerVideoEncoder e : videoEncoders.values())
			if (e.deactivate())
				workersToWaitOn.add(e);

		for (TranscoderWorkerAudioEncoder e : audioEncoders.values())
			if (e.deactivate())
				workersToWaitOn.add(e);

		for (TranscoderWorkerDataEncoder e : dataEncoders.values())
			if (e.deactivate())
				workersToWaitOn.add(e);

		// wait if you need to
		if (blocking && workersToWaitOn.size() > 0)
		{
			long s = System.currentTimeMillis();
			long e = System.currentTimeMillis();
			while (true)
			{
				// Iterates a copy so stopped workers can be removed from the list without
				// disturbing the loop.
				List<ITranscoderWorker> offList = new ArrayList<ITranscoderWorker>();
				offList.addAll(workersToWaitOn);
				for (ITranscoderWorker o : offList)
					if (!o.isRunning())
						workersToWaitOn.remove(o);

				e = System.currentTimeMillis();

				if (((e-s) > shutdownTimeout) || workersToWaitOn.size() <= 0)
					break;

				try
				{
					Thread.currentThread().sleep(1);
				}
				catch (Exception ie)
				{
				}
			}

			// Warns when the elapsed time passed shutdownTimeout, even if the last poll found
			// every worker stopped.
			if (((e-s) > shutdownTimeout))
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(11 * 37, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.copyValueOf("", 10 - 31) + shutdownTimeout);
		}
	}


	/**
	 * Writes a stop entry, with code 200 and the stream name, for the source video and audio and
	 * for each destination track whose settings ask for stop logging.
	 */
	private final void logStoppedStreams()
	{
		TranscoderStreamSource ssource = stream.getSource();

		if (ssource.getVideo() != null && ssource.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.copyValueOf("", 43 - 17), "", 200, transcoder.getStreamName());

		if (ssource.getAudio() != null && ssource.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(168 / 44, ""), "", 200, transcoder.getStreamName());

		for (TranscoderStreamDestination sdest : stream.getDestinations())
		{
			if (sdest.getVideo() != null && sdest.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.copyValueOf("", 56 + 74) + sdest.getName() + FileChunk.getChars(-35 - 18, ""), null, Base64.copyValueOf("", -16 + 77), "", 200, transcoder.getStreamName());
			if (sdest.getAudio() != null && sdest.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(3 * 57, "") + sdest.getName() + FileChunk.getChars(106 - 58, ""), null, Base64.copyValueOf("", 593 / 90), "", 200, transcoder.getStreamName());
		}
	}


	/**
	 * Resets every destination; a failure is logged and not thrown, so the caller carries on.
	 */
	public void resetStream(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(18 - 59, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			// reset all of the destination streams
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 32 - 45) + e.toString());
		}
	}

	/**
	 * Closes every destination; as with reset, an exception is only logged.
	 */
	public void close(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(78 + 54, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			// close off all of the destination streams
			closeDestinations();
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(53 * 7, "") + e.toString());
		}
	}

	/**
	 * Tears down in order: stop logging, sorter, blocking worker shutdown, native instance, then
	 * destinations. The sorter, worker and native steps each have their own catch, so one failure
	 * does not skip the next.
	 */
	public void shutdown(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", 21 * 57) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		logStoppedStreams();

		try
		{
			// Ensure the packet sorter is stopped
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1523 / 239, "") + e.toString());
		}

		try
		{
			// shutdown all of the worker threads and wait for them to stop
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(59 * 7, "") + e.toString());
		}

		try
		{
			// Zeroed only after destroy returns, so getNativeObj and a repeated shutdown see no
			// handle.
			if (nativeHandle != 0)
				nativeSession.destroyInstance(nativeHandle);
			nativeHandle = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 485 / 149) + e.toString());
		}

		// shutdown all of the destination streams
		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}

	/**
	 * The encoder-map accessors lock the map itself, and the list and name getters return fresh
	 * copies that callers can iterate while the maps change.
	 */
	public void putVideoEncoderWorker(String destinationStreamName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoders)
		{
			videoEncoders.put(destinationStreamName, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationStreamName)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.get(destinationStreamName);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationStreamName)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.remove(destinationStreamName);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();

		synchronized(videoEncoders)
		{
			names.addAll(videoEncoders.keySet());
		}

		return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();

		synchronized(videoEncoders)
		{
			workers.addAll(videoEncoders.values());
		}

		return workers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationStreamName)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoders)
		{
			worker = dataEncoders.get(destinationStreamName);
		}

		return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationStreamName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdders)
		{
			worker = sortAdders.get(destinationStreamName);
		}

		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();

		synchronized(dataEncoders)
		{
			workers.addAll(dataEncoders.values());
		}

		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();

		synchronized(sortAdders)
		{
			workers.addAll(sortAdders.values());
		}

		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();

		synchronized(audioEncoders)
		{
			workers.addAll(audioEncoders.values());
		}

		return workers;
	}

	/**
	 * Removing a session destination leaves its workers in their own maps.
	 */
	public TranscoderSessionDestination getSessionDestination(String destinationStreamName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(destinationStreamName);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String destinationStreamName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(destinationStreamName);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();

		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}

		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> sessions = new ArrayList<TranscoderSessionDestination>();

		synchronized(sessionDestinations)
		{
			sessions.addAll(sessionDestinations.values());
		}

		return sessions;
	}

	/**
	 * Raw native handle: 0 when creation gave none and after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeHandle;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return shutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.shutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * Bitrate getters return -1 until a value is learned; the Available methods tell an unknown
	 * rate from a learned one.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateKnown;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateKnown;
		}
	}

	/**
	 * Codec ids are -1 until handlePacket learns them.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

    /**
     * Context stored here is appended to native log lines whose type and index, joined, equal this
     * key.
     */
    public void addLogContextMap(String key, String context)
    {
    	synchronized(logContextMap)
    	{
    		logContextMap.put(key, context);
    	}
    }

    public long getMediaPacketsAudioProcessed()
    {
    	synchronized(lock)
    	{
    		return audioPacketsProcessed;
    	}
    }

    /**
     * handlePacket calls this only when an audio decoder exists, so packets with no decoder are
     * not counted.
     */
    public long incMediaPacketsAudioProcessed()
    {
    	synchronized(lock)
    	{
    		audioPacketsProcessed++;
    		return audioPacketsProcessed;
    	}
    }

    public void setMediaPacketsAudioProcessed(long audioPacketsProcessed)
    {
    	synchronized(lock)
    	{
    		this.audioPacketsProcessed = audioPacketsProcessed;
    	}
    }

    public long getMediaPacketsVideoProcessed()
    {
    	synchronized(lock)
    	{
    		return videoPacketsProcessed;
    	}
    }

    public long incMediaPacketsVideoProcessed()
    {
    	synchronized(lock)
    	{
    		videoPacketsProcessed++;
    		return videoPacketsProcessed;
    	}
    }

    public void setMediaPacketsVideoProcessed(long videoPacketsProcessed)
    {
    	synchronized(lock)
    	{
    		this.videoPacketsProcessed = videoPacketsProcessed;
    	}
    }

    /**
     * Stores wall-clock milliseconds; handlePacket passes the same time it used for the behind
     * filter.
     */
    public void touchMediaPacketsReceived()
    {
    	touchMediaPacketsReceived(System.currentTimeMillis());
    }

    public void touchMediaPacketsReceived(long mts)
    {
    	synchronized(lock)
    	{
    		this.lastPacketTimecode = mts;
    	}
    }

    public long getMediaPacketsLastReceivedTimecode()
    {
    	synchronized(lock)
    	{
    		return lastPacketTimecode;
    	}
    }

    public void setMediaPacketsLastReceivedTimecode(long lastPacketTimecode)
    {
    	synchronized(lock)
    	{
    		this.lastPacketTimecode = lastPacketTimecode;
    	}
    }

    /**
     * Active means a decoder-bound packet arrived within sessionActiveTimeout of the given time.
     * E.g. with the last packet at 10000 and a timeout of 500, asking at 10400 gives true and at
     * 10600 gives false. With no packet yet, the result is false, and the argument must use the
     * same clock as touchMediaPacketsReceived.
     */
    public boolean isSessionActive(long timecode)
    {
    	synchronized(lock)
    	{
	    	if (this.lastPacketTimecode < 0)
	    		return false;

	    	return (timecode-this.lastPacketTimecode) <= sessionActiveTimeout;
    	}
    }


	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}


	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		int destCount = 0;

		synchronized(sessionDestinations)
		{
			destCount = sessionDestinations.size();
		}

		return destCount;
	}

	/**
	 * Counts destinations by which encoders are in use: both adds to AUDIOVIDEO, audio only to
	 * AUDIO, video only to VIDEO, and neither adds nothing. The names are copied first, so no lock
	 * is held while the encoders are queried. E.g. three destinations with audio and video, audio
	 * only, and idle give {1, 0, 1}.
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[3];

		List<String> destinationNames = new ArrayList<String>();

		synchronized(sessionDestinations)
		{
			destinationNames.addAll(sessionDestinations.keySet());
		}

		for (String destinationStreamName : destinationNames)
		{
			ITranscoderWorker audioEncoderWorker = null;
			ITranscoderWorker videoEncoderWorker = null;

			synchronized(sessionDestinations)
			{
				audioEncoderWorker = audioEncoders.get(destinationStreamName);
				videoEncoderWorker = videoEncoders.get(destinationStreamName);
			}

			boolean audioUsed = false;

			if (audioEncoderWorker != null)
				audioUsed = audioEncoderWorker.isEncoderInUse();

			boolean videoUsed = false;
			if (videoEncoderWorker != null)
				videoUsed = videoEncoderWorker.isEncoderInUse();

			if (audioUsed && videoUsed)
				counts[TranscoderSession.TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioUsed)
				counts[TranscoderSession.TRANSCODERCOUNT_AUDIO]++;
			else if (videoUsed)
				counts[TranscoderSession.TRANSCODERCOUNT_VIDEO]++;
		}

		return counts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return transcoder;
	}
}
