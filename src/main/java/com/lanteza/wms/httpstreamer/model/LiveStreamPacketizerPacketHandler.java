/*
 * Splits a live stream's AMF packets into chunks and hands them to a chunk writer. Packets enter
 * through handlePacket and can first be reordered by a LiveReceiverPacketSorter for packetSortTime
 * ms. They are then filtered by codec, by the wait for a key frame and by backwards timecodes.
 * Each packet gets a 90 kHz timecode, smoothed from sample counts for AAC and MP3, and is wrapped
 * in a packet holder. handleHolderInternal buffers holders until the codecs are known, picks chunk
 * breaks at video key frames or by duration, and saves holders past a break so handleHolder can
 * replay them into the next chunk. setChunkWriter must be called before any packet, because codec
 * checks and chunk output all go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{

	/**
	 * Outcome of one handleHolderInternal call. saveHolder asks the caller to keep the holder in
	 * savedHolders for a later replay. flushHolders asks it to replay every saved holder now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Stream mode passed to the writer on startChunk. STREAMMODE_AUDIO is chosen at codec lock
	 * when no video will be packetized, and from then on video holders are dropped.
	 */
	public final static int STREAMMODE_AUDIOVIDEO = 1;
    public final static int STREAMMODE_AUDIO = 2;
	
	/**
	 * Set by resetStream and cleared when it forces a chunk break, at the next key frame or, with
	 * no valid video codec, at the next holder.
	 */
	protected boolean didStreamReset = false;
	/**
	 * True after every reset. Video packets before the first key frame are dropped, except that
	 * the latest codec config among them is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	
	/**
	 * Last accepted timecode in ms for each packet type, or -1 when none has been accepted. A
	 * packet earlier than this is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Last decoded AAC config; its sample rate and samples per frame drive AAC timecode smoothing.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Sample-clock state: the rate in Hz and a running count of samples, which is converted back
	 * to ms and to 90 kHz.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	
	/**
	 * Audio holder being filled with audioGroupCount packets before it is passed on as one holder.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids read once from the publisher; -1 until known.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	
	/**
	 * Until locked, handleHolderInternal only saves holders. codecLockStartTimecode is the first
	 * holder's timecode and is used for the waitForCodecTime limit.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
	/**
	 * Holders waiting for the codec lock or for the end of the current chunk, replayed in order by
	 * handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Values of 0 or 1 turn grouping off.
	 */
	protected int audioGroupCount = 0;
	protected int waitForCodecTime = 9000;
	
	/**
	 * Chunk breaks are aligned to multiples of this value, measured on key timecodes.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	
	/**
	 * maxSaveHolderSize caps how many holders may wait; maxChunkKeyCount ends a chunk after that
	 * many key frames.
	 */
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	
	/**
	 * When true, a video key frame's composition offset is added before it is tested against the
	 * chunk boundary, so breaks follow presentation time.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Sort window in ms; 0 or less sends packets straight through.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
    /**
     * Buffer and header reused across MP3 packets for timecode smoothing.
     */
    protected byte mp3HeaderBuf[] = null;
    protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info for the open chunk, and whether it has been passed to the writer yet; each is
	 * sent at most once per chunk.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * End time of the latest audio holder, used to let audio catch up to the key frame that ends a
	 * chunk.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;

	/**
	 * Start timecode of the chunk, and the first key timecode with the boundary computed from it;
	 * -1 means not set yet for this chunk.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;

	/**
	 * Closing is deferred: a stop sets sendEndChunk, and endChunk runs when the next holder
	 * arrives, using that holder's timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Codec config seen while waiting for a key frame; it is sent just ahead of the first key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Counts of backwards packets in a row; the warning flags allow one log line per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest parsed codec info, attached to every following holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Replaced on every reset, which discards packets still held for sorting.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Resets timecode tracking and logs the stream context. Unlike resetStream, it does not force
	 * a chunk break.
	 */
	public void startStream(IMediaStream inStream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 27 * 39) + getContextStr(inStream) + "");
	}

	/**
	 * Same reset, but it also marks didStreamReset so an open chunk is closed at the next key
	 * frame.
	 */
	public void resetStream(IMediaStream inStream)
	{
		doStreamReset();
		didStreamReset = true;
	}
	
	/**
	 * Clears only timecode tracking, the key-frame wait and the sorter. Codec lock, chunk state
	 * and savedHolders are kept.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application name, instance name and stream name for log lines.
	 */
	protected String getContextStr(IMediaStream inStream)
	{
		String ctx = "";
		ctx+=inStream.getStreams().getAppInstance().getApplication().getName() + "";
		ctx+=inStream.getStreams().getAppInstance().getName() + "";
		ctx+=inStream.getName();
		return ctx;
	}
	
	/**
	 * With sorting on, each packet is stored with the wall-clock time, and whatever the sorter
	 * releases for the window is processed in order. A packet can therefore be handled during a
	 * later call.
	 */
	public void handlePacket(IMediaStream inStream, AMFPacket inPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(inStream,inPacket);
			return;
		}

		long currentTime = System.currentTimeMillis();
		packetSorter.addPacket(inPacket, currentTime);
		List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTime, packetSortTime);
		if (sortedPackets.size() > 0)
		{
			Iterator<AMFPacket> it = sortedPackets.iterator();
			while (it.hasNext())
			{
				AMFPacket sortedPacket = it.next();
				handlePacketSorted(inStream,sortedPacket);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream inStream, AMFPacket inPacket)
	{
		handlePacket(inStream, inPacket, false);
	}
	
	/**
	 * Filters one packet, computes its 90 kHz timecode and passes it on as a holder. Every early
	 * exit breaks out of packetBlock, so the backwards-count check at the end still runs.
	 */
	public void handlePacket(IMediaStream inStream, AMFPacket inPacket, boolean periodicFlush)
	{
		// leaving this block early still runs the backwards timecode check below
		packetBlock:
		try
		{
			long absTimecode = inPacket.getAbsTimecode();
			int packetType = inPacket.getType();
			int packetSize = inPacket.getSize();
			// Empty packets are skipped.
			if (packetSize<=0)
				break packetBlock;
	
			// Before the codec lock, the publisher's codec ids are read once each and logged with
			// whether the writer accepts them.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int publishVideoCodecId = inStream.getPublishVideoCodecId();
					if (publishVideoCodecId != -1)
					{
						videoCodec = publishVideoCodecId; 
				
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(61 * 13, "") + getContextStr(inStream) + Base64.copyValueOf("", 994 / 209) + FLVUtils.videoCodecToString(publishVideoCodecId) + Base64.copyValueOf("", -29 - 36) + isValidVideoCodec(publishVideoCodecId));
					}
				}
				if (audioCodec == -1)
				{
					int publishAudioCodecId = inStream.getPublishAudioCodecId();
					if (publishAudioCodecId != -1)
					{
						audioCodec = publishAudioCodecId; 
				
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(61 * 31, "") + getContextStr(inStream) + FileChunk.getChars(-52 - -24, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + FileChunk.getChars(369 / 110, "") + isValidAudioCodec(publishAudioCodecId));
					}
				}
			}
			
			// Accept audio, video or data packets (9 = video, 8 = audio, 18 = data)
			boolean handle = true;
			boolean isVideoCodecConfig = false;
			boolean isVideoKeyFrame = false;
			int videoCodecId = -1;
			int audioCodecId = -1;
			
			if (packetType == 9)
			{
				isVideoCodecConfig = FLVUtils.isVideoCodecConfig(inPacket);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);

				videoCodecId = FLVUtils.getVideoCodec(inPacket.getFirstByte());
				
				// A codec the writer rejects is dropped before lastVideoTimecode is updated.
				if (!isValidVideoCodec(videoCodecId))
					break packetBlock;
				
				if (isVideoCodecConfig)
				{
					switch(videoCodecId)
					{
						case 7: // H.264
							// In an FLV H.264 tag the AVCC record starts after 5 header bytes. A
							// 40-byte packet gives a 35-byte config. If decoding fails,
							// codecInfoVideo keeps its old value.
							H264CodecConfigInfo h264CodecConfigInfo = (inPacket.getSize() > 5) ? H264Utils.decodeAVCC(inPacket.getData(), 5) : null;
							if (h264CodecConfigInfo != null)
							{
								byte codecConfig[] = new byte[inPacket.getSize()-5];
								System.arraycopy(inPacket.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						case 8: // WebM video track
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(inPacket.getData(), 5, inPacket.getData().length-5);
							break;
					}
				}
				
				// Non-key frames are dropped until a key frame arrives. The key frame clears the
				// wait and is handled normally.
				if (waitForKeyFrame)
				{
					if (!isVideoKeyFrame)
					{
						handle = false;
						if (isVideoCodecConfig)
						{
							saveVideoCodecConfig = inPacket;
						}
					}
					else
					{
						waitForKeyFrame = false;
					}
				}
			}
			else if (packetType == 8)
			{
				// For audio this flag holds the audio codec-config test and is passed to the
				// holder as its config flag.
				isVideoCodecConfig = FLVUtils.isAudioCodecConfig(inPacket);
				
				audioCodecId = FLVUtils.getAudioCodec(inPacket.getFirstByte());

				if (!isValidAudioCodec(audioCodecId))
					break packetBlock;

				if (isVideoCodecConfig)
				{
					switch(audioCodecId)
					{
						case 10: // AAC
							// AAC config follows a 1-byte audio header and a 1-byte packet type,
							// so at least 4 bytes are needed. aacFrame is also used later for
							// timecode smoothing.
							aacFrame = (inPacket.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(inPacket.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte codecConfig[] = new byte[inPacket.getSize()-2];
								System.arraycopy(inPacket.getData(), 2, codecConfig, 0, codecConfig.length);

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
						case 9: // WebM audio track
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(inPacket.getData(), 2, inPacket.getData().length-2);
							break;
					}
				}


				// With no audio codec info yet, MP3 info is built from the frame header in bytes 1
				// to 4 of the packet.
				if (audioCodecId == 2) // MP3
				{
					if (codecInfoAudio == null && packetSize >= 5)
					{
						byte[] bData = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(inPacket.getData(), 1, bData, 0, 4);
						int mpeg = MP3BufferedDecoder.syncHeader((byte)0,bData, mp3HeaderData);		
						
						if (mpeg != 0)
						{
							MP3BufferedDecoder.decodeHeader(mpeg, 0, mp3HeaderData);
							int channels = 2;
		
							// Header mode 3 is mono; all other modes count as two channels.
							switch(mp3HeaderData.h_mode)
							{
							// mode 3 is single channel, all others two channels
								case 0 : { channels = 2; break; }
								case 1 : { channels = 2; break; }
								case 2 : { channels = 2; break; }
								case 3 : { channels = 1; break; }
							}
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}						
					}
				}
			}
			else if (packetType != 18)
			{
				handle = false;
			}
			
			if (!handle)
				break packetBlock;

			if (packetType == 9)
			{
				// An equal timecode is accepted. Each earlier packet is dropped and counted, and
				// any forward packet resets the count.
				if (lastVideoTimecode>=0 && absTimecode < lastVideoTimecode)
				{
					if (lastAdjVideoTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 3 * 29) + getContextStr(inStream) + Base64.copyValueOf("", 211 / 67) + absTimecode + "" + lastVideoTimecode);
						lastAdjVideoTimecodeWarning = false;
					}					
					lastAdjVideoTimecodeBackwardsCount++;
					break packetBlock;
				}
				else
				{
					lastVideoTimecode = absTimecode;
					lastAdjVideoTimecodeBackwardsCount = 0;
				}
			}
			else if (packetType == 8)
			{
				if (lastAudioTimecode>=0 && absTimecode < lastAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(32 + 22, "") + getContextStr(inStream) + Base64.copyValueOf("", 48 - 37) + absTimecode + "" + lastAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
					break packetBlock;
				}
				else
				{
					lastAudioTimecode = absTimecode;
					lastAdjAudioTimecodeBackwardsCount = 0;
				}
			}
			else if (packetType == 18)
			{
				// Backwards data packets are dropped without counting or logging.
				if (lastDataTimecode>=0 && absTimecode < lastDataTimecode)
				{
					break packetBlock;
				}
				else
				{
					lastDataTimecode = absTimecode;
				}
			}

			// 90kHz timecode
			long packetTimecode = (absTimecode * 90);
			if (packetType == 8)
			{
				// MP3 timecodes are advanced by samples per frame. If the predicted ms is within 1
				// ms of the packet's, the exact sample-based 90 kHz value is used; otherwise the
				// count is resynced and the packet keeps absTimecode*90.
				if (packetSize >= 5 && audioCodecId == 2)
				{
					
					if (mp3HeaderBuf == null)
					{
					    mp3HeaderBuf = new byte[4];
					    mp3HeaderData = new MP3HeaderData();
					}
					System.arraycopy(inPacket.getData(), 1, mp3HeaderBuf, 0, 4);
					int mpeg = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBuf, mp3HeaderData);		
					if (mpeg != 0)
					{
						MP3BufferedDecoder.decodeHeader(mpeg, 0, mp3HeaderData);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						int sampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);
						
						if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleFrequency)
						{
							long mp3Timecode = lastMP3Timecode + samplesPerFrame;
							
							long mp3TimecodeMS = Math.round((mp3Timecode*1000.0)/lastMP3SampleRate);					
							int mp3TimecodeDiff = (int)Math.abs(mp3TimecodeMS-absTimecode);
		
							if (debugMP3Timecodes)
								System.out.println(Base64.copyValueOf("", 8 - 49) + mp3TimecodeDiff + FileChunk.getChars(1071 / 179, "") + mp3TimecodeMS + "" + absTimecode + "" + lastMP3SampleRate);
							
							if (mp3TimecodeDiff <= 1)
							{
								packetTimecode = Math.round((double)(mp3Timecode*90000)/lastMP3SampleRate);
								lastMP3Timecode = mp3Timecode;
							}
							else
							{
								// resync sample count to the packet timecode
								lastMP3Timecode = Math.round((absTimecode*lastMP3SampleRate)/1000.0);
								
								if (debugMP3Timecodes)
									System.out.println(FileChunk.getChars(31 * 43, "") + lastMP3Timecode);
							}
						}
						else
						{
							// First MP3 frame or a new sample rate: the count is seeded from the
							// packet time, and this packet keeps its ms-based timecode.
							lastMP3SampleRate = sampleFrequency;
							lastMP3Timecode = Math.round((absTimecode*lastMP3SampleRate)/1000.0);
						}
					}
					
				}
				else if (!isVideoCodecConfig)
				{
					if (audioCodecId == 10)
					{
						if (aacFrame!=null)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
								
								long aacTimecodeMS = Math.round((aacTimecode*1000.0)/lastAACSampleRate);					
								int aacTimecodeDiff = (int)Math.abs(aacTimecodeMS-absTimecode);

								if (debugAACTimecodes)
									System.out.println(Base64.copyValueOf("", 11 * 31) + aacTimecodeDiff + FileChunk.getChars(-63 - -48, "") + aacTimecodeMS + "" + absTimecode + "" + lastAACSampleRate);
								
								if (aacTimecodeDiff <= 1)
								{
									packetTimecode = Math.round((double)(aacTimecode*90000)/lastAACSampleRate);
									lastAACTimecode = aacTimecode;
								}
								else	
								{								
									// resync sample count to the packet timecode
									lastAACTimecode = Math.round((absTimecode*lastAACSampleRate)/1000.0);

									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(111 - 22, "") + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((absTimecode*lastAACSampleRate)/1000.0);
							}
						}
					}
				}	
			}

			if (packetType == 9)
			{
				// The saved config goes out first as a config holder, with this key frame's
				// timecode.
				if (saveVideoCodecConfig!=null)
				{
					LiveStreamPacketizerPacketHolder saveVideoHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig,9,videoCodecId,true,absTimecode,absTimecode*90);
					saveVideoCodecConfig = null;
					handleHolder(saveVideoHolder);
				}
					
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(inPacket,9,videoCodecId,isVideoCodecConfig,absTimecode,packetTimecode );
				holder.setKey(isVideoKeyFrame);
				holder.setCodecInfo(codecInfoVideo);
				handleHolder(holder);
			}
			else if (packetType == 8)
			{
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(inPacket,8,audioCodecId,isVideoCodecConfig,absTimecode,packetTimecode);
				holder.setCodecInfo(codecInfoAudio);
				
				// A grouped holder takes the first packet's timecodes. An unfinished group stays
				// pending until more audio arrives.
				if(audioGroupCount > 1)
				{
					if(audioGroupPacket == null)
					{
						audioGroupPacket = new LiveStreamPacketizerPacketHolder(null,8,audioCodecId,false,absTimecode,packetTimecode);
						audioGroupPacket.setCodecInfo(codecInfoAudio);
					}
					audioGroupPacket.addHolder(holder);
					if (audioGroupPacket.getPacketCount() >= audioGroupCount)
					{
						handleHolder(audioGroupPacket);
						audioGroupPacket = null;
					}
				}
				else
				{
					handleHolder(holder);
				}
			}
			else if (packetType == 18)
			{
				// Data holders keep the plain ms-based timecode and are never key frames.
				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(inPacket,18,-1,isVideoCodecConfig,absTimecode,absTimecode*90);
				holder.setKey(isVideoKeyFrame);
				handleHolder(holder);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-21 - -33, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 backwards audio or video packets in a row trigger a reset. The reset clears
		// the last timecodes so the next packet is accepted, and it marks a chunk break.
		if (lastAdjAudioTimecodeBackwardsCount>10 || lastAdjVideoTimecodeBackwardsCount>10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(91 + 92, "") + getContextStr(inStream) + Base64.copyValueOf("", 49 - -45) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.copyValueOf("", 26 - -42));
			
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(inStream);
		}
	}
	
	/**
	 * The holder is first judged against the current saved count. On a flush, every saved holder,
	 * including one just added, is replayed in order with a saved size of 0, so the size limits do
	 * not fire during replay. Holders that ask to be saved again wait for the next flush.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);
	
			if (result.flushHolders)
			{
				List<LiveStreamPacketizerPacketHolder> flushedSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				Iterator<LiveStreamPacketizerPacketHolder> it = savedHolders.iterator(); 
				while(it.hasNext())
				{
					LiveStreamPacketizerPacketHolder thisHolder = it.next(); 
					HandlerHolderResult result2 = handleHolderInternal(thisHolder, true, 0);
					if (result2.saveHolder)
					{
						flushedSavedHolders.add(thisHolder);
					}
				}
				savedHolders.clear();
				savedHolders = flushedSavedHolders;
			}					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(509 / 107, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether a holder goes into the current chunk, waits in savedHolders, or ends the
	 * chunk. The state machine runs in this order: codec lock, codec filtering, deferred chunk
	 * end, then the boundary rules for audio plus video, video only, or neither.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean flushSavedHolders, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long keyCheckTimecode = holder.getTimecode();
		int packetType = holder.getType();
		
		// keyCheckTimecode is used only for key-frame boundary tests; timecode is kept for chunk
		// start and end.
		long keyCheckTimecodePTSOffset = 0; 
		if (packetType == 9 && holder.getPacket() != null)
		{
			keyCheckTimecodePTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
		{
			keyCheckTimecode += keyCheckTimecodePTSOffset;
		}
		
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();
		
		// Before the lock every holder is saved. The lock happens when both codec ids are known,
		// or when saved holders exceed maxSaveHolderSize, or when waitForCodecTime has passed
		// since the first holder. The flush that follows replays them into chunking.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;
			
			boolean saveHolder = false;
			boolean flushHolders = false;
			boolean returnNow = false;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				returnNow = true;
				saveHolder = true;
				flushHolders = true;
			}
			else if (savedHolderSize <= maxSaveHolderSize && timecode - codecLockStartTimecode <= waitForCodecTime)
			{
				returnNow = true;
				saveHolder = true;
			}
			else
			{
				codecIsLocked = true;
				returnNow = true;
				saveHolder = true;
				flushHolders = true;
			}

			if (returnNow)
			{
				if (codecIsLocked)
				{
					// Audio-only mode when there is no video codec id or the writer does not
					// packetize video.
					if (!(videoCodec != -1 && chunkWriter.isPacketizeVideo()))
					{
						streamMode=STREAMMODE_AUDIO;
					}					
				}
				result.saveHolder = saveHolder;
				result.flushHolders = flushHolders;
				return result;
			}
		}

		// Holders with a codec the writer rejects, and video in audio-only mode, are dropped with
		// neither save nor flush. Data holders always pass.
		if (packetType == 8 ? !isValidAudioCodec(codec) : (packetType == 9 ? (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO): false))
			return result;

		// Closes the chunk stopped by an earlier holder, at this holder's timecode, and clears all
		// per-chunk state so this holder starts the next chunk.
		if (sendEndChunk)
		{
			endChunk(timecode);

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;

			chunkKeyCount=0;
			sendEndChunk = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean stopChunk = false;
		
		// With audio and video, a chunk may only end at a video key frame. After the ending key,
		// video is saved for the next chunk while audio keeps filling the current one until it
		// catches up.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean flushSaved = false;
			
			if (packetType == 9)
			{
				if (chunkHitEndKey)
				{
					result.saveHolder = true;
					flushSaved = holder.isKey();
				}					
				else
				{
					if (holder.isKey())
					{
						MediaCodecInfoVideo mediaCodecInfoVideo = null;

						if (holder.getCodecInfo() != null)
						{
							mediaCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
	
							if(chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(mediaCodecInfoVideo))
							{
								stopChunk = true;
							}
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = mediaCodecInfoVideo;
						}

						if (didStreamReset && isChunkOpen)
						{
							stopChunk = true;
							didStreamReset = false;
						}
						
						chunkKeyCount++;
						if (chunkStartKeyTimecode<0)
						{
							chunkStartKeyTimecode = keyCheckTimecode;
							// Next multiple of the target above the first key. With target 10000,
							// a key at 23500 gives 30000; a key at exactly 30000 gives 40000.
							chunkStopKeyTimecode = ((keyCheckTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
						}	
						
						// A break is due on a codec-info change or reset, on too many keys (the
						// 51st key when the limit is 50), on a timecode before the chunk start, or
						// on reaching the boundary. The ending key is saved to open the next
						// chunk.
						if (stopChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || keyCheckTimecode>=chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
			}	
			else if (packetType == 8)
			{
				if (chunkCodecInfoAudio==null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				chunkLastAudioTimecode = timecodeEnd;
			}
	
			// The stop comes once audio reaches the end key's timecode, another key arrives, or
			// too many holders are saved. The audio holder that triggers the stop is saved for the
			// next chunk.
			if (chunkHitEndKey)
			{
				if (savedHolderSize>maxSaveHolderSize || (flushSaved) || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
				{
					stopChunk = true;
					if(packetType == 8)
						result.saveHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// Video only: the key frame that meets the break rules stops the chunk at once and
			// moves to the next chunk.
			if (holder.isKey())
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = null;

				if (holder.getCodecInfo() != null)
				{
					mediaCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();

					if(chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(mediaCodecInfoVideo))
					{
						stopChunk = true;
					}
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = mediaCodecInfoVideo;
				}

				if (didStreamReset)
				{
					stopChunk = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;
				if (chunkStartKeyTimecode<0)
				{
					chunkStartKeyTimecode = keyCheckTimecode;
					chunkStopKeyTimecode = ((keyCheckTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
				}	
				
				if (stopChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || keyCheckTimecode>=chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					stopChunk = true;
					result.saveHolder = true;
				}
			}				
		}
		else
		{
			// Neither video nor audio codec is valid: breaks are by duration. With target 10000
			// and a chunk start of 0, a holder ending at 10000 is the last one added.
			if (didStreamReset)
			{
				stopChunk = true;
				didStreamReset = false;
			}

			if (savedHolderSize > maxSaveHolderSize || timecodeEnd < chunkStartTimecode || timecodeEnd - chunkStartTimecode >= chunkDurationTarget)
			{
				stopChunk = true;
			}
		}			
		
		// A holder that is not saved goes into the current chunk. The chunk is opened lazily at
		// chunkStartTimecode, and codec info is sent once before its first holder.
		if (!result.saveHolder)
		{
			if(!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			if (holder.getType() == 8 && chunkCodecInfoAudio==null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

			if(chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			if(chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			// The writer may exclude a type; other types are allowed.
			boolean allowHolderType = true;
			switch(holder.getType())
			{
				case 8:
					allowHolderType = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					allowHolderType = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					allowHolderType = chunkWriter.isPacketizeData();
					break;
			}

			if (allowHolderType)
			{
				addToChunk(holder);
			}
		}
		// Ending only marks the close as pending. The flush replays saved holders, and the first
		// of them triggers endChunk and opens the next chunk.
		if (stopChunk)
		{
			if(isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			
			result.flushHolders = true;
		}	

		return result;
	}

	/**
	 * Passes the mode and locked codec ids that apply for the whole chunk.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);			
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	/**
	 * Codec validity comes from the writer, so it must be set first.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}
	
	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
	
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * Values above 1 make audio holders pass in groups of this size.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before packets arrive; chunk output, codec checks and type filtering all call
	 * it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket; values of 0 or less bypass the sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Controls whether composition offsets shift key-frame boundary tests.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	
}
