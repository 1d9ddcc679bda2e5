package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

/**
 * DvrPacketHandler collects media packets, checks that they are in order, and groups them into chunks close to the desired length.
 * It also collects information on the stream (codec info and configs, etc) for each chunk.
 * The handled holders get passed off to the chunkWriter instance.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	private static boolean debugEnabled = false;

	private boolean resetPending = false;
	private boolean awaitingVideoKeyFrame = true;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long audioSampleTimecode = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	private DvrPacketHolder audioGroup = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean chunkStarted = false;
	private long firstTimecode = -1;
	private int chunkType = 1;
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	private int audioGroupCount = 3; 	// number of audio packets to group together
	private int waitForCodecTime = 8000;		// ms to wait for codec info
	private int chunkDurationMinimum = 1500;	// minimum size of chunk in ms before keyframe
	private int chunkTargetDuration = 2000;		// target size of each chunk in ms
	private int maxSaveHolderSize = 500;		// number of holders to wait for keyframes before it will process without a key
	private int packetDurationMaximum = 5000;	// maximum duration in ms of a single packet, any packets larger than this will be dropped
	private int maxChunkKeyCount = 50;			// if more than this number of keyframes are encountered, we will create a chunk and don't wait for chunkDurationMinimum to pass
	private boolean chunkBreakOnPTS = true;
	
	// temp items
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	// codec/metadata items for chunk
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	private long chunkAudioStart = -1;
	private long chunkAudioEnd = -1;
	private long chunkVideoStart = -1;
	private boolean chunkKeyReached = false;
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long chunkKeyCount = 0;
	private boolean chunkOpened = false;
	private boolean chunkEndPending = false;
	
	// writer
	private IDvrPacketWriter chunkWriter = null;
	
	// ** debugging
	private String streamName = null;
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean warnLateAudio = true;
	private boolean warnLateVideo = true;
	
	// ** capabilities
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket;
	private boolean recordAudioEnabled = true;
	private boolean recordVideoEnabled = true;
	private boolean recordDataEnabled = true;
	
	// packet sorting
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{
	}
	
	/**
	 * Sets the capabilities to record audio, video and data
	 * @param recordAudio
	 * @param recordVideo
	 * @param recordData
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudioEnabled = recordAudio;
		this.recordVideoEnabled = recordVideo;
		this.recordDataEnabled = recordData;
		this.awaitingVideoKeyFrame = canRecordVideo(); 
	}
	
	/**
	 * Handles packet start 
	 * @param stream
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

    	if (debugEnabled)
        	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(83 - 33, "") + buildStreamPath(stream) + "");
	}
	
	/**
	 * Handles packet reset
	 * @param stream
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		resetPending = true;
	}
	
	/**
	 * Resets the class state (fields)
	 */
	private final void resetState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnLateAudio = true;
		warnLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		awaitingVideoKeyFrame = canRecordVideo(); 
		metadataSent = false;
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs the packet for debugging
	 * @param stream
	 * @param packet
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamName = String.format(FileChunk.getChars(-34 - 5, ""), buildStreamPath(stream));
		
		int packetType = packet.getType();
		
		if (packetType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean configFrame = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 19 * 5), streamName, packet.getAbsTimecode(), (isKeyFrame?FileChunk.getChars(47 * 61, ""):Base64.copyValueOf("", 82 - 14)), (configFrame?Base64.copyValueOf("", 21 * 49):FileChunk.getChars(406 / 94, "$%&'(")), videoCodec, packet));
		}
		else if (packetType == 8)
		{
			boolean configFrame = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 627 / 115), streamName, packet.getAbsTimecode(), (configFrame?Base64.copyValueOf("", 39 * 41):FileChunk.getChars(760 / 119, "&'()*")), audioCodec, packet));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 61 * 37), streamName, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(113 - 84, ""), packet.getAbsTimecode(), streamName, packet.getAbsTimecode(), packet));
		}
	}
	
	private final String buildStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();		
	}
	
	/**
	 * Handles the packet from the MediaStream
	 * @param stream
	 * @param packet
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
        if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
        {
        	debugRawPacketCount++;
            logPacket(stream, packet);
        }

        if (packetSortTime <= 0)
        {
        	handlePacketSorted(stream, packet);
        }
        else
        {
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (DvrAMFPacket sortedPacket : (List<DvrAMFPacket>) packets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
        }
	}
	
	/**
	 * Handles the sorted packet from the packet sorter
	 * @param stream
	 * @param packet
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			
			if (shouldIgnorePacket(packet, type))
			{
				return;
			}
			
			long timecode = packet.getAbsTimecode();

			// convert timecode into 90 kHz pts
			long pts = timecode * 90;

			int size = packet.getSize();
			
			// ignore empty packets
			if (size <= 0)
				return;

			boolean accept = true;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean configFrame = false;
			boolean frameKey = false;
			
			// look for metadata packet
			if (type == 18)
			{
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int ofs = 0;
						if (data[0] == 0)
							ofs += 1;

						AMFDataList dataList = new AMFDataList(data, ofs, data.length - ofs);						
						
						// skip past a leading marker string and map the metadata packet for later
						if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							if (dataList.getString(0).equals(Base64.copyValueOf("", 25 * 55)))
								dataList.remove(0);
							
							if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.getString(0).equalsIgnoreCase(Base64.copyValueOf("", 95 + 80)))
							{
								metaDataPacket = packet;
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-37 - -12, "") + e.toString());
				}
			}
			
			if (!chunkStarted)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", -58 - 14) + buildStreamPath(stream) + FileChunk.getChars(55 * 23, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.copyValueOf("", 63 - -23) + isValidVideoCodec(videoCodecId));
					}
				}
				if (audioCodecId == -1 && canRecordAudio())
				{
					audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(12 + 54, "") + buildStreamPath(stream) + FileChunk.getChars(-44 - -16, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.copyValueOf("", 57 * 31) + isValidAudioCodec(audioCodecId));
					}
				}
			}
						
			if (type == 9)
			{
				// read key frame, codec config and codec id
				frameKey = FLVUtils.isVideoKeyFrame(packet);
				configFrame = FLVUtils.isVideoCodecConfig(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// set video info if h264
				if (configFrame && videoCodec == 7)
				{
					H264CodecConfigInfo h264Info = null;
					if (packet.getSize() > 5)
						h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
					if (h264Info != null)
					{
						byte[] configData = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, configData, 0, configData.length);
						
						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(h264Info.levelIDC);
						videoCodecInfo.setVideoProfile(h264Info.profileIDC);
						videoCodecInfo.setVideoWidth(h264Info.width);
						videoCodecInfo.setVideoHeight(h264Info.height);
						videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
						videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
						videoCodecInfo.setFrameRate(h264Info.frameRate);
						videoCodecInfo.setCodecConfig(configData);
					}
				}

				if (awaitingVideoKeyFrame)
				{
					if (!frameKey)
					{
						accept = false;
						if (configFrame)
							videoConfigPacket = packet;
					}
					else
						awaitingVideoKeyFrame = false;
				}

			}
			else if (type == 8)
			{
				// read codec config and codec id
				configFrame = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (configFrame)
				{
					if (audioCodec == 10)
					{
						aacFrame = null;
						if (packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						if (aacFrame != null)
						{
							byte[] configData = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(configData);
						}						
					}
				}
				else
				{
					// set audio info for mp3 (no config frame)
					if (audioCodec == 2 && audioCodecInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] mp3Header = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
							
							int iHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);

							if (iHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(iHeader, 0, mp3HeaderData);
								
								int mp3Channels = 2;
								
								switch (mp3HeaderData.h_mode)
								{
								case 0:
									mp3Channels = 2; //STEREO 
									break;
								case 1:
									mp3Channels = 2; //JOINT_STEREO 
									break;
								case 2:
									mp3Channels = 2; //DUAL_CHANNEL 
									break;
								case 3:
									mp3Channels = 1; //MONO
									break;
								}
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecInfo.setAudioChannels(mp3Channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								audioCodecInfo.setCodecConfig(mp3Header);
							}
						}
					}					
				}

			}
			else if (type == 18)
			{
			}
			else
			{
				accept = false;
			}
			
			if (accept)
			{
				if (type == 9)
				{
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (warnLateVideo)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 470 / 72) + buildStreamPath(stream) + FileChunk.getChars(47 * 47, "") + timecode + "" + lastVideoTimecode);
							warnLateVideo = false;
						}
						lateVideoCount++;
						accept = false;
					}
					else if (!configFrame && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 25 * 29) + buildStreamPath(stream) + Base64.copyValueOf("", 254 / 42) + packet);
						accept = false;
					}
					else
					{
						lastVideoTimecode = timecode;
						if (!configFrame)
							lastVideoDataTimecode = timecode;
						
						lateVideoCount = 0;	// reset counter
					}
					
					if (accept)
					{
						sendMetadataOnce(stream, timecode);
						
						if (!configFrame)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, configFrame, timecode, pts);
	
							holder.setUtcTimecode(packet.getUtcTime());
							holder.setKey(frameKey);
							holder.setCodecInfo(videoCodecInfo);
							handleHolder(holder);
	
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (warnLateAudio)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 13 * 17) + buildStreamPath(stream) + Base64.copyValueOf("", 58 - 27) + timecode + Base64.copyValueOf("", 84 + 32) + lastAudioTimecode);
							warnLateAudio = false;
						}
						lateAudioCount++;
						accept = false;
					}
					else if (!configFrame && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 119 - 15) + buildStreamPath(stream) + FileChunk.getChars(37 * 43, "") + packet);
						accept = false;
					}
					else
					{					
						lastAudioTimecode = timecode;
						if (!configFrame)
							lastAudioDataTimecode = timecode;
	
						lateAudioCount = 0;	// reset counter
					}
					
					if (accept)
					{
						// need to calculate frames based on sample frequency
						if (size >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int iHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (iHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(iHeader, 0, mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int freq = MP3BufferedDecoder.frequency(mp3Header);
								
								// if within 1ms of the sample based time, compute pts from the sample count
								// otherwise resync the sample count to the timecode
								if (mp3SampleRate != -1 && mp3SampleRate == freq)
								{
									long nextMp3SampleTimecode = mp3SampleTimecode + samplesPerFrame;
									long cts = Math.round(((nextMp3SampleTimecode * 1000.0) / (double)mp3SampleRate));
									int dt = (int) Math.abs(cts - timecode);
									
									if (debugMP3Timecodes)
										System.out.println(Base64.copyValueOf("", 37 * 57) + dt + FileChunk.getChars(-24 - -25, "") + cts + "" + timecode + "" + mp3SampleRate);									
									
									if (dt <= 1)
									{
										long cpts = Math.round(((double)(nextMp3SampleTimecode * 90000L) / (double)mp3SampleRate));
										pts = cpts;
										mp3SampleTimecode = nextMp3SampleTimecode;
									}
									else
									{
										mp3SampleTimecode = Math.round(timecode*mp3SampleRate/1000.0);
										
										if (debugMP3Timecodes)
											System.out.println(Base64.copyValueOf("", 61 * 39) + mp3SampleTimecode);											
									}									
								}
								else
								{
									mp3SampleRate = freq;
									mp3SampleTimecode = Math.round(timecode*mp3SampleRate/1000.0);
								}								
							}
						}
						else if (!configFrame && audioCodec == 10 && aacFrame != null)
						{
							// if within 1ms of the sample based time, compute pts from the sample count
							// otherwise resync the sample count to the timecode
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								long nextAudioSampleTimecode = this.audioSampleTimecode + aacFrame.getSampleCount();
								long cts = Math.round(((nextAudioSampleTimecode * 1000.0) / (double)aacSampleRate));
								int dt = (int) Math.abs(cts - timecode);
								
								if (debugAACTimecodes)
									System.out.println(FileChunk.getChars(56 + 111, "") + dt + Base64.copyValueOf("", 19 * 59) + cts + "" + timecode + "" + aacSampleRate);
								
								if (dt <= 1)
								{
									long cpts = Math.round(((double)(nextAudioSampleTimecode * 90000L) / (double)aacSampleRate));
									pts = cpts;
									audioSampleTimecode = nextAudioSampleTimecode;									
								}
								else
								{
									audioSampleTimecode = Math.round(timecode*aacSampleRate/1000.0);
									
									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(-37 - -6, "") + this.audioSampleTimecode);
								}						
							}
							else
							{
								aacSampleRate = aacFrame.getSampleRate();
								audioSampleTimecode = Math.round(timecode*aacSampleRate/1000.0);
							}
						}
	
						sendMetadataOnce(stream, timecode);					
						
						if (audioGroup == null)
						{
							audioGroup = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
							audioGroup.setCodecInfo(audioCodecInfo);
							audioGroup.setUtcTimecode(packet.getUtcTime());
						}
						
						DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, configFrame, timecode, pts);
						holder.setCodecInfo(audioCodecInfo);
						holder.setUtcTimecode(packet.getUtcTime());
						if (!configFrame)
							audioGroup.addHolder(holder);
							
						if (audioGroup.getPacketCount() >= audioGroupCount)
						{
							handleHolder(audioGroup);
							audioGroup = null;
						}
					}
	
				}
				else if (type == 18)
				{
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
						accept = false;
					else
						lastDataTimecode = timecode;

					if (accept)
					{
						sendMetadataOnce(stream, timecode);					
						
						if (!configFrame)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, configFrame, timecode, pts);
							holder.setKey(frameKey);
							holder.setUtcTimecode(packet.getUtcTime());

							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 19 + 63) + e.toString());
			e.printStackTrace();
		}
		
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 122 + 73) + buildStreamPath(stream) + Base64.copyValueOf("", -6 - -5) + lateAudioCount + "" + lateVideoCount + Base64.copyValueOf("", 45 * 51));
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Test if packet should be recorded
	 * @param packet
	 * @param type
	 * @return
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
				return true;
		}		
		else if (type == 9)
		{
			if (!canRecordVideo())
				return true;
		}		
		else if (type == 18)
		{
			if (!canRecordData())
				return true;
		}
		
		return false;
	}	
	
	private final void sendMetadataOnce(IMediaStream stream, long timecode)
	{
		// send the MetaData packet once with the first accepted packet
		// and set metadataSent to true
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;
			
			// use the metadata packet seen in the stream if possible
			if (this.metaDataPacket != null)
				metaDataPacket = this.metaDataPacket;
			else
				metaDataPacket = findMetaDataPacket(stream, timecode);
			
			if (metaDataPacket != null)
				sendMetadata(timecode, metaDataPacket);
			
			metadataSent = true;
		}
	}
	
	private final AMFPacket findMetaDataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		
		metaDataProvider.onStreamStart(metaDataList, timecode);
		
		if (metaDataList.size() <= 0)
			return null;
		
		return metaDataList.get(0);
	}	

	/**
	 * Handles the collected packet holder
	 * @param holder collected packet holder
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// keep the holder if it was held back and process the pending holders when a flush is required
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.accepted)
				pendingHolders.add(holder);
			
			DvrPacketHolder prevHolder = null;
			if (result.flushRequired)
			{
				while (!pendingHolders.isEmpty())
				{
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);
					if (handleHolderInternal(pendingHolder, 0).accepted)
					{
						if (pendingHolder != prevHolder)
							pendingHolders.add(0, pendingHolder);
						else
						{
							// this holder will not be re-added
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", -24 - 21) + pendingHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(FileChunk.getChars(41 * 41, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
								logger.warn(FileChunk.getChars(3 * 7, ""));
								for (DvrPacketHolder ph : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", ph);
							}
						}
					}
					prevHolder = pendingHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(29 + 54, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * isValidVideoCodec returns whether or not the video codec id is h264
	 * @param videoCodecId
	 * @return
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;	
		return false;
	}
	
	/**
	 * isValidAudioCodec returns whether or not the audio codec id is aac or mp3
	 * @param audioCodecId
	 * @return
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 ||	audioCodecId == 2)
			return true;	
		return false;
	}	
	
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
		@Override
		public String toString() {
			return FileChunk.getChars(951 / 144, "") + accepted
					+ FileChunk.getChars(-5 - 11, "") + flushRequired;
		}
	}
	
	/**
	 * Checks the validity of the holder and if valid it will call the writer to write the packet(s) to a dvr chunk.
	 * @param holder DvrPacketHolder of the packet
	 * @param pendingHolders number of holders waiting to be processed
	 * @return result telling whether the holder was held back and whether the pending holders should be flushed
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolders)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		long constrainedTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codecId = holder.getCodec();
		long ptsOffset = 0;
		
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
				
		if (this.chunkBreakOnPTS)
		{
			constrainedTimecode += ptsOffset;
		}
		
		long endTimecode = timecode + holder.getDuration();
		
		if (!chunkStarted)
		{
			// check data packets separate
			if (type == 18)
			{
				result.accepted = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				if ((canRecordAudio() && canRecordVideo() && (videoCodecId != -1 && audioCodecId != -1)) ||
					(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
					(!canRecordAudio() && canRecordVideo() && videoCodecId != -1) )
				{
					chunkStarted = true;
					
					result.accepted = true;
					result.flushRequired = true;
				}
				else
				{
					if (pendingHolders > maxSaveHolderSize)
					{
						chunkStarted = true;
						
						result.accepted = true;
						result.flushRequired = true;
					}
					else if ((timecode-firstTimecode) > waitForCodecTime)
					{
						chunkStarted = true;
						
						result.accepted = true;
						result.flushRequired = true;
					}				
					else
						result.accepted = true;
				}
			}
			
			if (chunkStarted)
			{
				if (audioCodecId == 2 && 
					(videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					this.chunkType = 2;
					
					return result;
				}

				if (audioCodecId == 10 && 
					(videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					this.chunkType = 3;
					
					return result;
				}
			}
			return result;
		}
		
		// make sure the codec id is a valid type for our chunk
		if (type == 8)
		{
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;
			
			if (this.chunkType == 2)
			{
				logger.warn(FileChunk.getChars(78 + 11, ""));
				return result;
			}
		}
		
		// close out the last chunk if needed
		if (chunkEndPending)
		{
			if (debugEnabled)
				logger.info(String.format(FileChunk.getChars(-63 - -16, ""), timecode, chunkAudioStart));
			endChunk(timecode, chunkAudioEnd);

			chunkAudioStart = -1;
			chunkAudioEnd = -1;
			chunkVideoStart = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkKeyReached = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			chunkKeyCount = 0;			
			chunkEndPending = false;
		}
		
		// get timecodes
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;
		
		// check if time to break chunk
		boolean breakChunk = false;
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean keyFrame = false;
			
			if (type == 9)
			{
				if (chunkKeyReached)
				{
					result.accepted = true;
					// we need to return breakChunk true on the next audio after key, so we continue
					keyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					// check if codec config has changed
					boolean codecChanged = false;
					MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderVideoInfo != null)
					{
						// see if codec config has changed
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
						{
							codecChanged = true;
						}
						
						// save the current codec config for the chunk
						if (chunkVideoInfo == null)
						{
							chunkVideoInfo = holderVideoInfo;
						}
					}
					
					if (resetPending)
					{
						// force new chunk if stream was reset
						codecChanged = true;
						resetPending = false;
					}

					chunkKeyCount++;
					if (chunkKeyCount > 1)
					{
						if (codecChanged ||
							chunkKeyCount > this.maxChunkKeyCount ||
							timecode < chunkStartTimecode || isChunkOverMinimum(constrainedTimecode))
						{
							chunkVideoStart = timecode;
							chunkKeyReached = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				chunkAudioEnd = endTimecode;
				chunkAudioStart = timecode;
			}
			
			if (chunkKeyReached && ((chunkAudioEnd > chunkVideoStart) || pendingHolders > this.maxSaveHolderSize || keyFrame))
			{
				breakChunk = true;
				if (type == 8)
					result.accepted = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				// check if codec config has changed
				boolean codecChanged = false;
				MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderVideoInfo != null)
				{
					// see if codec config has changed
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
					{
						codecChanged = true;
					}
					
					// save the current codec config for the chunk
					if (chunkVideoInfo == null)
					{
						chunkVideoInfo = holderVideoInfo;
					}
				}
				
				if (resetPending)
				{
					// force new chunk if stream was reset
					codecChanged = true;
					resetPending = false;
				}

				chunkKeyCount++;
				
				if (codecChanged ||
					pendingHolders > this.maxSaveHolderSize ||
					chunkKeyCount > this.maxChunkKeyCount ||
					timecode < chunkStartTimecode ||
					isChunkOverMinimum(constrainedTimecode)
				   )
				{
					chunkVideoStart = timecode;
					chunkKeyReached = true;
					breakChunk = true;
					result.accepted = true;
				}

			}
		}
		else
		{
			boolean codecChanged = false;
			if (resetPending)
			{
				// force new chunk if stream was reset
				codecChanged = true;
				resetPending = false;
			}

			if (codecChanged ||
				pendingHolders > maxSaveHolderSize ||
				(timecode < chunkStartTimecode || isChunkOverTarget(timecode)))
			{
				breakChunk = true;
				result.accepted = true;				
			}

		}
		
		if (!result.accepted)
		{
			if (!chunkOpened)
			{
				if (debugEnabled)
					logger.info(FileChunk.getChars(-38 - -10, "") + streamName + FileChunk.getChars(-18 - 63, "") + chunkStartTimecode + Base64.copyValueOf("", -32 - -62) + chunkStartUtcTimecode);
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);

				chunkOpened = true;
			}
			
			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// make sure codec info is sent
			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
			
			// don't forward the packet if we can't record the type
			boolean sendPacket = true;			
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.canRecordAudio())
					sendPacket = false;
				break;
			case 9:
				if (!chunkWriter.canRecordVideo())
					sendPacket = false;
				break;
			case 18:
				if (!chunkWriter.canRecordData())
					sendPacket = false;
				break;
			}
			
			if (sendPacket)
				addToChunk(holder);
		}
		
// handle break chunk
		if (breakChunk)
		{
			if (chunkOpened)
			{
				// save end pending to handle after all pending holders are added
				// to the current chunk
				chunkEndPending = true;
				chunkOpened = false;
			}
			result.flushRequired = true;
		}

		return result;
	}
	
	private final boolean isChunkOverMinimum(long timecode)
	{
		if ((timecode - this.chunkStartTimecode) > this.chunkDurationMinimum)
			return true;
		return false;
	}
	
	private final boolean isChunkOverTarget(long timecode)
	{
		if ((timecode - this.chunkStartTimecode) > this.chunkTargetDuration)
			return true;
		return false;
	}	
	
	/**
	 * Sends the metadata packet to the chunk writer
	 * @param timecode timestamp of the meta data packet
	 * @param packet meta data packet
	 */
	private final void sendMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			this.metadataSent = true;
			this.chunkWriter.sendOnMetadata(timecode, packet);
		}
	}	
	
	/**
	 * Starts the new chunk in the dvr writer instance
	 * @param timecode start timecode in ms
	 * @param utcTimecode start timecode in utc
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(this.chunkType, videoCodecId, audioCodecId, timecode, utcTimecode);
	}
	
	/**
	 * Ends the current chunk in the dvr writer instance
	 * @param timecode Ending timestamp
	 * @param trackEndTime Actual ending timecode of the track
	 */
	private final void endChunk(long timecode, long trackEndTime)
	{
		chunkWriter.endChunk(timecode, trackEndTime);
	}
	
	/**
	 * Adds the packet into the current chunk
	 * @param holder packet holder
	 */
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * Returns the number audio packets that are collected into one holder. 
	 * @return number of audio packets
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Sets the number audio packets that are collected into one holder. 
	 * @param audioGroupCount number of audio packets
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	/**
	 * Returns the number of milliseconds to wait for codec information before writing out the chunk.
	 * @return milliseconds to wait
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Sets the number of milliseconds to wait for codec information before writing out the chunk.
	 * @param videoConfigWaitTime milliseconds to wait
	 */
	public void setWaitForCodecTime(int videoConfigWaitTime)
	{
		this.waitForCodecTime = videoConfigWaitTime;
	}

	/**
	 * Returns the minimum duration in milliseconds to wait for before breaking the chunk on next key frame.
	 * @return minimum duration in milliseconds 
	 */
	public int getChunkDurationMinimum()
	{
		return this.chunkDurationMinimum;
	}

	/**
	 * When a packet is larger than the specified duration, we assume it was corrupted and ignore it.
	 * @param durationMaximum
	 */
	public void setPacketDurationMaximum(int durationMaximum)
	{
		this.packetDurationMaximum = durationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	/**
	 * Sets the minimum duration in milliseconds to wait for before breaking the chunk on next key frame. 
	 * @param durationMinimum
	 */
	public void setChunkDurationMinimum(int durationMinimum)
	{
		this.chunkDurationMinimum = durationMinimum;
	}
	
	/**
	 * Returns the target duration in milliseconds of a chunk when there is no video.
	 * @return
	 */
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	/**
	 * Sets the target duration of a chunk when there is no video.
	 * @param targetDuration
	 */
	public void setChunkTargetDuration(int targetDuration)
	{
		this.chunkTargetDuration = targetDuration;
	}
	
	/**
	 * Sets the packet writer instance to write packets to
	 * @param writer packet writer instance
	 */
	public void setChunkWriter(IDvrPacketWriter writer)
	{
		this.chunkWriter = writer;
	}
	
	/**
	 * Returns whether debugging timecodes when recording AAC is enabled.
	 * @return
	 */
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * Sets whether debugging timecodes when recording AAC is enabled
	 * @param debugAACTimecodes
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	/**
	 * Returns whether the raw incoming packets are logged.
	 * @return
	 */
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * Sets whether to log the raw incoming packets as well as how many packets to log.
	 * @param debugRawPackets
	 * @param debugRawPacketLimit
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	/**
	 * Returns whether to log the problem packet and pending packets when a holder will not be accepted by a chunk.
	 * @return
	 */
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	/**
	 * Sets whether to log the problem packet and pending packets when a holder will not be accepted by a chunk.
	 * @param debugTossedHolders
	 */
	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	/**
	 * Returns number of pending packets to hold before forcing the chunk to be broken.
	 * @return
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Sets number of pending packets to hold before forcing the chunk to be broken.
	 * @param maxSaveHolderSize
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	/**
	 * Returns if debug logging for MP3 is enabled
	 * @return
	 */
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}
	
	/**
	 * Enables/disables debug logging for MP3
	 * @param debugMP3Timecodes
	 */
	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	/**
	 * Returns the max number of key frames that must pass before breaking the chunk 
	 * @return max key frame count
	 */
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Sets the max number of key frames that must pass before breaking the chunk.  
	 * @param maxChunkKeyCount max key frame count
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * Returns whether the configuration will permit the recording of audio
	 * @return	Returns true if configuration was set to record audio
	 */
	public boolean canRecordAudio()
	{
		return recordAudioEnabled;
	}

	/**
	 * Returns whether the configuration will permit the recording of video
	 * @return	Returns true if configuration was set to record video
	 */
	public boolean canRecordVideo()
	{
		return recordVideoEnabled;
	}

	/**
	 * Returns whether the configuration will permit the recording of data
	 * @return Returns true if configuration was set to record data
	 */
	public boolean canRecordData()
	{
		return recordDataEnabled;
	}
	
	/**
	 * Returns number of milliseconds to sort packets to correct ordering issues.  If 0 no packet sorting is performed. 
	 * @return max packet sort time
	 */
	public int getPacketSortTime()
	{
		return this.packetSortTime;
	}

	/**
	 * Sets the number of milliseconds to sort packets to correct ordering issues. 
	 * @param packetSortTime max packet sort time
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	/**
	 * Returns whether the video composition time offset is added to the timecode
	 * when checking the minimum chunk duration.
	 * @return	Returns true if the chunk break is based on the PTS value
	 */
	public boolean isChunkBreakOnPTS()
	{
		return this.chunkBreakOnPTS;
	}

	/**
	 * Sets whether the video composition time offset is added to the timecode
	 * when checking the minimum chunk duration.
	 * @param chunkBreakOnPTS	Set to true to base the chunk break on the PTS value
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
