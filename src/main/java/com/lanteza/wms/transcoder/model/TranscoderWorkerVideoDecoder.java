/*
 * Runs the video decode stage of a live transcoding session. handlePacket queues packets, and run
 * takes them one at a time under the session video lock, filtering them by decoder-filter and
 * key-frame state. It then hands each one to decodePacket outside the lock. A codec config packet
 * for codec id 7, 10 or 11 is parsed into codec info. It creates the native decoder and encoder
 * buffers once and sets up every encoder worker once. Frame packets add a timecode record to a
 * FIFO before going to the native decoder, and each completed output pops the oldest record and
 * passes it to the scaler worker. init must run first because it supplies the lock that every
 * synchronized block uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {

	/**
	 * Video state shared across the session's workers: packet queue, frame counters, filter flags
	 * and codec info, all guarded by its lock.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Supplies the fourcc, GPU id, decode parameters and parameter-logging flag read by
	 * createDecoder.
	 */
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	/**
	 * Receiver of decoded frame records; when null, decoded frames are still counted as sent but
	 * not forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Stays true until a codec config packet arrives while the session has at least one encoder;
	 * while true, decodePacket submits no frames.
	 */
	private boolean decoderPending = true;
	/**
	 * Stays true until the encoder workers have received source dimensions and been set up; while
	 * true, frames are not submitted.
	 */
	private boolean encoderPending = true;

	/**
	 * One record per frame given to the native decoder, removed from the front as outputs
	 * complete, so outputs are matched to inputs by order alone; only decodePacket touches it, on
	 * the worker thread.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	

	public TranscoderWorkerVideoDecoder() {
		super();
	}

	/**
	 * Takes the lock from the session video object so this worker and the other session workers
	 * synchronize on one monitor; the scaler worker reference is captured here once.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo) {
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates encoderTotalFrames native buffer sets and returns early if that returns nonzero.
	 * Then, for each encoder frame size, it computes the actual size from the source dimensions,
	 * registers a native buffer and stores the returned index. A size whose registration fails
	 * gets no index from this call, and the loop goes on to the next size; exceptions are logged,
	 * not thrown.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight) {
		long result = 0;
		try
		{
			result = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, this.sessionVideo.getEncoderTotalFrames());
			this.doNativeLogging();
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(19 * 37, "")+e.toString());
		}
		
		// A nonzero native result means failure here, as with every native call in this class.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(9 * 23, "")+this.sessionVideo.getEncoderTotalFrames());
			return;
		}

		try {
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : this.sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(sourceWidth, sourceHeight);
				// Preset to -1 so a native call that never writes an index is seen as a failure by
				// the check below.
				TranscoderLongByReference frameIndexRef = new TranscoderLongByReference();
				frameIndexRef.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					result = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndexRef);
					this.doNativeLogging();
				} 
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(27 * 63, "")+frameSizeHolder.toString()+Base64.copyValueOf("", 43 * 43)+e.toString());
				}

				// If videoEncoderBufferAdd throws, result keeps its value from the previous native
				// call, which may be 0, so the -1 index is what reveals the failure.
				if (result != 0 || frameIndexRef.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 18 - 2) + frameSizeHolder.toString() + Base64.copyValueOf("", 35 + 61));
					continue;
				}
				
				frameSizeHolder.setFrameIndex(frameIndexRef.value);
			}
		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 1150 / 220)+e.toString());
		} 
	}

    /**
     * Sets up the native decoder in a fixed order: create for the codec, set the GPU id, apply
     * decode parameters, optionally read back and log them, initialize, then create buffers. A
     * nonzero result at any step is logged as a warning and does not stop the later steps. It ends
     * by logging a summary of the session codec info and setting the source's log-stop flag.
     */
    private final void createDecoder(int codecId) {
        try {        	

        	long result = 0;
        	result = this.nativeSession.videoDecoderCreate(this.nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSourceVideo.getFourcc());
        	doNativeLogging();
            if (result != 0)
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 113 - 48)+result);

            result = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, streamSourceVideo.getGPUID());
            doNativeLogging();
            if (result != 0)
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -65 - -9)+result);
            
            // Decode parameters are applied after creation and before initialize; a null or empty
            // map, or one that resolves to no parameters, skips this step.
            Map<String, String> encodingParms = streamSourceVideo.getEncodingParameters();
			if (encodingParms!= null && encodingParms.size() > 0)
			{
				List<TranscoderNativeParameterValue> params = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParms, 0);
				if (params != null && params.size() > 0)
				{
					TranscoderNativeParameterValue[] valueParams = params.toArray(new TranscoderNativeParameterValue[params.size()]);
		            result = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, valueParams);
		            doNativeLogging();
		            if (result != 0)
		            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -53 - 7)+result);
				}
			}
    		
    		if (streamSourceVideo.isLogDecodingParameters())
    		{
	            // Reads back the whole parameter list for implementation 0 and logs each entry's
	            // type, description, name and value; every element is cast to
	            // TranscoderNativeParameterHolder.
	            List<? extends TranscoderNativeParameterValue> params = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (params != null && params.size() > 0)
				{
					TranscoderNativeParameterValue[] valueParams = params.toArray(new TranscoderNativeParameterValue[params.size()]);
		            result = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, valueParams);
		            doNativeLogging();
		            if (result != 0)
		            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(49 * 51, "")+result);
		            else
		            {
		            	WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
		            	log.info(FileChunk.getChars(57 * 7, ""));
		            	for(int c=0;c<valueParams.length;c++) {
		            		TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)valueParams[c];
		            		log.info(FileChunk.getChars(25 * 11, "")+p.dataTypeToString()+FileChunk.getChars(119 - 118, "")+p.getDescription());
		            		log.info(p.getGroupName()+""+p.getVariableName()+FileChunk.getChars(25 + 26, "")+p.valueToString());
		            	}
		            }
				}
    		}            
        	
            result = this.nativeSession.videoDecoderInitialize(this.nativeObj);
            doNativeLogging();
            if (result != 0)
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 - -35, "")+result);

            // The buffer count equals decoderTotalFrames, which decodePacket uses as the modulus
            // when picking a frame slot.
            result = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, sessionVideo.getDecoderTotalFrames());
            doNativeLogging();
            if (result != 0)
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(698 / 167, "")+result);

            // On the config path this holds the info just parsed by decodePacket; if parsing
            // failed it may be null, and the summary message is then empty.
            MediaCodecInfoVideo codecInfoVideo = sessionVideo.getCodecInfo();
            
            StringBuffer msg = new StringBuffer();
            if (codecInfoVideo != null) {
            	msg.append(FileChunk.getChars(37 + 47, "")+FLVUtils.videoCodecToString(codecInfoVideo.getCodecId())+FileChunk.getChars(-55 - 53, ""));
            	// codec id 7 is H.264
            	if (codecInfoVideo.getCodecId() == 7)
            		msg.append(FileChunk.getChars(-14 - 15, "")+H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile())+Base64.copyValueOf("", 29 * 29));
            	else
            		msg.append(FileChunk.getChars(-14 - 15, "")+codecInfoVideo.getVideoProfile()+Base64.copyValueOf("", 29 * 29));
            	if (codecInfoVideo.getCodecId() == 7)
            		msg.append(FileChunk.getChars(36 + 90, "")+H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel())+Base64.copyValueOf("", 712 / 146));
            	else
            		msg.append(FileChunk.getChars(36 + 90, "")+codecInfoVideo.getVideoLevel()+Base64.copyValueOf("", 712 / 146));
            	msg.append(Base64.copyValueOf("", -14 - -40)+codecInfoVideo.getVideoWidth()+""+codecInfoVideo.getVideoHeight()+FileChunk.getChars(758 / 113, ""));
            	msg.append(FileChunk.getChars(39 - -16, "")+codecInfoVideo.getDisplayWidth()+""+codecInfoVideo.getDisplayHeight()+FileChunk.getChars(44 - 33, ""));
            	msg.append(FileChunk.getChars(-22 - -29, "")+codecInfoVideo.getFrameRate());
            }            
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+msg.toString()+"", null, Base64.copyValueOf("", 21 - -21), "", 200, liveStreamTranscoder.getStreamName());
            streamSourceVideo.setLogStop(true);
            
        } 
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 48 - -22)+e.toString());
        }
    }

	/**
	 * Reports work only while the worker is active, deferring to the session's queue check under
	 * the lock.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(this.lock) {
			if (this.active)
				return this.sessionVideo.isDecoderWorkWaiting();
		}
		return false;
	}    
    
	/**
	 * Enqueues under the lock and then lets the base class start the worker if it is not already
	 * running.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		synchronized(this.lock) {
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}		
	
	/**
	 * run stops when getDecoderNextFrame is negative, so this re-check after advancing the counter
	 * is what lets decoding resume.
	 */
	public void incDecoderCurrentFrame() {
		synchronized(this.lock) {
			this.sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}

	
	// main decode loop
	public void run() {
		
		// Counts packets chosen for decoding in this run; once it exceeds maxCycleCount the run
		// ends, bounding the work done per run.
		int decodeLoopCount = 0;
		long decoderLastFrame = -1;
		
		while(true)
		{
			try {
				AMFPacket packet = null;
				long decoderNextFrame = -1;
				boolean shouldDecodePacket = true;
				boolean needsAction = true;
				
				synchronized(this.lock)
				{
					checkWork:
					{
						// The run ends when the worker is inactive, the cycle budget is spent, no
						// output frame slot is available (negative next frame) or the queue is
						// empty.
						if (!this.active || decodeLoopCount > this.maxCycleCount)
						{
							needsAction = false;
							break checkWork;
						}
						
						decoderNextFrame = this.sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							needsAction = false;
							break checkWork;
						}
							
						// While the native decoder has not reported the previous packet consumed,
						// no packet is popped; packet stays null and decodePacket only polls for
						// more output.
						if (!this.sessionVideo.isPacketInProcess()) {	
							TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
							if (packetHolder == null)
							{
								needsAction = false;
								break checkWork;
							}
							
							packet = packetHolder.packet;
							shouldDecodePacket = true;
							
							if (packet != null)
							{
								// Config packets bypass filtering so the decoder always gets them.
								// Filter 0xFF drops every frame. Filter 0x1 drops a non-key frame
								// only when the last decoded frame was not a key frame. For key,
								// delta, delta: the first delta is decoded, the second is dropped,
								// and later deltas stay dropped until the next key frame.
								if (!FLVUtils.isVideoCodecConfig(packet))
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									boolean lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
									int filterState = this.sessionVideo.getDecoderFilter();
									if (filterState == 0xFF || (filterState == 0x1 && !isKeyFrame && !lastKeyFrame)) {
										shouldDecodePacket = false;
									}
									else if (this.sessionVideo.isWaitForKeyFrame()) {
										if (isKeyFrame)
											this.sessionVideo.setWaitForKeyFrame(false);
										else
											shouldDecodePacket = false;
									}									
								}							
							}
						}
						
						// Dropped packets do not use up the cycle budget; decodes and output-only
						// polls (null packet) do.
						if (shouldDecodePacket)
							decodeLoopCount++;
					}
					
					// isRunning is cleared before runIfNeeded under the same lock, so work queued
					// between the check and the exit can start a new run instead of being left
					// waiting.
					if (!needsAction) {
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
				
				// The decode runs outside the lock so handlePacket and other workers can proceed
				// during native work.
				if (shouldDecodePacket)
					this.decodePacket(packet, decoderNextFrame);
			}
			catch(Exception e) {
				// A failure is logged and the loop goes on with the next iteration.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(61 - 4, "")+e.toString());
			}
		}
		
	}

    /**
     * With a packet, it handles pass-through, codec config and frame submission. Then it polls the
     * native decoder into slot decoderNextFrame % decoderTotalFrames until a flag reports the
     * packet consumed or a frame finished; for example, next frame 13 with 8 total frames uses
     * slot 5. An early return skips the polling loop.
     */
    private final void decodePacket(AMFPacket packet, long decoderNextFrame)
    {
        try
        {        	
        	TranscoderLongByReference flagRef = new TranscoderLongByReference();
        	long flags = 0;
        	long decoderTotalFrames = this.sessionVideo.getDecoderTotalFrames();        	
        	
        	if (packet != null) {
	        	// message type 9 is video
	        	if (packet.getType() != 9)
	        		return;
	        	
	        	boolean isCodecConfig = false;
	        	boolean isKeyFrame = false;
	        	boolean decode = true;
	        	
	        	// Pass-through encoders get the raw packet. If no encoder needs decoded frames,
	        	// the frame is counted as sent, every encoder frame is marked done, and frame
	        	// submission is skipped; config handling below still runs.
	        	if (this.sessionVideo.getPassThroughCount() > 0) {
	        		boolean hasDecoders = false;
	        		for(TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers()) {
	        			if (encoderWorker.isPassThrough())
	        				encoderWorker.addPassThroughPacket(packet);
	        			else
	        				hasDecoders = true;
	        		}
	        		if (!hasDecoders) {
	        			this.sessionVideo.incDecoderSentFrames();
	        			this.sessionVideo.markEncoderAllFramesDone();
	        			decode = false;
	        		}
	        	}
	
	        	isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
	        	isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	        	
	        	// Only frame packets update the last-key-frame flag that run's 0x1 filter reads.
	        	if (!isCodecConfig)
	        		this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
	
	            byte[] videoBytes = packet.getData();
	            int videoBytesLen = packet.getSize();
	            // The native calls read from byte offset 5, so a packet with no bytes past that
	            // offset is ignored.
	            if (videoBytesLen <= 5)
	            {
	            	return;
	            }
	            
	            long timecode = packet.getAbsTimecode();
	            long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
	            long frameType = FLVUtils.getFrameType(videoBytes[0]);
	            int videoCodecId = FLVUtils.getVideoCodec(videoBytes[0]);
	
	            // The packet's offset is added to the absolute timecode; for example, 1000 plus 40
	            // gives a decoded-frame timecode of 1040.
	            timecode += timecodeOffset;
	
				if (isCodecConfig)
				{
		            int width = 0;
		            int height = 0;
		            double frameRate = 0;
		            long lastSampleWidth = 0;
		        	switch(videoCodecId) {
		        	case 7:
		                height = 0;
		                width = 0;
		                lastSampleWidth = 0;
		                H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoBytes, 5);
		                if (h264ConfigInfo != null) {
		                	sessionVideo.setDecoderConfigInfo(h264ConfigInfo);
		                	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		                	// Everything after the first 5 bytes is stored as the codec config
		                	// bytes.
		                	byte[] sps_pps = new byte[videoBytes.length-5];
		                	System.arraycopy(videoBytes, 5, sps_pps, 0, sps_pps.length);

		                	codecInfoVideo.setCodecId(videoCodecId);
		                	codecInfoVideo.setVideoLevel(h264ConfigInfo.levelIDC);
		                	codecInfoVideo.setVideoProfile(h264ConfigInfo.profileIDC);
		                	codecInfoVideo.setVideoWidth(h264ConfigInfo.width);
		                	codecInfoVideo.setVideoHeight(h264ConfigInfo.height);
		                	codecInfoVideo.setDisplayWidth(h264ConfigInfo.displayWidth);
		                	codecInfoVideo.setDisplayHeight(h264ConfigInfo.displayHeight);
		                	codecInfoVideo.setFrameRate(h264ConfigInfo.frameRate);
		                	codecInfoVideo.setCodecConfig(sps_pps);
		                	
		                	// Width and height are taken from the display dimensions. An unknown
		                	// codec id or a failed parse leaves both at 0, so encoder buffers are
		                	// not allocated.
		                	lastSampleWidth = h264ConfigInfo.displayWidth;
		                	height = h264ConfigInfo.displayHeight;
		                	frameRate = h264ConfigInfo.frameRate;
		                	
		                	sessionVideo.setCodecInfo(codecInfoVideo);
		                	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
		                }
		            	break;
					case 10:
				    	MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(videoBytes, 5, videoBytes.length-5);
		                if (mpeg4ConfigInfo != null) {
		                	System.out.println(FileChunk.getChars(96 - 56, "")+mpeg4ConfigInfo.toString());
		                	sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);
		                	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		                	byte[] sps_pps = new byte[videoBytes.length-5];
		                	System.arraycopy(videoBytes, 5, sps_pps, 0, sps_pps.length);

		                	codecInfoVideo.setCodecId(videoCodecId);
		                	codecInfoVideo.setVideoLevel(mpeg4ConfigInfo.level);
		                	codecInfoVideo.setVideoProfile(mpeg4ConfigInfo.profile);
		                	codecInfoVideo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
		                	codecInfoVideo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
		                	codecInfoVideo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
		                	codecInfoVideo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
		                	codecInfoVideo.setFrameRate(mpeg4ConfigInfo.frameRate);
		                	codecInfoVideo.setCodecConfig(sps_pps);
		                	
		                	lastSampleWidth = mpeg4ConfigInfo.displayWidth;
		                	height = mpeg4ConfigInfo.displayHeight;
		                	frameRate = mpeg4ConfigInfo.frameRate;
		                	
		                	sessionVideo.setCodecInfo(codecInfoVideo);
		                	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
		                }
				    	break;
		        	case 11:
				    	MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(videoBytes, 5, videoBytes.length-5);
		                if (mpeg2ConfigInfo != null) {
		                	sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
		                	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		                	byte[] sps_pps = new byte[videoBytes.length-5];
		                	System.arraycopy(videoBytes, 5, sps_pps, 0, sps_pps.length);

		                	codecInfoVideo.setCodecId(videoCodecId);
		                	codecInfoVideo.setVideoLevel(mpeg2ConfigInfo.level);
		                	codecInfoVideo.setVideoProfile(mpeg2ConfigInfo.profile);
		                	codecInfoVideo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
		                	codecInfoVideo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
		                	codecInfoVideo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
		                	codecInfoVideo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
		                	codecInfoVideo.setFrameRate(mpeg2ConfigInfo.frameRate);
		                	codecInfoVideo.setCodecConfig(sps_pps);
		                	
		                	lastSampleWidth = mpeg2ConfigInfo.displayWidth;
		                	height = mpeg2ConfigInfo.displayHeight;
		                	frameRate = mpeg2ConfigInfo.frameRate;
		                	
		                	sessionVideo.setCodecInfo(codecInfoVideo);
		                	liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
	                	}
				    	break;
	                default:
	                	break;
	        		}
		            width = (int)lastSampleWidth;

	            	// A missing or non-positive parsed frame rate falls back to the source
	            	// stream's frame rate.
	            	if (frameRate <= 0)
	            	{
	            		frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1046 / 229) + this.liveStreamTranscoder.getContextStr() + FileChunk.getChars(-11 - 6, "") + frameRate);
	            	}
	            	
	            	double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
	            	// A rate above a positive maximum is replaced by the source rate; for example,
	            	// with a max of 60 a parsed 120 is replaced. A maximum of 0 disables the
	            	// check.
	            	if (maxFrameRate > 0.0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate()) {
	            		frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(59 * 35, "") + this.liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", -10 - -2) + maxFrameRate + FileChunk.getChars(55 - -61, "") + frameRate);
	            	}
	
	            	// With no encoders the decoder is never created and decoderPending stays true,
	            	// so frames are never submitted.
	            	if (this.sessionVideo.getEncoderCount() > 0) {
		                // Creation and buffer allocation happen once; later config packets are
		                // only passed to the existing decoder.
		                if (this.decoderPending) {
		                	this.createDecoder(videoCodecId);
		                    if (width > 0 && height > 0) {
		                    	this.allocateEncoderBuffers(width, height);
		                    }
		                    
		                    this.decoderPending = false;
		                }
		
		                flags = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, videoBytes, 5L, videoBytesLen-5);
			            this.doNativeLogging();
		                // Returning here skips encoder setup, so encoderPending stays true and
		                // frames stay blocked until a config decodes with a zero result.
		                if (flags != 0)
		                {
		                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(54 - -34, "")+flags);
		                    return;
		                }
	            	}
	
	            	// Each encoder worker is given the source dimensions and frame rate and set up
	            	// once, on the first config packet that reaches this point.
	            	if (this.encoderPending) {
		                for(TranscoderWorkerVideoEncoder encoderWorker : this.transcodingSession.getVideoEncoderWorkers()) {
		                	encoderWorker.setSourceVideoParams(width, height, frameRate);
		                	encoderWorker.setupEncoder();
		                }
		                
	                	this.encoderPending = false;
	            	}	                                
				}
			
				if (!decode || isCodecConfig || this.decoderPending || this.encoderPending)
					return;
				
	            // The record is queued before the frame goes to the native decoder, so it is there
	            // when the matching output is reported.
	            this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSourceVideo, this.frameCount);
	    		TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
	    		decodedFrame.timecode = timecode;
	    		decodedFrame.frameType = frameType;
	            this.pendingFrames.add(decodedFrame);
	
	    		this.nativeSession.videoDecoderAddFrame(this.nativeObj, videoBytes, 5L, videoBytesLen-5, timecode, frameType);
	            this.doNativeLogging();

	            // While this flag is set, run pops no new packet; it is cleared when the decoder
	            // reports bit 0x1 below.
	            this.sessionVideo.setPacketInProcess(true);
	            
	            this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSourceVideo, this.frameCount);
	            
	    		this.frameCount++;
	        }
        	
    		boolean packetDone = false;
    		// Repeats the native decode call until one flag result either sets bit 0x1, marking
    		// the packet consumed, or sets both 0x2 and 0x4, marking a finished output.
    		do {
    			flagRef.value = 0;
    			this.nativeSession.videoDecoderDecode(this.nativeObj, decoderNextFrame%decoderTotalFrames, flagRef);
                this.doNativeLogging();
                TranscoderDecodedFrame decodedFrame = null;
                
    			if ((flagRef.value & 0x1) == 0x1) {
    				this.sessionVideo.setPacketInProcess(false);
    				packetDone = true;
    			}
	    		// The finished output is paired with the oldest pending record; with no record
	    		// pending, nothing is counted or forwarded but the loop still ends.
	    		if ((flagRef.value & 0x2) == 0x2 && (flagRef.value & 0x4) == 0x4)
	            {
	                if (this.pendingFrames.size() > 0)
                		decodedFrame = this.pendingFrames.remove(0);

	                boolean isKeyFrame = (flagRef.value & 0x8) == 0x8;
	
	                // The sent-frame counter and the scaler hand-off are shared with other
	                // workers, so they are updated under the session lock.
	                synchronized(this.lock) {
		    			if (decodedFrame != null) {
		    				this.sessionVideo.incDecoderSentFrames();
		    				if (this.videoScalerWorker != null) {
		    					decodedFrame.decoderNextFrame = decoderNextFrame;
		    					this.videoScalerWorker.addDecodedFrame(decodedFrame);
		    				}
		    			}
		    			
	    				packetDone = true;
	                }
	            }
    		}
    		while(!packetDone);
        } 
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1183 / 233, "")+e.toString());
        	e.printStackTrace();
        }
    }

}
