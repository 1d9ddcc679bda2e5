/*
 * Records a stream's audio, video and data packets into a single media file through a
 * QTWriterContext, its per-track objects and QTWriterUtils. A caller sets the parent stream with
 * setParent, then passes batches to writePackets, with newFile set on the first batch and complete
 * on the last; each batch's lists are emptied afterwards. The first batch of a new file clears the
 * companion temporary file and either appends to, versions or deletes an existing media file.
 * Codec details are read once from the first packets. FLVUtils then interleaves the packets, and
 * each one is filtered, re-timed against the first written packet and added to its track. Codec
 * flags, tracks, base timecode and duration persist in fields across calls.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream mediaStream = null;
	private MediaWriterItem mediaWriterItem = null;
	private Map extraMetadata = new HashMap();
	/**
	 * When a new file is started and the existing media file is not appended to, true renames it
	 * with FileUtils.versionFile instead of deleting it.
	 */
	private boolean versionFile = false;

	/**
	 * One-shot flags, cleared once a track has been set up from the first non-empty packet of its
	 * kind; they are never set back, so a writer instance configures each track only once.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecInfo = true;
	/**
	 * The first audio and first video packet are forced to timecode 0; the first data packet also
	 * triggers writing the data track's coordination packet at 0.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Bytes skipped at the start of each packet before its payload reaches the track: 1 by
	 * default, 2 for AAC (tag byte plus packet type) and 5 for H.264 (tag byte, packet type and
	 * the three-byte composition offset).
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	
	private int unusedCounter = 1;
	
	/**
	 * Shared by every batch; the tracks below are obtained from it lazily and keep their sample
	 * state between calls.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Handed to every interleavePackets call, so whatever FLVUtils keeps in it survives from one
	 * batch to the next.
	 */
	private long interleaveTimecodes[] = new long[3];
	
	/**
	 * True means no warning has been logged yet; each flag is cleared after the first warning, so
	 * an unsupported codec is reported once per writer.
	 */
	private boolean warnedUnsupportedAudio = true;
	private boolean warnedUnsupportedVideo = true;
	/**
	 * Set by the caller. skipUntilKeyFrame is raised on a new file and cleared at the first key
	 * frame; keyFrameFound is never reset, so waiting applies only before this writer's first key
	 * frame.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first packet written, subtracted from every later packet so the
	 * file starts at 0.
	 */
	private long baseTimecode = 0L;
	private boolean baseTimecodeSet = false;
	private double lastTime = 0.0;
	/**
	 * Largest adjusted timecode written so far, in milliseconds, not counting any appended
	 * duration.
	 */
	private long duration = 0L;

	private boolean debugLogging = false;

	/**
	 * Length of the existing file when appending; it is added to cue-point timecodes in data
	 * packets so they line up after the old content.
	 */
	private long appendDurationMillis = 0;
		
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the first writePacketsInternal call reads the stream properties. Values set with
	 * setRecordData or setRecordOnMetaData before that call serve only as defaults when a property
	 * is absent.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 43 * 31));	    	
	}
		
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 18 - -35) + clientIdText() + Base64.copyValueOf("", -19 - 17) + mediaWriterItem);
	    
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 102 - 40) + clientIdText() + FileChunk.getChars(24 + 27, "") + mediaStream);
	}
	
	/**
	 * The lists must be mutable because all six are cleared after writing, even if writing failed;
	 * otherPackets may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers,
			List audioTimecodes, List videoTimecodes, List dataTimecodes,
			List otherPackets, boolean newFile, boolean complete)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(837 / 169, "") + clientIdText() + FileChunk.getChars(17 * 31, "") + newFile + FileChunk.getChars(1222 / 211, "") + newFile);
		
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers,
				audioTimecodes, videoTimecodes, dataTimecodes,
				otherPackets, newFile, complete);

		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (otherPackets != null)
			otherPackets.clear();
	}

	/**
	 * Returns the stream client's id as text, or a fixed default text when there is no stream or
	 * no client.
	 */
	private final String clientIdText()
	{
		String clientIdText = Base64.copyValueOf("", 5 + 48);
		if (mediaStream != null)
		{
			IClient client = mediaStream.getClient();
			if (client != null)
				clientIdText = client.getClientId() + "";
		}
		return clientIdText;
	}
	
	/**
	 * Does the actual work for one batch. mediaStream must already be set, because it is
	 * dereferenced without a null check when the file is resolved.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers,
			List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, 
			List otherPackets, boolean newFile, boolean complete)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(37 - -40, "") + clientIdText() + Base64.copyValueOf("", 7 * 15) + newFile + Base64.copyValueOf("", 348 / 60) + newFile + Base64.copyValueOf("", 53 * 7) + mediaStream.isAppend());
			
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 414 / 91) + newFile + FileChunk.getChars(1119 / 253, "") + complete + Base64.copyValueOf("", 185 / 34) + audioBuffers.size() + Base64.copyValueOf("", 654 / 116) + videoBuffers.size() + Base64.copyValueOf("", 37 - 29) + dataBuffers.size());
	
		File mediaFile = mediaStream.getStreamFileForWrite();
	
		// The temporary file sits next to the media file, named as its path plus a suffix. It
		// persists between batches and is deleted only when complete is true.
		File tmpFile = new File(mediaFile.getAbsolutePath() + FileChunk.getChars(12 + 55, ""));
	
		if (propertiesLoaded)
		{
			if (mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();
				recordData = props.getPropertyBoolean(Base64.copyValueOf("", 25 * 63), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.copyValueOf("", 6 - 16), recordOnMetaData);
			}
			
			propertiesLoaded = false;
		}
	
		boolean append = false;
	
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 191 / 62) + mediaFile.getAbsolutePath() + FileChunk.getChars(-58 - 26, "") + tmpFile.getAbsolutePath());
			
			boolean versionIfExists = versionFile;
			append = mediaStream.isAppend();
			// Reset for each new file, so the write-complete notification is sent once per file.
			notifyWriteComplete = true;
			
			context.setOutPath(mediaFile.getAbsolutePath());

			// Delete the temporary file if it exists
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 32 - 52) + clientIdText() + Base64.copyValueOf("", 59 + 88));
					
				// A failed delete is ignored; the temporary file is then reopened and written
				// after any leftover content.
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			// If the media file already exists, either append to it,
			// version it or delete it.
			if (mediaFile.exists())
			{
				// When appending, try to load the existing file. If that
				// fails, version the existing file instead.
				if (append)
				{
					// loadForAppend is tried only when both files open. If it fails, the old file
					// is versioned rather than overwritten.
					RandomAccessFile mediaFileTestRaf = null;
					RandomAccessFile tmpFileTestRaf = null;
					
					try
					{
						mediaFileTestRaf= new RandomAccessFile(mediaFile, FileChunk.getChars(19 - -49, ""));
					}
					catch (Exception e)
					{
					}
					
					if (mediaFileTestRaf != null)
					{
						try
						{
							tmpFileTestRaf = new RandomAccessFile(tmpFile, Base64.copyValueOf("", -9 - -2));
						}
						catch (Exception e)
						{
						}
						
						if (tmpFileTestRaf != null)
						{
							
							if (!QTWriterUtils.loadForAppend(mediaFileTestRaf,tmpFileTestRaf,context))
							{
								append = false;
								versionIfExists = true;
							}
							
							// Read even when loading failed, so the value comes from whatever the
							// context holds at that point.
							appendDurationMillis = context.getAppendDurationMillis();
							
						}
					}

					if (tmpFileTestRaf != null)
					{
						try
						{
							tmpFileTestRaf.close();
						}
						catch (Exception e)
						{
						}
						
						tmpFileTestRaf = null;
					}
					
					if (mediaFileTestRaf != null)
					{
						try
						{
							mediaFileTestRaf.close();
						}
						catch (Exception e)
						{
						}
						
						mediaFileTestRaf = null;
					}
					
				}
				
				
				// Reached both when append was never requested and when loading for append failed.
				if (!append)
				{
					if (versionIfExists)
						FileUtils.versionFile(mediaFile);
					else
					{
						try
						{
							mediaFile.delete();
						}
						catch (Exception e)
						{
						}
						
					}
						
				}
			}
			else
			{
				append = false;
			}
		}
	
		// handle codec info on audio / video / data streams
	
		if (needAudioCodecInfo && audioBuffers.size() > 0)
		{
			long timecode = audioTimecodes.get(0);
			
			ByteBuffer packetData = audioBuffers.get(0);
			if (packetData.limit() > 0)
			{
				// The codec id is in the high nibble. The mask is needed because bytes are signed:
				// 0xAF is -81, >>4 gives -6, and &0x0F yields 10 (AAC).
				audioCodecType = (packetData.get(0)>>4)&0x0F;
				String codecType = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 253 / 71) + timecode + Base64.copyValueOf("", 55 * 27) + Integer.toHexString(audioCodecType) + FileChunk.getChars(59 * 61, "") + codecType + Base64.copyValueOf("", 6 - 5) + audioHeaderLength);
				
				
				// MPEG4 AAC audio
				if (audioCodecType == 10)
				{
					// read the first audio packet to determine the profile, etc.
					audioHeaderLength = 2;
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					
					// AAC configuration is taken from the stream at the first packet's timecode,
					// not from the packet bytes.
					QTWriterUtils.extractAACCodecInfoFromStream(mediaStream,audioTrack,timecode);
				}
				else if (audioCodecType == 2)
				{
					// read the first audio packet to determine the profile, etc.
					
					byte[] mp3Buffer = audioBuffers.get(0).array();
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					
					QTWriterUtils.extractMP3CodecInfoFromPacket(mp3Buffer,audioTrack);
					
				}
				else
				{
					// Other codecs get no audio track; the flag is still cleared below, so they
					// are not examined again.
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(789 / 206, "") + codecType);
				}
				
				needAudioCodecInfo = false;
				
			}			
		}
	
		if (needVideoCodecInfo && videoBuffers.size() > 0)
		{
			long timecode = videoTimecodes.get(0);
			ByteBuffer packetData = videoBuffers.get(0);
			if (packetData.limit() > 0)
			{
				// The video codec id is the low nibble; for example, 0x17 gives 7 (H.264).
				videoCodecType = (packetData.get(0) & 0x0F);
					
				String codecType = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 19 * 7) + timecode + Base64.copyValueOf("", 59 - 49) + Integer.toHexString(videoCodecType) + FileChunk.getChars(21 * 49, "") + codecType + FileChunk.getChars(947 / 235, "") + videoHeaderLength);
				
				// MPEG4 AVC video
				if (videoCodecType == 7)
				{
					videoHeaderLength = 5;
					
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(mediaStream,videoTrack,timecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(112 - 13, "") + codecType);
				}
				
				needVideoCodecInfo = false;
				
			}
		}

		if (needDataCodecInfo && dataBuffers.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig dataCodecConfig = new QTWriterContextTrackCodecConfig();
				dataCodecConfig.addDataType(FileChunk.getChars(51 * 5, ""));
				dataCodecConfig.addDataType(Base64.copyValueOf("", 395 / 72));
				
				dataTrack.addCodecConfig(dataCodecConfig);
				dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
				// The data track uses 1000 ticks per second, matching the millisecond timecodes
				// passed to it.
				dataTrack.setTimescale(1000);
	
				needDataCodecInfo = false;
			}
		}
	
		if (newFile)
		{
			if (waitForVideoKeyFrame)
			{
				// Only a new file with more than two video buffers in its first batch starts by
				// dropping audio until the key frame.
				skipUntilKeyFrame = (videoBuffers.size() > 2) ? true : false;
			}
		}
	
		RandomAccessFile mediaRaf = null;
		RandomAccessFile tmpRaf = null; 
		
		try
		{
			// interleave packets
			
			mediaRaf = new RandomAccessFile(mediaFile,Base64.copyValueOf("", -15 - 34));
			// Both files are opened and positioned at their end, so each batch adds to what
			// earlier batches or an appended file already wrote.
			mediaRaf.seek(mediaRaf.length());

			tmpRaf = new RandomAccessFile(tmpFile,FileChunk.getChars(35 - -6, ""));
			tmpRaf.seek(tmpRaf.length());
			
			context.setTmpOut(tmpRaf);
			
			// A header is written only for a fresh file; an appended file keeps its existing
			// header.
			if (newFile && !append)
				QTWriterUtils.writeNewFileHeader(mediaRaf,context);
			
			// The result holds AMFPackets in a single order, which decides the order in which
			// samples reach the tracks.
			List mpegTSPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers,audioTimecodes,videoTimecodes,dataTimecodes, otherPackets, interleaveTimecodes);
			
			
			// write each interleaved packet to its track
			Iterator foi = mpegTSPackets.iterator();
			while(foi.hasNext())
			{
				AMFPacket outputPacket = (AMFPacket)foi.next();
	            
	            // Example: the first packet is at absolute 5000 while the base is still 0, so the
	            // adjusted value is 5000; that becomes the base and the packet is written at 0. A
	            // later packet at 5040 is then written at 40.
	            long adjustedTimecode = (outputPacket.getAbsTimecode()  - baseTimecode);
	            if(adjustedTimecode < 0)
	            	adjustedTimecode = 0;
	            
				int packetHeader = outputPacket.getType();

				// 18 and 15: data packets
				if ((packetHeader == 18 || packetHeader == 15))
				{
					if (!recordData)
						continue; 
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(outputPacket))
						continue; 						
				
				}

				
				byte[] packetData = outputPacket.getData();
				int packetSize = outputPacket.getSize();
				
				if (packetSize <= 0)
					continue;
				
				

				int firstByte = outputPacket.getFirstByte();
				
				if (packetHeader == 18 || packetHeader == 15)
				{

					if (!baseTimecodeSet)
					{
						baseTimecode = adjustedTimecode;
						adjustedTimecode = 0;
						baseTimecodeSet = true;
					}
					
					if (firstDataPacket)
					{
						
						
						// Written once, before the first real data sample, at timecode 0.
						byte [] codecConfig = dataTrack.getOnTimeCoordInfoPacket(0);
						if (codecConfig != null)
						{
							dataTrack.addPacket(mediaRaf, codecConfig, 0, codecConfig.length, false, dataTrack.millisToTimecode(0));
						}
						firstDataPacket = false;
					}


					// When the packet is a cue point, a copy with the shifted timecode is returned
					// and its bytes replace the original's; otherwise the packet is left as is.
					AMFPacket audioAppendPacket = FLVUtils.updateOnCuePointTimecode(outputPacket, adjustedTimecode+appendDurationMillis);
					if (audioAppendPacket != null)
					{
						outputPacket = audioAppendPacket;
						packetData = outputPacket.getData();
						packetSize = outputPacket.getSize();
					}
					
					dataTrack.addPacket(mediaRaf, packetData, 0, packetSize, false, dataTrack.millisToTimecode(adjustedTimecode));

					if (adjustedTimecode > duration)
						duration = adjustedTimecode;
									
				}
				else if (packetHeader == 8) // audio
				{
					// This local shadows the field, so the field keeps the codec found in the
					// first batch while each packet is checked on its own.
					int audioCodecType = FLVUtils.getAudioCodec(firstByte);
					
					// 10: AAC, 2: MP3
					if (audioCodecType == 10 ||
							audioCodecType == 2)
					{
						// check and filter out unwanted audio frames
						if (packetSize >= 2)
						{
							int secondByte = outputPacket.getSecondByte();
		
							if (audioCodecType == 10)
							{
								// Type 0 (sequence header) is dropped because the AAC
								// configuration was already taken from the stream.
								if (secondByte != 1) // keep only raw AAC frames
									continue;								
							}
						}
						
						// drop audio frames prior to the first key frame
						// if we are waiting for one
						if (skipUntilKeyFrame)
							continue;

						if (!baseTimecodeSet)
						{
							baseTimecode = adjustedTimecode;
							adjustedTimecode = 0;
							baseTimecodeSet = true;
						}
						
						// Even when video set the base first, the first audio sample is placed at
						// 0. For example, audio arriving 30 ms after the base is written at 0, not
						// 30.
						if (firstAudioPacket)
						{
							firstAudioPacket = false;
							adjustedTimecode = 0;
						}
						
						// The payload starts after audioHeaderLength bytes, as fixed by the first
						// batch's codec: 2 for AAC, 1 otherwise.
						audioTrack.addPacket(mediaRaf, packetData, audioHeaderLength, packetSize - audioHeaderLength, false, audioTrack.millisToTimecode(adjustedTimecode));
						
						if (adjustedTimecode > duration)
							duration = adjustedTimecode;
					}
	            	else
	            	{
	            		if (warnedUnsupportedAudio)
	            		{
	            			String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);
	            			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", -10 - -22) + audioCodecName);
	            			warnedUnsupportedAudio = false;
	            		}
	            	}
				}
				else if (packetHeader == 9) // video
				{
					int videoCodecType = FLVUtils.getVideoCodec(firstByte);
	
					// 7: H.264
					if (videoCodecType == 7)
					{
						// check for video frames to filter
						
						boolean bVideoKeyFrame = false;
						
						if (packetSize >= 2)
						{
							int secondByte = outputPacket.getSecondByte();
	
							// strip video info frames
							if (packetSize == 2)
							{
								// Two-byte packets whose first byte has both the 0x40 and 0x10
								// bits set (for example 0x57), with a second byte of 0 or 1, carry
								// no picture and are dropped.
								if ((firstByte & 0x50) == 0x50)
								{
									if (secondByte == 0 || secondByte == 1)
										continue;
								}
							}
		
							if (videoCodecType == 7)
							{
								// keep only AVC NALU frames
								if (secondByte != 1)
									continue;								
							}
						}
						
						int frameType = FLVUtils.getFrameType(firstByte);
						if (frameType == 1) // key frame
							bVideoKeyFrame = true;
						
						// Non-key video is dropped until the first key frame, even when
						// skipUntilKeyFrame was never raised.
						if (waitForVideoKeyFrame && !keyFrameFound)
						{
							if (bVideoKeyFrame)
							{
								keyFrameFound = true;
								skipUntilKeyFrame = false;
							}
							else
							{
								continue;
							}
						}
						
						if (!baseTimecodeSet)
						{
							baseTimecode = adjustedTimecode;
							adjustedTimecode = 0;
							baseTimecodeSet = true;
						}
						
						if (firstVideoPacket)
						{
							firstVideoPacket = false;
							adjustedTimecode = 0;
						}
						
						long compOffset = 0;
						
						// Get H.264 timecode offset
						if (videoCodecType == 7 && packetSize > 5)
						{
							long videoOffset = FLVUtils.getVideoTimecodeOffset(packetData);
							if (videoOffset != 0)
							{
								// The composition offset in milliseconds becomes a difference of
								// track timecodes: for example, adjusted 1000 with offset 80 gives
								// millisToTimecode(1080) minus millisToTimecode(1000).
								compOffset = videoTrack.millisToTimecode(adjustedTimecode + videoOffset) - videoTrack.millisToTimecode(adjustedTimecode);
							}
						}
						
						
						videoTrack.addPacket(mediaRaf, packetData, videoHeaderLength, packetSize - videoHeaderLength, bVideoKeyFrame, videoTrack.millisToTimecode(adjustedTimecode), compOffset);
						
						if (adjustedTimecode > duration)
							duration = adjustedTimecode;
	
					}
	            	else
	            	{
	            		if (warnedUnsupportedVideo)
	            		{
		            		String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);
	            			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(30 + 23, "") + videoCodecName);
	            			warnedUnsupportedVideo = false;
	            		}
	            	}
					
				}
			}
			
			// Only on the final batch are the staged data merged through flush and the header
			// written, in that order, after all samples of the batch.
			if (complete)
			{
				QTWriterUtils.flush(mediaRaf, tmpRaf, context);				   
				QTWriterUtils.writeMOOVAtom(mediaRaf,context);
			}
					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.getChars(-43 - -25, "") + mediaFile.getPath() + Base64.copyValueOf("", 15 * 13) + e.toString());
			e.printStackTrace();
		}
			
		if (mediaRaf != null)
		{
			try
			{
				mediaRaf.close();
			}
			catch (Exception e) {}
			
			mediaRaf = null;
		}			
		
		if (tmpRaf != null)
		{
			try
			{
				tmpRaf.close();
			}
			catch (Exception e) {}
			
			tmpRaf = null;
		}						
		
		if (complete)
		{

			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e) {}
			
			// Guarded by notifyWriteComplete, so the application is told at most once per file.
			if (mediaStream != null && notifyWriteComplete)
			{
				mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream,mediaFile);
				notifyWriteComplete = false;
			}

		}
	}

	public Map getExtraMetadata()
	{
		return this.extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(55 * 9, "") + clientIdText() + "");
			
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 59 * 37) + clientIdText() + FileChunk.getChars(99 + 80, "") + versionFile);

		this.versionFile = versionFile;
	}

	public void putMetaData(String name, AMFData metaData)
	{
		this.extraMetadata.put(name, metaData);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Must be set before the newFile batch for skipUntilKeyFrame to be raised.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * In milliseconds relative to the base timecode, as tracked while packets are written.
	 */
	public long getDuration() {
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}
	
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	
	
}
