/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into chunks handed to
 * an ICupertinoChunkWriter. The public handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then learns the codecs and their
 * configs, drops packets that arrive out of order, refines audio 90 kHz timestamps from sample
 * counts, and wraps packets in CupertinoPacketHolder objects, batching audio into group holders.
 * handleHolder sends each holder through handleHolderInternal. That method holds holders back in
 * pendingHolders until the codecs are decided, chooses chunk boundaries from key frames or
 * durations, and replays the held-back holders whenever a boundary or a codec decision is reached.
 * setChunkWriter must be called before holders reach the chunk logic, because the writer is
 * dereferenced there without a null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Logger key used for the late-packet and reset warnings; the codec and error logs use the
	 * packetizer class instead.
	 */
	private final static Class<CupertinoPacketHandler> thisClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream so that the next key frame, or the next holder in audio-only output,
	 * forces a chunk break; cleared once it has been used.
	 */
	private boolean firstKeyPending = false;
	/**
	 * While true, video packets before the first key frame are dropped, and a codec config among
	 * them is kept in pendingVideoConfig.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type; -1 means nothing has been accepted yet. A packet
	 * with a smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * AAC config decoded from the latest AAC sequence header; sample-based AAC timing only runs
	 * while this is non-null.
	 */
	private AACFrame aacConfig = null;
	/**
	 * Running AAC sample count and its rate, used to derive exact 90 kHz timestamps; -1 until the
	 * first AAC frame arrives.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;
	/**
	 * MP3 counterpart of the AAC sample tracking, fed from each frame's own header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	
	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as one holder.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids from the stream's publish info; startOutputChunk falls back to the first ids seen
	 * in packet headers while these are -1.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int firstVideoCodecId = -1;
	private int firstAudioCodecId = -1;
	

	/**
	 * Once true, holders are no longer only queued for the codec decision; firstTimecode marks the
	 * first holder seen while undecided.
	 */
	private boolean codecDecided = false;
	private long firstTimecode = -1;

	// 1 by default, 2 for MP3 audio only, 3 for AAC audio only
	private int chunkMode = 1;
	/**
	 * Holders that handleHolderInternal deferred, either while waiting for codecs or for the next
	 * chunk; they are written when the list is replayed.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Number of audio packets per group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to wait for codec information before deciding with what is
	 * known.
	 */
	private int waitForCodecTime = 9000;

	/**
	 * Chunk length in milliseconds; video chunk ends are aligned to multiples of this value, so it
	 * must be positive or the division in handleHolderInternal throws.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * A pending-list size above this forces the codec decision and the end of a chunk, so the list
	 * cannot grow without bound.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is broken after more than this many key frames, even if its target end has not been
	 * reached.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the boundary check adds the video composition-time offset to the timecode, so it
	 * works on presentation time.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Window for the packet sorter; 0 or less hands packets on without sorting.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused buffer and header object for parsing the MP3 frame header of every audio packet.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;

	/**
	 * Codec info for the chunk being built; each is passed to the writer at most once per chunk,
	 * and the flags reset when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSet = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSet = false;
	/**
	 * End time (timecode plus duration) of the latest audio holder; the chunk closes once this
	 * reaches nextChunkTimecode.
	 */
	private long lastAudioEnd = -1;

	/**
	 * Timecode of the key frame that will open the next chunk.
	 */
	private long nextChunkTimecode = -1;

	/**
	 * Per-chunk state: chunkKeyStarted marks that the breaking key frame has been found,
	 * chunkStartTimecode1 and chunkTargetEnd hold the aligned boundary, chunkStartPending means
	 * the writer has an open chunk, and chunkEndPending means that chunk must close at the next
	 * holder.
	 */
	private boolean chunkKeyStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	private long chunkStartTimecode1 = -1;
	private long chunkTargetEnd = -1;
	private long keyFrameCount = 0;
	private boolean chunkStartPending = false;
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Video codec config seen before the first key frame; it is emitted just ahead of that key
	 * frame.
	 */
	private AMFPacket pendingVideoConfig = null;
	
	private boolean keyFrameBreakEnabled = true;
	
	private String streamKey = null;
	
	/**
	 * Counts of consecutive late packets; more than 10 of either resets the stream. The count
	 * drops to 0 on any accepted packet of that type.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	
	/**
	 * Each late warning is logged only once until the next reset turns it back on.
	 */
	private boolean audioLateWarned = true;
	private boolean videoLateWarned = true;
	
	/**
	 * Latest codec info parsed from the stream; attached to new holders and passed to the writer
	 * when a chunk starts.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * When set, an unknown video codec is taken as H.264 once the codec wait times out.
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * Resets the timing and drop state and logs the stream key; unlike resetStream, it leaves
	 * firstKeyPending untouched.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.copyValueOf("",41+79)+buildStreamKey(stream)+"");
	}
	
	/**
	 * Called after too many late packets. It resets drop counters and timecodes, requires a new
	 * key frame, makes the next key frame force a chunk break, and discards any packets held in
	 * the old sorter. Codec decisions and chunk state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		
		audioLateWarned = true;
		videoLateWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;
		firstKeyPending = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Same resets as resetStream, except that firstKeyPending is left unchanged.
	 */
	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		
		audioLateWarned = true;
		videoLateWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String buildStreamKey(IMediaStream stream)
	{
		// Key built from the application, instance and stream names; used in log lines and stored
		// for the codec-decision warnings.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The packet is stamped with wall-clock arrival time, and the sorter returns the
			// packets it releases for this time and window, in the order it gives.
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet,currentTime);
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet2 : packets)
				{
					handlePacketSorted(stream, packet2);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream,AMFPacket packet)
	{
		// Refreshes streamKey, which handleHolderInternal uses in its warnings, before the packet
		// is processed.
		streamKey = buildStreamKey(stream);
		
		boolean foo = true;
		
		if (foo)
			handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies and checks one packet and hands the resulting holders to handleHolder. Any
	 * exception is logged, and processing continues to the drop check at the end.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean ignoreKeyFrameRule)
	{
		try
		{
			long timecode = packet.getAbsTimecode();

			int type = packet.getType();
			boolean isVCodecConfig = false;
			boolean isACodecConfig = false;
			boolean isVCodecKey = false;

			boolean handleData = false;
			
			int packetVideoCodecId = -1;
			int packetAudioCodecId = -1;

			// Zero-size packets are skipped, but they still reach the drop-count check after the
			// try block.
			if (packet.getSize() > 0)
			{
				// Stream-level codec ids are taken at most once each, and only before the codec
				// decision.
				if (!codecDecided)
				{
					if (videoCodecId == -1)
					{
						int streamVideoCodecId = stream.getPublishVideoCodecId();
						if (streamVideoCodecId != -1)
						{
							videoCodecId = streamVideoCodecId;
							WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(54-25,"")+buildStreamKey(stream)+Base64.copyValueOf("",719/199)+FLVUtils.videoCodecToString(streamVideoCodecId)+Base64.copyValueOf("",37*3)+isValidVideoCodec(streamVideoCodecId));
						}
					}

					if (audioCodecId == -1)
					{
						int streamAudioCodecId = stream.getPublishAudioCodecId();
						if (streamAudioCodecId != -1)
						{
							audioCodecId = streamAudioCodecId;
							WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-40-30,"")+buildStreamKey(stream)+FileChunk.getChars(24+80,"")+FLVUtils.audioCodecToString(streamAudioCodecId)+Base64.copyValueOf("",575/134)+isValidAudioCodec(streamAudioCodecId));
						}
					}
				}
				
				boolean validPacket = false;

				// FLV tag types: 9 video, 8 audio, 18 data
				if (type == 9)
				{
					validPacket = true;
					isVCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isVCodecKey = FLVUtils.isVideoKeyFrame(packet);
					packetVideoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					// The first codec id seen in a packet header is remembered as the fallback for
					// startOutputChunk.
					if (firstVideoCodecId == -1 && packetVideoCodecId != -1)
					{
						firstVideoCodecId = packetVideoCodecId;
					}

					if (isVCodecConfig)
					{
						switch(videoCodecId)
						{
							// Uses the stream-level codec id, so the config is parsed only when
							// the stream reports H.264.
							case 7:	// H.264
								H264CodecConfigInfo avccInfo = null;
								// An FLV AVC video tag has 5 bytes (codec byte, packet type,
								// 3-byte composition time) before the AVC decoder configuration
								// record.
								if (packet.getSize() > 5)
								{
									avccInfo = H264Utils.decodeAVCC(packet.getData(),5);
								}
								if (avccInfo != null)
								{
									// Keeps the config without the 5-byte tag prefix; a 40-byte
									// packet gives 35 bytes.
									byte rawCodecConfig[] = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, rawCodecConfig, 0, rawCodecConfig.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
									videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
									videoCodecInfo.setVideoWidth(avccInfo.width);
									videoCodecInfo.setVideoHeight(avccInfo.height);
									videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
									videoCodecInfo.setFrameRate(avccInfo.frameRate);
									videoCodecInfo.setCodecConfig(rawCodecConfig);
									
									if (logVideoConfig)
									{
										String logMsg = Base64.copyValueOf("",26+28)+avccInfo.profileIDC+""+avccInfo.levelIDC;
										// Profile 66 with level at most 30 takes one log branch,
										// and every other profile or higher level takes the other.
										// Either way the config is logged only once.
										if (avccInfo.profileIDC != 66 || avccInfo.levelIDC > 30 )
										{
			           		    			WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",581/87)+buildStreamKey(stream)+FileChunk.getChars(48- -29,"")+logMsg+FileChunk.getChars(959/239,"")+avccInfo.toString());
										}else {
			           		    			WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",678/167)+buildStreamKey(stream)+Base64.copyValueOf("",3+61)+logMsg+Base64.copyValueOf("",35- -1)+avccInfo.toString());											
										}
										
										logVideoConfig = false;
									}
								}
								break;
							default:
								break;
						}

					}
					
					// Until a key frame arrives, non-key video is dropped. A config frame among
					// these is held back so the decoder still receives it.
					if (waitingForKeyFrame)
					{
						if (isVCodecKey)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							validPacket = false;

							if (isVCodecConfig)
							{
								pendingVideoConfig = packet;
							}
						}
					}
				}
				else if (type == 8)
				{
					validPacket = true;
					isACodecConfig = FLVUtils.isAudioCodecConfig(packet);
					packetAudioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (firstAudioCodecId == -1 && packetAudioCodecId != -1)
					{
						firstAudioCodecId = packetAudioCodecId;
					}
					
					if (isACodecConfig)
					{
						// Codec 10 is AAC. The AudioSpecificConfig starts after the 2-byte FLV AAC
						// prefix, so at least 4 bytes are needed to decode it.
						if (packetAudioCodecId == 10)	// AAC
						{
							aacConfig = null;

							if (packet.getSize() >= 4)
							{
								aacConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							}
							if (aacConfig != null)
							{
								// Raw AAC config without the 2-byte prefix.
								byte rawCodecConfig[] = new byte[packet.getSize()-2];
								System.arraycopy(packet.getData(), 2, rawCodecConfig, 0, rawCodecConfig.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
								audioCodecInfo.setAudioChannels(aacConfig.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
								audioCodecInfo.setCodecConfig(rawCodecConfig);

								if (logAudioConfig)
								{
									String logMsg = FileChunk.getChars(-35- -56,"")+aacConfig.getProfileObjectType();
									// One log branch for at most 2 channels and 48000 Hz, another
									// for the rest; logged only once.
									if (aacConfig.getChannels() <= 2 && aacConfig.getSampleRate() <= 48000)
									{
										WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(275/73,"")+buildStreamKey(stream)+FileChunk.getChars(-55-1,"")+logMsg+Base64.copyValueOf("",31*51)+aacConfig.toString());
									}
									else
									{
										WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(152/38,"")+buildStreamKey(stream)+Base64.copyValueOf("",-51- -6)+logMsg+FileChunk.getChars(11-56,"")+aacConfig.toString());
									}
									logAudioConfig = false;
								}
		
							}
						}
					}
					// Codec 2 is MP3. Its codec info comes from the first frame header, which
					// starts at byte 1 after the FLV sound byte, and is built only while no audio
					// codec info exists.
					if (packetAudioCodecId == 2 && audioCodecInfo == null && packet.getSize() >= 5)	// MP3
					{
						byte[] header = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, header, 0, 4);
						
						// A zero result means no valid frame sync was found, and no codec info is
						// built.
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0,header, headerData);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits,0, headerData);
							
							int channels = 2;
							switch(headerData.h_mode)
							{
								case 0:	// stereo
									channels = 2;
									break;
								case 1:	// joint stereo
									channels = 2;
									break;
								case 2:	// dual channel
									channels = 2;
									break;
								case 3:	// single channel
									channels = 1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (logAudioConfig)
							{
								String logMsg = audioCodecInfo.toCodecsStr();
								// Object type 34 logs at info level and any other MP3 layer logs a
								// warning.
								if (audioCodecInfo.getAudioObjectType() == 34)
								{
									WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("",7*23)+buildStreamKey(stream)+FileChunk.getChars(-65-60,"")+logMsg+FileChunk.getChars(483/120,""));
								}
								else
								{
									WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("",-14-47)+buildStreamKey(stream)+Base64.copyValueOf("",3*11)+logMsg+FileChunk.getChars(54+63,""));
								}
								
								logAudioConfig = false;
							}
						
						}
						
					}
				}
				else if (type == 18)
				{
					validPacket = true;
					handleData = true;
				}
				
				// Non-media types and video dropped while waiting for a key frame leave here.
				// Returning from inside the try also skips the drop-count check.
				if (!validPacket)
				{
					return;
				}

				
				if (type == 9)
				{
					// Video older than the last accepted video is dropped and counted, not
					// reordered.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoLateWarned)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.copyValueOf("",42+18)+buildStreamKey(stream)+FileChunk.getChars(-64- -12,"")+timecode+""+lastVideoTimecode);
							videoLateWarned = false;
						}
						videoDroppedCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						videoDroppedCount = 0;
	
						if (validPacket)
						{
							// The held-back config becomes its own holder with the key frame's
							// timecode, so it reaches the chunk just before that frame.
							if (pendingVideoConfig != null)
							{
								// The 90 kHz timestamp for video is milliseconds times 90; 1000 ms
								// gives 90000.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfig, 9,packetVideoCodecId, true, timecode, timecode*90L);
								pendingVideoConfig = null;
								handleHolder(holder);
							}
	
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9,packetVideoCodecId, isVCodecConfig, timecode, timecode*90L);
						
							holder.setKey(isVCodecKey);
							holder.setCodecInfo(videoCodecInfo);
							
							handleHolder(holder);
							
						}
					}
				}
				else if (type == 8)	// audio
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioLateWarned)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(41*7,"")+buildStreamKey(stream)+Base64.copyValueOf("",-45-30)+timecode+""+lastAudioTimecode);
							audioLateWarned = false;
						}
						
						audioDroppedCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioDroppedCount = 0;
						
						// Default audio 90 kHz time; the MP3 or AAC branch below may replace it
						// with a value derived from samples.
						long timecode90 = timecode*90L;
						
						// The MP3 header is parsed from every MP3 packet, so the frame size and
						// rate follow the stream.
						if (packet.getSize() >= 5 && packetAudioCodecId == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

							int headerBits = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes, mp3HeaderData);
							if (headerBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits,0, mp3HeaderData);
								
								int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3Frequency = MP3BufferedDecoder.frequency(mp3HeaderData);

								// When the rate is unchanged, the frame is placed one frame's
								// samples after the last. At 44100 Hz with 1152 samples, position
								// 44100 becomes 45252, which is 1026 ms. If the packet also says
								// 1026 ms, timecode90 becomes 92351 instead of 92340.
								if (mp3SampleRate != -1 && mp3SampleRate == mp3Frequency)
								{
									long newSamplePosition = mp3SamplePosition+mp3SamplesPerFrame;
									long mp3Timecode = Math.round((newSamplePosition*1000.0)/mp3SampleRate);
									
									int diff = (int)Math.abs(mp3Timecode-timecode);
									if (debugMP3Timecodes)
									{
										System.out.println(Base64.copyValueOf("",-31- -19)+diff+Base64.copyValueOf("",-37- -16)+mp3Timecode+""+timecode+""+mp3SampleRate);
									}
									
									// A rounding difference of up to 1 ms counts as continuous
									// audio.
									if (diff <= 1)
									{
										timecode90 = Math.round((double)(newSamplePosition*90000L)/mp3SampleRate);
										mp3SamplePosition = newSamplePosition;
									}
									else
									{
										// A gap larger than 1 ms resyncs the sample position to
										// the packet timecode, and the 90 kHz value stays ms times
										// 90.
										mp3SamplePosition = Math.round((timecode*mp3SampleRate)/1000.0);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(33*57,"")+mp3SamplePosition);
									}
								}
								else
								{
									// On the first frame or a rate change, the sample position
									// starts from the packet timecode.
									mp3SampleRate = mp3Frequency;
									mp3SamplePosition = Math.round((timecode*mp3SampleRate)/1000.0);
								}
								
							}
						}
						else if (!isACodecConfig && packetAudioCodecId == 10 && aacConfig != null)
						{
							// AAC timing skips config packets and needs a decoded config; a new or
							// changed sample rate restarts the position from the packet timecode.
							if (aacSampleRate == -1 || aacSampleRate != aacConfig.getSampleRate())
							{
								aacSampleRate = aacConfig.getSampleRate();
								aacSamplePosition = Math.round((timecode*aacSampleRate)/1000.0);
							}
							else
							{
								// At 48000 Hz with 1024 samples per frame, position 48000 becomes
								// 49024, which is 1021 ms. If the packet says 1021 ms, timecode90
								// becomes 91920 instead of 91890.
								long newSamplePosition = aacSamplePosition+aacConfig.getSampleCount();
								long aacTimecode = Math.round((newSamplePosition*1000.0)/aacSampleRate);
									
								int diff = (int)Math.abs(aacTimecode-timecode);
								if (debugAACTimecodes)
								{
									System.out.println(FileChunk.getChars(22- -40,"")+diff+Base64.copyValueOf("",99-69)+aacTimecode+""+timecode+""+aacSampleRate);
								}
								
								if (diff <= 1)
								{
									timecode90 = Math.round((double)(newSamplePosition*90000L)/aacSampleRate);
									aacSamplePosition = newSamplePosition;
								}
								else
								{
									aacSamplePosition = Math.round((timecode*aacSampleRate)/1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(251/77,"")+aacSamplePosition);
								}
								
							}
						}
						
						if (validPacket)
						{							
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8,packetAudioCodecId, isACodecConfig, timecode, timecode90);
								holder.setCodecInfo(audioCodecInfo);
								
								// The group holder has no packet of its own; it takes its
								// timecodes, codec and codec info from its first member.
								if (audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8,packetAudioCodecId, false, timecode, timecode90);
									audioGroupHolder.setCodecInfo(audioCodecInfo);
								}
								audioGroupHolder.addHolder(holder);
								// With the default of 3, every third audio packet sends the group
								// on. A count of 1 or less sends each packet alone.
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
								
						}
					}
				}
				else if (handleData)	// data
				{
					// Data packets older than the last data packet are silently dropped and are
					// not counted toward a reset.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						return;
					}
					else
					{
						lastDataTimecode = timecode;
						
						if (validPacket)
						{
							// Data holders have codec -1, and both flags passed here are always
							// false, because they are only set for audio and video.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18,-1,isACodecConfig, timecode, timecode*90L);
							
							holder.setKey(isVCodecKey);
								handleHolder(holder);
						}
					}
				}
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("",15*53)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive late packets of either type reset the stream. This also empties
		// the sorter and waits for a new key frame.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(Base64.copyValueOf("",19-53)+buildStreamKey(stream)+FileChunk.getChars(3*7,"")+audioDroppedCount+""+videoDroppedCount+Base64.copyValueOf("",90+89));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * accepted means the holder is deferred into pendingHolders rather than written now;
	 * rebuildRequired means the pending list must be replayed at once.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean rebuildRequired = false;
	}
	
	/**
	 * Runs a holder once with the current pending size, and appends it if it was deferred. On
	 * rebuild, every pending holder, including the new one, is replayed with a pending count of 0.
	 * The ones deferred again form the new list, and the others are written or discarded during
	 * the replay.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
            HandlerHolderResult result = handleHolderInternal(holder,false, pendingHolders.size());
            if (result.accepted)
            	pendingHolders.add(holder);
            
            if (result.rebuildRequired)
            {
            	List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
            	
            	for(CupertinoPacketHolder holder2 : pendingHolders)
            	{
            		result = handleHolderInternal(holder2,true,0);
            		if (result.accepted)
            			holders.add(holder2);
            	}
            	
            	pendingHolders.clear();
            	pendingHolders = holders;
            	
            }
            
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(27*33,"")+e.toString());		        		
            e.printStackTrace();
		}
	}
	
	/**
	 * Only codec 7 (H.264) is accepted for video chunks.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		else
			return false;
	}

	/**
	 * Only codecs 10 (AAC) and 2 (MP3) are accepted for audio chunks.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 || audioCodecId == 2)
			return true;
		else
			return false;
	}
	
    /**
     * Decides for one holder whether it is deferred, written to the current chunk, or dropped, and
     * whether the chunk must end. Before the codec decision, holders are only queued. After it,
     * the path depends on whether output is audio and video, video only, or audio only.
     */
    public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder,boolean flushPending, int pendingCount)
    {
    	HandlerHolderResult result = new HandlerHolderResult();

    	long timecode = holder.getTimecode();
    	long timecode90 = holder.getTimecode90();
    	
    	long timecodeAdjusted = holder.getTimecode();
    	
    	int type = holder.getType();
    	long timecodeOffset = 0;
    	
    	// Group audio holders have no packet, so only video holders carry a composition-time
    	// offset.
    	if (type == 9 && holder.getPacket() != null)
    		timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
    	
    	if (chunkBreakOnPTS)
    		timecodeAdjusted += timecodeOffset;
    	
    	// End time used for audio-only duration checks and for lastAudioEnd.
    	long endTimecode = timecode+holder.getDuration();
    	
    	
    	int codecId = holder.getCodec();

		if (!codecDecided)
		{
			boolean decideCodec = false;
			
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			// The decision waits until both codec ids are known, plus the decoded config for H.264
			// or AAC.
			if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo != null) && (audioCodecId != 10 || audioCodecInfo != null))
			{
				// both codecs and the needed codec configs are known
				decideCodec = true;
			}
			else if (pendingCount > maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
			{
				// waited long enough, decide with what is known so far
				decideCodec = true;
				
				if (assumeStreamHasVideo && videoCodecId == -1)
				{
					videoCodecId = 7;
	                WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(65+8,""),Base64.copyValueOf("",103-12),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));								
				}
			}
			else
			{
				// keep the holder until the codecs are known
				result.accepted = true;
			}
			
			// Deciding defers this holder too and asks for a replay, so the whole queue runs again
			// under the chosen codecs.
			if (decideCodec)
			{
				codecDecided = true;
				result.accepted= true;
				result.rebuildRequired = true;

				// Warnings for a video codec other than H.264, or an audio codec other than AAC or
				// MP3.
				if (videoCodecId != -1 && videoCodecId != 7)
	            {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(63- -32,""),FileChunk.getChars(375/124,""),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));								
	            }
				
				if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
	            {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).warn(String.format(Base64.copyValueOf("",783/139),Base64.copyValueOf("",9-59),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(498/85,"")+FLVUtils.audioCodecToString(audioCodecId)));								
	            }
				
				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
	            {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino.class).warn(String.format(Base64.copyValueOf("",-43+68),Base64.copyValueOf("",1010/186),StringUtils.valueOf(streamKey),FLVUtils.audioCodecToString(audioCodecId)));								
	            }
				
				// Audio-only modes are chosen when there is no video, or the writer does not
				// packetize video. The writer is only dereferenced when a video codec is known.
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkMode = 2;
				}
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkMode = 3;
				}
			}
			
			// Holders seen before the decision never reach the chunk logic on this pass.
			return result;
		}
		
    	// Audio must be AAC or MP3 and video must be H.264, with video also refused in MP3-only
    	// mode. Data always passes. A refused holder is neither deferred nor written.
    	boolean validPacketType = (type == 8) ? isValidAudioCodec(codecId) : (type == 9) ? isValidVideoCodec(codecId) && chunkMode != 2 : true;
		if (validPacketType)
		{
			// The chunk flagged on an earlier pass is closed at this holder's timecode, and all
			// per-chunk state is cleared before this holder starts the next chunk.
			if (chunkEndPending)
			{
				// close the chunk that was flagged for ending by an earlier holder
				endOutputChunk(timecode);
	    		
				lastAudioEnd = -1;

				nextChunkTimecode = -1;

				chunkStartTimecode = -1;
				chunkStartTimecode90 = -1;
				chunkStartTimecode1 = -1;
				chunkTargetEnd = -1;
				chunkKeyStarted = false;

				chunkAudioInfo = null;
				audioInfoSet = false;
				chunkVideoInfo = null;
				videoInfoSet = false;
				keyFrameCount = 0;

				chunkEndPending = false;
			}

			// The first holder after a chunk ends sets the start time used when the writer's chunk
			// is opened.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecode90 = timecode90;
			}

			boolean endOutputChunk = false;
			
			// Audio-and-video mode needs both codec ids to be valid; otherwise the video-only or
			// audio-only path below is taken.
			boolean isAudiovideo = isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId);
			
			if (isAudiovideo)
			{
				// wait for the key frame condition to save
				boolean keyFrameReady = false;
				if (type == 9)
				{
					// Once the breaking key frame is found, all later video is deferred to the
					// next chunk. A further key frame forces the break even if audio has not
					// caught up.
					if (chunkKeyStarted)
					{
						result.accepted = true;
						keyFrameReady = holder.isKey();
					}
					else
					{
						if (holder.isKey())
						{
							boolean codecInfoChange = false;
							
							MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
							if (codecInfo != null)
							{
								if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
									codecInfoChange = true;
								
								if (chunkVideoInfo == null)
									chunkVideoInfo = codecInfo;
							}


							if (firstKeyPending)
							{
								codecInfoChange = true;
								firstKeyPending = false;
							}

							
							// The first key frame of a chunk fixes the aligned target end; at
							// 23456 ms with a 10000 ms target, the next break is due at the first
							// key frame at or after 30000 ms.
							keyFrameCount++;
							if (chunkStartTimecode1 < 0)
							{
								chunkStartTimecode1 = timecodeAdjusted;
								chunkTargetEnd = (((long)timecodeAdjusted/chunkDurationTarget)+1)*chunkDurationTarget;
							}
								
	        				// The chunk breaks on a codec info change, too many key frames, time
	        				// going back before the chunk start, or reaching the target end. The
	        				// key frame is deferred so it opens the next chunk.
	        				if (codecInfoChange || keyFrameCount > maxChunkKeyCount || (timecode < chunkStartTimecode || timecodeAdjusted >= chunkTargetEnd))
							{
		    					nextChunkTimecode = timecode;
								chunkKeyStarted = true;
								result.accepted = true;
							}
						}
					}
				}
				else if (type == 8)
				{
	    			// Audio keeps being written into the current chunk; its end time is compared
	    			// with the breaking key frame's timecode.
	    			if (chunkAudioInfo == null)
	    				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

					lastAudioEnd = endTimecode;
				}

				// if we are ready and we have had enough holders queued
				if (chunkKeyStarted && (pendingCount > maxSaveHolderSize || keyFrameReady || lastAudioEnd >= nextChunkTimecode))
					endOutputChunk = true;
				
				// The audio holder that triggers the end is deferred, so it goes into the next
				// chunk.
				if (type == 8 && endOutputChunk)
					result.accepted = true;
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// wait for the key frame condition to save
				if (holder.isKey())
				{
					// Video-only output breaks on the same key-frame rules but ends the chunk at
					// once; the key frame is deferred so it opens the next chunk.
					boolean codecInfoChange = false;
					
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
							codecInfoChange = true;
						
						if (chunkVideoInfo == null)
							chunkVideoInfo = codecInfo;
					}


					if (firstKeyPending)
					{
						codecInfoChange = true;
						firstKeyPending = false;
					}

					
					keyFrameCount++;
					if (chunkStartTimecode1 < 0)
					{
						chunkStartTimecode1 = timecodeAdjusted;
						chunkTargetEnd = (((long)timecodeAdjusted/chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					if ((codecInfoChange || keyFrameCount > maxChunkKeyCount || (timecode < chunkStartTimecode || timecodeAdjusted >= chunkTargetEnd)))
					{
						nextChunkTimecode = timecode;
						chunkKeyStarted = true;
						endOutputChunk = true;
						result.accepted = true;
					}
				}
			}
			else
			{
				// Audio-only output breaks on a reset, a large pending list, time going back, or
				// the chunk reaching chunkDurationTarget. The triggering holder is still written
				// into the closing chunk.
				boolean chunkReady = false;
				// if we are ready and we have had enough holders queued
				if (firstKeyPending)
				{
					chunkReady = true;
					firstKeyPending = false;
				}
				else if (pendingCount > maxSaveHolderSize)
				{
					chunkReady = true;
				}
				else if (endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode) >= chunkDurationTarget)
					chunkReady = true;
				
				if (chunkReady)
					endOutputChunk = true;
			}
			
			// must process this holder before we break the chunk
			if (!result.accepted)
			{
				// The writer's chunk is opened lazily by the first holder actually written, using
				// the start time from the first holder of the chunk.
				if (!chunkStartPending)
				{
					startOutputChunk(chunkStartTimecode, chunkStartTimecode90);
					chunkStartPending = true;
				}

				if (holder.getType() == 8 && chunkAudioInfo == null)
				{
	    			chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				// The codec info reaches the writer only once per chunk, before the first holder
				// is added.
				if (chunkAudioInfo != null && !audioInfoSet)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioInfo);
					audioInfoSet = true;
				}
				
				
				if (chunkVideoInfo != null && !videoInfoSet)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoInfo);
					videoInfoSet = true;
				}

				// The writer's packetize flags filter by type, and a filtered holder is still
				// treated as handled and is not deferred.
				boolean writePacket = true;
				switch(holder.getType())
				{
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							writePacket = false;
						break;
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							writePacket = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							writePacket = false;
						break;
				}
				
				if (writePacket)
					addHolderToChunk(holder);
			}
			
			// Ending only flags the chunk; the close happens on the next pass. If no chunk was
			// opened yet, nothing is flagged, but the replay still runs.
			if (endOutputChunk)
			{
				if (chunkStartPending)
				{
					chunkEndPending = true;
					chunkStartPending = false;
				}
				result.rebuildRequired = true;
			}
		}

    	return result;
    }

	private final void startOutputChunk(long elapsedTime,long elapsedTime90)
	{
		// Stream-level codec ids win, and ids from packet headers are used while those are
		// unknown.
		int audioOutputCodecId = (audioCodecId != -1) ? audioCodecId : firstAudioCodecId;
		int videoOutputCodecId = (videoCodecId != -1) ? videoCodecId : firstVideoCodecId;
		
		// Passes the latest stream-wide codec info, not the per-chunk values set through
		// setCodecInfoAudio and setCodecInfoVideo.
		chunkWriter.startChunk(
				chunkMode, 
				videoOutputCodecId, videoCodecInfo, 
				audioOutputCodecId, audioCodecInfo, 
				elapsedTime, elapsedTime90);
	}
	
	private final void endOutputChunk(long elapsedTime)
	{
		// Closes the writer's current chunk at the given timecode.
		chunkWriter.endChunk(elapsedTime);
	}
	
	
    private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
    	// Passes a holder straight to the writer's current chunk.
    	chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect when the next group holder fills.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Must be positive: the video boundary math divides by it, and an exception there is only
		// logged by handleHolder.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Must be set before packets reach the chunk logic, since handleHolderInternal calls the
		// writer directly.
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also caps how long codec detection can hold holders back.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value routes packets through the sorter; 0 or less hands them on directly.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only the video key-frame boundary test, not the timestamps written.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Read only when the codec wait times out with no video codec known.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
