/*
 * Turns an H.264/AAC/MP3 MP4-style file into segment index items and then into packetized chunks
 * for segmented HTTP streaming. indexFile reads track metadata from the moov atom, fills the
 * index's codec info and bitrates, and cuts the timeline into items at video keyframes, or into
 * fixed time slices when there are no keyframes. fillChunk later takes one item, moves the shared
 * cursor to its first sample, reads audio, video and data samples as FLV-style packets with 90 kHz
 * timecodes, and hands them to a lazily created chunker. Both methods hold the base class lock
 * because they share the cursor and file stream, and settings reach the chunker only if indexFile
 * ran before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader for one media file that serves both indexing and chunk filling; timing state such as the
 * AAC and MP3 timescale bases persists across fillChunk calls on the same instance.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Subtracted from chunkTargetDuration to get the keyframe gap that closes an index item, so
	 * with the defaults a keyframe at least 9500 ms after the item start ends it.
	 */
	private int										chunkMinDuration				= 500;								// ms
	/**
	 * Target item length in milliseconds; in the keyframe-less path it is the exact slice length,
	 * except for the final shorter slice.
	 */
	private int										chunkTargetDuration				= 10 * 1000;						// ms
	/**
	 * How close, in milliseconds, a keyframe must be to the requested play start to be used as the
	 * first item's start; otherwise the preceding keyframe is used.
	 */
	private int										playStartTolerance				= chunkMinDuration;					// ms

	/**
	 * Only forwarded to the chunker when it is created.
	 */
	private int										audioGroupCount					= 3;

	private LiveStreamPacketizerCupertinoChunker	chunker							= null;

	/**
	 * Cleared after the first loadSettings call, even when there is no application context, so
	 * settings are read at most once per reader.
	 */
	private boolean									settingsPending					= true;

	/**
	 * Each flag lets a codec configuration be decoded once, on the first sample description seen,
	 * not on every chunk.
	 */
	private boolean									avccConfigPending				= true;
	private boolean									aacConfigPending				= true;

	private boolean									forceH264BaselineProfile		= false;

	private boolean									debugTimecodes					= false;

	/**
	 * Stay -1 until the AAC configuration has been decoded in the keyframe path; while
	 * aacSampleRate is not positive, no AAC timecode smoothing is done.
	 */
	private int										aacSampleRate					= -1;
	private int										aacSamplesPerFrame				= -1;

	private boolean									debugMp3Timecodes				= false;
	private int										mp3SampleRate					= -1;
	private int										mp3SamplesPerFrame				= -1;
	private int										mp3ObjectType					= -1;

	private byte[]									mp3HeaderBytes					= null;
	private MP3HeaderData							mp3HeaderData					= null;

	/**
	 * Running position of the AAC stream in sample units at aacTimescaleRate; kept between chunks
	 * so consecutive frames can be placed exactly on the 90 kHz clock.
	 */
	private long									aacTimescaleRate				= -1;
	private long									aacTimescaleBase				= -1;

	/**
	 * Same running state as the AAC pair, used by adjustAudioTimecodes for MP3 packets.
	 */
	private long									mp3TimescaleRate				= -1;
	private long									mp3TimescaleBase				= -1;

	private boolean									enableDataEvents				= true;
	private boolean									onChunkStartResetCounter		= false;

	/**
	 * When true, fillChunk queues media reads through an optimizer with this buffer size instead
	 * of doing one seek and read per sample.
	 */
	private boolean									optimizeRandomReads				= false;
	private int										randomReadBufferSize			= 48 * 1024;

	/**
	 * Makes both indexFile and fillChunk use stream mode 1 in the keyframe-less path and is
	 * forwarded to the chunker.
	 */
	private boolean									packetizeAllStreamsAsTS			= false;

	public MediaReaderH264Cupertino()
	{
		super();
	}

	@Override
	public void open(String appName, String streamName)
	{
		// The cursor type has to be set before the base class opens the file, since opening builds
		// the cursor.
		setCursorType(0);
		super.open(appName, streamName);
	}

	/**
	 * Reads tuning values from the application context; each value starts from the current field,
	 * is overridden by the context properties, and then by the application instance's HTTP
	 * streamer properties, so the latter win when both define a key.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex idx)
	{
		if (settingsPending)
		{
			IHTTPStreamerApplicationContext appCtx = idx.getApplicationContext();
			if (appCtx != null)
			{
				// Data-event and counter-reset flags exist only on the streaming-specific context
				// type; with any other context they keep their defaults.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer) appCtx;
					enableDataEvents = cupertinoStreamerApplicationContext.isEnableDataEvents();
					onChunkStartResetCounter = cupertinoStreamerApplicationContext.isOnChunkStartResetCounter();
				}

				WMSProperties props = appCtx.getProperties();
				WMSProperties appProps = (appCtx.getAppInstance()).getHTTPStreamerProperties();

				// Several settings are looked up under two different keys; the later lookup wins
				// whenever its key is present.
				chunkMinDuration = props.getPropertyInt(Base64.copyValueOf("", -2 - 18), chunkMinDuration);
				chunkMinDuration = appProps.getPropertyInt(Base64.copyValueOf("", 13 + 34), chunkMinDuration);

				chunkMinDuration = props.getPropertyInt(FileChunk.getChars(-66 - -64, ""), chunkMinDuration);
				chunkMinDuration = appProps.getPropertyInt(Base64.copyValueOf("", 37 * 45), chunkMinDuration);

				playStartTolerance = props.getPropertyInt(FileChunk.getChars(354/66, ""), playStartTolerance);
				playStartTolerance = appProps.getPropertyInt(FileChunk.getChars(88+12, ""), playStartTolerance);

				chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(319/67, ""), chunkTargetDuration);
				chunkTargetDuration = appProps.getPropertyInt(FileChunk.getChars(115-69, ""), chunkTargetDuration);

				chunkTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 1298 / 225), chunkTargetDuration);
				chunkTargetDuration = appProps.getPropertyInt(FileChunk.getChars(5+122, ""), chunkTargetDuration);

				audioGroupCount = props.getPropertyInt(FileChunk.getChars(12-(-54), ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.copyValueOf("", 370 / 119), audioGroupCount);

				audioGroupCount = props.getPropertyInt(Base64.copyValueOf("", -7-(-39)), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.copyValueOf("", 38-(-5)), audioGroupCount);

				// The baseline-profile flag is read under four keys, two per property set, with
				// the usual later-wins order.
				forceH264BaselineProfile = props.getPropertyBoolean(Base64.copyValueOf("", 49+45), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.getChars(47 * 53, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(FileChunk.getChars(77+21, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.copyValueOf("", 321 / 52), forceH264BaselineProfile);

				debugTimecodes = props.getPropertyBoolean(FileChunk.getChars(23-34, ""), debugTimecodes);
				debugTimecodes = appProps.getPropertyBoolean(FileChunk.getChars(15-8, ""), debugTimecodes);

				debugMp3Timecodes = props.getPropertyBoolean(Base64.copyValueOf("", -11 - 37), debugMp3Timecodes);
				debugMp3Timecodes = appProps.getPropertyBoolean(Base64.copyValueOf("", 27 * 39), debugMp3Timecodes);

				optimizeRandomReads = props.getPropertyBoolean(FileChunk.getChars(13-(-13), ""), optimizeRandomReads);
				optimizeRandomReads = appProps.getPropertyBoolean(FileChunk.getChars(-15-(-9), ""), optimizeRandomReads);
				optimizeRandomReads = props.getPropertyBoolean(FileChunk.getChars(1172 / 210, ""), optimizeRandomReads);
				optimizeRandomReads = appProps.getPropertyBoolean(FileChunk.getChars(695 / 193, ""), optimizeRandomReads);

				randomReadBufferSize = props.getPropertyInt(Base64.copyValueOf("", 112 / 35), randomReadBufferSize);
				randomReadBufferSize = appProps.getPropertyInt(FileChunk.getChars(22+21, ""), randomReadBufferSize);

				// This setting is read only from the context properties, not from the application
				// instance.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.getChars(62 + 29, ""), packetizeAllStreamsAsTS);
			}
			settingsPending = false;
		}
	}

	/**
	 * Fills the index with codec info, bitrates, duration and a list of items for this file, and
	 * records file size and duration on the session. Items from keyframes carry a start video
	 * sample and a last video sample of either a keyframe sample, -2 (stop by time) or -1 (run to
	 * file end); keyframe-less items use -1 for both. Any exception is logged and ends indexing,
	 * leaving the items added so far.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex idx)
	{
		// Settings must be loaded before the chunk durations and tolerance below are used.
		loadSettings(idx);

		// Holds the shared reader lock because the cursor is queried throughout.
		synchronized (lock)
		{
			try
			{
				idx.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();

				double audioDuration = 0;
				double videoDuration = 0;

				QTAtomtrak atrk = moov.getAudioTrack(trackIndexAudio);
				if (atrk != null)
				{
					// Duration in seconds is the media duration divided by the track timescale;
					// bitrate is total track bytes times 8 over that, e.g. 1,250,000 bytes over 10
					// s gives 1,000,000 bits per second.
					double durSecs = 0L;
					long timeBase = atrk.getMdiaAtom().getTimescale();
					durSecs = (double) (atrk.getMdiaAtom().getDuration()) / timeBase;
					long track_size = cursor.audioGetTotalTrackSize();
					if (durSecs >= 0)
					{
						audioDuration = durSecs;
						idx.setAudioBitrate((int) Math.round(((track_size * 8L) / durSecs)));
					}

					// Remembered so fillChunk knows whether to collect samples for decryption.
					isPlayReadyEncryptedAudio = atrk.isPlayReadySampleInfo();

					QTAtomstbl stbl = (atrk == null) ? null : atrk.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio info = idx.getCodecInfoAudio();
						info.setCodecId(audioCodec);
						info.setAudioChannels(stbl.getAudioChannels());
						info.setAudioSampleFrequency((int) (atrk.getMdiaAtom().getTimescale()));

						// Defaults for when no decodable AAC configuration is found; for AAC they
						// are replaced by values decoded from the ES descriptor.
						info.setAudioSamplesPerFrame(1024); // default 1024 samples per frame

						// Codec 2 is handled as MP3 throughout; any other codec gets the AAC
						// object type until the decoded configuration says otherwise.
						if (audioCodec == 2)
							info.setAudioObjectType(34); // MPEG-1 Layer 3
						else
							info.setAudioObjectType(2); // AAC LC

						ESDSData esDSDS = stbl.getESDSData();
						if (esDSDS != null)
						{
							byte[] specData = esDSDS.getSpecData();
							if (specData != null)
							{
								info.setCodecConfig(specData);
								// Only for codec 10 is the descriptor decoded as an AAC
								// configuration; for other codecs the raw bytes are still stored
								// as codec config.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);
									if (aacFrame != null)
									{
										info.setAudioObjectType(aacFrame.getProfileObjectType());
										info.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										info.setAudioChannels(aacFrame.getChannels());
										info.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}

						// Both branches log the same fields; they differ only in the message
						// chosen by whether the stream has at most two channels and at most 48
						// kHz.
						if (info.getAudioChannels() <= 2 && info.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(27*17, "") + stream.getContextStr() + FileChunk.getChars(29*57, "") + info.toCodecsStr() + Base64.copyValueOf("", 56 + 8) + FLVUtils.audioCodecToString(info.getCodecId()) + FileChunk.getChars(-41 + 77, "") + info.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -65-(-17)) + stream.getContextStr() + Base64.copyValueOf("", 230 / 42) + info.toCodecsStr() + FileChunk.getChars(608 / 202, "") + FLVUtils.audioCodecToString(info.getCodecId()) + Base64.copyValueOf("", -4-(-16)) + info.toString());
						}
					}

				}

				// The video track is handled like the audio track, reusing atrk; video codec info
				// is filled only when an AVC configuration is present.
				atrk = moov.getVideoTrack(trackIndexVideo);
				if (atrk != null)
				{
					double durSecs = 0L;
					long timeBase = atrk.getMdiaAtom().getTimescale();
					durSecs = (double) (atrk.getMdiaAtom().getDuration()) / timeBase;
					long track_size = cursor.videoGetTotalTrackSize();
					if (durSecs >= 0)
					{
						videoDuration = durSecs;
						idx.setVideoBitrate((int) Math.round(((track_size * 8L) / durSecs)));
					}

					isPlayReadyEncryptedVideo = atrk.isPlayReadySampleInfo();

					QTAtomstbl stbl = (atrk == null) ? null : atrk.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo info = idx.getCodecInfoVideo();
							// 7 is the FLV codec id for AVC.
							info.setCodecId(7);
							info.setVideoLevel(avcc.getAvcLevel());
							info.setVideoProfile(avcc.getAvcProfile());
							info.setVideoWidth(stbl.getFrameWidth());
							info.setVideoHeight(stbl.getFrameHeight());
							info.setDisplayWidth(stbl.getDisplayWidth());
							info.setDisplayHeight(stbl.getDisplayHeight());
							info.setFrameRate(stbl.getFrameRate());

							byte[] confBytes = avcc.getAvccBytes();
							if (confBytes != null)
							{
								info.setCodecConfig(confBytes);
							}

							// The log message differs for baseline profile at level 3.0 or below
							// versus anything else.
							if (info.getVideoProfile() == 66 /* baseline */&& info.getVideoLevel() <= 30 /* 3.0 */)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 45-(-31)) + stream.getContextStr() + FileChunk.getChars(43 - 8, "") + info.toCodecsStr() + Base64.copyValueOf("", -57-(-12)) + info.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-3-(-12), "") + stream.getContextStr() + Base64.copyValueOf("", 112 - 92) + info.toCodecsStr() + FileChunk.getChars(136 / 43, "") + info.toString());
							}
						}
					}
				}

				// The index duration is the longer track in seconds, while item timecodes below
				// are in milliseconds.
				idx.setDuration(Math.max(audioDuration, videoDuration));

				// A positive playStart and playDuration limit indexing to a window of the file, in
				// milliseconds.
				long playStart = idx.getPlayStart();
				long playDuration = idx.getPlayDuration();

				int keyframeCount = cursor.getVideoKeyFrameCount();
				if (keyframeCount > 0)
				{
					// startTime and startSample track the first keyframe of the item being built;
					// prevKF values remember the last keyframe before playStart for snapping.
					boolean addLastIndex = true;
					long startTime = 0L;
					long startSample = 0L;
					int cnt = 0;
					long prevKFTime = 0L;
					long prevKFSample = 0L;
					boolean pastPlayStart = false;

					for (int ii = 0; ii < keyframeCount; ii++)
					{
						long kfSample = cursor.getVideoKeyFrameSample(ii);
						if (kfSample >= 0)
						{
							long kfTimecode = cursor.videoSampleToTimecode(kfSample);
							long kfTime = cursor.videoTimecodeToTimeMillis(kfTimecode);

							// Keyframes before playStart are skipped, recording only the latest
							// one. Example with playStart 5000 and tolerance 500: keyframes at
							// 4000 and 8000 start the first item at 4000, since 8000 is 3000 ms
							// off; a keyframe at 5200 would be used itself.
							if (!pastPlayStart && playStart > 0)
							{
								if (kfTime < playStart)
								{
									prevKFTime = kfTime;
									prevKFSample = kfSample;
									continue;
								}
								else
								{
									if (Math.abs(kfTime - playStart) < playStartTolerance)
									{
										startTime = kfTime;
										startSample = kfSample;
									}
									else
									{
										startTime = prevKFTime;
										startSample = prevKFSample;
									}
									pastPlayStart = true;
								}
							}

							// Once a keyframe reaches the end of the play window, one final item
							// covers up to that end, capped at the file duration, and -2 tells
							// fillChunk to stop by time; no trailing item is added.
							if (playDuration > 0 && kfTime >= (playStart + playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++cnt);
								indexItem.setStartTimecode(startTime);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(startSample);
								indexItem.setLastVideoSample(-2);
								idx.addIndexItem(indexItem);
								addLastIndex = false;
								break;
							}
							else if ((kfTime - startTime) >= (chunkTargetDuration - chunkMinDuration))
							{
								// A keyframe at least chunkTargetDuration minus chunkMinDuration
								// after the item start closes it. With defaults and keyframes at
								// 0, 4000, 8000 and 12000, the first item spans 0 to 12000 and
								// ends at keyframe sample 12000, which also starts the next item.
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++cnt);
								indexItem.setStartTimecode(startTime);
								indexItem.setStopTimecode(kfTime);
								indexItem.setStartVideoSample(startSample);
								indexItem.setLastVideoSample(kfSample);
								idx.addIndexItem(indexItem);
								startTime = kfTime;
								startSample = kfSample;
							}
						}
					}

					// The remaining keyframes after the last cut form the final item, which runs
					// to the file duration or the window end, with -1 telling fillChunk to read
					// until the cursor ends.
					if (addLastIndex && keyframeCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++cnt);
						indexItem.setStartTimecode(startTime);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startSample);
						indexItem.setLastVideoSample(-1);
						idx.addIndexItem(indexItem);
					}
				}
				else
				{
					// Without keyframes the stream mode is 3, or 2 for codec 2, and
					// packetizeAllStreamsAsTS forces 1.
					int streamMode = 3;
					if (audioCodec == 2)
						streamMode = 2;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					idx.setStreamMode(streamMode);

					long startTime = 0L;
					if (playStart > 0)
						startTime = playStart;

					// Stop time is the file duration, or the window end if earlier.
					int cnt = 0;
					long stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart + playDuration);

					// Cuts fixed slices from the start time; e.g. duration 25000 with a 10000
					// target gives 0–10000, 10000–20000 and 20000–25000, the last being shortened
					// to fit.
					while (true)
					{
						long timeChunk = chunkTargetDuration;
						if ((startTime + timeChunk) > stopTimecode)
							timeChunk = stopTimecode - startTime;

						// Guards against a start at or past the stop time, which would otherwise
						// add an empty or negative item.
						if (timeChunk <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++cnt);
						indexItem.setStartTimecode(startTime);
						indexItem.setStopTimecode(startTime + timeChunk);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						idx.addIndexItem(indexItem);

						startTime += timeChunk;

						if (startTime >= stopTimecode)
							break;
					}
				}

				// File length and duration in seconds are stored on the session under the stream
				// name, overwriting any earlier entry for that name.
				IHTTPStreamerSession session = idx.getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(idx.getStreamName(), length, (double) (duration / 1000.0));
					session.putFileInfo(idx.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.copyValueOf("", 37 * 53) + e.toString());
			}
		}
	}

	/**
	 * Creates the chunker on first use with the settings current at that moment; later setting
	 * changes do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(33 * 25, "") + appInstance.getContextStr() + "" + mediaName + FileChunk.getChars(-36 - 41, ""));
		}
		return chunker;
	}

	private final void touchSession(IHTTPStreamerSession session)
	{
		// mark the session as active
		if (session != null)
			session.touch(System.currentTimeMillis());
	}

	/**
	 * Builds the packets of one index item and passes them to the chunker. With a start video
	 * sample and not cacheOnly, it reads interleaved audio, video and data samples from that
	 * keyframe until the item's stop condition; otherwise it reads audio and data only, by time,
	 * and video is left out. Packet arrays carry FLV tag body headers ahead of the media bytes.
	 * Exceptions are logged and printed, and then the chunker is not called.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer cupertinoStreamerApplicationContext, IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean cacheOnly, ID3Frames id3Frames, ID3Frames id3FramesData, ICupertinoEncryptor encryptor)
	{
		IRandomAccessReadOptimizer rawo = null;
		// The optimizer is created per call, outside the lock, and is flushed before the packets
		// are used.
		if (optimizeRandomReads)
		{
			rawo = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			rawo.setBufferSize(randomReadBufferSize);
			rawo.setContextStr(Base64.copyValueOf("", 21 * 49) + stream.getContextStr());
		}

		List<HTTPCryptoHolder> cryptoHolders = null;

		// A list of sample views is collected only when a track was flagged as encrypted during
		// indexing.
		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
			cryptoHolders = new ArrayList<HTTPCryptoHolder>();

		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession session = idx.getHttpStreamerSession();
				HTTPStreamerCupertinoIndexItemH264 h264IndexItem = (HTTPStreamerCupertinoIndexItemH264) item;
				long startTimecode = item.getStartTimecode();
				long stopTimecode = item.getStopTimecode();
				long startVideoSample = h264IndexItem.getStartVideoSample();
				long lastVideoSample = h264IndexItem.getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				// cacheOnly or an item without a start video sample sends control to the
				// audio-only path further down.
				if (!cacheOnly && startVideoSample >= 0)
				{
					// The cursor is repositioned only when it is not already at the item's start
					// keyframe, so consecutive items are read sequentially without recomputing
					// positions.
					if (cursor.getVideoSample() != startVideoSample)
					{
						long timecode = cursor.videoSampleToTimecode(startVideoSample);
						long startVideoTimeMillis = cursor.videoTimecodeToTimeMillis(timecode);

						timecode = cursor.audioTimeMillisToTimecode(startVideoTimeMillis);
						long startAudioSample = cursor.audioTimecodeToSample(timecode);

						// The data sample is found by time, then moved forward at most 10 samples
						// to the first one at or after the video start; if the track runs out, -1
						// marks no data sample.
						timecode = cursor.dataTimeMillisToTimecode(startVideoTimeMillis);
						long startDataSample = cursor.dataTimecodeToSample(timecode);
						if (startDataSample >= 0)
						{
							for (int i = 0; i < 10; i++)
							{
								timecode = cursor.dataSampleToTimecode(startDataSample);
								long dataTime = cursor.dataTimecodeToTimeMillis(timecode);
								if (dataTime >= startVideoTimeMillis)
									break;
								if (!cursor.getDataSampleValid(startDataSample + 1))
								{
									startDataSample = -1;
									break;
								}
								startDataSample++;
							}
						}

						touchSession(session);

						// skip the audio sample that starts at or before the video start
						timecode = cursor.audioSampleToTimecode(startAudioSample);
						if (cursor.audioTimecodeToTimeMillis(timecode) <= startVideoTimeMillis && cursor.getAudioSampleValid(startAudioSample + 1))
						{
							startAudioSample++;
							cursor.audioSampleToTimecode(startAudioSample);
						}

						// reset the stream pos
						H264StreamPosition pos = new H264StreamPosition(startAudioSample, startVideoSample, startDataSample);
						// Audio, video and data positions move together; the end flags are cleared
						// so reading can resume after a previous item reached the end.
						setStreamPosition(pos);
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

					cursor.getAudioSample();

					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
					long lastAudioSD = -1;
					long lastVideoSD = -1;

					// The audio track timescale is compared with the decoded AAC or MP3 sample
					// rate to decide whether timecodes need smoothing.
					long timeBase = cursor.getAudioTimescale();

					// Set once an MP3 audio packet is read, which makes the MP3 timecode
					// adjustment run after the loop.
					boolean isComprehensive = false;

					while (true)
					{
						int curType = cursor.getCurrentType();
						long time = cursor.getTimeMillis();
						// Every packet carries a 90 kHz timecode alongside its millisecond time;
						// the audio smoothing below may replace it.
						long time_90kHz = cursor.getTimeScaled(90000);
						long curSample = cursor.getSample();
						long curSD = cursor.getSampleDesc();

						AMFPacket amfPacket = null;

						touchSession(session);

						int headerSize = 1;

						int ctts_ms = 0;

						switch (curType)
						{
							default:
								break;

							case 8: // audio
								// A new sample description means new codec config, so a
								// sequence-header packet is emitted before the sample, including
								// at the start of every chunk, since lastAudioSD starts at -1.
								if (lastAudioSD != curSD)
								{
									byte[] asc = getAudioCodecConfig(curSD);
									if (asc != null)
									{
										// Audio header layout: byte 0 is 0xAF and byte 1 stays 0
										// to mark a sequence header, followed by the configuration
										// from offset 2.
										amfPacket = new AMFPacket(8, 0, asc.length + 2);
										amfPacket.setAbsTimecode(time);
										packets.add(new CupertinoPacketHolder(amfPacket, time_90kHz));

										byte[] packetdata = amfPacket.getData();
										packetdata[0] = (byte) 0xAF; // AAC sequence header

										System.arraycopy(asc, 0, packetdata, 2, asc.length);

										// The first decoded configuration fixes the AAC sample
										// rate and frame size used for smoothing for the rest of
										// this reader's life.
										if (aacConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(asc, 0);
											if (aacFrame != null)
											{
												aacSampleRate = aacFrame.getSampleRate();
												aacSamplesPerFrame = aacFrame.getSampleCount();
											}

											aacConfigPending = false;
										}
									}
									lastAudioSD = curSD;
								}

								// When the AAC rate differs from the track timescale, the next
								// frame's time is predicted by adding one frame of samples.
								// Example at 44100 Hz with 1024 samples and base 44100: t2 is
								// 45124, t1 is 1023 ms; if the cursor says 1023, the 90 kHz
								// timecode becomes 92090 from the sample count rather than from
								// rounded milliseconds.
								if (aacSampleRate > 0 && timeBase != aacSampleRate)
								{
									if (aacTimescaleRate != -1 && aacTimescaleRate == aacSampleRate)
									{
										long t2 = (aacTimescaleBase + aacSamplesPerFrame);
										long t1 = Math.round((t2 * 1000.0) / aacTimescaleRate);
										long f = Math.abs(t1 - time);
										if (debugTimecodes)
											System.out.println(Base64.copyValueOf("", 119 - 24) + f + Base64.copyValueOf("", 19 * 59) + t1 + "" + (time) + "" + aacTimescaleRate);

										// Within 1 ms the predicted position is accepted and the
										// base advances by one frame; a larger gap resynchronizes
										// the base from the cursor time and leaves that packet's
										// 90 kHz timecode unchanged.
										if (f <= 1)
										{
											time_90kHz = Math.round((double) (t2 * 90000L) / aacTimescaleRate);
											aacTimescaleBase = t2;
										}
										else
										{
											aacTimescaleBase = Math.round((time * aacTimescaleRate) / 1000.0);
											if (debugTimecodes)
											{
												System.out.println(FileChunk.getChars(288/86, "") + aacTimescaleBase);
											}
										}
									}
									else
									{
										// The first frame after the rate is known only sets the
										// base; its timecode is not altered.
										aacTimescaleRate = aacSampleRate;
										aacTimescaleBase = Math.round((time * aacTimescaleRate) / 1000.0);
									}

								}

								// AAC packets carry a second header byte for the packet type;
								// other audio codecs use only byte 0.
								if (audioCodec == 10)
								{
									headerSize++; // for the AAC header flags
								}
								break;

							case 9: // video
								if (lastVideoSD != curSD)
								{
									byte[] avcc = getVideoCodecConfig(curSD);
									if (avcc != null)
									{
										// Video header layout: byte 0 is 0x17, byte 1 stays 0 for
										// a sequence header, bytes 2 to 4 stay zero, and the
										// configuration starts at offset 5.
										amfPacket = new AMFPacket(9, 0, avcc.length + 5);
										amfPacket.setAbsTimecode(time);
										packets.add(new CupertinoPacketHolder(amfPacket, time_90kHz));

										byte[] packetdata = amfPacket.getData();
										packetdata[0] = 0x17; // AVC keyframe, sequence header
										System.arraycopy(avcc, 0, packetdata, 5, avcc.length);

										// A failed decode is swallowed so playback continues, and
										// the flag is cleared either way so it is tried once.
										if (avccConfigPending)
										{
											try
											{
												H264Utils.decodeAVCC(amfPacket.getData(), 5);
											}
											catch (Exception e)
											{
												// an undecodable configuration is ignored
											}
											avccConfigPending = false;
										}
									}
									lastVideoSD = curSD;
								}
								// Video samples always get a five-byte header: frame byte, packet
								// type, and the composition offset.
								headerSize += 4; // AVC packet type and 24-bit composition time offset

								ctts_ms = cursor.getCTTSMillis();
								break;
						}

						long filePos = cursor.getFileLoc();
						int dataLen = (int) cursor.getSize();
						// Zero-length samples produce no packet but the cursor still advances.
						if (dataLen > 0)
						{
							boolean pktOK = false;

							// Data samples are read whole and converted by the data handler; when
							// it returns null the raw bytes are kept.
							if (curType == 18 || curType == 15) // data
							{
								byte[] data = new byte[dataLen];

								// The file stream is shared, so seek and read are paired under its
								// lock; a short read leaves pktOK false and drops the packet.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(filePos);
									pktOK = (dataLen == videoFileStream.read(data, 0, dataLen));
								}

								if (pktOK)
								{
									QTAtomtrak dtrk = container.getMoovAtom().getDataTrack(trackIndexData);
									byte[] newData = dataDataToAMFHandler.dataDataToAMF(dtrk, data, 0, data.length);
									data = newData != null ? newData : data;

									amfPacket = new AMFPacket(curType, 0, data.length);
									amfPacket.setAbsTimecode(time);
									amfPacket.setDataBuffer(data);
									pktOK = true;
								}
							}
							else
							{
								amfPacket = new AMFPacket(curType, 0, dataLen + headerSize);
								amfPacket.setAbsTimecode(time);
								byte[] array = amfPacket.getData();
								// Byte 0 comes from the base class for the cursor's current
								// sample; the media bytes then go after headerSize.
								array[0] = getFirstByte(cursor);

								if (headerSize > 1)
									array[1] = 1; // raw AAC frame / AVC NALU
								if (headerSize > 2)
								{
									// Composition offset written big-endian in three bytes; e.g.
									// 66 ms gives 0x00, 0x00, 0x42.
									array[2] = (byte) ((ctts_ms >> 16) & 0xFF); // Time offset is 24 bits
									array[3] = (byte) ((ctts_ms >> 8) & 0xFF);
									array[4] = (byte) (ctts_ms & 0xFF);
								}

								// With the optimizer, the read is only queued with the target
								// array and offset, and the packet is counted as good immediately.
								if (rawo != null)
								{
									rawo.addRequest(filePos, dataLen, array, headerSize);
									pktOK = true;
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos);
										pktOK = (dataLen == videoFileStream.read(array, headerSize, dataLen));
									}
								}
							}

							if (pktOK)
							{
								// Codec 2 audio means MP3 packets are present and their timecodes
								// need adjusting.
								if (curType == 8 && audioCodec == 2)
									isComprehensive = true;

								CupertinoPacketHolder pktHolder = new CupertinoPacketHolder(amfPacket, time_90kHz);
								pktHolder.setSample(curSample);
								packets.add(pktHolder);

								// Crypto entries point into the packet array past the header, so
								// decryption works on the media bytes only.
								if (cryptoHolders != null && (curType == 8 || curType == 9))
								{
									byte[] data = amfPacket.getData();
									cryptoHolders.add(new HTTPCryptoHolder(curSample, curType, data, headerSize, data.length - headerSize));
								}
							}
						}

						// The stop checks run on the next sample after moving, so the sample just
						// read is always part of this chunk.
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						long videoSample = cursor.getVideoSample();
						int curCurType = cursor.getCurrentType();
						// -2 stops on the first sample later than the stop time; a sample exactly
						// at the stop time is still read. A non-negative last sample stops when
						// the next video sample reaches it, leaving that keyframe for the next
						// item. -1 reads until the cursor ends.
						if (lastVideoSample == -2)
						{
							long sampleTime = cursor.getTimeMillis();
							if (sampleTime > stopTimecode)
								break;
						}
						else if (lastVideoSample >= 0)
						{
							if (curCurType == 9)
							{
								if (videoSample >= lastVideoSample)
								{
									break;
								}
							}
						}
					}

					// Queued reads must be completed before decryption and chunking touch the
					// packet bytes.
					if (rawo != null)
						rawo.flushReads();

					if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
						decryptPlayReady(cryptoHolders);

					// Runs only when MP3 audio was read, rewriting the 90 kHz timecodes of those
					// packets.
					if (isComprehensive)
					{
						adjustAudioTimecodes(packets, timeBase);
					}

					// The item, packets and codecs go to the chunker, which builds the chunk
					// content.
					chunker.fillChunk(
							cupertinoStreamerApplicationContext,
							idx, item, cacheOnly,
							chunk, packets,
							videoCodec,
							audioCodec,
							id3Frames, id3FramesData,
							encryptor);
				}
				else
				{
					// Same stream-mode choice as the keyframe-less path of indexFile.
					int streamMode = 3;
					if (audioCodec == 2)
						streamMode = 2;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					chunk.setStreamMode(streamMode);

					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

					// A cursor at the end is rewound to the start of every track before the time
					// check.
					if (cursor.isAtEnd())
					{
						cursor.setDataSample(0);
						cursor.setAudioSample(0);
						cursor.setVideoSample(0);
					}

					long cursorTime = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long cursorTime_90kHz = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
					// The cursor is reused if it is within the first half target duration of the
					// item; otherwise audio is seeked by time. Example with target 10000 and start
					// 20000: a cursor at 24000 is kept, one at 25000 or 19000 is moved.
					if (cursorTime < startTimecode || cursorTime >= startTimecode + (chunkTargetDuration / 2))
					{
						long timecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long startAudioSample = cursor.audioTimecodeToSample(timecode);
						cursor.setAudioSample(startAudioSample);
					}

					touchSession(session);

					// Starting at -1 makes the first audio sample of each chunk emit a
					// sequence-header packet.
					long lastAudioSD = -1;

					while (true)
					{
						int curType = cursor.getCurrentType();

						long time = cursor.getTimeMillis();
						long time_90kHz = cursor.getTimeScaled(90000);
						long curSample = cursor.getSample();
						long curSD = cursor.getSampleDesc();

						// Only audio and data samples become packets here; video and unknown types
						// are skipped but still advance the cursor.
						boolean writeSample = true;

						AMFPacket amfPacket = null;

						touchSession(session);

						int headerSize = 1;

						int ctts_ms = 0;

						switch (curType)
						{
							default:
								writeSample = false;
								break;

							case 9: // video
								writeSample = false;
								break;

							case 8: // audio
								if (lastAudioSD != curSD)
								{
									byte[] asc = getAudioCodecConfig(curSD);
									if (asc != null)
									{
										amfPacket = new AMFPacket(8, 0, asc.length + 2);
										amfPacket.setAbsTimecode(time);
										packets.add(new CupertinoPacketHolder(amfPacket, time_90kHz));

										byte[] packetdata = amfPacket.getData();
										packetdata[0] = (byte) 0xAF; // AAC sequence header

										System.arraycopy(asc, 0, packetdata, 2, asc.length);

										// In this path the decoded AAC config is only logged, by
										// channel count and sample rate; the smoothing fields are
										// not set.
										if (aacConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(asc, 0);
											if (aacFrame != null)
											{
												if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-42-(-48), "") + stream.getContextStr() + FileChunk.getChars(233/57, "") + aacFrame.toString());
												}
												else
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-35-2, "") + stream.getContextStr() + Base64.copyValueOf("", -62-(-63)) + aacFrame.toString());
												}
											}

											aacConfigPending = false;
										}

									}
									lastAudioSD = curSD;
								}

								if (audioCodec == 10)
								{
									headerSize++; // for the AAC header flags
								}
								break;

							case 18: // data
							case 15:
								// The data sample holding the file's metadata is left out of
								// chunks.
								if (onMetadataSample >= 0 && curSample == onMetadataSample)
									writeSample = false;
						}

						// Packet building matches the keyframe path, with only the AAC header byte
						// ever added.
						if (writeSample)
						{

							long filePos2 = cursor.getFileLoc();
							int dataLen = (int) cursor.getSize();
							if (dataLen > 0)
							{
								boolean pktOK = false;

								if (curType == 18 || curType == 15)
								{
									byte[] data = new byte[dataLen];

									synchronized (videoFileStream)
									{
										videoFileStream.seek(filePos2);
										pktOK = (dataLen == videoFileStream.read(data, 0, dataLen));
									}

									if (pktOK)
									{
										QTAtomtrak dtrk = container.getMoovAtom().getDataTrack(trackIndexData);
										byte[] newData = dataDataToAMFHandler.dataDataToAMF(dtrk, data, 0, data.length);
										data = newData != null ? newData : data;

										amfPacket = new AMFPacket(curType, 0, data.length);
										amfPacket.setAbsTimecode(time);
										amfPacket.setDataBuffer(data);
										pktOK = true;
									}
								}
								else
								{
									amfPacket = new AMFPacket(curType, 0, dataLen + headerSize);
									amfPacket.setAbsTimecode(time);
									byte[] array = amfPacket.getData();
									array[0] = getFirstByte(cursor);

									if (headerSize > 1)
										array[1] = 1; // raw AAC frame
									if (headerSize > 2)
									{
										array[2] = (byte) ((ctts_ms >> 16) & 0xFF); // Time offset is 24 bits
										array[3] = (byte) ((ctts_ms >> 8) & 0xFF);
										array[4] = (byte) (ctts_ms & 0xFF);
									}

									if (rawo != null)
									{
										rawo.addRequest(filePos2, dataLen, array, headerSize);
										pktOK = true;
									}
									else
									{
										synchronized (videoFileStream)
										{
											videoFileStream.seek(filePos2);
											pktOK = (dataLen == videoFileStream.read(array, headerSize, dataLen));
										}
									}
								}

								if (pktOK)
								{
									CupertinoPacketHolder pktHolder = new CupertinoPacketHolder(amfPacket, time_90kHz);
									pktHolder.setSample(curSample);
									packets.add(pktHolder);

									if (cryptoHolders != null && (curType == 8 || curType == 9))
									{
										byte[] data = amfPacket.getData();
										cryptoHolders.add(new HTTPCryptoHolder(curSample, curType, data, headerSize, data.length - headerSize));
									}
								}
							}
						}

						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;

						// The loop ends at the first sample at or after the item's stop time,
						// which belongs to the next item.
						if (cursor.getTimeMillis() >= stopTimecode)
							break;
					}

					if (rawo != null)
						rawo.flushReads();

					// Only the audio flag triggers decryption here, since no video samples are
					// collected in this path.
					if (isPlayReadyEncryptedAudio)
						decryptPlayReady(cryptoHolders);

					// -1 is passed as the video codec because this chunk holds no video.
					chunker.fillChunk(
							cupertinoStreamerApplicationContext,
							idx, item, cacheOnly,
							chunk, packets,
							-1, audioCodec,
							id3Frames, id3FramesData,
							encryptor);
				}
			}
			catch (Exception e)
			{
				// Errors are logged with their stack trace; the chunk is left as far as it was
				// filled.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(41 * 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	// re-derive the 90kHz timecodes of MP3 packets from the MP3 frame sample rate
	private final void adjustAudioTimecodes(List<CupertinoPacketHolder> packets, long timeBase)
	{
		// Walks all packets and, for MP3 audio, recomputes 90 kHz timecodes from the frame sample
		// rate using the same one-frame prediction as the AAC path; other packets are untouched.
		for (CupertinoPacketHolder pktHolder : packets)
		{
			AMFPacket amfPacket = pktHolder.getPacket();
			if (amfPacket.getType() == 8 && FLVUtils.getAudioCodec(amfPacket) == 2)
			{
				// Packets shorter than 5 bytes cannot hold the tag byte plus a four-byte frame
				// header.
				if (amfPacket.getSize() < 5)
					continue;

				// The MP3 header is parsed once per reader, from the first packet whose header
				// syncs; packets before that keep their timecodes.
				if (mp3SampleRate < 0)
				{
					if (mp3HeaderBytes == null)
					{
						mp3HeaderBytes = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}

					// The frame header follows the single FLV audio tag byte, hence offset 1.
					System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

					// A zero result means no frame sync was found, and the next packet is tried.
					int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

						mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
					}
				}

				long timecode = pktHolder.getTimecode();
				long timecodePlus90kHz = pktHolder.getTimecode90();

				// Prediction as in the AAC path. Example at 44100 Hz with 1152 samples per frame
				// and base 44100: t2 is 45252, t1 is 1026 ms; a packet at 1026 ms gets 92351 at 90
				// kHz.
				if (mp3SampleRate > 0 && timeBase != mp3SampleRate)
				{
					if (mp3TimescaleRate != -1 && mp3TimescaleRate == mp3SampleRate)
					{
						long t2 = (mp3TimescaleBase + mp3SamplesPerFrame);
						long t1 = Math.round((t2 * 1000.0) / mp3TimescaleRate);
						long f = Math.abs(t1 - timecode);
						if (debugMp3Timecodes)
							System.out.println(FileChunk.getChars(229/48, "") + f + Base64.copyValueOf("", 43-(-24)) + t1 + "" + (timecode) + "" + mp3TimescaleRate + "" + timeBase);

						// A prediction within 1 ms is accepted and the base advances; otherwise
						// the base resynchronizes from the packet's millisecond timecode.
						if (f <= 1)
						{
							timecodePlus90kHz = Math.round((double) (t2 * 90000L) / mp3TimescaleRate);
							mp3TimescaleBase = t2;
						}
						else
						{
							mp3TimescaleBase = Math.round((timecode * mp3TimescaleRate) / 1000.0);
							if (debugMp3Timecodes)
							{
								System.out.println(FileChunk.getChars(93+1, "") + mp3TimescaleBase);
							}
						}
					}
					else
					{
						// The first packet at a new rate only establishes the base.
						mp3TimescaleRate = mp3SampleRate;
						mp3TimescaleBase = Math.round((timecode * mp3TimescaleRate) / 1000.0);
					}
				}

				// Written back on every MP3 packet, unchanged unless the prediction was accepted.
				pktHolder.setTimecode90(timecodePlus90kHz);
			}
		}
	}

	/**
	 * Returns the current field, which the first loadSettings call may have replaced from the
	 * context.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
