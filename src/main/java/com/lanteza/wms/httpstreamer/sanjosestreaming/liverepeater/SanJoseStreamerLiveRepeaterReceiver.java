/*
 * Receives repeater messages over the video channel of a live stream and replays them into the
 * stream's packetizer. addVideoData collects pieces into one buffer of the announced size. Once
 * the buffer is full, it is deserialized into a SanJoseRepeaterHolder, and the holder's repeater
 * type selects which packetizer call to make. Audio and data pieces are only counted; their bytes
 * are never kept. The first video piece after init, a timecode reset or close replaces the
 * packetizer with a fresh one marked as repeater edge. init must run first, because the other
 * methods rely on the stream, name and packetizer id it sets.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	// class used to obtain the logger
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> ownClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the one message being assembled. It is allocated on its first piece and dropped once
	 * videoLevel reaches the message size.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Incremented by repeater types 3 and 7, and zeroed by type 2 and by internalResetStream.
	 */
	private int repeaterCount = 0;
	/**
	 * True until the first video piece after init or a reset; that piece then rebuilds the
	 * repeater-edge packetizer.
	 */
	private boolean pendingEdge = true;
	
	@Override
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();

		streamName = this.mediaStream.getName();
				
		// Only the name part of the parsed id string is used. If it contains the marker checked
		// below, it is URL-decoded; if decoding yields null, streamName keeps the unparsed name
		// from getName().
		String streamNameTmp = MediaCasterItem.parseIdString(streamName).getName();
				
		if (streamNameTmp.indexOf(FileChunk.getChars(51 * 13, "")) >= 0)
		{
			String streamName2 = LiveMediaStreamURL.decodeURLToStreamName(streamNameTmp);
			if (streamName2 != null)
				streamName = streamName2;
		}
		else
			streamName = streamNameTmp;

		packetizerId = this.mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with no separator; every use
		// here is as log context.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("", 7 * 45)+getContextStr()+""+packetizerId);
		// Clearing the buffer drops any half-assembled message, and setting pendingEdge makes the
		// next video piece rebuild the edge packetizer.
		videoBuffer = null;
		repeaterCount = 0;
		pendingEdge = true;
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("", 1254 / 191)+getContextStr()+""+streamName+""+packetizerId);
		MediaStreamMap streams = mediaStream.getStreams(); 

		// Removes this stream's packetizer before resetting, so a later message creates a new one.
		streams.removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams(); 

		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(49 * 59, "")+getContextStr()+""+streamName+""+packetizerId);
    	
		// Removal and re-creation happen under the map's packetizer lock, so the swap is not
		// interleaved with other code holding the same lock.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerId);
			
			// The old packetizer was just removed, so the true argument yields a newly created
			// one.
			ILiveStreamPacketizer repeaterPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
			
			repeaterPacketizer.setRepeaterEdge(true);
		}    	
	}

	public int getAudioMissing(int audioBufferLen)
	{
		// Bytes still needed to complete the current audio buffer; for example, bufferLen 1000
		// with audioLevel 400 gives 600.
		return audioBufferLen - audioLevel;
	}

	public int getDataMissing(int dataBufferLen)
	{
		return dataBufferLen - dataLevel;
	}

	public int getVideoMissing(int videoBufferLen)
	{
		return videoBufferLen - videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		// Only the level moves and the bytes are discarded. Reaching bufferLen wraps the level to
		// 0; for example, 600 plus 400 with bufferLen 1000 returns it to 0.
		this.audioLevel = this.audioLevel + len;
		if (this.audioLevel >= bufferLen)
			this.audioLevel = 0;

	}

	public void addDataData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		// Same counting as audio: the level wraps to 0 once it reaches bufferLen.
		this.dataLevel = this.dataLevel + len;
		if (this.dataLevel >= bufferLen)
			this.dataLevel = 0;
	}
	
	private final void allocateVideoBuffer(int osize)
	{
		// Allocates only when no message is in progress, so later pieces reuse the buffer sized by
		// the first piece's osize.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[osize];
			this.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int len, int osize, long videoTimecode)
	{
		// reset the repeater edge on the first video data after a reset
		if (pendingEdge)
		{
			resetRepeaterEdge();
			pendingEdge = false;
		}

		allocateVideoBuffer(osize);
		
		// combine video frame
		try
		{
			// A failed copy, such as a piece running past the buffer end, is logged and not
			// rethrown.
			System.arraycopy(data, offset, this.videoBuffer, this.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(31 * 15, "")+getContextStr()+""+this.packetizerId+Base64.copyValueOf("", -21 + 28)+e.toString()); 
		}

		// videoLevel advances by len even when the copy failed, so the full-size check below still
		// fires. For example, osize 1000 sent as pieces of 400, 400 and 200 gives levels 400, 800
		// and 1000, and dispatch happens on the third piece.
		this.videoLevel = this.videoLevel + len;

		// Stays -1 in the error log when the failure comes before the type is read.
		int repeaterType = -1;
		try
		{
			if (this.videoLevel >= osize)
			{
				if (this.videoBuffer != null)
				{
					MediaStreamMap streams = mediaStream.getStreams(); 

					// get or create the packetizer
					ILiveStreamPacketizer mspi = streams.getLiveStreamPacketizer(streamName,packetizerId,true);

					if (mspi != null)
					{						
						if (mspi instanceof LiveStreamPacketizerSanJose)
						{
							LiveStreamPacketizerSanJose liveSanJosePacketizer = (LiveStreamPacketizerSanJose)mspi;
							// Stamps the packetizer with the current wall-clock time on every
							// complete message.
							liveSanJosePacketizer.touch(System.currentTimeMillis());

							// Deserializes the whole buffer. A null result, or a packetizer of
							// another class, skips the message, but the buffer is still cleared
							// below.
							SanJoseRepeaterHolder sanjoseRepeaterHolder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
							if (sanjoseRepeaterHolder != null)
							{
								repeaterType = sanjoseRepeaterHolder.getRepeaterType();
								switch (repeaterType)
								{
								case 1:
									// Type 1 opens a chunk using the id, stream mode, codecs,
									// timecode and encryption values carried in the holder.
									liveSanJosePacketizer.startChunkTS(sanjoseRepeaterHolder.getChunkId(), true, sanjoseRepeaterHolder.getStreamMode(), sanjoseRepeaterHolder.getVideoCodec(), sanjoseRepeaterHolder.getAudioCodec(), sanjoseRepeaterHolder.getTimecode(), sanjoseRepeaterHolder.getEncUrl(), sanjoseRepeaterHolder.getEncRepeaterBytes());
									break;
								case 2:
									repeaterCount = 0;
									liveSanJosePacketizer.endChunkTS(sanjoseRepeaterHolder.getTimecode());
									break;
								case 3:
									repeaterCount++;
									liveSanJosePacketizer.addToChunkTS(sanjoseRepeaterHolder.getHolder());
									break;
								case 7:
									repeaterCount++;
									liveSanJosePacketizer.setMetaData(sanjoseRepeaterHolder.getHolder());
									break;
								case 5:
									liveSanJosePacketizer.setCodecInfoVideo(sanjoseRepeaterHolder.getCodecInfoVideo());
									break;
								case 6:
									liveSanJosePacketizer.setCodecInfoAudio(sanjoseRepeaterHolder.getCodecInfoAudio());
									break;
								case 4:
									liveSanJosePacketizer.resetStream();
									break;
								case 100:
									// Only a message matching this string rebuilds the edge
									// packetizer, repeating the steps resetRepeaterEdge takes.
									if (sanjoseRepeaterHolder.getRepeaterMessage().equals(Base64.copyValueOf("", 2 - -46)))
									{
				        				synchronized (streams.getLiveStreamPacketizerLock())
				        				{				     
				        					streams.removeLiveStreamPacketizer(streamName,packetizerId);		
				        					ILiveStreamPacketizer repeaterPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
				        					repeaterPacketizer.setRepeaterEdge(true);
				        					LiveStreamPacketizerSanJose sanJoseRepeaterPacketizer = (LiveStreamPacketizerSanJose)repeaterPacketizer;
				        				}      			
									}
									break;
								default:
									WMSLoggerFactory.getLogger(ownClass).error(Base64.copyValueOf("", 109 - 84)+repeaterType+""+getContextStr()+""+this.packetizerId+""); 
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(-40 - 9, "")+repeaterType+""+getContextStr()+""+this.packetizerId+FileChunk.getChars(15 * 45, "")+e.toString());
		}
				
		// Cleared outside the try, so a failed dispatch never leaves a finished message in the
		// buffer for the next one.
		if (this.videoLevel >= osize)
		{
			this.videoLevel = 0;
			this.videoBuffer = null;
		}
	}
}
