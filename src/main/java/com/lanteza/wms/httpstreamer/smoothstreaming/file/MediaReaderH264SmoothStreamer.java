/*
 * Two-step reader over one MP4 file. indexEntry runs once per entry: for each track its flag
 * enables, it reads the codec setup, duration and bitrate and stores a map of fragments.
 * getAudioFragment and getVideoFragment then build one fragment from a start time taken from that
 * map. indexEntry must run before video fragments are built, because it sets codecConfigParts and
 * nalUnitLen. All work holds the base class's lock, and file reads also hold the shared file
 * stream, so concurrent requests are served one at a time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// reads an MP4 (H.264/AAC) file for Smooth Streaming: the entry's track is split into fragments (video at key frames)
// and each fragment's samples are sent as an MP4 fragment (moof, then mdat); times are in 100ns units
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	private static final long TIMESCALE = 10000000L;	// 100ns units

	/**
	 * Video fragments start at a key frame at least 1500 ms (target minus minimum) after the
	 * previous start; audio fragments start every 2000 ms.
	 */
	private int fragmentMinDuration = 500;			// ms
	private int fragmentTargetDuration = 2000;		// ms

	/**
	 * Read by videoSampleFragments; the minor version is only stored and returned.
	 */
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Set before indexEntry runs; a false flag leaves that track unindexed.
	 */
	private boolean isSmoothVideo = false;
	private boolean isSmoothAudio = false;
	private IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Filled by indexEntry from the video track's AVCC record, then used for every video fragment.
	 */
	private H264CodecConfigParts codecConfigParts = null;
	/**
	 * Length-prefix size of NAL units in the file, taken from the AVCC; 4 unless the config says
	 * otherwise.
	 */
	private int nalUnitLen = 4;

	private static final long toBitrate(long trackSize, long trackDuration)
	{
		// Bits per second from bytes and 100 ns units: 1,250,000 bytes over 100,000,000 (10 s)
		// gives 1,250,000 * 8 * 10,000,000 / 100,000,000 = 1,000,000; a zero duration gives 0.
		return trackDuration > 0 ? (trackSize * 8 * TIMESCALE) / trackDuration : 0;
	}

	// the track's samples from the play start to the stop time in fragments: a fragment starts at the last sample (for
	// video: key frame) at or before the play start, the next one at the first sample at least minSpacing later
	private final SortedMap<Long, SmoothStreamerIndexBaseFrag> indexFrags(QTAtomtrak trak, boolean isVideo, long playStart, long stopTime)
	{
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		// Spacing in 100 ns units: (2000 - 500) * 10000 = 15,000,000 for video, 2000 * 10000 =
		// 20,000,000 for audio.
		long minSpacing = (isVideo ? fragmentTargetDuration - fragmentMinDuration : fragmentTargetDuration) * 10000L;
		SmoothStreamerIndexBaseFrag frag = null;
		QTMediaCursor trackCursor = new QTMediaCursor(trak);
		while (!trackCursor.isAtEnd())
		{
			long time = trackCursor.getTimeScaled(TIMESCALE);
			long sample = trackCursor.getSample();
			if (time >= stopTime)
				break;
			// Only key frames, or any audio sample, can start a fragment; video samples before the
			// first key frame belong to none.
			if (!isVideo || trackCursor.isKeyFrame())
			{
				// A fragment is closed only past the play start, so fragments before it are
				// replaced rather than stored.
				if (frag != null && time > playStart && (time - frag.timecode) >= minSpacing)
				{
					frag.endTimecode = time;
					// Keyed by start time; getFragment looks up that exact value.
					frags.put(new Long(frag.timecode), frag);
					frag = null;
				}
				// With key frames at 0, 1 s and 2 s and play start 0, the 1 s frame is under 1.5 s
				// from the start and stays inside; the 2 s frame closes [0, 20,000,000) and starts
				// the next fragment.
				if (frag == null || time <= playStart)
				{
					frag = new SmoothStreamerIndexBaseFrag();
					frag.timecode = time;
					frag.startSample = sample;
				}
			}
			if (frag != null)
				frag.sampleCount = (int)(sample - frag.startSample + 1);
			trackCursor.moveNext();
		}
		if (frag != null)
		{
			// The last fragment ends at the stop time, not at its last sample.
			frag.endTimecode = stopTime;
			frags.put(new Long(frag.timecode), frag);
		}
		return frags;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		synchronized(lock)
		{
			try
			{
				// Entry times are in milliseconds; multiplying by 10000 gives 100 ns units.
				long playStart = indexEntry.getPlayStart() * 10000L;
				long playDuration = indexEntry.getPlayDuration() * 10000L;

				if (isSmoothVideo)
				{
					QTAtomtrak trak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomstbl stbl = (trak == null) ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
					AVCCData avcc = (stbl == null) ? null : stbl.getAVCCData();
					// Without an AVCC record, video is switched off for the entry; audio is
					// switched off the same way when there is no codec config.
					if (avcc == null || avcc.getAvccBytes() == null)
						indexEntry.setVideo(false);
					else
					{
						byte[] avccBytes = avcc.getAvccBytes();
						codecConfigParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccBytes);
						if (codecConfigInfo != null)
							nalUnitLen = codecConfigInfo.nalUnitLen;

						// Track duration in 100 ns units: 900,000 at timescale 90,000 gives
						// 100,000,000 (10 s).
						long trackDuration = (trak.getMdiaAtom().getDuration() * TIMESCALE) / trak.getMdiaAtom().getTimescale();
						SmoothStreamingMediaInfoVideo info = indexEntry.getMediaInfoVideo();
						info.setVideoTrackDuration(trackDuration);
						info.setVideoBitrate((int)toBitrate(new QTMediaCursor(trak).getTotalTrackSize(), trackDuration));
						info.setVideoWidth(stbl.getFrameWidth());
						info.setVideoHeight(stbl.getFrameHeight());
						info.setDisplayWidth(stbl.getDisplayWidth());
						info.setDisplayHeight(stbl.getDisplayHeight());
						info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(codecConfigParts));
						// Fragments stop at the track end or at play start plus play duration,
						// whichever is earlier.
						long stopTime = (playDuration > 0) ? Math.min(trackDuration, playStart + playDuration) : trackDuration;
						indexEntry.setVideoFrags(indexFrags(trak, true, playStart, stopTime));
					}
				}

				if (isSmoothAudio)
				{
					QTAtomtrak trak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomstbl stbl = (trak == null) ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
					ESDSData esds = (stbl == null) ? null : stbl.getESDSData();
					byte[] asc = (esds == null) ? null : esds.getSpecData();
					if (asc == null)
						indexEntry.setAudio(false);
					else
					{
						long trackDuration = (trak.getMdiaAtom().getDuration() * TIMESCALE) / trak.getMdiaAtom().getTimescale();
						SmoothStreamingMediaInfoAudio info = indexEntry.getMediaInfoAudio();
						info.setAudioTrackDuration(trackDuration);
						info.setAudioBitrate((int)toBitrate(new QTMediaCursor(trak).getTotalTrackSize(), trackDuration));
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(asc, 0);
						info.setAudioSamplingRate(aacFrame.getSampleRate());
						info.setAudioChannels(aacFrame.getChannels());
						// Fixed at 16 bits, so the packet size is 2 bytes per channel: stereo
						// gives 4.
						info.setAudioBitsPerSample(16);
						info.setAudioPacketSize(aacFrame.getChannels() << 1);
						info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(asc, 0, asc.length));
						long stopTime = (playDuration > 0) ? Math.min(trackDuration, playStart + playDuration) : trackDuration;
						indexEntry.setAudioFrags(indexFrags(trak, false, playStart, stopTime));
					}
				}

				// File info uses the file length and the base duration in seconds.
				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, duration / 1000.0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry: " + e.toString());
			}
		}
	}

	// a video sample as four byte length prefixed NAL units; before version 2 as start code delimited NAL units
	private final PacketFragmentList videoSampleFragments(byte[] data, int frameType)
	{
		if (nalUnitLen != 4)
		{
			// Prefixes are rewritten to 4 bytes first; the data is kept as it was if the rewrite
			// returns null.
			byte[] newData = H264Utils.fixNALUnitSizeLen(data, 0, data.length, nalUnitLen, 4);
			if (newData != null)
				data = newData;
		}
		if (smoothStreamingMediaMajorVersion < 2)
			return H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 0, data.length, frameType, codecConfigParts);

		// From version 2 on, the whole sample goes out as one fragment.
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(data, 0, data.length));
		return fragments;
	}

	// the fragment that starts at the timecode: the moof box and the mdat header, then the samples' data
	private final PacketFragmentList getFragment(SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, int type, long timecode)
	{
		synchronized(lock)
		{
			try
			{
				// An unknown start time, or an entry with no map for the track, gives null.
				SmoothStreamerIndexBaseFrag frag = (frags == null) ? null : frags.get(new Long(timecode));
				if (frag == null)
					return null;

				// Type 9 picks the video track; any other type picks the audio track.
				QTAtomtrak trak = (type == 9) ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : container.getMoovAtom().getAudioTrack(trackIndexAudio);
				QTMediaCursor trackCursor = new QTMediaCursor(trak);
				// Each request gets a new cursor at the fragment's first sample, so requests do
				// not move each other's position.
				trackCursor.moveToSample(frag.startSample);
				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				// At most sampleCount samples are read; a short read drops that sample while the
				// cursor still advances.
				for (int i = 0; i < frag.sampleCount && !trackCursor.isAtEnd(); i++)
				{
					int dataLen = (int)trackCursor.getSize();
					byte[] data = new byte[dataLen];
					boolean readOK = false;
					synchronized(videoFileStream)
					{
						videoFileStream.seek(trackCursor.getFileLoc());
						readOK = (dataLen == videoFileStream.read(data, 0, dataLen));
					}
					if (readOK)
					{
						SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
						packet.setType(type);
						packet.setTimecode(trackCursor.getTimeScaled(TIMESCALE));
						if (type == 9)
						{
							// Frame type 1 for key frames and 2 otherwise, used by the packet and
							// by the NAL unit split.
							int frameType = trackCursor.isKeyFrame() ? 1 : 2;
							packet.setFrameType(frameType);
							// Composition offset in 100 ns units: 3000 at timescale 90,000 gives
							// 333,333.
							packet.setCTTS((int)((trackCursor.getCTTS() * TIMESCALE) / trackCursor.getTimescale()));
							packet.getFragmentList().addPacketFragments(videoSampleFragments(data, frameType));
						}
						else
							packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, dataLen));
						packets.add(packet);
					}
					trackCursor.moveNext();
				}

				MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.packets = packets;
				// Fragment timing comes from the index: duration is end minus start, 20,000,000
				// for [0, 20,000,000).
				fragmentMedia.lastTimecode = frag.endTimecode;
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.startTimecode = frag.timecode;
				fragmentMedia.duration = frag.endTimecode - frag.timecode;

				// The header array, sized by getFragmentSize, receives both the moof box and the
				// mdat box header; mediaSize is the payload length that mdat header announces.
				int moofSize = MP4FragmentWriter.getFragmentSize(fragmentMedia, false);
				int mediaSize = MP4FragmentWriter.getMediaSize(fragmentMedia);
				byte[] header = new byte[moofSize];
				int offset = 0;
				// Each writer returns the next offset; TRAF opens and closes inside MOOF, and the
				// MDAT header comes last because the samples follow it directly.
				offset = MP4FragmentWriter.writeStartMOOF(header, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomMFHD(header, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStartTRAF(header, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomTFHD(header, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(header, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(header, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomUUID(header, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStopTRAF(header, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMOOF(header, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStartMDAT(header, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMDAT(header, offset, fragmentContext, mediaSize);

				// The result is the header followed by each packet's fragments, in sample order.
				PacketFragmentList fragment = new PacketFragmentList();
				fragment.addPacketFragment(new PacketFragment(header, 0, moofSize));
				for (IMP4MediaPacket packet : packets)
					fragment.addPacketFragments(packet.getFragmentList());
				return fragment;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
			}
		}
		// Reached only after an exception has been logged.
		return null;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		// Type 8 selects the audio track's fragment that starts at this timecode.
		return getFragment(indexEntry.getAudioFrags(), 8, timecode);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		return getFragment(indexEntry.getVideoFrags(), 9, timecode);
	}

	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
