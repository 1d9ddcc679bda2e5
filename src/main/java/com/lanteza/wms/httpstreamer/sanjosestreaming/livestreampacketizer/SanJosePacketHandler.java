/*
 * Turns a live stream's AMF audio (type 8), video (type 9) and data (type 18) packets into timed
 * chunks handed to an ISanJoseChunkWriter. handlePacket can first reorder packets by arrival time.
 * handlePacketSorted then reads codec configuration and metadata, drops packets that go back in
 * time and video before the first key frame, and wraps the rest in holders. handleHolder and
 * handleHolderInternal hold packets in pendingHolders while codecs are still unknown or while a
 * chunk break waits for audio to reach the break point, then replay them in order. Chunks open
 * lazily, and each one ends only when the next holder arrives. A chunk writer must be set before
 * the first holder is released from the queue.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream so the next chunk-break decision treats the reset like a codec change and
	 * starts a new chunk.
	 */
	private boolean resetPending = false;
	/**
	 * While true, non-key video packets are discarded; audio and data are not gated by this flag.
	 */
	private boolean waitingForKey = true;
	/**
	 * Last accepted timecode per packet type; a later packet with a smaller timecode is dropped,
	 * and an equal one is accepted.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Last decoded AAC configuration frame; it is replaced or cleared on every AAC config packet.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioTimecodeBase = -1L;
	
	/**
	 * Holders waiting either for codec detection to finish or for a pending chunk break to
	 * resolve; they are replayed in arrival order.
	 */
	private SanJosePacketHolder lastHolder = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecDetectionDone = false;
	private long firstHolderTimecode = -1L;
	private int chunkIndex = 1;
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Stream-time milliseconds after the first holder before detection gives up waiting for both
	 * codec IDs.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk boundaries are aligned to multiples of this many timecode units. It must be positive
	 * because it is a divisor when the chunk end is computed.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue length above which detection stops waiting or a pending break is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Key frames allowed in one chunk before a break is forced on the next one.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk-boundary tests use the video decode timecode plus its composition offset.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less disables reordering, so packets go straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;

	
	/**
	 * Presentation end of the last audio holder seen since the break became pending; the break
	 * completes once this reaches chunkBreakTimecode.
	 */
	private long audioEndTimecode = -1L;	
	private long chunkBreakTimecode = -1L;
	/**
	 * A video key frame has asked for a chunk break, but the current chunk still accepts audio
	 * until the audio catches up.
	 */
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1L;
	private long firstKeyTimecode = -1L;
	private long chunkEndTimecode = -1L;
	private long keyFrameCount = 0L;
	private boolean chunkOpen=false;
	/**
	 * Set when a break completes; the chunk is actually ended, and its per-chunk state cleared, at
	 * the start of the next holder.
	 */
	private boolean chunkEndPending=false;
	private ISanJoseChunkWriter chunkWriter = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	
	/**
	 * No shown code reads or writes this flag after its initialisation.
	 */
	private boolean pendingFlag = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info captured for the current chunk, each written to the chunk writer once per chunk
	 * when the matching Sent flag is false.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive out-of-order drops per type; more than 10 in either triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True while the out-of-order warning for the type has not yet been logged since the last
	 * reset.
	 */
	private boolean audioOrderWarned = true;
	private boolean videoOrderWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}

	/**
	 * Tells handleHolder whether to keep the holder in pendingHolders and whether to replay the
	 * queue now.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}

	/**
	 * Clears ordering and drop state and replaces the sorter, but does not set resetPending, so
	 * the current chunk continues as normal.
	 */
	public void startStream(IMediaStream stream)
	{
		this.resetState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(-109 + 112, "")+getStreamPath(stream)+"");
	}
	
	/**
	 * Unlike startStream, also sets resetPending, which forces a new chunk at the next break
	 * decision. Codec and chunk state are left untouched.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.droppedAudioCount = 0;
		this.droppedVideoCount = 0;
		
		this.audioOrderWarned = true;
		this.videoOrderWarned = true;
		
		this.lastAudioTimecode = -1L;
		this.lastVideoTimecode = -1L;
		this.waitingForKey = true;
		this.resetPending = true;
		
		this.packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		this.droppedAudioCount = 0;
		this.droppedVideoCount = 0;
		
		this.audioOrderWarned = true;
		this.videoOrderWarned = true;
		
		this.lastAudioTimecode = -1L;
		this.lastVideoTimecode = -1L;
		this.waitingForKey = true;
		
		this.packetSorter = new LiveReceiverPacketSorter();		
	}
	
	private final String getStreamPath(IMediaStream stream)
	{
		// Concatenates the application name, the instance name and the stream name; the result is
		// used only in log messages.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + ""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		this.handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * When sorting is on, the packet is stamped with the wall-clock arrival time, and the sorter
	 * returns whichever packets it releases for that time and hold window. Those packets are
	 * processed in the returned order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isPlay)
	{
		if (this.packetSortTime <= 0 )
		{
			handlePacketSorted(stream, amfPacket, isPlay);
		}
		else
		{
			long timecode = System.currentTimeMillis();
			this.packetSorter.addPacket(amfPacket, timecode);
			List<AMFPacket> packets = this.packetSorter.getPackets(timecode, this.packetSortTime);
			
			if (packets.size() > 0)
			{
				for(AMFPacket AMFPacket:packets)
				{
					handlePacketSorted(stream, AMFPacket, isPlay);					
				}
			}		
		}
	}
	
	/**
	 * Packets of size zero are ignored entirely. Any exception is logged, and the drop-count check
	 * below still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isPlay)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			long ptsTimecode = 0L;
			
			int packetType = amfPacket.getType();
			
			int videoFrameType = -1;
			int audioFrameType = -1;
			
			if (amfPacket.getSize() > 0)
			{
				boolean isVideoKeyFrame = false;
				boolean isConfig = false;
					
				boolean sendPacket = true;
				
				// get meta data packet
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int startPos = 0;
							// A leading zero byte before the AMF list is skipped.
							if (data[0] == 0)
								startPos++;
							
							// first entry must be a string (AMF type 2)
							AMFDataList dataList = new AMFDataList(data, startPos, data.length - startPos);
							if (dataList.size() > 1 && dataList.get(0).getType()==2)
							{
								// An optional leading wrapper string is removed so that the real
								// event name is at index 0. A matching event name then makes this
								// packet the remembered metadata packet.
								if (dataList.getString(0).equals(FileChunk.getChars(281 / 70, "")))
									dataList.remove(0);
								
								if (dataList.size() > 1 && dataList.get(0).getType()==2 && dataList.getString(0).equalsIgnoreCase(Base64.copyValueOf("", 39 - 23)))
									metaDataPacket = amfPacket;
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.copyValueOf("", 1393 / 222) + e.toString());						
					}
				}
				
				// Until a metadata packet is known, the stream's provider is asked on every
				// packet, and its first non-null packet is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, timecode);
						
						if (metaDataList.size()>0)
						{
							AMFPacket metaDataPacketTest = metaDataList.get(0);
							if (metaDataPacketTest !=null )
								metaDataPacket = metaDataPacketTest;
						}
					}
				}
				
				// Codec IDs come from the stream's publish information. Each ID is taken once,
				// when it first becomes known.
				if (!codecDetectionDone)
				{
					if (videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 380 / 68)+getStreamPath(stream)+Base64.copyValueOf("", 57 * 29)+FLVUtils.videoCodecToString(codecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 17 - -11)+getStreamPath(stream)+FileChunk.getChars(49 - -35, "")+FLVUtils.audioCodecToString(codecId));
						}
					}
				}

				// handle audio packets
				if (packetType == 8)
				{
					// check for aac and mp3 configuration packets
					isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioFrameType = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
						
					// handle AAC codec config
					if (isConfig)
					{
						// AAC
						if (audioFrameType == 10)
						{
							aacFrame = null;
							if (amfPacket.getSize() >=4)
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

							if (aacFrame != null)
							{
								byte[] aacData = new byte[amfPacket.getSize()-2];
								System.arraycopy(amfPacket.getData(), 2, aacData, 0, aacData.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(aacData);
								
								if (audioConfigPending)
									audioConfigPending = false;
							}
						}
					}
					
					// handle mp3 codec config
					if (audioFrameType == 2 && audioCodecInfo == null && amfPacket.getSize() >= 5)
					{
						// mp3 audio decoding
						byte[] mp3Data = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						
						System.arraycopy(amfPacket.getData(), 1, mp3Data, 0, 4);
						int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Data, mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
							
							int audioChannels = 2;
							// MPEG header mode 3 is single channel; every other mode is reported
							// as two channels.
							switch (mp3HeaderData.h_mode)
							{
								case 0:
								case 1:
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(audioChannels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if (audioConfigPending)
							{
								String audioConfigInfo = audioCodecInfo.toCodecsStr();
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 10 - 54)+getStreamPath(stream)+FileChunk.getChars(33 * 59, "")+audioConfigInfo+Base64.copyValueOf("", 591 / 125));

								audioConfigPending = false;
							}
						}
					}
				}
				// handle video packets
				else if (packetType == 9)
				{
					// check H.264 configuration packets
					isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
					videoFrameType = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					// handle AVC codec config
					if (isConfig)
					{
						// The branch is chosen by the published codec ID, not by the codec read
						// from this packet.
						switch (videoCodecId)
						{
							case 7:
								// H.264
								H264CodecConfigInfo h264Config = null;
								if (amfPacket.getSize() > 5)
									h264Config = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								
								if (h264Config != null)
								{
									byte[] avccData = new byte[amfPacket.getSize()-5];
									System.arraycopy(amfPacket.getData(), 5, avccData, 0, avccData.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264Config.levelIDC);
									videoCodecInfo.setVideoProfile(h264Config.profileIDC);
									videoCodecInfo.setVideoWidth(h264Config.width);
									videoCodecInfo.setVideoHeight(h264Config.height);
									videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
									videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
									videoCodecInfo.setFrameRate(h264Config.frameRate);
									videoCodecInfo.setCodecConfig(avccData);
									
									if (videoConfigPending)
										videoConfigPending = false;
								}
								
								break;
						}
					}
					
					// make sure we wait for the first keyframe
					if (waitingForKey)
					{
						if (isVideoKeyFrame)
							waitingForKey = false;
						else
							sendPacket = false;
					}
				}
				else if (packetType == 18)
				{
				}
				else
				{
					// ignore all other packets
					sendPacket = false;
				}
					
				if (sendPacket)
				{
					if (packetType == 9)
					{
						// An out-of-order video packet is counted and dropped. An accepted packet
						// resets the count, so only consecutive drops accumulate toward the reset
						// threshold.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 108 + 123)+getStreamPath(stream)+FileChunk.getChars(920 / 201, "")+timecode+""+lastVideoTimecode);
								videoOrderWarned = false;
							}
							droppedVideoCount++;
						}	
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							
							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, videoFrameType, isConfig, timecode);
								holder.setKey(isVideoKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", -11 - 5)+getStreamPath(stream)+Base64.copyValueOf("", 49 * 19)+timecode+""+lastAudioTimecode);
								audioOrderWarned = false;
							}
							droppedAudioCount++;
						}	
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
						
							// This PTS value, in 90 kHz units, is computed only inside this
							// method.
							ptsTimecode = timecode * 90L;
							if (!isConfig)
							{
								if (audioFrameType == 10 && aacFrame != null)
								{
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.0);
									}
									else
									{
										long newBaseTimecode = audioTimecodeBase + aacFrame.getSampleCount();
										long newFrameTimecode = Math.round(newBaseTimecode * 1000.0 / audioSampleRate);
																				
										int timecodeDiff = (int)Math.abs(newFrameTimecode-timecode);
										
										if (debugAACTimecodes)
											System.out.println(Base64.copyValueOf("", 23 * 5)+timecodeDiff+Base64.copyValueOf("", 531 / 147)+newFrameTimecode+""+timecode+""+audioSampleRate);

										if (timecodeDiff <= 1)
										{
											ptsTimecode = Math.round((newBaseTimecode * 90000L) / (double)audioSampleRate );
											audioTimecodeBase = newBaseTimecode;
										}
										else
										{
											audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.0);

											if (debugAACTimecodes)
												System.out.println(Base64.copyValueOf("", 29 * 43)+audioTimecodeBase);
										}
									}
								}
							}
							
							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioFrameType, isConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets that go back in time are dropped silently, without being
						// counted.
						if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
						{
							this.lastDataTimecode = timecode;
							
							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(41 * 7, "") + e.toString());						
			e.printStackTrace();
		}
		
		// More than 10 consecutive drops of either type means the timeline restarted, so the
		// stream is reset: ordering is cleared and a chunk break is forced.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 55 * 55)+getStreamPath(stream)+FileChunk.getChars(37 * 23, "")+droppedAudioCount+""+droppedVideoCount+Base64.copyValueOf("", 114 + 67));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			
			this.resetStream(stream);			
		}
	}

	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{		
			// The current queue length is passed in so that handleHolderInternal can enforce
			// maxSaveHolderSize.
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (handlerHolderResult.queueHolder)
				pendingHolders.add(holder);
			
			// The new holder is queued before the flush, so it is replayed together with the older
			// ones. During replay the size passed is 0, so the queue-size limits cannot fire.
			// Holders that ask to be queued again are kept for the next flush, while any further
			// flush requests during the replay are not acted on.
			if (handlerHolderResult.flushQueue)
			{
				List<SanJosePacketHolder> newHolderList = new ArrayList<SanJosePacketHolder>();
				
				for(SanJosePacketHolder oldHolder:pendingHolders)
				{					
					handlerHolderResult = handleHolderInternal(oldHolder, true, 0);
					if (handlerHolderResult.queueHolder)
						newHolderList.add(oldHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = newHolderList;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(60 - 43, "") + e.toString());						
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns queue or flush decisions; holders that are not queued are written to the open chunk,
	 * which is opened on demand.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean dontQueue, int pendingHolderSize)
	{
		HandlerHolderResult handleHolderResult = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long dts = timecode;
		// The presentation end is the decode time plus the holder duration; it is used for audio
		// break timing.
		long pts = dts + holder.getDuration();
		int holderType = holder.getType();
		int codec = holder.getCodec();
		long chunkTimecode = holder.getTimecode();
		long ptsTimecode = 0L;
		if (holderType == 9)
		{
			if (holder.getPacket() != null)
			{
				ptsTimecode = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			}
		}
		
		
		if (chunkBreakOnPTS)
			chunkTimecode += ptsTimecode;
		
		// Every holder is queued until both codec IDs are known, the queue exceeds
		// maxSaveHolderSize, or more than waitForCodecTime has passed since the first holder. For
		// example, with the first holder at 1000, a holder at 10001 (difference 9001) ends
		// detection. The holder that ends detection is also queued, and the whole queue is
		// flushed.
		if (!codecDetectionDone)
		{
			boolean saveHolder = false;
			if (firstHolderTimecode == -1L)
				firstHolderTimecode = timecode;
			
			if (this.videoCodecId != -1 && this.audioCodecId != -1)
			{
				this.codecDetectionDone = true;
				
				saveHolder = true;
				handleHolderResult.queueHolder = true;
				handleHolderResult.flushQueue = true;
			}
			else if (pendingHolderSize > maxSaveHolderSize || (timecode - firstHolderTimecode) > waitForCodecTime)
			{
				this.codecDetectionDone = true;
				
				saveHolder = true;
				handleHolderResult.queueHolder = true;
				handleHolderResult.flushQueue = true;
			}
			else
			{
				handleHolderResult.queueHolder = true;
				saveHolder = true;
			}
			
			if (saveHolder)
				return handleHolderResult;	
		}
		
		// Finishes the chunk whose break completed on an earlier holder, using this holder's
		// timecode as the end time, then clears all per-chunk state, including chunkBreakPending.
		if (chunkEndPending)
		{
			endChunk(timecode);

			audioEndTimecode = -1L;
			chunkBreakTimecode = -1L;
			chunkStartTimecode = -1L;
			firstKeyTimecode = -1L;
			chunkEndTimecode = -1L;
			
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			keyFrameCount = 0L;
			
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1L)
		{
			chunkStartTimecode = timecode;
		}
		
		boolean chunkBreak = false;
		// Audio and video: a key frame that triggers a break is queued so that it opens the next
		// chunk. Audio keeps filling the current chunk until its presentation end reaches the
		// break time, and the audio holder that reaches it is also queued.
		if (this.videoCodecId != -1 && this.audioCodecId != -1)
		{
			boolean videoKeyFrameFound = false;
			if (holderType == 9)
			{
				// While a break is pending, every video holder is queued. A further key frame
				// completes the break at once.
				if (chunkBreakPending)
				{
					handleHolderResult.queueHolder = true;
					videoKeyFrameFound = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean codecChange = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (codecInfo != null)
						{
							if (chunkVideoCodecInfo!=null && !chunkVideoCodecInfo.equals(codecInfo))
								codecChange = true;
							
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfo;
						}
						
						if (resetPending)
						{
							codecChange = true;
							resetPending = false;												
						}
						
						keyFrameCount++;
						if (firstKeyTimecode < 0)
						{
							firstKeyTimecode = chunkTimecode;
							// The chunk end is the next multiple of the target above the first key
							// frame's time. For example, a first key at 23500 with a target of
							// 10000 gives (2+1)*10000 = 30000, so a key frame at 30000 or later
							// breaks the chunk.
							chunkEndTimecode = ( (chunkTimecode / chunkDurationTarget)+1L) * chunkDurationTarget;
						}

						// A timecode before the chunk start means the timeline jumped backwards,
						// and that also forces a break.
						if (codecChange || (keyFrameCount > maxChunkKeyCount) || (timecode<chunkStartTimecode || chunkTimecode>=chunkEndTimecode))
						{
							chunkBreakTimecode = timecode;
							chunkBreakPending = true;
						
							handleHolderResult.queueHolder = true;
						}
					}
				}						
			}
			else if (holderType == 8)
			{
				if (chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				audioEndTimecode = pts;
			}
			
			if (chunkBreakPending)
			{
				if (pendingHolderSize > maxSaveHolderSize || videoKeyFrameFound || audioEndTimecode >= chunkBreakTimecode)
				{
					chunkBreak = true;
					
					if (holderType == 8)
					{
						handleHolderResult.queueHolder = true;
					}
				}
			}
		}
		else if (this.videoCodecId != -1)
		{
			if (holder.isKey())
			{
				boolean codecChange = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkVideoCodecInfo!=null && !chunkVideoCodecInfo.equals(codecInfo))
						codecChange = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = codecInfo;
				}
				
				if (resetPending)
				{
					codecChange = true;
					resetPending = false;												
				}
				
				keyFrameCount++;
				if (firstKeyTimecode < 0)
				{
					firstKeyTimecode = chunkTimecode;
					chunkEndTimecode = ( (chunkTimecode / chunkDurationTarget)+1L) * chunkDurationTarget;
				}

				if (codecChange || (keyFrameCount > maxChunkKeyCount) || timecode<chunkStartTimecode || chunkTimecode>=chunkEndTimecode)
				{
					chunkBreakTimecode = timecode;
					chunkBreakPending = true;
					chunkBreak = true;
				
					handleHolderResult.queueHolder = true;
				}
			}
		}
		else
		{
			boolean codecChange = false;

			if (resetPending)
			{
				codecChange = true;
				resetPending = false;												
			}
			
			if (codecChange || pendingHolderSize > maxSaveHolderSize || (pts < chunkStartTimecode || pts-chunkStartTimecode >= chunkDurationTarget))
			{
				chunkBreak = true;
			}
		}
		
		if (!handleHolderResult.queueHolder)
		{
			// The chunk opens at the timecode of the first holder taken after the previous chunk
			// ended.
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}
			
			// The metadata packet is written once per chunk, re-stamped with this holder's
			// timecode.
			if (!metaDataSent)
			{
				AMFPacket metaDataPacketTest = holder.getMetaDataPacket();
				if (metaDataPacketTest != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacketTest, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean saveHolder = true;
			// The writer can refuse a whole media type; the refused holders are still consumed and
			// are not queued.
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						saveHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						saveHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						saveHolder = false;
					break;
			}
			
			if (saveHolder)
			{
				addHolderToChunk(holder);
			}
		}			

		if (chunkBreak)
		{
			// Ending is deferred to the next holder so that its timecode can serve as the chunk's
			// end time.
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			
			handleHolderResult.flushQueue = true;
		}
			
		return handleHolderResult;
	}
	
	private final void startChunk(long chunkTimecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, chunkTimecode);
		
		// The counters restart so that addHolderToChunk can recognise the first audio and video
		// packet of each chunk.
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	private final void endChunk(long chunkTimecode)
	{
		chunkWriter.endChunk(chunkTimecode);

		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			if (packetType == 9)
			{
				// H.264: prepend the AVC sequence header to the first video packet of the chunk
				if (videoPacketCount == 0 && holder.getCodec() == 7)
				{
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						byte[] codecConfig = videoCodecInfo.getCodecConfig();
						if (codecConfig != null)
						{
							byte[] avccPayload = new byte[codecConfig.length + 5];
							avccPayload[0] = 0x17;
							avccPayload[1] = 0x00;
							System.arraycopy(codecConfig, 0, avccPayload, 5, codecConfig.length);
								
							AMFPacket avccPacket = new AMFPacket(9, 0, avccPayload.length);
							avccPacket.setAbsTimecode(timecode);
							avccPacket.addData(avccPayload, 0, avccPayload.length);
								
							SanJosePacketHolder holderAVCC = new SanJosePacketHolder(avccPacket, 9, 7, false, timecode);
							this.chunkWriter.addToChunk(holderAVCC);
						}
					}								
				}
				
				chunkWriter.addToChunk(holder);
			}
			else if (packetType == 8)
			{
				// AAC: prepend the audio specific config to the first audio packet of the chunk
				if (audioPacketCount == 0 && holder.getCodec() == 10)
				{
					MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					if (audioCodecInfo != null)
					{
						byte[] codecConfig = audioCodecInfo.getCodecConfig();
						if (codecConfig != null)
						{
							byte[] aacPayload = new byte[codecConfig.length + 2];
							aacPayload[0] = (byte) 0xAF;
							aacPayload[1] = 0x00;
							System.arraycopy(codecConfig, 0, aacPayload, 2, codecConfig.length);
								
							AMFPacket aacPacket = new AMFPacket(8, 0, aacPayload.length);
							aacPacket.setAbsTimecode(timecode);
							aacPacket.addData(aacPayload, 0, aacPayload.length);
								
							SanJosePacketHolder holderAAC = new SanJosePacketHolder(aacPacket, 8, 10, false, timecode);
							this.chunkWriter.addToChunk(holderAAC);
						}
					}						
				}
				
				chunkWriter.addToChunk(holder);
			}
			else
				chunkWriter.addToChunk(holder);				
		}
		
		// The counters advance even when no writer is set.
		if (packetType == 9)
			videoPacketCount++;
		else if (packetType == 8)
			audioPacketCount++;
		else
			dataPacketCount++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Read on every holder during detection, so a change takes effect immediately.
	 */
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

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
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

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * The limit is counted per chunk and compared with a strict greater-than, so with 50 the break
	 * comes on the 51st key frame.
	 */
	public void setMaxChunkKeyCount(int maxChunkIFrameCount)
	{
		this.maxChunkKeyCount = maxChunkIFrameCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on each packet. It applies only to packets that arrive after the change; packets
	 * already held by the sorter are unaffected.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}
	
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}	
}
