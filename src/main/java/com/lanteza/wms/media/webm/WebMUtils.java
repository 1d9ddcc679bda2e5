/*
 * Converts between stream codec info and WebM/Matroska track header bytes. getWebMHeader builds a
 * whole header: an EBML header, an open Segment, Info and Tracks with at most one audio and one
 * video entry. Its AMFPacket overload first turns codec config packets into codec info objects
 * through the webmTrackTo… methods. Those methods run WebMReaderParser.parseTracks over the packet
 * bytes with a local listener that fills the info object. The …ToWebMTrack methods go the other
 * way, writing a single TrackEntry. Every method catches exceptions and logs them at info level.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{

	/**
	 * Either packet may be null, which leaves that codec info null and drops its track from the
	 * header. Audio packets are parsed from byte 2 and video packets from byte 5.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioCodecConfig, int audioTrackNum, AMFPacket videoCodecConfig, int videoTrackNum)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;
		if (audioCodecConfig != null)
			audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioCodecConfig);
		if (videoCodecConfig != null)
			videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoCodecConfig);
		return getWebMHeader(stream, audioCodecInfo, audioTrackNum, videoCodecInfo, videoTrackNum);
	}
	
	
	/**
	 * A track is written only if the stream's published codec id matches as well. Audio needs id 9
	 * with positive channels and sample rate. Video needs id 8 with positive width and height.
	 * These are the ids the parse methods below stamp on their info objects. Returns null if
	 * building the header throws.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioTrackNum, MediaCodecInfoVideo videoCodecInfo, int videoTrackNum)
	{
		byte[] webMHeader = null;

		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int videoDisplayWidth = 0;
		int videoDisplayHeight = 0;
		double videoFrameRate = 0.0;
		int videoAudioChannels = 0;
		int videoAudioSampleRate = 0;
		// Sample bits is fixed at 16, so the bits check in the audio condition always passes. This
		// method never writes the bit depth.
		int videoAudioSampleBits = 16;
		byte[] trackAACDecoderConfig = null;
		
		if (audioCodecInfo != null)
		{
			videoAudioChannels = audioCodecInfo.getAudioChannels();
			videoAudioSampleRate = audioCodecInfo.getAudioSampleFrequency();
			trackAACDecoderConfig = audioCodecInfo.getCodecConfig();
		}
		
		if (videoCodecInfo != null)
		{
			videoDisplayWidth = videoCodecInfo.getDisplayWidth();
			videoDisplayHeight = videoCodecInfo.getDisplayHeight();
			videoFrameRate = videoCodecInfo.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream webmHeaderStream = new WebMWriterOutputStream(8192);

			// Each pushGroupStart is closed by popGroupStart on the item it returned, in nesting
			// order. That nests the elements as EBML header, then Info and Tracks, then
			// TrackEntry, then Audio or Video.
			WebMWriterGroupItem ebmlGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.EBML_ID_HEADER);
			WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.EBML_ID_DOCTYPE, FileChunk.getChars(121 - 78, ""));
			WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);
			WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);
			WebMWriterUtils.popGroupStart(webmHeaderStream, ebmlGroupItem);

			// The Segment is opened with a fixed maximum size through writeGroupStart and is never
			// popped. It therefore stays open for whatever bytes are appended after this header.
			WebMWriterUtils.writeGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_SEGMENT, WebMConstants.MAXEBMLGROUPSIZE);

			WebMWriterGroupItem infoGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_INFO);
			// SegmentUID is a 16-byte value from generateUUID(16), so each header built gets its
			// own.
			WebMWriterUtils.writeBytes(webmHeaderStream, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
			// A TimecodeScale of 1,000,000 ns makes one timecode unit one millisecond.
			WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);
			WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_MUXINGAPP, FileChunk.getChars(802 / 181, ""));
			WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_WRITINGAPP, Base64.copyValueOf("", 19 * 27));
			// DateUTC is the current wall-clock time from Date, in milliseconds since 1970.
			WebMWriterUtils.writeUnsignedLong(webmHeaderStream, WebMConstants.MATROSKA_ID_DATEUTC, new Date().getTime());
			// The duration is a fixed 1e11 timecode units, which at 1 ms each is about 3.17 years.
			WebMWriterUtils.writeDouble(webmHeaderStream, WebMConstants.MATROSKA_ID_DURATION, 100000000000.0);
			WebMWriterUtils.popGroupStart(webmHeaderStream, infoGroupItem);

			WebMWriterGroupItem trackGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKS);

			if (audioCodecId == 9 && videoAudioChannels > 0 && videoAudioSampleRate > 0 && videoAudioSampleBits > 0)
			{
				WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackNum);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);
				WebMWriterUtils.writeBytes(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audioGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKAUDIO);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, videoAudioChannels);
				WebMWriterUtils.writeDouble(webmHeaderStream, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, videoAudioSampleRate);
				WebMWriterUtils.popGroupStart(webmHeaderStream, audioGroupItem);

				WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 25 * 15));

				if (trackAACDecoderConfig != null)
				{
					WebMWriterUtils.writeBytes(webmHeaderStream, WebMConstants.MATROSKA_ID_CODECPRIVATE, trackAACDecoderConfig);
				}
				WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.copyValueOf("", 785 / 166));
				WebMWriterUtils.popGroupStart(webmHeaderStream, trackEntryGroupItem);
			}

			if (videoCodecId == 8 && videoDisplayWidth > 0 && videoDisplayHeight > 0)
			{
				WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackNum);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);
				WebMWriterUtils.writeBytes(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
				if (videoFrameRate > 0)
				{
					// The default duration is nanoseconds per frame, 1e12 / (fps × 1000). At 30
					// fps that gives 1e12 / 30000 = 33,333,333. At 29.97 it gives 1e12 / 29970 =
					// 33,366,700.
					WebMWriterUtils.writeUnsignedLong(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000L / (long) (videoFrameRate * 1000));
				}

				WebMWriterGroupItem videoGroupItem = WebMWriterUtils.pushGroupStart(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKVIDEO);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoDisplayHeight);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(webmHeaderStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoDisplayHeight);
				WebMWriterUtils.popGroupStart(webmHeaderStream, videoGroupItem);
				WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_CODECID, FileChunk.getChars(31 * 3, ""));
				WebMWriterUtils.writeString(webmHeaderStream, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.getChars(1102 / 200, ""));
				WebMWriterUtils.popGroupStart(webmHeaderStream, trackEntryGroupItem);
			}

			WebMWriterUtils.popGroupStart(webmHeaderStream, trackGroupItem);
			
			webMHeader = webmHeaderStream.getBuffer(true);
		}
		catch (Exception e)
		{
			// On any exception only the stream context is logged and webMHeader stays null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(FileChunk.getChars(36 + 75, "") + stream.getContextStr() + "");
		}
		
		return webMHeader;
	}
	
	/**
	 * A packet of 5 bytes or fewer yields null instead of a parsed object.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket webmAMFPacket)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		int startPos = 5;
		byte[] data = webmAMFPacket.getData();
		if (data.length > startPos)
			videoCodecInfo = webmTrackToVideoCodecConfig(data, startPos, data.length - startPos);
		return videoCodecInfo;
	}

	/**
	 * A packet of 2 bytes or fewer yields null.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket webmAMFPacket)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		int startPos = 2;
		byte[] data = webmAMFPacket.getData();
		if (data.length > startPos)
			audioCodecInfo = webmTrackToAudioCodecConfig(data, startPos, data.length - startPos);
		return audioCodecInfo;
	}

	/**
	 * The codec id is stamped before parsing, so the object comes back with it even if parsing
	 * throws. Fields the parser never reports keep their defaults. The buffer window is
	 * [inBuff_start, inBuff_start + inBuff_length).
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buffer, int inBuff_start, int inBuff_length)
	{
		final MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		videoCodecInfo.setCodecId(8);
		try
		{
			WebMRandomAccessReaderBuffer inputBuffer = new WebMRandomAccessReaderBuffer(buffer, inBuff_start, inBuff_start + inBuff_length);
			WebMReaderContext webmTracksContext = new WebMReaderContext();

			class WebMVideoContext extends WebMReaderParserNotifyBase
			{

				MediaCodecInfoVideo videoCodecInf = null;

				public WebMVideoContext(MediaCodecInfoVideo vi)
				{
					videoCodecInf = vi;
				}

				@Override
				public void onTrackVideo(long trackNumber, long trackUid, long videoWidth, long videoHeight, long[] colorSpace, double frameRate, boolean videoFrameRateFixed)
				{
					videoCodecInf.setVideoWidth((int) videoWidth);
					videoCodecInf.setVideoHeight((int) videoHeight);
					videoCodecInf.setDisplayWidth((int) videoWidth);
					videoCodecInf.setDisplayHeight((int) videoHeight);
					if (frameRate > 0)
						videoCodecInf.setFrameRate(frameRate);
				}

				@Override
				public void onTrack(long trackNumber, long trackUid, byte[] matroskaHeader, long trackDuration, String codecId, String trackName, byte[] codecPrivate)
				{
					// The rate is derived from the track's default duration only when no positive
					// rate is set yet. A positive rate from onTrackVideo therefore wins whichever
					// callback the parser calls first.
					if (videoCodecInf.getFrameRate() <= 0 && trackDuration > 0)
					{
						// This reverses the header's calculation. 33,366,700 ns gives 1e12 /
						// 33,366,700 = 29970 by integer division, then /1000 = 29.97. 33,333,333
						// gives 30.0.
						double frameRate = (1000000000000L / trackDuration) / 1000.0;
						videoCodecInf.setFrameRate(frameRate);
					}
				}

			}
			;

			webmTracksContext.setParserListener(new WebMVideoContext(videoCodecInfo));
			WebMReaderParser.parseTracks(inputBuffer, webmTracksContext, inBuff_length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(59 * 31, "") + e.toString());
		}

		return videoCodecInfo;
	}
	
	/**
	 * The audio codec id is stamped before parsing. The listener stores a non-null codec private
	 * payload as the codec config, and stores sample frequency (truncated to int) and channel
	 * count only when they are positive. Zeros from the parser therefore leave the defaults in
	 * place.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] buffer, int inBuff_start, int inBuff_length)
	{
		final MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		audioCodecInfo.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer inputBuffer = new WebMRandomAccessReaderBuffer(buffer, inBuff_start, inBuff_start + inBuff_length);
			WebMReaderContext webmTracksContext = new WebMReaderContext();

			class WebMVideoContext extends WebMReaderParserNotifyBase
			{

				MediaCodecInfoAudio audioCodecInf = null;

				public WebMVideoContext(MediaCodecInfoAudio ai)
				{
					audioCodecInf = ai;
				}

				@Override
				public void onTrack(long number, long uid, byte[] content, long defaultDuration, String codecId, String name, byte[] payload)
				{
					if (payload != null)
						audioCodecInf.setCodecConfig(payload);
				}

				@Override
				public void onTrackAudio(double sampleFrequency, double outputSampleFrequency, long channels, long bitDepth)
				{
					if (sampleFrequency > 0)
						audioCodecInf.setAudioSampleFrequency((int) sampleFrequency);
					if (channels > 0)
						audioCodecInf.setAudioChannels((int) channels);
				}

			}
			;

			webmTracksContext.setParserListener(new WebMVideoContext(audioCodecInfo));
			WebMReaderParser.parseTracks(inputBuffer, webmTracksContext, inBuff_length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(799 / 125, "") + e.toString());
		}

		return audioCodecInfo;
	}
	
	/**
	 * Writes a single video TrackEntry. When outputStreamSize is positive, the stream position is
	 * set to it before anything is written. Unlike getWebMHeader, a positive frame rate is written
	 * both as the default duration and as a FrameRate element inside the Video group.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int videoTrackNum, int outputStreamSize)
	{
		int videoDisplayWidth = videoCodecInfo.getDisplayWidth();
		int videoDisplayHeight = videoCodecInfo.getDisplayHeight();
		double videoFrameRate = videoCodecInfo.getFrameRate();

		WebMWriterOutputStream rtmpMetaStream = new WebMWriterOutputStream(200);
		if (outputStreamSize > 0)
			rtmpMetaStream.setPosition(outputStreamSize);
		try
		{
			WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackNum);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);
			WebMWriterUtils.writeBytes(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			if (videoFrameRate > 0)
			{
				// Same nanoseconds-per-frame value as in getWebMHeader, narrowed to int. At 30
				// fps, 33,333,333 fits easily.
				WebMWriterUtils.writeUnsignedLong(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int) (1000000000000L / (long) (videoFrameRate * 1000)));
			}

			WebMWriterGroupItem videoGroupItem = WebMWriterUtils.pushGroupStart(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKVIDEO);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoDisplayHeight);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoDisplayHeight);
			if (videoFrameRate > 0)
				WebMWriterUtils.writeDouble(rtmpMetaStream, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, videoFrameRate);
			WebMWriterUtils.popGroupStart(rtmpMetaStream, videoGroupItem);

			WebMWriterUtils.writeString(rtmpMetaStream, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 29 + 39));
			WebMWriterUtils.writeString(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.copyValueOf("", 17 - 9));
			WebMWriterUtils.popGroupStart(rtmpMetaStream, trackEntryGroupItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(963 / 184, "") + e.toString());
		}

		// The buffer is returned even after an exception, so a caller can get a partly written
		// entry rather than null.
		return rtmpMetaStream.getBuffer(true);
	}
	
	/**
	 * Writes a single audio TrackEntry with no positivity checks, so zero channels or a zero
	 * sample rate are written as they are. The bit depth is always 16. The initial stream size is
	 * 200 plus the codec private length, which gives the private bytes room on top of the fixed
	 * fields.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int audioTrackNum, int outputStreamSize)
	{
		int videoAudioChannels = audioCodecInfo.getAudioChannels();
		int videoAudioSampleRate = audioCodecInfo.getAudioSampleFrequency();
		int videoAudioSampleBits = 16;
		byte[] trackAACDecoderConfig = audioCodecInfo.getCodecConfig();
		int cnt = 200;
		if (trackAACDecoderConfig != null)
			cnt += trackAACDecoderConfig.length;
		WebMWriterOutputStream rtmpMetaStream = new WebMWriterOutputStream(cnt);
		if (outputStreamSize > 0)
			rtmpMetaStream.setPosition(outputStreamSize);
		try
		{
			WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackNum);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);
			WebMWriterUtils.writeBytes(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem audioGroupItem = WebMWriterUtils.pushGroupStart(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKAUDIO);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, videoAudioChannels);
			WebMWriterUtils.writeDouble(rtmpMetaStream, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, videoAudioSampleRate);
			WebMWriterUtils.writeUnsignedInt(rtmpMetaStream, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, videoAudioSampleBits);
			WebMWriterUtils.popGroupStart(rtmpMetaStream, audioGroupItem);

			WebMWriterUtils.writeString(rtmpMetaStream, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 43 + 114));

			if (trackAACDecoderConfig != null)
			{
				// Codec private is written only when the info holds a config, so a track without
				// one has no CodecPrivate element.
				WebMWriterUtils.writeBytes(rtmpMetaStream, WebMConstants.MATROSKA_ID_CODECPRIVATE, trackAACDecoderConfig);
			}
			WebMWriterUtils.writeString(rtmpMetaStream, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.getChars(1316 / 196, ""));
			WebMWriterUtils.popGroupStart(rtmpMetaStream, trackEntryGroupItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.copyValueOf("", -3 - -35) + e.toString());
		}

		return rtmpMetaStream.getBuffer(true);
	}
	
	
}
