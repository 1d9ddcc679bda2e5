/*
 * Turns a live stream's FLV-style audio (AAC or MP3) and H.264 video packets into fragmented-MP4
 * fragments and hands them to the packetizer given to init. handlePacket can first reorder packets
 * through a sorter. handlePacketSorted then converts millisecond timecodes to 100ns units and adds
 * each frame to a pending audio or video fragment. A video fragment closes on a keyframe and an
 * audio fragment on a duration limit. Closed fragments wait in lists; once a list holds more than
 * readAheadSize entries, the oldest is removed and its moof header is written, since each header
 * carries the start times and durations of the fragments after it. Data-track text fragments use
 * the same queue-then-emit pattern, and init must run before any other call because every path
 * uses the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC split into parts, set from a sequence header or taken from the stream's stored codec
	 * config; video frames are not packaged while it is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC info from the last sequence header; supplies picture size and the length of the
	 * NAL size fields.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Audio properties filled from the first codec config or MP3 header; passed along with every
	 * audio fragment header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per AAC frame; used only for the fallback gap when two audio timecodes are equal.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Fragments currently collecting frames; null before the first frame and right after one
	 * closes.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Closed fragments waiting for headers; each stays queued until readAheadSize later fragments
	 * have closed, because its header lists their timing.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first H.264 keyframe; inter frames that arrive before it are dropped.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track in 100ns units, or -1 when none; a packet earlier than it
	 * is discarded rather than queued.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each flag allows one backwards-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive backwards packets per track; more than 10 on either track makes
	 * handlePacketSorted call resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by the first H.264 frame; from then on, audio fragment breaks can follow video keyframes
	 * when alignment is enabled.
	 */
	protected boolean videoExists = false;
	/**
	 * Set on each video keyframe and cleared when an audio fragment closes, so with alignment an
	 * audio fragment closes on the first audio packet after a keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	
	/**
	 * Keyframes skipped as fragment breaks because the fragment was still shorter than the
	 * minimum; the fourth such keyframe breaks anyway, and a close resets it.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the latest three video fragment durations, used for a single log line.
	 */
	protected long[] fragmentDurations = new long[3];
	/**
	 * Number of closed video fragments; modulo 3 it picks the ring slot, and the log line is
	 * written only when it equals exactly 3.
	 */
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Reorder buffer used only when packetSortTime is positive.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Data-track fragments waiting for readAheadSize successors, as with the media lists.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute millisecond timecode of the last data-track callback; -1 makes the next packet
	 * trigger one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Starts with a full reset, so any unfinished fragments from a previous run are discarded
	 * before the start is logged.
	 */
	public void startStream(IMediaStream stream)
	{
		clearPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 1039/203)+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Lighter than clearPendingState: it forgets only the timing history and the sorter, and keeps
	 * pending fragments, queues and the keyframe wait. The next packet of any timecode is then
	 * accepted as a new baseline. Packets still held in the old sorter are dropped with it.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Returns every piece of state to its initial value and also tells the packetizer to drop its
	 * current audio and video fragments.
	 */
	private final void clearPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * endTimecode, and replaces any negative gap with the last non-negative one. Example: frames
	 * at 0, 400000, 300000 and end 700000 give 400000 + 400000 (the -100000 replaced) + 400000 =
	 * 1,200,000. A first gap that is negative adds 0, and an empty fragment returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long endTimecode)
	{
		long duration = 0;
		long pvt = -1;
		long lastTimecodeDiff = 0;
		for(IMP4MediaPacket mediaPacket : fragment.frames)
		{
			long vt = mediaPacket.getTimecode();
			if (pvt >= 0)
			{
				long timecodeDiff = vt-pvt;
				if (timecodeDiff < 0)
					timecodeDiff = lastTimecodeDiff;
				else
					lastTimecodeDiff = timecodeDiff;				

				duration += timecodeDiff;
			}

			pvt = vt;
		}

		if (pvt >= 0)
		{
			long timecode = endTimecode - pvt;
			if (timecode < 0)
				timecode = lastTimecodeDiff;
			
			duration += timecode;
		}
		
		return duration;
	}

	public void handlePacket(long handlerThreadTime, IMediaStream stream, AMFPacket amfPacket)
	{
		// A non-positive sort time sends packets straight through in arrival order.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(handlerThreadTime, stream, amfPacket);
		else
		{
			packetSorter.addPacket(amfPacket, handlerThreadTime);
			// Returns only the packets whose hold time has passed, so a call may release none, one
			// or several packets.
			List<AMFPacket> sortedPackets = packetSorter.getPackets(handlerThreadTime, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(handlerThreadTime, stream, sortedPacket);
			}
		}
	}
	
	/**
	 * Dispatches one packet by FLV tag type: 8 is audio, 9 is video, and 18 or 15 is a data
	 * message. Any exception is logged and only that packet is lost. The backwards-timecode check
	 * at the end runs for every packet, even after an exception.
	 */
	public void handlePacketSorted(long handlerThreadTime, IMediaStream stream, AMFPacket amfPacket)
	{
		int packetType = amfPacket.getType();
		int dataSize = amfPacket.getSize();
		long absTimecode = amfPacket.getAbsTimecode();
		// milliseconds to 100ns units
		long fragmentTime = absTimecode * 10000L;
		
		try
		{
	        // Data-track callbacks run before media handling and for any packet type. With a
	        // frequency of 2000 and a last request at 10000, the next one fires on the first
	        // packet at 12000 or later.
	        if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || absTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
	        {
	        	performDataTrackCallbacks(absTimecode);
	        	lastLiveDataRequestTimecode = absTimecode;
	        }
	        
			// The two tag bytes must be present before they are read.
			if (packetType == 8 && dataSize >= 2)
			{
				byte[] packetData = amfPacket.getData();

				int audioTag1 = packetData[0] & 0xFF;

				int audioTag2 = packetData[1] & 0xFF;

				int audioCodec = FLVUtils.getAudioCodec(audioTag1);

				// 10: AAC, 2: MP3
				if (audioCodec == 10 || audioCodec == 2)
				{
					// Per the FLV format, the AAC second byte is 0 for the codec config and 1 for
					// a raw frame. Non-raw AAC packets land here and only the config changes
					// state, while raw AAC and every MP3 packet go to the else branch.
					if (audioCodec == 10 && audioTag2 != 1)
					{
						if (audioTag2 == 0)
						{
							AACFrame aacFrameInfo = AACUtils.decodeAACCodecConfig(packetData, 2);
							if (aacFrameInfo != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrameInfo.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrameInfo.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Bytes per sample frame at 16 bits: stereo gives 4 and mono gives
								// 2.
								mediaInfoAudio.setAudioPacketSize(aacFrameInfo.getChannels() << 1);
							}

							mediaInfoAudio.setAudioFourCC(Base64.copyValueOf("", 1324/248));
							mediaInfoAudio.setAudioTag(FileChunk.getChars(-57-40, ""));

							// Everything after the two tag bytes is the codec config that gets
							// converted.
							byte[] waveFormatEX = AACUtils.codecConfigToWaveFormatEX(packetData, 2, dataSize - 2);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
						}
					}
					else
					{
						if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{ // first time we've seen an MP3 audio codec
							// a packet too short for an MP3 header leaves the wave format unset, so nothing is queued
							if (dataSize >= 5)
							{
								// Bytes 1 to 4 are the MP3 frame header that follows the one-byte
								// FLV tag.
								byte[] header = new byte[4];
								System.arraycopy(packetData, 1, header, 0, header.length);

								byte[] waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(header);
								if (waveFormatEX != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);

								// get audio info from BufferedMPA decoder
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								int syncHeaderPosition = 0;
								// A zero result means no sync, which leaves the rate and channels
								// unset even though the wave format may already be set.
								syncHeaderPosition = MP3BufferedDecoder.syncHeader((byte) syncHeaderPosition, header, mp3HeaderData);
								if (syncHeaderPosition != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeaderPosition, 0, mp3HeaderData);

									int audioSamplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									int audioChannels = 2;
									// Only mode 3 (single channel in MP3 headers) gives mono;
									// every other mode keeps stereo.
									switch (mp3HeaderData.h_mode)
									{
										case 0:
											audioChannels = 2;
											break;
										case 1:
											audioChannels = 2;
											break;
										case 2:
											audioChannels = 2;
											break;
										case 3:
											audioChannels = 1;
											break;
									}

									mediaInfoAudio.setAudioSamplingRate(audioSamplingRate);
									mediaInfoAudio.setAudioChannels(audioChannels);
									mediaInfoAudio.setAudioBitsPerSample(16); // always 16
									mediaInfoAudio.setAudioPacketSize(audioChannels * 2); // bytes
								}

								mediaInfoAudio.setAudioFourCC(Base64.copyValueOf("", 117+23));
								mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? Base64.copyValueOf("", 197/41) : FileChunk.getChars(17-8, ""));

								// Layers below 3 are still packaged, but a warning is logged with
								// the object type.
								if (mp3HeaderData.h_layer < 3)
								{
									String message = FileChunk.getChars(116-60, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 192/62) + stream.getContextStr() + FileChunk.getChars(7*19, "") + message + FileChunk.getChars(106-78, ""));
								}
							}
						}
					
						// Audio is queued only after codec info exists, so raw AAC frames before
						// the config are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								boolean movedToNextFragment = false;
								// With video and alignment, the fragment closes once it has frames
								// and either a keyframe has arrived since the last close or the
								// accumulated gaps exceed the maximum (ms times 10000). Otherwise
								// it closes when this packet precedes the start or is more than
								// the target past it. With a 2000 ms target, a fragment starting
								// at 0 closes at the first packet past 20,000,000.
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									movedToNextFragment = pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000);
								else	
									movedToNextFragment = pendingAudioFragment.startTime >= 0 && (fragmentTime < pendingAudioFragment.startTime || (fragmentTime-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000));

								if (movedToNextFragment)
								{
									videoHitKeyFrame  = false;

									// The span runs from the fragment's start to the packet that
									// closes it; a negative span, from timecodes going backwards,
									// is rebuilt from the frame gaps instead.
									pendingAudioFragment.duration = fragmentTime - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
									{
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, fragmentTime);
									}
									
									// The fragment is queued before the headers are built so that
									// it counts toward the read-ahead of the older fragments.
									pendingAudioFragments.add(pendingAudioFragment);

									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, fragmentTime);
									
									// Returns headers only for fragments that now have
									// readAheadSize successors, usually none or one.
									Map<Long, SmoothStreamingFragmentHeader> newHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
									
									for(Long startTime : newHeaders.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = newHeaders.get(startTime);
										smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
									}
									newHeaders.clear();
									// The packet that closed the fragment becomes the first frame
									// of the next one, opened just below.
									pendingAudioFragment = null;
								}
							}
	
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// The new fragment starts at this packet's time when it has no
								// start time yet.
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = fragmentTime;
	
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Per-sample encryption data is kept only when audio encryption is
								// configured.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
	
							// A backwards packet is neither queued nor sent to the packetizer; it
							// only raises the counter.
							if (lastAdjAudioTimecode >= 0 && fragmentTime < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(1069/182, "") + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", 990/205) + fragmentTime + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{	
								if (lastAdjAudioTimecode >= 0)
								{
									// The gap to the previous packet feeds the alignment limit. An
									// equal timecode instead adds samplingRate/samplesPerFrame in
									// integer math, for example 44100/1024 = 43.
									long duration = fragmentTime - lastAdjAudioTimecode;
									if (duration <= 0)
									{
										int audioSamplingRate = 48000;
										if (mediaInfoAudio != null)
											audioSamplingRate = mediaInfoAudio.getAudioSamplingRate();
										
										duration = (long)(audioSamplingRate/audioSamplesPerFrame);
									}
									pendingAudioFragment.durationAccum += duration;
								}
	
								lastAdjAudioTimecode = fragmentTime;
								lastAdjAudioTimecodeBackwardsCount = 0;
	
								// The AAC payload starts after two tag bytes and MP3 after one.
								int offset = 1;
								if (audioCodec == 10)
								{
									offset = 2;
								}
								
								SmoothStreamingMediaPacket newMediaPacket = new SmoothStreamingMediaPacket();
								newMediaPacket.setType(8);
								newMediaPacket.setTimecode(fragmentTime);

								// When encrypting, the encrypted pieces replace the raw slice, and
								// the per-sample result is kept for the header's track box.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult playReadyEncryptedSample = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, offset, dataSize-offset);
									if (playReadyEncryptedSample != null)
									{
										newMediaPacket.setFragmentList(playReadyEncryptedSample.getFragments());										
										pendingAudioFragment.playReadySampleData.add(playReadyEncryptedSample);
									}
								}
								else
									newMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, offset, dataSize-offset));
								
								// The packet goes both to the packetizer, which holds the media
								// data, and to the pending frame list used to write the header.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, newMediaPacket);
								
								pendingAudioFragment.frames.add(newMediaPacket);
								// The accumulated size feeds computeBitrate.
								pendingAudioFragment.size += newMediaPacket.getSize();
							}
						}
					}
				}
			}
			else if (packetType == 9 && dataSize >= 5)
			{
				int keyframeTimecodeOffset = 0;

				byte[] packetData = amfPacket.getData();
				// The NAL data starts after the five header bytes, so dataSize is shrunk to the
				// payload length.
				int offset = 5;
				dataSize -= offset;

				int videoTag1 = packetData[0] & 0xFF;

				int videoTag2 = packetData[1] & 0xFF;

				int videoCodec = FLVUtils.getVideoCodec(videoTag1);
				// 7: H.264
				if (videoCodec == 7)
				{
					// A sequence header replaces the stored config and refreshes the size and
					// private data reported for video.
					if (videoCodec == 7 && videoTag2 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, offset, dataSize);
						h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, offset);
						
						if (h264CodecConfigPart!= null )
						{
							byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(privateData);
						}
						
						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
	                    mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
	                    mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);      
	                    mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
	                    mediaInfoVideo.setVideoFourCC(Base64.copyValueOf("", 184/61));

					}
					else if (videoCodec == 7 && videoTag2 == 1)
					{
						videoExists = true;

						int frameType = FLVUtils.getFrameType(videoTag1);
						// The composition offset in ms is scaled to 100ns, so 40 ms becomes
						// 400000.
						if (videoCodec == 7 && amfPacket.getSize() >= 5)
							keyframeTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;

						// frames before the first keyframe are dropped
						if (!waitingForKeyFrame || frameType == 1)
						{
							if (frameType == 1)
	                            videoHitKeyFrame = true;

							waitingForKeyFrame = false;
							
							// Without a sequence header, the config stored on the stream for this
							// time is used, skipping its five-byte tag header.
							if (h264CodecConfigPart == null)
							{
								AMFPacket codecConfigVideo = stream.getVideoCodecConfigPacket(absTimecode);
								if (codecConfigVideo != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigVideo.getData(), 5, codecConfigVideo.getSize() - 5);
							}
							
							// Frames are dropped while no config is available, but the keyframe
							// wait has already ended.
							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									// Only a keyframe in a non-empty fragment can close it. With a
									// 1000 ms minimum, a keyframe 500 ms after the start is
									// skipped three times over, and the fourth short keyframe
									// breaks anyway. A duration of zero or less never postpones
									// the break.
									boolean movedToNextFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
									if (movedToNextFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long duration = fragmentTime - pendingVideoFragment.startTime;
										if (duration > 0 && duration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
										{
											videoMinDurationSkipBreakCount++;
											if (videoMinDurationSkipBreakCount < 4)
												movedToNextFragment = false;
										}
									}
									
									if (movedToNextFragment)
									{
										// Same span and negative-span fallback as for audio.
										pendingVideoFragment.duration = fragmentTime - pendingVideoFragment.startTime;
										if (pendingVideoFragment.duration < 0)
										{
											pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, fragmentTime);
										}
										
										pendingVideoFragments.add(pendingVideoFragment);

										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, fragmentTime);

										videoMinDurationSkipBreakCount = 0;
										
										// Each closed duration is stored in its ring slot; the log
										// runs only once, right after the third close.
										fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											String fragmentDurationStr = "";
											boolean report = true;
											for(int i=0; i<fragmentDurations.length; i++)
											{
												if (i > 0)
													fragmentDurationStr += "";

												// Integer division first, then tenths: 20,456,789
												// becomes 20 and then 2.0 seconds, so any raw value
												// of 41,000,000 or more counts as 4.1 or above.
												double duration = fragmentDurations[i] / 1000000L / 10.0;
												if (duration >= 4.1)
													report = false;

												fragmentDurationStr += duration+"";
											}
											
											// Info when all three durations are below 4.1 seconds,
											// otherwise a warning.
											if (report)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 190/46) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(64+19, "") + fragmentDurationStr + "");
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 118+111) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(24-(-10), "") + fragmentDurationStr + "");
										}
										
										Map<Long, SmoothStreamingFragmentHeader> newHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
										
										for(Long startTime : newHeaders.keySet())
										{
											SmoothStreamingFragmentHeader fragmentHeader = newHeaders.get(startTime);
											smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
										}
										newHeaders.clear();
										pendingVideoFragment = null;
									}
								}

								// The packetizer is told this packet's time, which matches the
								// fragment's start.
								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = fragmentTime;

									smoothStreamingPacketizer.startFragmentVideo(fragmentTime);
									
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}

								// Backwards video frames are dropped and counted, as for audio.
								if (lastAdjVideoTimecode >= 0 && fragmentTime < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 60-43) + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", -18-(-20)) + fragmentTime + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = fragmentTime;
									lastAdjVideoTimecodeBackwardsCount = 0;

								    // NAL size fields are rewritten to four bytes when the config
								    // says otherwise; if the rewrite returns null, the original
								    // data is kept.
								    int nalUnitLen = 4;
								    if (h264CodecConfigInfo != null)
								        nalUnitLen = h264CodecConfigInfo.nalUnitLen;
								    
								    if (nalUnitLen != 4)
								    {
										byte[] newPacketData = H264Utils.fixNALUnitSizeLen(packetData, offset, dataSize, nalUnitLen, 4);
										if (newPacketData != null)
										{
											packetData = newPacketData;
											offset = 0;
											dataSize = packetData.length;
										}
								    }
								    
									PacketFragmentList fragments = null;
								    // Version 2 or higher stores the length-prefixed sample as it
								    // is, or encrypted with the given clear size. Older versions
								    // split the sample into delimited NAL units using the config
								    // parts.
								    if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								    {
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult playReadyEncryptedSample = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, offset, dataSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (playReadyEncryptedSample != null)
											{
												fragments = playReadyEncryptedSample.getFragments();
												pendingVideoFragment.playReadySampleData.add(playReadyEncryptedSample);
											}
										}
										else
										{
											fragments = new PacketFragmentList();
											fragments.addPacketFragment(new PacketFragment(packetData, offset, dataSize));
										}
								    }
								    else
								    	fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, offset, dataSize, frameType, h264CodecConfigPart);

								    // When no pieces were produced, the frame is skipped, although
								    // its timecode has already become the last accepted one.
								    if (fragments != null)
								    {
										SmoothStreamingMediaPacket newMediaPacket = new SmoothStreamingMediaPacket();
										newMediaPacket.setType(9);
										newMediaPacket.getFragmentList().addPacketFragments(fragments);
										newMediaPacket.setTimecode(fragmentTime);
										// The composition offset goes into the sample's CTTS.
										newMediaPacket.setCTTS(keyframeTimecodeOffset);
										newMediaPacket.setFrameType(frameType);
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, newMediaPacket);
										pendingVideoFragment.frames.add(newMediaPacket);
										pendingVideoFragment.size += fragments.size();
								    }
								}
							}
						}
					}
				}
			}
			else if (packetType == 18 || packetType == 15)
			{
		        // Data messages are only forwarded to the handler here and do not enter any
		        // fragment.
		        if (smoothStreamingPacketizer.enableDataEvents)
		        {
		        	IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
		            if (dataHandler != null)
		            	dataHandler.onFillChunkDataPacket(amfPacket);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 26+28)+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track means the source timeline
		// moved. resetStream drops the timing history so the new timecodes are accepted. Example:
		// a source that restarts at 0 has 11 audio packets rejected, then recovers.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(35-19, "") + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", -20-(-1)) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.getChars(37+124, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over every queued fragment: size*8*10,000,000/duration. Example: 250,000
	 * over 20,000,000 units (2 s) gives 1,000,000. An empty list or zero total duration returns 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments) {
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment fragment : pendingFragments) {
			duration += fragment.duration;
			size += fragment.size;
		}
		// duration is in 100ns units
		if(duration > 0)
			bitrate = (int) (size*8*10000000L/duration);
		return bitrate;
	}

	
	/**
	 * While more than readAheadSize fragments wait, the oldest is removed and its moof plus mdat
	 * header are written. The header includes timing for the next readAheadSize fragments. The map
	 * is keyed by start time, and the bitrate is estimated once from the whole queue if still
	 * unknown.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
		    if(mediaInfoVideo.getVideoBitrate() <= 0) {
		    	int videoBitrate = computeBitrate(pendingFragments);
		    	if(videoBitrate > 0) {
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 69+47) + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", 35+73) + videoBitrate);
					mediaInfoVideo.setVideoBitrate(videoBitrate);
		    	}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// The next fragment's start serves as the end of the last frame, so that frame's
				// duration runs up to the next fragment.
				long nextFragmentTimeMS = pendingFragments.get(0).startTime;
    			MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.packets = pendingFragment.frames;
				fragmentMedia.lastTimecode = nextFragmentTimeMS;
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.playReadySampleData = pendingFragment.playReadySampleData;
				
				// The sample data is flushed before sizing so that its track box is counted in
				// moofSize.
				if (fragmentMedia.playReadySampleData != null)
					fragmentMedia.playReadySampleData.flush();
				
				fragmentMedia.startTimecode = pendingFragment.startTime;
				fragmentMedia.duration = pendingFragment.duration;
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// The buffer holds only the moof and the mdat header; fragmentSize is the media
				// byte count written into the mdat header, while the samples themselves reach the
				// packetizer through addFragmentVideoMediaPacket.
				int moofSize = MP4FragmentWriter.getFragmentSize(fragmentMedia, false);
				int fragmentSize = MP4FragmentWriter.getMediaSize(fragmentMedia);
				byte[] packetData = new byte[moofSize];
				int offset = 0;
				// Each writer returns the next offset, and the order sets the box nesting: moof
				// holds mfhd and traf, and traf holds tfhd, trun, sdtp and the uuid boxes.
				offset = MP4FragmentWriter.writeStartMOOF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomMFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStartTRAF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomTFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(packetData, offset, fragmentContext, fragmentMedia);
				if (fragmentMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(packetData, offset, fragmentContext, fragmentMedia);				
				offset = MP4FragmentWriter.writeAtomUUID(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStopTRAF(packetData, offset, fragmentContext);

				offset = MP4FragmentWriter.writeStopMOOF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStartMDAT(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMDAT(packetData, offset, fragmentContext, fragmentSize);

 				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
 				fragmentHeader.setHeaderData(new PacketFragment(packetData, 0, moofSize));
 				
 				// The start time matches the one given to startFragmentVideo, which lets the
 				// packetizer attach this header to that fragment.
 				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
 			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 33*35)+e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Mirrors buildVideoFragmentHeaders for the audio queue, and estimates the audio bitrate
	 * instead.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if(mediaInfoAudio.getAudioBitrate() <= 0) {
		    	int audioBitrate = computeBitrate(pendingFragments);
		    	if(audioBitrate > 0) {
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(28+82, "") + smoothStreamingPacketizer.getContextStr() + Base64.copyValueOf("", 23*47) + audioBitrate);
		    		mediaInfoAudio.setAudioBitrate(audioBitrate);
		    	}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextFragmentTimeMS = pendingFragments.get(0).startTime;
    			MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				fragmentMedia.packets = pendingFragment.frames;
				fragmentMedia.lastTimecode = nextFragmentTimeMS;
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.playReadySampleData = pendingFragment.playReadySampleData;
				
				if (fragmentMedia.playReadySampleData != null)
					fragmentMedia.playReadySampleData.flush();
				
				fragmentMedia.startTimecode = pendingFragment.startTime;
				fragmentMedia.duration = pendingFragment.duration;
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int moofSize = MP4FragmentWriter.getFragmentSize(fragmentMedia, false);
				int fragmentSize = MP4FragmentWriter.getMediaSize(fragmentMedia);
				byte[] packetData = new byte[moofSize];
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomMFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStartTRAF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeAtomTFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(packetData, offset, fragmentContext, fragmentMedia);

				if (fragmentMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(packetData, offset, fragmentContext, fragmentMedia);

				offset = MP4FragmentWriter.writeAtomUUID(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4FragmentWriter.writeStopTRAF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMOOF(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStartMDAT(packetData, offset, fragmentContext);
				offset = MP4FragmentWriter.writeStopMDAT(packetData, offset, fragmentContext, fragmentSize);

 				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
 				fragmentHeader.setHeaderData(new PacketFragment(packetData, 0, moofSize));
 				
 				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
 			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.copyValueOf("", 53*11)+e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}
		
	/**
	 * Each data fragment is a complete buffer: moof, mdat header and text payload together. It
	 * uses the same read-ahead rule as the media queues.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		AMFPacket firstPacket = null;
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();    		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
				
				String dataPayload = pendingFragment.dataPayload;
				// A null payload is written as an empty mdat.
				if (dataPayload == null)
					dataPayload = "";
					
				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;

    			MP4FragmentWriterContext fragmentContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia fragmentMedia = new MP4FragmentWriterMedia();
				
				fragmentMedia.timescaleAdjust = 1;
				fragmentMedia.startTimecode = startTime;
				fragmentMedia.duration = duration;
				fragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				fragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					fragmentMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					fragmentMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int payloadSize = dataPayload.length();
				int moofSize = MP4TextTrackFragmentWriter.getFragmentSize(fragmentMedia);
				// The buffer size counts the payload as String.length(), which is the number of
				// chars.
				int fragmentSize = moofSize + payloadSize;
				byte[] packetData = new byte[fragmentSize];
				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(packetData, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(packetData, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(packetData, offset, fragmentContext, fragmentMedia);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(packetData, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(packetData, offset, fragmentContext);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(packetData, offset, fragmentContext);
				// The returned offset is not stored, so offset still points to where the payload
				// starts.
				MP4TextTrackFragmentWriter.writeStopMDAT(packetData, offset, fragmentContext, payloadSize);
				
				// the payload follows the mdat header
				System.arraycopy(dataPayload.getBytes(), 0, packetData, offset, dataPayload.length());

 				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
 				fragmentHeader.setHeaderData(new PacketFragment(packetData, 0, fragmentSize));
 				
 				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.getChars(113-51, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	/**
	 * Asks the data-track handler for text at a millisecond timecode and wraps it as a fragment.
	 * Its start is timecode times 10000 and its duration is frequency times 10000. Example: a
	 * frequency of 2000 and a request at 12000 give start 120,000,000 and duration 20,000,000.
	 * Without a handler nothing is queued.
	 */
	public void performDataTrackCallbacks(long requestTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler != null)
		{
			String dataStr = dataTrackHandler.getTrackData(requestTimecode);
			long trackDuration = smoothStreamingPacketizer.dataEventFrequency * 10000;
			
			SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
			pendingDataFragment.startTime = requestTimecode * 10000L;
			pendingDataFragment.duration = trackDuration;
			pendingDataFragment.dataPayload = dataStr;
			
			pendingDataFragments.add(pendingDataFragment);
			
			Map<Long, SmoothStreamingFragmentHeader> newHeaders = buildDataFragmentHeaders(pendingDataFragments);
			
			for(Long startTime : newHeaders.keySet())
			{
				SmoothStreamingFragmentHeader fragmentHeader = newHeaders.get(startTime);
				// Every data fragment is announced with the fixed track duration, together with
				// its complete header buffer.
				smoothStreamingPacketizer.addDataFragment(startTime, trackDuration, fragmentHeader);
			}
			newHeaders.clear();
		}
	}
	
}
