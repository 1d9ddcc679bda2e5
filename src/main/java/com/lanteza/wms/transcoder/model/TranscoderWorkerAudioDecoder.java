/*
 * Decodes a live stream's audio through a native decoder and hands each decoded frame slot to the
 * session's audio encoders. handlePacket queues packets in the shared session audio state and
 * calls runIfNeeded. run pops packets one at a time under the session lock and calls decodePacket
 * outside it. decodePacket first forwards packets to pass-through encoders, then takes codec info
 * from a config packet or from data packets, creates the native decoder and sets up the encoders
 * once, and decodes a first frame to learn sample rate and channels. Only after that does it
 * decode frames into a ring of decoder buffers. Queue and frame-counter changes in the session
 * happen while holding the lock taken from the session audio object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Uses lock, active, isRunning, nativeSession, nativeObj, liveStreamTranscoder and
 * transcodingSession, which are not declared here; every synchronized block in this class uses the
 * lock that init takes from the session audio container.
 */
public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
    // audio stream source for this decoder
    private TranscoderStreamSourceAudio streamSource = null;

    // audio encoder for this decoder
    private TranscoderWorkerAudioEncoder audioEncoder = null;

    // audio session container
    private TranscoderSessionAudio sessionAudio = null;

    // this flag indicates that we need setup a new decoder
    private boolean needDecoderSetup = true;
    // this flag indicates that we need setup a new encoder
    private boolean needEncoderSetup = true;

    /**
     * Set to false only in createDecoder, for an MP3 layer 3 stream at an unsupported sample rate,
     * and never set back, so data packets are not decoded for the rest of this worker's life.
     */
    private boolean decodeEnabled = true;
    
    /**
     * Layer and sample rate read from the first MP3 data packet header. If createDecoder runs for
     * MP3 before any header was parsed, the default rate of -1 fails the rate check and decoding
     * is disabled.
     */
    private int mp3Layer = 3;
    private int mp3SampleRate = -1;

    /**
     * Counts data packets that isValidPacket rejected; it only limits how often the skip warning
     * is logged.
     */
    private long skippedFrameCount = 0;
    
    /**
     * Must be called before packets arrive: it takes the session audio container from the base's
     * transcoding session and adopts that container's lock, which all the synchronized blocks
     * below then use.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
    {
        super.init(liveStreamTranscoder);

        sessionAudio = transcodingSession.getSessionAudio();
        lock = sessionAudio.getLock();

        this.streamSource = streamSource;
    }
    
    // create the decoder buffers
    private final void createDecoderBuffers(int codecId, int channels, int sampleRate)
    {
        // Creates as many native decoder buffers as the session's decoder total frames, then
        // allocates each for one frame of the codec with the given channels and rate. It is called
        // only after the first frame has been decoded, because channels and rate come from that
        // frame. A failing step logs the native return code and returns, and exceptions are logged
        // rather than rethrown.
        try
        {
            long ret = 0;

            ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 19*63) + ret);
                return;
            }

            // frame size by FLV audio codec id
            long audioFrameSize = 1024;
            // Frame size passed to the allocator by FLV codec id: MP3 (2), G.711 (7, 8) and Speex
            // (11) get 2048, while AAC (10) and any other id keep 1024.
            switch (codecId)
            {
                case 2:
                    audioFrameSize = 2048;
                    break;
                case 7:
                case 8:
                    audioFrameSize = 2048;
                    break;
                case 10:
                    audioFrameSize = 1024;
                    break;
                case 11:
                    audioFrameSize = 2048;
                    break;
                default:
                    break;
            }

            // allocate the decoder buffers
            ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, audioFrameSize, channels, sampleRate);
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 57*61) + ret);
                return;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(47 - 13, "") + e.toString());
        }
    }
    
    /**
     * Only these three rates pass; for example, an MP3 at 22050 Hz returns false, and
     * createDecoder then turns decoding off.
     */
    final boolean isSupportedSampleRate(int rate)
    {
    	return (rate == 32000 || rate == 44100 || rate == 48000);
    }

    // create the audio decoder
    private final void createDecoder(int codecId)
    {
        // Creates and then initializes the native decoder, using the transcoder's configured
        // implementation for the codec, except for MP3, where the parsed layer is used instead. If
        // both steps succeed, it logs the codec, object type, sample frequency and channels from
        // the session codec info and calls setLogStop(true) on the stream source.
        try
        {
            long ret = 0;

            // get the decoder implementation
            int decoderImpl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);

            // MP3: the implementation is the MP3 layer
            if (codecId == 2)
            {
            	decoderImpl = mp3Layer;
            	// Layer 3 at an unsupported rate, or at -1 when no header was parsed, disables
            	// decoding and skips native creation. The caller still clears needDecoderSetup
            	// afterwards, so creation is not tried again.
            	if (decoderImpl == 3 && !isSupportedSampleRate(mp3SampleRate))
            	{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(59*27, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(1231/246, "") + mp3SampleRate + Base64.copyValueOf("", 576/113));
            		decodeEnabled = false;
            		return;	// we don't support this
            	}
            }
            
            // create the audio decoder
            ret = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImpl);
            doNativeLogging();
            // On failure it only logs and returns; the caller clears needDecoderSetup whatever the
            // outcome here.
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(66 + 64, "") + ret);
                return;
            }

            // initialize the audio decoder
            ret = nativeSession.audioDecoderInitialize(nativeObj);
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 83+6) + ret);
                return;
            }

            MediaCodecInfoAudio audioCodecInfo = sessionAudio.getCodecInfo();
            
            StringBuffer audioNotifyMsg = new StringBuffer();
            
            // Without session codec info the message stays empty but is still logged.
            if (audioCodecInfo != null)
            {
	            audioNotifyMsg.append(Base64.copyValueOf("", 15*11)+FLVUtils.audioCodecToString(audioCodecInfo.getCodecId())+Base64.copyValueOf("", 1357/253));
	            // The object type is printed as a plain number except for AAC and MP3, where the
	            // AAC profile-name helper converts it.
	            audioNotifyMsg.append(Base64.copyValueOf("", 604/128)+(audioCodecInfo.getCodecId() != 10 && audioCodecInfo.getCodecId() != 2 ? audioCodecInfo.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()))+Base64.copyValueOf("", 104+28));
	            audioNotifyMsg.append(FileChunk.getChars(49*15, "") + audioCodecInfo.getAudioSampleFrequency() + FileChunk.getChars(-12 - -11, ""));
	            audioNotifyMsg.append(Base64.copyValueOf("", 101+87) + audioCodecInfo.getAudioChannels());
            }
            
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+audioNotifyMsg.toString()+"", null, Base64.copyValueOf("", -65 - -5), "", 200, liveStreamTranscoder.getStreamName());
            streamSource.setLogStop(true);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(-32 - -17, "") + e.toString());
        }
    }

    /**
     * Returns false whenever the worker is inactive, even if packets are still queued in the
     * session.
     */
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
            return active ? sessionAudio.isDecoderWorkWaiting() : false;
        }
    }

    /**
     * Only queues the packet and calls runIfNeeded under the lock; the decoding itself happens
     * later in run.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        synchronized (lock)
        {
        	TranscoderAMFPacketHolder h = new TranscoderAMFPacketHolder(packet);
            sessionAudio.addPacket(h);

            runIfNeeded();
        }
    }

    /**
     * Records in the session that an encoder finished the given frame slot, then calls runIfNeeded
     * so a run that stopped for lack of a frame slot can check again.
     */
    public void markEncoderFrameDone(long encoderCurrentFrame)
    {
        synchronized (lock)
        {
            sessionAudio.markEncoderFrameDone(encoderCurrentFrame);
            runIfNeeded();
        }
    }

    public void incDecoderCurrentFrame()
    {
        synchronized (lock)
        {
            sessionAudio.incDecoderCurrentFrame();
            runIfNeeded();
        }
    }
    
    /**
     * Each pass reads the next decoder frame slot and pops one packet under the lock, then decodes
     * outside the lock so new packets can be queued meanwhile. The loop clears isRunning, calls
     * runIfNeeded and returns in four cases: the worker is inactive, cycleCount exceeds
     * maxCycleCount, no frame slot is available (negative index) or the queue is empty. Exceptions
     * are logged and the loop goes on.
     */
    public void run()
    {
        int cycleCount = 0;
        long audioDecoderObtainLock = -1;

        while (true)
        {
            try
            {
                AMFPacket audioPacket = null;
                long decoderNextFrame = -1;
                boolean doPacket = true;
                synchronized (lock)
                {
                    // cycleCount grows only for packets that are actually decoded. With a
                    // maxCycleCount of 10, the run returns on the pass after the 11th decoded
                    // packet.
                    if (!active || cycleCount > maxCycleCount)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }

                    decoderNextFrame = sessionAudio.getDecoderNextFrame();
                    if (decoderNextFrame < 0)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }

                    TranscoderAMFPacketHolder h = sessionAudio.popPacket();
                    if (h == null)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }
                    audioPacket = h.packet;

                    // with decoder filter 255 only codec config packets are decoded
        	        if (audioPacket != null && !FLVUtils.isAudioCodecConfig(audioPacket) && sessionAudio.getDecoderFilter() == 255)
        	            doPacket = false;

                    if (doPacket)
	                    cycleCount++;
                }

                if (doPacket)
                	decodePacket(audioPacket, decoderNextFrame);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(27*27, "")+e.toString());
            }
        }
    }

	/**
	 * Only Speex (11) packets are checked, through SpeexUtils; every other codec id is accepted as
	 * it is.
	 */
	private final boolean isValidPacket(int codecId, byte[] data, int offset, int length, long timecode)
	{
		boolean valid = true;
		
		switch (codecId) {
			case 11:	// Speex
				valid = SpeexUtils.validatePacket(data, offset, length);
				break;
			default:
				break;
		}
		
		return valid;
	}
	
    private final void decodePacket(AMFPacket audioPacket, long decoderNextFrame)
    {
        // decoderNextFrame is the slot index from run; when a frame is decoded it is taken modulo
        // the decoder total frames, so slot 17 with 16 total frames writes buffer 1. The lock is
        // held only where session counters are updated.
        try
        {
            long ret = 0;
            long totalFrames = sessionAudio.getDecoderTotalFrames();
            // the audio encoder workers of this session
            List<TranscoderWorkerAudioEncoder> audioEncoderWorkersCopy = transcodingSession.getAudioEncoderWorkers();

            boolean isPassThroughFrameDone = true;

            // packet type 8 is audio
            if (audioPacket != null && audioPacket.getType() == 8)
            {
                // Each pass-through encoder receives the raw packet, and the other encoders are
                // only counted.
                if (sessionAudio.getPassThroughCount() > 0)
                {
                	int realEncoders = 0;
                    for (TranscoderWorkerAudioEncoder wae : audioEncoderWorkersCopy)
                    	if (wae.isPassThrough())
                    		wae.addPassThroughPacket(audioPacket);
                    	else
                    		realEncoders++;

                    // When every encoder is pass-through, no decoding is needed: the packet counts
                    // as sent, and all encoder frames are marked done under the lock.
                    if (realEncoders == 0) {
                        synchronized (lock)
                        {
	                        sessionAudio.incDecoderSentFrames();        		
	                        sessionAudio.markEncoderAllFramesDone();
	                        isPassThroughFrameDone = false;	// once audio is passed through, all frames are done
                        }
                    }
                }

                boolean isAudioSetup = false;
            	// Codec info parsing below still runs for pure pass-through sessions, so the
            	// session codec info is still set and announced.
            	boolean isCodecConfig = FLVUtils.isAudioCodecConfig(audioPacket);
            	byte[] codecInfo = audioPacket.getData();
    			int codecInfoLength = audioPacket.getSize();

    			// skip packets without audio data
	            if (codecInfoLength > 2)
	            {
					long codecInfoTimecode = audioPacket.getAbsTimecode();
					
		            // The first byte is the FLV audio tag header and carries the codec id. The
		            // payload starts at offset 1, or at 2 for AAC, whose second byte is the AAC
		            // packet type.
		            int audioCodecId = FLVUtils.getAudioCodec(codecInfo[0]);
		
		            // AAC packets have an extra header byte
		            int audioFrameOffset = 1;
		            if (audioCodecId == 10)
		        	    audioFrameOffset++;
	            
		            if (isCodecConfig)
                    {
		            	if (audioCodecId == 10)
		            	{
	                        // The AAC config is parsed from the payload, and its profile, samples
	                        // per frame, channels and rate, together with the raw config bytes,
	                        // become the session codec info, which is announced to the transcoder.
	                        // Config packets of other codecs only set isAudioSetup.
	                        AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecInfo, audioFrameOffset);
	                        if (aacFrame != null)
	                        {
	                            // The config copy holds the payload after the offset; a 4-byte AAC
	                            // config packet with offset 2 yields 2 config bytes.
	                            byte[] codecConfig = new byte[audioPacket.getSize()-audioFrameOffset];
	                            System.arraycopy(codecInfo, audioFrameOffset, codecConfig, 0, codecConfig.length);

		            			MediaCodecInfoAudio sci = new MediaCodecInfoAudio();
		            			sci.setCodecId(audioCodecId);
		            			sci.setAudioObjectType(aacFrame.getProfileObjectType());
		            			sci.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		            			sci.setAudioChannels(aacFrame.getChannels());
		            			sci.setAudioSampleFrequency(aacFrame.getSampleRate());
		            			sci.setCodecConfig(codecConfig);
		            			sessionAudio.setCodecInfo(sci);
		            			
	            				liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sci);
	                        }
		            	}

        				isAudioSetup = true;
                    }
        			// until decoder and encoders are set up, take the codec info of codecs without codec config from the data packets
		            else if (this.needDecoderSetup || this.needEncoderSetup)
		            {
	        		   switch(audioCodecId)
                       {
                       // G.711 is described with fixed values: mono, 16000 Hz, object type 0 and
                       // 1024 samples per frame. The rate actually used to start the decoder is
                       // built later, from the RTP track.
                       case 7:	// G.711
                       case 8:
		            			MediaCodecInfoAudio sci = new MediaCodecInfoAudio();
		            			sci.setCodecId(audioCodecId);
		            			sci.setAudioObjectType(0);
		            			sci.setAudioSamplesPerFrame(1024);
		            			sci.setAudioChannels(1);
		            			sci.setAudioSampleFrequency(16000);
	            			
		            			sessionAudio.setCodecInfo(sci);      
		            			
		            			liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sci);
		            			
		            			isAudioSetup = true;
		            			break;

		            		case 11:	// Speex

		            			// Speex is described as mono at 16000 Hz with object type 1.
		            			MediaCodecInfoAudio speexInfo = new MediaCodecInfoAudio();
		            			speexInfo.setCodecId(audioCodecId);
		            			speexInfo.setAudioObjectType(1);
		            			speexInfo.setAudioSamplesPerFrame(320);	// 160 * 2
		            			speexInfo.setAudioChannels(1);
		            			speexInfo.setAudioSampleFrequency(16000);
	            			
		            			sessionAudio.setCodecInfo(speexInfo);      
		            			
		            			liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(speexInfo);
		            			
		            			isAudioSetup = true;
		            			
		            			break;
		            			
			            	case 2:	// MP3
		            			// Needs the tag byte plus a 4-byte MPEG audio frame header.
		            			// Shorter packets leave isAudioSetup false, so setup is tried
		            			// again on the next data packet.
		            			if (codecInfoLength < 5)	// we need at least 5 bytes to process here
		            				break;
		            			
		            			byte[] header = new byte[4];
		            			MP3HeaderData hd = new MP3HeaderData();
		            			System.arraycopy(codecInfo, 1, header, 0, 4);
		            			
		            			// A zero sync result also leaves setup for a later packet.
		            			int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, header, hd);
		            			if (syncHeader == 0)
		            				break;

		            			MP3BufferedDecoder.decodeHeader(syncHeader, 0, hd);
		            			
		       				 	int chans = 2;
		            			// Only mode 3 gives one channel; every other mode value gives 2.
		            			switch(hd.h_mode)
		            			{
	            				case 0:	// Stereo
	            					chans = 2;
	            					break;
	            				case 1:	// Joint Stereo
	            					chans = 2;
	            					break;
	            				case 2:	// Dual Channel
	            					chans = 2;
	            					break;
	            				case 3:	// Mono
	            					chans = 1;
	            					break;
	            				default:
	            					break;
		            			}
	            			
		            			MediaCodecInfoAudio sci2 = new MediaCodecInfoAudio();
		            			sci2.setCodecId(audioCodecId);
		            			sci2.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
		            			sci2.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
		            			sci2.setAudioChannels(chans);
		            			sci2.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
		            			
		            			// Kept for createDecoder, which uses the layer as the decoder
		            			// implementation and checks the rate.
		            			mp3Layer	= hd.h_layer;
		            			mp3SampleRate = MP3BufferedDecoder.frequency(hd);
		            			
		            			sessionAudio.setCodecInfo(sci2);      
		            			 
		            			liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sci2);
		            			
		            			isAudioSetup = true;
		            			break;

		            		default:
		            			break;
                       }
		            }
		           
		            // Skipped when every encoder is pass-through, so no native decoder is created
		            // or used in that case.
		            if (isPassThroughFrameDone)
	                {
                        if (isAudioSetup)
                        {
		                   if (needDecoderSetup)
		                   {
		                        // create the decoder only when there are encoders
		                        if (sessionAudio.getEncoderCount() > 0)
		                        {
		                            // create the audio decoder
		                            this.createDecoder(audioCodecId);
		                            // decode the codec config and init the decoder
				        				if (isCodecConfig)
				        				{
	                                		// The config payload from audioFrameOffset on
	                                		// initializes the native decoder. A failure returns
	                                		// before needDecoderSetup is cleared, so a later setup
	                                		// packet repeats createDecoder and this step.
	                                		ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, codecInfo, audioFrameOffset, codecInfoLength-audioFrameOffset);
	                                		doNativeLogging();
	                                		if (ret != 0)
	                                		{
	                                			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(22+13, "") + ret);
	                                			return;
	                                		}
				        				}
		                        }
		                        
		                        // Cleared even when there were no encoders or creation failed, so
		                        // after this point the decoder is not created again.
		                        needDecoderSetup = false;
		                   }
		
		                   // set up every audio encoder once
		                   if (needEncoderSetup)
		                   {
		                	   // setupEncoder is called on pass-through encoders as well, since
		                	   // this loop does not filter them.
		                	   for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkersCopy)
				                	audioEncoderWorker.setupEncoder();
		
		                        needEncoderSetup = false;
		                   }
                        }

		                // decode only audio data once the decoder and encoders are set up
		                if (!isCodecConfig && !needDecoderSetup && !needEncoderSetup && decodeEnabled && sessionAudio.getEncoderCount() > 0)
		                {
		                    // Until the native decoder reports a decoded first frame, each data
		                    // packet is offered as the first frame. Once that succeeds, the output
		                    // rate and channels are read back, the encoders are initialized with
		                    // them, the decoder buffers are allocated and the format is stored in
		                    // the session, in that order.
		                    long isFirstFrameDecoded = 0;
		
		                    isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		                    doNativeLogging();
		
		                    // if first frame not decoded, try again
		                    if (isFirstFrameDecoded == 0)
		                    {
		                        // G.711 is initialized with the sample rate and channel count instead of the packet data
		                        if (audioCodecId == 7 || audioCodecId == 8)
		                        {
		                        	// G.711 first-frame data is a 9-byte block built here: a
		                        	// version byte of 1, then the sample rate and the channel
		                        	// count as 4-byte integers at offsets 1 and 5. The rate
		                        	// defaults to 8000 and is replaced by the RTP audio track
		                        	// timescale when the stream has an RTP stream with an audio
		                        	// track; channels stay 1.
		                        	byte[] decoderInfo = new byte[9];
		                        	
		                        	int timescale = 8000;
		                        	int channels = 1;
		                        	
		                        	// get the RTP stream 
		                        	String streamName = liveStreamTranscoder.getStreamName();
		
		                        	if (streamName != null) {
						                IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
						                if (stream != null) {
		                        			RTPStream rtpStream = stream.getRTPStream();
		                        			if (rtpStream != null) {
		                        				RTPTrack track = rtpStream.getAudioTrack();
		                        				if (track != null)
		                        					timescale = track.getTimescale();
		                        			}
		                        		}
		                        	}
		                        	
		                        	int off = 0;
		                        	decoderInfo[off++] = 1;	// version
		                        	BufferUtils.intToByteArray(timescale, decoderInfo, off, 4);	// sample rate
		                        	off += 4;
		                        	BufferUtils.intToByteArray(channels, decoderInfo, off, 4);
		                        	
		                        	ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, decoderInfo, 0, decoderInfo.length);
		                        }
		                        else
		                        	ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, codecInfo, audioFrameOffset, codecInfoLength-audioFrameOffset);
		                        doNativeLogging();
		                        if (ret != 0)
		                        {
		                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 65 - 47) + ret);
		                            return;
		                        }
		                        // Checked again after a successful call; if the first frame is
		                        // still not decoded, this packet is dropped and the next data
		                        // packet tries again.
		                        isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		                        // if it fails again return
		                        if (isFirstFrameDecoded == 0)
		                            return;
		
		                        TranscoderLongByReference dstParamByRef = null;
		                        dstParamByRef = new TranscoderLongByReference();
		                        ret = nativeSession.audioDecoderGetSampleRate(nativeObj, dstParamByRef);
		                        doNativeLogging();
		                        // Rate and channels come back through by-reference holders and are
		                        // narrowed to int.
		                        int sampleRate = (int) dstParamByRef.value;
		
		                        dstParamByRef = new TranscoderLongByReference();
		                        ret = nativeSession.audioDecoderGetChannels(nativeObj, dstParamByRef);
		                        doNativeLogging();
		                        int channels = (int) dstParamByRef.value;
		
		                        for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkersCopy)
		                        	audioEncoderWorker.initializeEncoder(channels, sampleRate);
		                        
		                        createDecoderBuffers(audioCodecId, channels, sampleRate);
		
		                        sessionAudio.setDecoderAudioInfo(channels, sampleRate);
		                    }
		
		                    // once the first frame is decoded send the frames
		                    if (isFirstFrameDecoded != 0)
		                    {
		                        long decodeRet = 0;
		                        
		                        if (isValidPacket(audioCodecId, codecInfo, audioFrameOffset, codecInfoLength - audioFrameOffset, codecInfoTimecode)) {
		                        	
		                        	// Decodes the payload with its absolute timecode into the
		                        	// buffer chosen by the slot index modulo the total frames.
		                        	decodeRet = nativeSession.audioDecoderDecodeFrame(nativeObj, codecInfo, audioFrameOffset, codecInfoLength-audioFrameOffset, codecInfoTimecode, decoderNextFrame % totalFrames);
		                        }
		                        else {
		                        	// The first skip and then every 250th are logged with a count
		                        	// that starts at 1, so skips 1, 251 and 501 produce warnings.
		                        	if (skippedFrameCount % 250 == 0) 	// log only every 250th skipped packet
		                        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(641/177, "") + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(audioCodecId) + FileChunk.getChars(-13 - -21, "") + (skippedFrameCount+1));
		                        	skippedFrameCount++;
		                        }

		                        doNativeLogging();
			                    if (decodeRet != 0)
		                        {
		                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(45*25, "") + decodeRet);
		                        }
		                        else
		                        {
				                    // Under the lock, the sent frame is counted and each
				                    // non-pass-through encoder gets a TranscoderDecodedFrame
				                    // naming the slot. The session then records how many encoders
				                    // must finish that slot; with two real encoders and one
				                    // pass-through, the counter for decoderNextFrame is 2.
				                    synchronized (lock)
				                    {
										sessionAudio.incDecoderSentFrames();
			
										int decoderFrameCount = 0;
			
										// send the frames to any encoders on the list
										for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkersCopy)
										{
							                	if (audioEncoderWorker.isPassThrough())
							                		continue;
							                	
							               		decoderFrameCount++;
						                		
						                		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
						                		frame.decoderNextFrame = decoderNextFrame;
						                		audioEncoderWorker.addEncoderFrame(frame);
						                	}
			
										if (decoderFrameCount > 0)
		                        			sessionAudio.addEncoderFrameCounter(decoderNextFrame, decoderFrameCount);
		                        		
				                    }
		                        }
		                    }
		                }
		            }
                }
            }
        }
            catch (Exception e)
            {
                // Any exception is logged and its stack trace printed, and the packet is dropped.
                // run then moves on to the next queued packet.
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 14-(-42)) + e.toString());
            	e.printStackTrace();
            }
    }
}
