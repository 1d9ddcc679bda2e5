/*
 * Receives DVR repeater data that arrives as live-stream packets and applies it to the DVR stream
 * manager on this edge. Audio and data callbacks only count how many bytes of the current packet
 * have arrived. Video bytes are gathered into a per-packet buffer until inBufferLen bytes are in.
 * A full video packet is decoded as a DvrRepeaterHolder and, by its repeater type, handed to the
 * DvrStreamManagerBase found under streamName and packetizer in the stream map. init must run
 * before any data callback, because it sets the stream, names and packetizer they use.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<DvrLiveRepeaterReceiver> selfClass = DvrLiveRepeaterReceiver.class;

    private boolean debugLogging = false;
    private IMediaStream stream = null;
    /**
     * Bytes of the video packet being assembled; null between packets, so the next packet gets a
     * fresh array sized by its own inBufferLen.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizer = null;
    private IApplicationInstance appInstance = null;
    /**
     * Stays true until the first video callback, which recreates the packetizer as a repeater edge
     * before any data is applied.
     */
    private boolean firstVideoData = true;
    /**
     * Starts true and is cleared by whichever decode or encryption error is logged first, so at
     * most one of those errors is logged in this receiver's life.
     */
    private boolean errorReported = true;

    public void init(IMediaStream stream)
    {
        super.init(stream);

        this.stream = stream;
        appInstance = stream.getStreams().getAppInstance();

        // The flag comes from the DVR properties and defaults to the field's current value, false.
        debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.copyValueOf("", -58-(-35)), this.debugLogging);

        this.streamName = this.stream.getName();
        // When the parsed name contains the marker character it is URL-decoded; if decoding
        // returns null, streamName keeps the raw name set from the stream, not tempStreamName.
        String tempStreamName = MediaCasterItem.parseIdString(streamName).getName();

        if (tempStreamName.indexOf(FileChunk.getChars(65+99,"")) >= 0)
        {
            String encodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(tempStreamName); // use this if encoded
            if (encodedStreamName != null)
            	streamName = encodedStreamName;
        }
        else
        	this.streamName = tempStreamName;
        
        // Together with streamName, this name is the key for every packetizer lookup, removal and
        // recreation in this class.
        packetizer = stream.getLiveStreamPacketizer();

        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.copyValueOf("",-62-(43)),Base64.copyValueOf("",628/132),getContextStr(),streamName,packetizer));
        }
    }

    public void close()
    {
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.copyValueOf("",-48-(39)),Base64.copyValueOf("",1112/204),getContextStr()));
        }

        super.close();

        // Runs after super.close() and drops the packetizer registered under the same name pair
        // that init resolved.
        stream.getStreams().removeLiveStreamPacketizer(streamName, packetizer);
    }

    private final void resetPacketizer()
    {
        MediaStreamMap streams = stream.getStreams();

        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(selfClass).info
            	(String.format(FileChunk.getChars(78+11,""),FileChunk.getChars(-35-(-3),""),getContextStr(),streamName,packetizer));
        }

        // Removal and recreation happen under the map's packetizer lock, so other code holding
        // that lock never finds the name pair without a packetizer between the two steps.
        synchronized(streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(streamName, packetizer);

            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizer, true);
            liveStreamPacketizer.setRepeaterEdge(true);
        }
    }

    /**
     * Bytes still needed for the current packet, e.g. inNumBytes 1000 with audioLevel 400 gives
     * 600; the data and video variants below work the same way.
     */
    public int getAudioMissing(int inNumBytes)
    {
        return inNumBytes - audioLevel;
    }

    public int getDataMissing(int inNumBytes)
    {
        return inNumBytes - dataLevel;
    }

    public int getVideoMissing(int inNumBytes)
    {
        return inNumBytes - videoLevel;
    }

    /**
     * Audio bytes are counted but never stored; the level wraps to 0 once it reaches inBufferLen,
     * e.g. 600 then 400 with length 1000 brings it back to 0.
     */
    public void addAudioData(byte[] bb, int inBufferOffset, int inLength, int inBufferLen, long timecode)
    {
        audioLevel += inLength;

        if (audioLevel >= inBufferLen)
            audioLevel = 0;
    }

    public void addDataData(byte[] bb, int inBufferOffset, int inLength, int inBufferLen, long timecode)
    {
        dataLevel += inLength;

        if (dataLevel >= inBufferLen)
            dataLevel = 0;
    }

    /**
     * Allocates only when no packet is pending, so the buffer length is set by the first chunk of
     * each packet.
     */
    private final void allocateBuffer(int inBufferLen)
    {
        if (videoBuffer == null)
        {
            videoBuffer = new byte[inBufferLen];
            videoLevel = 0;
        }
    }

    public void addVideoData(byte[] bb, int inBufferOffset, int inLength, int inBufferLen, long timecode)
    {
        if (firstVideoData)
        {
            resetPacketizer();
            firstVideoData = false;
        }

        allocateBuffer(inBufferLen);

        try
        {
            // Chunks are appended at videoLevel; a copy failure is logged and the level still
            // advances by inLength.
            System.arraycopy(bb, inBufferOffset, videoBuffer, videoLevel, inLength);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.copyValueOf("",23*33),Base64.copyValueOf("",465/93),getContextStr(),e.toString()));
        }

        videoLevel += inLength;

        try
        {
            // Acts only once the whole packet is in, e.g. chunks of 600 and 400 with inBufferLen
            // 1000 reach 1000 on the second call.
            if (videoLevel >= inBufferLen && videoBuffer != null)
            {
                MediaStreamMap streams = stream.getStreams();
                ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizer, true);
                if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
                {
                    DvrStreamManagerBase dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
                    dvrStreamManager.touch(System.currentTimeMillis());
                    String encryptionSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
                    // Data that looks encrypted while no shared secret is configured is not
                    // decoded at all; only the first such packet is logged.
                    if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(encryptionSecret))
                    {
                        if (errorReported)
                        {
                        	WMSLoggerFactory.getLogger(selfClass).error
                        		(String.format(Base64.copyValueOf("",57*53),FileChunk.getChars(-61-(50),""),getContextStr(),Base64.copyValueOf("",27+(70))));
                            errorReported = false;
                        }
                    }
                    else
                    {
                        // A null holder means decoding failed; it is logged only when a secret is
                        // set, since the unencrypted case with no secret is handled above.
                        DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encryptionSecret);
                        if (holder == null)
                        {
                            if (errorReported)
                            {
                                if (!StringUtils.isEmpty(encryptionSecret))
                                {
                                    WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.copyValueOf("",81+(116)),FileChunk.getChars(39*53,""),getContextStr(),FileChunk.getChars(25*57,"")));
                                    errorReported = false;
                                }
                            }
                        }
                        else
                        {
                            String shortName = holder.getVersionedStreamName();

                            if (debugLogging)
                                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.copyValueOf("",37-(7)),getContextStr(),DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),holder));

                            // Each numeric repeater type maps to one stream manager call on the
                            // versioned stream name; unknown types are ignored.
                            switch(holder.getRepeaterType())
                            {
                                case 4:
                                    dvrStreamManager.initialManifest(shortName, holder.getManifest());
                                    break;
                                case 8:
                                    dvrStreamManager.initialManifestEnd(shortName);
                                    break;
                                case 5:
                                    dvrStreamManager.addManifestEntries(shortName, holder.getManifestEntries());
                                    break;
                                case 6:
                                    DvrManifestEntryRangeGroup entryRanges = holder.getEntryRanges();
                                    if (debugLogging)
                                        WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(51*29,""),getContextStr(),DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),entryRanges));

                                    dvrStreamManager.purgeManifestEntries(shortName, entryRanges);
                                    break;
                                case 7:
                                    dvrStreamManager.stateChange(shortName, holder.getState());
                                    break;
                                case 100:
                                    // Type 100 carries a text message: one value recreates the
                                    // packetizer the same way resetPacketizer does, another adds a
                                    // heartbeat item, and any other value does nothing.
                                    String msg = holder.getRepeaterMessage();
                                    if (msg.equals(Base64.copyValueOf("",272/66)))
                                    {
                                        synchronized(streams.getLiveStreamPacketizerLock())
                                        {
                                            streams.removeLiveStreamPacketizer(streamName, packetizer);
                                            ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizer, true);
                                            newPacketizer.setRepeaterEdge(true);
                                            IDvrStreamManager newManager = (IDvrStreamManager)newPacketizer;
                                        }
                                    }
                                    else if (msg.equals(FileChunk.getChars(49-(-61),"")))
                                    {
                                        dvrStreamManager.addRepeaterHeartBeatItem();
                                    }
                                    break;
                                case 3:
                                    dvrStreamManager.resetStream();
                                    break;
                                default:
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        	// Any failure while decoding or dispatching is logged here, and the packet is still
        	// discarded below.
        	WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("",22+(34)) + e.toString());
            e.printStackTrace();
        }

        // After a complete packet, whether or not it was applied, the level and buffer are cleared
        // so the next chunk starts a new packet.
        if (videoLevel >= inBufferLen)
        {
            videoLevel = 0;
            videoBuffer = null;
        }
    }

    /**
     * Builds the prefix used in log lines from the application, instance and stream names, or a
     * fixed prefix plus streamName when there is no app instance.
     */
    public String getContextStr()
    {
    	String ctx;
    	
        if (appInstance != null)
            ctx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
        else
        	ctx = Base64.copyValueOf("",-3-(-18)) + streamName;
        return ctx;
    }
}
