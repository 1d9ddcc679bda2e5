/*
 * Turns incoming repeater data into commands for a Cupertino live-stream packetizer. Video bytes
 * are collected into a buffer until a whole chunk of chunkLen bytes has arrived. That chunk is
 * decoded as a CupertinoRepeaterHolder, and its repeater type picks the packetizer call to make.
 * Audio and data bytes are only counted toward their chunk levels and are never stored. init must
 * run first because it sets the stream, name and packetizer name that every later call uses. The
 * first video data after init or a reset recreates the edge packetizer before anything is written.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver
    extends NullLiveReceiver
{
    private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;

    private IMediaStream               mediaStream   = null;
    /**
     * Holds the chunk being rebuilt. It is allocated on first use and set back to null once a
     * chunk completes or the stream resets.
     */
    private byte[]                     videoBuffer   = null;
    private String                     streamName    = null;
    private String                     packetizerName = null;
    private IApplicationInstance appInstance = null;
    /**
     * These counters change with add and end commands and with resets, but nothing in this class
     * reads them.
     */
    private int chunkTsCount = 0;
    private int audioChunkCount = 0;
    /**
     * While true, the next addVideoData call recreates the edge packetizer first;
     * internalResetStream sets it back to true.
     */
    private boolean pendingEdgeSetup = true;
    
    public CupertinoStreamerLiveRepeaterReceiver()
    {
        super();
    }

    @Override
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = this.mediaStream.getName();
	    // The stream name is parsed as a media-caster id, and only the name part is kept.
	    MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
	    String tmpStreamName = mci.getName();
	    if (tmpStreamName.indexOf(FileChunk.getChars(1432/222,""))>=0)
	    {
			String repeaterName = LiveMediaStreamURL.decodeURLToStreamName(tmpStreamName);
			if (repeaterName != null)
				streamName = repeaterName;
	    }
	    else
	    {
	    	streamName = tmpStreamName;
	    }
	    
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Every log line in this class uses this as its context prefix.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
    /**
     * Clears reassembly and counters, but super.videoLevel is left alone. It goes back to 0 only
     * when allocateVideoBuffer later finds the buffer null.
     */
    protected void internalResetStream()
    {
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("",-22-53)+getContextStr()+""+packetizerName);
		
        videoBuffer   = null;
        chunkTsCount = 0;
        audioChunkCount = 0;
        pendingEdgeSetup = true;
    }
    
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("",9-4)+getContextStr()+""+streamName+""+packetizerName);

		// Remove the packetizer before resetting
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		// Reset the stream (sets the video data buffer to null)
        internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		// Reset the stream (sets the video data buffer to null)
        internalResetStream();
	}

	/**
	 * Removal and re-creation both happen under the map's packetizer lock. Other code that takes
	 * the same lock never sees the name without a packetizer. The create flag of true makes the
	 * lookup build a fresh instance.
	 */
	private final void resetRepeaterEdge()
	{
        MediaStreamMap streams = mediaStream.getStreams();
        
        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(21*3,"")+getContextStr()+""+streamName+""+packetizerName);
        
		// remove existing edge packetizer
        synchronized(streams.getLiveStreamPacketizerLock())
        {
        	streams.removeLiveStreamPacketizer(streamName, packetizerName);
        
	        // create new edge packetizer object
	        ILiveStreamPacketizer streamPacketizer = null;
	        streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        streamPacketizer.setRepeaterEdge(true);
        }
	}

	/**
	 * Get the number of bytes of missing audio data.
	 */
	public int getAudioMissing(int chunkLen)
	{
		// Example: with chunkLen 1000 and audioLevel 400, this returns 600.
		int numMissing = chunkLen - super.audioLevel;
    	return(numMissing);
	}

	public int getDataMissing(int chunkLen)
	{
		int numMissing = chunkLen - super.dataLevel;
    	return(numMissing);
	}

	/**
	 * Get the number of bytes of missing video data.
	 */
	public int getVideoMissing(int chunkLen)
	{
		int numMissing = chunkLen - super.videoLevel;
    	return(numMissing);
	}

	/**
	 * The bytes are ignored and only the level moves. Any overshoot is dropped: level 900 plus len
	 * 200 with chunkLen 1000 becomes 0, not 100.
	 */
	public void addAudioData(byte[] bytes, int srcPos, int len, int chunkLen, long currentTime)
	{
        super.audioLevel += len;
        if (super.audioLevel >= chunkLen)
        {
        	super.audioLevel = 0;
        }
	}

	/**
	 * Counts data bytes the same way addAudioData counts audio bytes, wrapping to 0 at chunkLen.
	 */
	public void addDataData(byte[] bytes, int srcPos, int len, int chunkLen, long currentTime)
	{
        super.dataLevel += len;
        if (super.dataLevel >= chunkLen)
        {
        	super.dataLevel = 0;
        }
	}

	/**
	 * The buffer is sized to the chunkLen of the first call after it was cleared. Resetting
	 * videoLevel here makes each chunk start at offset 0.
	 */
	private final void allocateVideoBuffer(int chunkLen)
    {
    	// allocate video buffer if necessary
        if (videoBuffer == null)
        {
        	videoBuffer = new byte[chunkLen];
        	super.videoLevel = 0;
        }
    }

	public void addVideoData(byte[] bytes, int srcPos, int len, int chunkLen, long currentTime)
	{
		if (pendingEdgeSetup)
		{
			resetRepeaterEdge();
			pendingEdgeSetup = false;
		}
		
		allocateVideoBuffer(chunkLen);

		try
		{
			// If len is larger than the space left, the copy throws and is logged, but the level
			// below still moves forward.
			System.arraycopy(bytes, srcPos, videoBuffer, super.videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(599/179,"")+getContextStr()+""+this.packetizerName+Base64.copyValueOf("",709/142)+e.toString());
		}
        super.videoLevel += len;

        int repeaterType = -1;

        try
        {
	        // The chunk counts as complete once the level reaches chunkLen, and then the whole
	        // buffer is decoded.
	        if (super.videoLevel >= chunkLen && videoBuffer != null)
	        {
	            MediaStreamMap streams = mediaStream.getStreams();
	            ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, this.packetizerName, true);
	            
	            if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerCupertino)
	            {
	            	LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)streamPacketizer;

	            	// The packetizer is touched with the current time for every completed chunk,
	            	// whatever command it holds.
	            	packetizer.touch(System.currentTimeMillis());
	            	
	            	CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
	            	if (holder != null)
	            	{
		            	repeaterType = holder.getRepeaterType();
	   	            	
		            	// Types 1, 3 and 2 start, add to and end a video TS chunk. Types 11, 13
		            	// and 12 do the same for audio. Type 4 resets, 5 and 6 set codec info, and
		            	// 100 carries an event message.
		            	switch(repeaterType)
		            	{
		    	            case 1:
		    	            	packetizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), 
			    	            		holder.getVideoCodec(), holder.getAudioCodec(), 
			    	            		holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), 
			    	            		holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
		    	            	break;
		    	            case 3:
		    	            	chunkTsCount++;
		    	            	packetizer.addToChunkTS(holder.getHolder());
		    	            	break;
		    	            case 2:
		    	            	chunkTsCount = 0;
		    	            	packetizer.endChunkTS(holder.getTimecode());
		    	            	break;
		    	            case 4:
		    	            	packetizer.resetStream();
		    	            	break;
		    	            case 11:
		    	            	packetizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), 
			    	            		holder.getVideoCodec(), holder.getAudioCodec(), 
			    	            		holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), 
			    	            		holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
		    	            	break;
		    	            case 13:
		    	            	audioChunkCount++;
		    	            	packetizer.addToChunkAudioTS(holder.getHolder());
		    	            	break;
		    	            case 12:
		    	            	audioChunkCount = 0;
		    	            	packetizer.endChunkAudioTS(holder.getTimecode());
		    	            	break;
		    	            case 5:
		    	            	packetizer.setCodecInfoVideo(holder.getCodecInfoVideo());
		    	            	break;
		    	            case 6:
		    	            	packetizer.setCodecInfoAudio(holder.getCodecInfoAudio());
		    	            	break;
		    	            case 100:
		    	            	String eventMsg = holder.getRepeaterMessage();
		    	            	
		    	            	// Only this one message does anything. It replaces the packetizer
		    	            	// the same way resetRepeaterEdge does, and the cast assumes the
		    	            	// new one is Cupertino. The local reassignment is followed by
		    	            	// break, so the next chunk gets the new instance through its own
		    	            	// lookup.
		    	            	if (eventMsg.equals(Base64.copyValueOf("",57-1)))
		    	            	{
		    	            		synchronized(streams.getLiveStreamPacketizerLock())
		    	            		{
		    	            			streams.removeLiveStreamPacketizer(streamName, this.packetizerName);
		    	            			ILiveStreamPacketizer streamPacketizer2 = streams.getLiveStreamPacketizer(streamName, this.packetizerName, true);
		    	            			streamPacketizer2.setRepeaterEdge(true);
		    	            			packetizer = (LiveStreamPacketizerCupertino)streamPacketizer2;
		    	            		}
		    	            	}

		    	            	break;
		    	            default:
		    	            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",859/149)+repeaterType+""+getContextStr()+""+this.packetizerName+"");
		            }
	            }
	    	}
        }
        }
        catch(Exception e)
        {
            // repeaterType is still -1 if the failure happened before the holder was read, for
            // example during deserialization.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(876/175,"")+repeaterType+""+getContextStr()+""+packetizerName+FileChunk.getChars(49- -49,"")+e.toString());
        }

        // This runs after the try block, so a chunk that fails is still thrown away and the next
        // bytes start a new buffer.
        if (super.videoLevel >= chunkLen)
        {
        	super.videoLevel = 0;
        	videoBuffer = null;
        }
	}
}
