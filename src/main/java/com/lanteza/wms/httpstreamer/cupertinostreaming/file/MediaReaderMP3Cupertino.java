/*
 * Serves an MP3 file as segmented HTTP streaming by building a segment index from the file's
 * parsed metadata and then filling each requested segment with audio packets. indexFile runs
 * first: it loads settings once from the application context, picks a cover picture for the ID3
 * header, fills in the codec details, bitrate and duration, and cuts the timeline into
 * fixed-length index items. fillChunk later takes one index item, moves the inherited reader
 * position to the item's start when needed, wraps each MP3 frame up to the item's stop time in a
 * packet, and hands the queue to a chunker. The chunker is built lazily from the loaded settings,
 * so indexFile should run before the first fillChunk. Both methods hold the inherited lock because
 * they share the reader's bitstream and sample position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int maxChunkDurationMs = 500;
	/**
	 * Length of each index segment in milliseconds, and half of it is the window fillChunk accepts
	 * before it seeks.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * Passed to the chunker when it is first created; later changes to the field do not reach an
	 * existing chunker.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Set to false after the first load attempt, even when there is no application context, so
	 * settings are read at most once for each reader.
	 */
	private boolean needsSettingsLoad = true;
	private boolean logLayerPending = true;
	
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Each setting is read four times in a fixed order: application context properties, then HTTP
	 * streamer properties, then both again under a second key. Each read uses the current value as
	 * its default, so the last key found wins and the class defaults survive only when no key is
	 * present. packetizeAllStreamsAsTS is read only from the application context properties.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (needsSettingsLoad)
		{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext(); 
			
			if (appContext != null)
			{
				// Only this concrete context type supplies the data-event and counter-reset flags;
				// for any other type they keep their current values.
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer appContextHSAS = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					enableDataEvents = appContextHSAS.isEnableDataEvents();
					onChunkStartResetCounter = appContextHSAS.isOnChunkStartResetCounter();
				}
				
				WMSProperties appContextProps = appContext.getProperties();
				WMSProperties httpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
				maxChunkDurationMs = appContextProps.getPropertyInt(Base64.copyValueOf("", -21-1), maxChunkDurationMs);
				maxChunkDurationMs = httpStreamerProps.getPropertyInt(Base64.copyValueOf("", -5-(-28)), maxChunkDurationMs);
			
				maxChunkDurationMs = appContextProps.getPropertyInt(Base64.copyValueOf("", -26-(-13)), maxChunkDurationMs);
				maxChunkDurationMs = httpStreamerProps.getPropertyInt(Base64.copyValueOf("", 10+16), maxChunkDurationMs);
				
				chunkDurationMs = appContextProps.getPropertyInt(Base64.copyValueOf("", 80+14), chunkDurationMs);
				chunkDurationMs = httpStreamerProps.getPropertyInt(FileChunk.getChars(-1-(-5), ""), chunkDurationMs);
				
				chunkDurationMs = appContextProps.getPropertyInt(FileChunk.getChars(1053/181, ""), chunkDurationMs);
				chunkDurationMs = httpStreamerProps.getPropertyInt(FileChunk.getChars(-27-(-41), ""), chunkDurationMs);
				
				audioGroupCount = appContextProps.getPropertyInt(Base64.copyValueOf("", 86+92), audioGroupCount);
				audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.getChars(1323/212, ""), audioGroupCount);
				
				audioGroupCount = appContextProps.getPropertyInt(FileChunk.getChars(1158/181, ""), audioGroupCount);
				audioGroupCount = httpStreamerProps.getPropertyInt(Base64.copyValueOf("", -1-(-54)), audioGroupCount);
				
				packetizeAllStreamsAsTS = appContextProps.getPropertyBoolean(FileChunk.getChars(55+28, ""), packetizeAllStreamsAsTS);
			}
			
			needsSettingsLoad = false;
		}
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadSettings(cupertinoIndex);
		
		synchronized(super.lock)
		{

			try
			{
				// Stream mode 1 is chosen when all streams are packetized as TS, otherwise 2;
				// fillChunk sets the same value on each chunk so the two agree.
				cupertinoIndex.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);
				cupertinoIndex.setAudioCodec(2);
				
				ID3V2FrameAttachedPicture currFrame = null;
				
				// Cover picture choice: a lone picture is taken as is; otherwise the entry under
				// key 0x10 is tried, then key 0x3, then whichever picture the map's iteration
				// gives first.
				if (super.attachedPictures.size() > 0)
				{
					if (super.attachedPictures.size()==1)
					{
						Collection frameColl = super.attachedPictures.values();
						Iterator iterator = frameColl.iterator();
						if (iterator.hasNext())
							currFrame = (ID3V2FrameAttachedPicture)iterator.next();
					}
					
					if (currFrame == null)
					{
						Integer attachedPictureKey16 = Integer.valueOf(0x10);
						currFrame = (ID3V2FrameAttachedPicture)super.attachedPictures.get(attachedPictureKey16);
					}
					
					if (currFrame == null)
					{
						Integer attachedPictureKey3 = Integer.valueOf(0x3);
						currFrame = (ID3V2FrameAttachedPicture)super.attachedPictures.get(attachedPictureKey3);
					}
					
					if (currFrame == null)
					{
						Collection frameColl = super.attachedPictures.values();
						Iterator iterator = frameColl.iterator();
						if (iterator.hasNext())
							currFrame = (ID3V2FrameAttachedPicture)iterator.next();
					}
					
					if (currFrame != null)
					{
						ID3Frames id3Frames = cupertinoIndex.getID3FramesHeader();
						if (id3Frames != null)
						{
							int frameSize = currFrame.getSize();
							// Pictures of 262144 bytes (256 × 1024) or more are left out of the
							// ID3 header and a warning with the size is logged.
							if (frameSize < 262144)
								id3Frames.putFrame(currFrame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 56-43)+ super.stream.getContextStr()+FileChunk.getChars(43-11, "")+frameSize);
						}
					}
				}
				
				double cupertinoIndexDuration = super.duration/(double)1000;
				// Bitrate in bits per second is the stream size in bits divided by the duration in
				// seconds; for example 1,250,000 bytes over 100,000 ms gives 1,250,000 × 8 / 100 =
				// 100,000. The zero checks keep the division from running on an empty or
				// zero-length file, and in that case no bitrate is set.
				if (cupertinoIndexDuration > 0.0 && super.streamSize > 0)
				{
					int audioBitrate = (int)Math.round(super.streamSize * 8L / cupertinoIndexDuration);
					cupertinoIndex.setAudioBitrate(audioBitrate);
				}
				cupertinoIndex.setDuration(cupertinoIndexDuration);
				
				MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(super.channels);
				codecInfoAudio.setAudioSampleFrequency(super.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(super.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(super.layers));
				// A mapped audio object type other than 34 is logged as a warning and 34 is logged
				// as info; in both cases indexing carries on.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(13*9, "")+super.stream.getContextStr()+FileChunk.getChars(9*25, "")+codecInfoAudio.toCodecsStr()+Base64.copyValueOf("", -59-(-17))+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 51*15)+super.stream.getContextStr()+FileChunk.getChars(28-5, "")+codecInfoAudio.toCodecsStr()+FileChunk.getChars(991/154, "")+codecInfoAudio.toString());

				long segmentTimecode = 0;
				
				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();
				
				// A play range narrows the index. For a 25,000 ms file with 10,000 ms segments and
				// no range, the items are 0–10,000, 10,000–20,000 and 20,000–25,000. With
				// playStart 5,000 and playDuration 12,000, the end becomes min(25,000, 17,000) =
				// 17,000, which gives 5,000–15,000 and 15,000–17,000.
				if (playStart > 0)
					segmentTimecode = playStart;
				
				long videoDuration = super.duration;
				if (playDuration > 0)
					videoDuration = Math.min(super.duration, playStart+playDuration);
				
				int segmentIndex = 0;
				for(;;)
				{
					long segmentDurationThis = chunkDurationMs;
					// The last segment is cut short to end exactly at the end time, and a segment
					// with zero or negative length stops the loop, so an empty or fully skipped
					// range adds no items.
					if ((segmentTimecode+segmentDurationThis) > videoDuration)
						segmentDurationThis = videoDuration - segmentTimecode;
					
					if (segmentDurationThis <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					// Item numbers start at 1 and rise by one for each segment in timeline order.
					segmentIndex = segmentIndex + 1;
					indexItem.setIndex(segmentIndex);
					indexItem.setStartTimecode(segmentTimecode);
					indexItem.setStopTimecode(segmentTimecode+segmentDurationThis);
					
					// Video sample bounds are set to -1 because this source has only audio.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					cupertinoIndex.addIndexItem(indexItem);

					segmentTimecode += segmentDurationThis;
					
					if (segmentTimecode >= videoDuration)
						break;
				}
				
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file's length and its duration in seconds for the session under
					// the stream name, but only when the index has a session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), super.length, (double)super.duration/1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.copyValueOf("", 20+28)+e.toString());
			}
			
		}
	}
	
	/**
	 * Created on first use from the settings as they stand at that moment, then reused for every
	 * later chunk of this reader.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		
		return chunker;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean dvrMode, ID3Frames headerID3Frames, ID3Frames chunkID3Frames, ICupertinoEncryptor encryptor)
	{
		
		synchronized(super.lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long timecodeStart = indexItem.getStartTimecode();
				long timecodeStop = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(timecodeStart);
				chunk.setDuration(timecodeStop-timecodeStart);
				chunk.setStreamMode(packetizeAllStreamsAsTS ? 1 : 2);
				
				long timecode = sample2TC(currentSample);
				long timecode90 = sample290(currentSample);
				
	            // The reader is moved only when its current position is before the chunk start or
	            // at least half a segment past it. For a 10,000 ms segment starting at 20,000,
	            // positions from 20,000 up to 24,999 are used as they are. This lets consecutive
	            // chunks carry on from where the last one stopped without seeking again.
	            if (timecode < timecodeStart || timecode >= (timecodeStart+(chunkDurationMs / 2)))
	            {
	            	// If seek returns null, the old position is kept, and the frames read next may
	            	// not line up with the chunk's start.
	            	PlaylistSeekResult seekResult = seek(timecodeStart, 3);
	            	if (seekResult != null)
	            	{
	            		setStreamPosition(seekResult.getStreamPos());
	            		timecode = sample2TC(currentSample);
	            		timecode90 = sample290(currentSample);	            		
	            	}
	            }			

	            List<CupertinoPacketHolder> audioQueue = new ArrayList<CupertinoPacketHolder>();
	            
	            // Each pass wraps one MP3 frame. The packet's timecode is the time of the frame's
	            // first sample, so the loop stops once the next frame would start at or after the
	            // chunk's stop time, or when the file runs out.
	            while( (super.h = super.bitstream.readFrame()) != null)
	            {
	                // A non-positive frame size ends the chunk early; the error is logged only
	                // once for each reader because of the shared bitrateErrorSent flag.
	                if (super.bitstream.framesize <= 0)
	                {
	                	if (!super.bitrateErrorSent)
	                	{
	                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 29-45)+super.bitstream.framesize+Base64.copyValueOf("", 15*63));
	                		super.bitrateErrorSent = true;
	                	}
	                    break;
	                }

	                // The five extra bytes hold the single leading byte and the sync header that
	                // come before the raw frame data.
	                int packetLen = super.bitstream.framesize + 5;
	                
	                if (packetLen > 0)
	                {
	                	byte[] pktDataIO = null;

	                	if (logLayerPending)
	                	{
	                		int audioObjectType = MP3Utils.layerToObjectType(super.h.layer());
	                		String codecsStr = Base64.copyValueOf("", 172/47)+audioObjectType;
	                		logLayerPending = false;
	                	}

	                	// Each packet is allocated at its full length before it is queued, and its
	                	// bytes are filled in place after queuing through the array returned by
	                	// getData.
	                	AMFPacket pkt = new AMFPacket(8, 0, packetLen);
	                	pkt.setAbsTimecode(timecode);                	
	                	CupertinoPacketHolder pktHolder = new CupertinoPacketHolder(pkt, timecode90);
	                    audioQueue.add(pktHolder);                	
	                    
	                    pktDataIO = pkt.getData();
	                    
	                    // one header byte, then the sync header, then the raw frame bytes
	                    int outOffset = 0;
	    				byte[] aacpacketHeader = super.packetHeader;
	    				pktDataIO[outOffset] = aacpacketHeader[0];
	                	
	                    byte[] syncHeader = super.syncHeader;
	                    super.h.getSyncHeader(syncHeader);
	                    // Offsets are counted from after the leading byte, which is why both
	                    // copies add 1 to outOffset.
	                    System.arraycopy(syncHeader, 0, pktDataIO, outOffset+1, syncHeader.length);
	                    outOffset += syncHeader.length;

	                    System.arraycopy(super.bitstream.frame_bytes, 0, pktDataIO, outOffset+1, super.bitstream.framesize);
	                    outOffset += super.bitstream.framesize;
	                }
	                
	               // The frame is closed before the sample count advances, so the next readFrame
	               // call starts on the following frame.
	               super.bitstream.closeFrame();

	                // Advancing by samplesPerFrame keeps currentSample as the shared read position
	                // that the next fillChunk checks against its own start time.
	                currentSample += super.samplesPerFrame;
	                
	                timecode = sample2TC(currentSample);
	                timecode90 = sample290(currentSample);
	                
	                if (timecode >= timecodeStop)
	                	break;
				}
				
	            	// The queued packets are passed to the chunker in read order, and the chunker
	            	// fills the chunk from them. An empty queue is still passed on when no frame
	            	// was read.
	            	chunker.fillChunk(appContext, cupertinoIndex, indexItem, dvrMode, chunk, audioQueue, -1, 2, headerID3Frames, chunkID3Frames, encryptor);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.copyValueOf("", 8+35)+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
