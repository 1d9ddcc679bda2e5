/*
 * Transcodes batches of FLV-style video packets through a native transcoder instance and replaces
 * each packet's payload with the re-encoded output. transcode is the batch path. It reads encoder
 * settings from the JSON in transcoderData through parseTranscoderData, collects the video frames
 * and SPS/PPS, and creates a native instance with init. It then hands every frame to
 * vodTranscodeFrames in one call, shuts the instance down, and writes the output back into the
 * input packets by index. transcode2 is a frame-by-frame path that keeps one instance across
 * calls, builds the decoder and encoder on the first codec config packet, and also dumps an Annex
 * B copy of the input to a numbered file. Native log output is drained through doNativeLogging
 * after the native calls.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each object owns at most one native instance handle at a time. init assigns a new instanceHandle
 * without destroying an earlier one, so callers pair init with shutdown, as transcode does.
 */
public class TranscoderVODDestination
{
	/**
	 * Rendition-specific suffix that getContextStr appends to the session context in log lines.
	 */
	private String								name					= FileChunk.getChars(1339 / 235, "");
	/**
	 * Must be set before any logging happens, because getContextStr dereferences it.
	 */
	private TranscoderVODSession				session					= null;
	/**
	 * JSON text read by parseTranscoderData. When it is null, transcode leaves the codec at -1 and
	 * skips transcoding.
	 */
	private String								transcoderData			= null;
	private MediaListRendition					rendition				= null;

	/**
	 * Used only by transcode2, where it makes init run on the first call only.
	 */
	private boolean								needsInit				= true;

	/**
	 * One-shot flags for transcode2: decoder and encoder setup run on the first codec config
	 * packet only, and later config packets just reach videoDecoderDecodeCodecConfig.
	 */
	private boolean								decoderNeeded			= true;
	private boolean								encoderNeeded			= true;

	private TranscoderSessionNative				nativeSession			= null;
	/**
	 * 0 means there is no native instance. init sets it, shutdown resets it, and every native call
	 * passes it back.
	 */
	private long								instanceHandle			= 0;

	/**
	 * Passed to videoEncoderBufferAdd in allocateEncoderBuffers to receive the added buffer's id.
	 */
	private TranscoderLongByReference			encoderBufferRef		= new TranscoderLongByReference();
	private TranscoderLongByReference			spareLongRef			= new TranscoderLongByReference();
	/**
	 * Set by transcode2 from a decoded codec config packet and read by setupEncoder for the frame
	 * rate, so it must be filled before the encoder is set up.
	 */
	private MediaCodecInfoVideo	videoInfo = null;

	/**
	 * Incremented on each transcode2 call so that each dump file gets a distinct number in its
	 * name.
	 */
	int fileCounter=0;
	
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
	
	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}
	
	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	public String getContextStr()
	{
		// Throws NullPointerException if session was never set. Most log messages in this class go
		// through this method.
		return session.getContextStr()+""+name;
	}

	public void doNativeLogging()
	{
		// Pulls the log statements the native layer has queued for this instance and re-emits them
		// through the Java logger.
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger myLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : logStatements)
			{
				String contextStrVal=Base64.copyValueOf("", 95 + 106);
				
				// A statement with a negative contextType keeps the default substitution value
				// instead of this destination's context.
				if (statement.contextType>=0)
					contextStrVal=getContextStr();
				
				// Prefixes each statement and replaces a fixed token in it with the chosen context
				// value before logging.
				statement.statement = FileChunk.getChars(601 / 135, "")+statement.statement.replace(FileChunk.getChars(23 * 13, ""),contextStrVal);
				
				// Levels 1 to 5 map to debug, info, warn, error and fatal. Any other level is
				// dropped without output.
				switch (statement.level)
				{
					case 1:
						myLogger.debug(statement.statement);
						break;
					case 2:
						myLogger.info(statement.statement);
						break;
					case 3:
						myLogger.warn(statement.statement);
						break;
					case 4:
						myLogger.error(statement.statement);
						break;
					case 5:
						myLogger.fatal(statement.statement);
						break;
				}
			}
		}
	}

	public void shutdown()
	{
		try
		{
			// If destroyInstance throws, the handle is left unchanged and the error is logged.
			// Otherwise it is reset to 0, so a second call does nothing.
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", 37 * 37)+this.getContextStr()+Base64.copyValueOf("", -14 - 47)+e.toString());
			e.printStackTrace();
		}

	}

	public void init()
	{
		try
		{
			// Failures here are only logged. They leave instanceHandle at 0, or leave the instance
			// without a license response, and callers are not told.
			nativeSession = new TranscoderSessionNative();
			
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 21 * 57)+this.getContextStr()+Base64.copyValueOf("", 423 / 121));
				return;
			}

			instanceHandle = nativeSession.createInstance();

			// Logging is drained before the handle is checked, so native messages about a failed
			// create still reach the log.
			doNativeLogging();
			
			if (instanceHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 343 / 72)+this.getContextStr()+Base64.copyValueOf("", 55 + 39));
				return;
			}

			String sinfo = (String) MediaStreamBase.sinfo.get("");
			String tsinfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);

			// The challenge/response step runs only when tsinfo contains the string formed from
			// the sinfo entry and the value returned by RTMPRequestAdapter.fN.
			if (tsinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(11 * 63, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			{
				TranscoderLongByReference chlgRef = new TranscoderLongByReference();

				nativeSession.getLicenseChallenge(instanceHandle, chlgRef);
				byte[] keyB = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				// The 64-bit challenge becomes 8 bytes. Bytes 3 and 5 pick the start offsets into
				// the challenge and the 16-byte key, and both are read before the loop changes any
				// byte.
				byte[] chlgB = BufferUtils.longToByteArray(chlgRef.value);
				int keySkip = (((int) chlgB[3]) & 0xFF);
				int chlgSkip = (((int) chlgB[5]) & 0xFF);
				for (int i = 0; i < 16; i++)
				{
					// The sixteen XORs wrap modulo 8 over the challenge, so each challenge byte is
					// mixed with two key bytes. For example, with keySkip 2 and chlgSkip 0, step 0
					// XORs chlgB[2] with keyB[0] and step 8 XORs chlgB[2] with keyB[8].
					chlgB[(keySkip + i) % 8] ^= keyB[(chlgSkip + i) % 16];
				}
				// The mixed bytes are packed back into a long and passed to the native layer as
				// the response.
				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(chlgB));

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(-59 - 61, "")+this.getContextStr()+FileChunk.getChars(-61 + 82, "")+e.toString());
			e.printStackTrace();
		}
	}

	// setup decoder
	private final void createVideoDecoder(int videoCodecId)
	{
		try
		{
			// Runs native decoder setup in a fixed order: create, GPU selection, initialize,
			// buffer allocation. A nonzero error is only logged, so later steps still run after a
			// failed one.
			long err = 0;

			// create a video decoder
			int videoOutputFourCC = 842094169;

			// This output format value is the same one allocateEncoderBuffers passes as the
			// encoder buffer's input format.
			err = nativeSession.videoDecoderCreate(instanceHandle, videoCodecId, 0, videoOutputFourCC);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(103 - 70, "")+err);
			}

			// Passes -1 as the GPU id. setupEncoder passes the same value to the encoder.
			err = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(106 - 12, "")+err);
			}

			err = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 59 * 31)+err);
			}

			// Allocates one decoder buffer set. transcode2 decodes and transfers using worker id
			// 0.
			err = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(60 + 47, "")+err);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 5 - 21)+e.toString());
			e.printStackTrace();
		}
	}


	// setup encoder
	
	public void allocateEncoderBuffers() {
			
		// Creates one encoder buffer set, then adds an 800x600, 5 fps buffer that uses the
		// decoder's output format. It returns early if creating the buffer set reports an error,
		// and exceptions from the native calls are only logged.
		long err = 0;
		try
		{
			err = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);	
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(197 / 43, "")+e.toString());		
		}

		if (err != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1262 / 191, ""));
			return;
		}
		try
		{
			// Preset to -1 before the reference is handed to the native call that adds the buffer.
			encoderBufferRef.value = -1;
			// These dimensions match the frame size that setupEncoder sets on the encoder.
			int width = 800;
			int height = 600;
			int framerate = 5;
			int inputfmt = 842094169;
			
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, framerate, inputfmt, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 53 + 5)+e.toString());		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(59 * 25, "")+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Adds one encoder and configures it step by step. Each step returns on a nonzero error, so a
	 * failure leaves later settings unapplied and the encoder uninitialized. videoInfo must be set
	 * first, since the frame rate comes from it; a null videoInfo ends in the catch block.
	 */
	public void setupEncoder(int videoCodecId)
	{
		long err = 0;
		try
		{
			// create a video encoder
			TranscoderLongByReference encIdRef = new TranscoderLongByReference();
			// The native layer writes the new encoder's id into encIdRef, and every later call
			// here is keyed by that id.
			err = nativeSession.videoEncoderAdd(instanceHandle, videoCodecId, 0, encIdRef);

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 117 - 86)+name+FileChunk.getChars(-51 - -50, "")+FLVUtils.videoCodecToString(videoCodecId));
				return;
			}
			long encId = encIdRef.value;

			doNativeLogging();

			// set the encoder parameters
			err = nativeSession.videoEncoderSetDefaults(instanceHandle, encId, 0, 0);
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1113 / 238, "")+name+FileChunk.getChars(83 + 4, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.copyValueOf("", 125 - 53)+err);
				return;

			}

			// The frame rate is copied from the source stream's decoded codec config rather than
			// fixed.
			err = nativeSession.videoEncoderSetFrameRate(instanceHandle, encId, videoInfo.getFrameRate());
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 107 + 81)+name+FileChunk.getChars(309 / 58, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.copyValueOf("", 113 + 117)+err);
				return;
			}

			// Bitrate and frame size are fixed at 800000 and 800x600, regardless of the source
			// dimensions.
			int videoBitrate = 800000;
			err = nativeSession.videoEncoderSetBitrate(instanceHandle, encId, videoBitrate);
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 63 - -36)+name+FileChunk.getChars(54 + 35, "")+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(5 + 52, "")+err);
				return;
			}
			
			int videoWidth = 800;
			int videoHeight = 600;

			err = nativeSession.videoEncoderSetFrameSize(instanceHandle, encId, videoWidth, videoHeight);
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(9 - -7, "")+name+Base64.copyValueOf("", 67 + 13)+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(1046 / 217, "")+err);
				return;
			}

			boolean allowKeyframeFollow = true;
			
			// The boolean is passed to the native layer as 1 or 0.
			err = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encId, allowKeyframeFollow ? 1 : 0);
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -50 - 26)+name+Base64.copyValueOf("", 37 * 53)+FLVUtils.videoCodecToString(videoCodecId)+Base64.copyValueOf("", 99 + 59)+err);
				return;
			}

			long cpuAffinity = -1;
			// -1 here is the same value the decoder receives in createVideoDecoder.
			err = nativeSession.videoEncoderSetGPUID(instanceHandle, encId, cpuAffinity);
			doNativeLogging();

			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1 - 52)+name+FileChunk.getChars(41 * 13, "")+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(45 - 14, "")+err);
				return;
			}

			// Initialization comes last, after every parameter above has been applied.
			err = nativeSession.videoEncoderInitialize(instanceHandle, encId);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-29 - -12, "")+name+FileChunk.getChars(892 / 178, "")+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(-22 - 30, "")+err);
				return;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 51 * 53)+name+Base64.copyValueOf("", 15 * 37)+err);
			e.printStackTrace();
		}
	}

	// transcoding
	public void transcode2(List<AMFPacket> packets)
	{
		// Frame-by-frame path. Config packets set up the decoder and encoder and feed the decoder
		// its codec config. Other video packets are decoded and passed to the encoder, and any
		// encoded output replaces the payload of the oldest input packet still waiting. Output can
		// lag input, so packets with no matching output keep their original data.
		AMFPacket codecConfigPacket = null;

		// Codec id handed to the native decoder and encoder, and written into the low four bits of
		// rebuilt tag headers.
		int videoCodecId = 7;

		// FIFO of input packets awaiting encoded output. remove(0) pairs each output frame with
		// the earliest unmatched input.
		List<AMFPacket> videoPacketIn = new ArrayList<AMFPacket>();

		String tempDir = FileChunk.getChars(412 / 75, "");
		// Each call opens a new dump file whose name includes this counter.
		fileCounter++;
		
		long t1 = System.currentTimeMillis();
		
		// Holds the delimiter and SPS/PPS prefix written before every dumped frame. It stays null
		// until a config packet is parsed in this call, so frames before that are not dumped.
		byte sdat[] = null;
		
		RandomAccessFile fileWriterTest = null;
				
		try
		{
			fileWriterTest = new RandomAccessFile(tempDir+Base64.copyValueOf("", 431 / 87)+fileCounter+Base64.copyValueOf("", 51 + 105),FileChunk.getChars(635 / 134, ""));
			
			// init runs once per object on this path. Nothing here shuts the instance down, so it
			// persists across calls.
			if (needsInit)
			{
				init();
				needsInit = false;
			}
			
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				long timecode = packet.getAbsTimecode();
				int len = packet.getSize();
				byte[] buffer = packet.getData();
				
				// only video packets are transcoded
				if (type != 9)
					continue;

				long flags = 0;
						
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					codecConfigPacket = packet;
					
					if (fileWriterTest != null)
					{
						// The config payload starts after the 5-byte tag header, hence offset 5
						// and length len-5.
						H264CodecConfigParts avcconfigparts = H264Utils.breakApartAVCC(buffer, 5, len-5);
						
						if (avcconfigparts != null)
						{
							// Only the first PPS is kept.
							byte[] pps = avcconfigparts.ppss.get(0);
							// Size is 4 (start code) + 2 (delimiter NAL) + 4 (start code) + SPS +
							// 4 (start code) + PPS. For example, a 25-byte SPS and a 4-byte PPS
							// give 10+25+8 = 43 bytes.
							sdat = new byte[10+avcconfigparts.sps.length+(4+pps.length)];

							// Only the last byte of each 4-byte start code is set. The other three
							// stay 0 from array creation, which gives 00 00 00 01.
							int writeIdx = 0;

							// start code
							sdat[writeIdx+3] = (byte)1;								
							writeIdx+=4;
							
							// nal type
							sdat[writeIdx]=(byte)9;
							// Skips the delimiter's second byte at index 5, which is filled in per
							// frame before each write.
							writeIdx+=2;

							// start code
							sdat[writeIdx+3]=(byte)1;									
							writeIdx+=4;
							
							System.arraycopy(avcconfigparts.sps, 0, sdat, writeIdx, avcconfigparts.sps.length);
							writeIdx+=avcconfigparts.sps.length;
							
							// start code
							sdat[writeIdx+3]=(byte)1;									
							writeIdx+=4;

							System.arraycopy(pps, 0, sdat, writeIdx, pps.length);
							writeIdx+=pps.length;
						}
					}
					
					// A successfully decoded config replaces videoInfo, which setupEncoder later
					// reads for the frame rate.
					H264CodecConfigInfo decodeAVCC = H264Utils.decodeAVCC(buffer, 5);
					if (decodeAVCC != null)
					{
						MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();								
						// The stored codec config excludes the 5-byte tag header.
						byte[] codecConfig = new byte[buffer.length-5];
						
						System.arraycopy(buffer, 5, codecConfig, 0, codecConfig.length);
						
						mediaCodecInfoVideo.setCodecId(videoCodecId);
						
						mediaCodecInfoVideo.setVideoLevel(decodeAVCC.levelIDC);
						mediaCodecInfoVideo.setVideoProfile(decodeAVCC.profileIDC);
						mediaCodecInfoVideo.setVideoWidth(decodeAVCC.width);
						mediaCodecInfoVideo.setVideoHeight(decodeAVCC.height);
						mediaCodecInfoVideo.setDisplayWidth(decodeAVCC.displayWidth);
						mediaCodecInfoVideo.setDisplayHeight(decodeAVCC.displayHeight);
						mediaCodecInfoVideo.setFrameRate(decodeAVCC.frameRate);
						mediaCodecInfoVideo.setCodecConfig(codecConfig);
						
						videoInfo = mediaCodecInfoVideo;								
					}
					
					// The decoder and encoder are built only on the first config packet in the
					// object's life.
					if (decoderNeeded)
					{
						createVideoDecoder(videoCodecId);
						decoderNeeded = false;
					}

					if (encoderNeeded)
					{
						// Buffers are allocated before the encoder is added, and after videoInfo
						// has been set above.
						this.allocateEncoderBuffers();
						setupEncoder(videoCodecId);
						encoderNeeded = false;
					}

					// Every config packet, including later ones, is passed to the decoder.
					long err = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, buffer, 5, len-5);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 451 / 77)+ getContextStr()+Base64.copyValueOf("", 15 * 17) + err);
					}

				}
				else
				{
					// Taken from the current packet and used later to pick the frame type sent to
					// the encoder.
					boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
												
					// Frame type read from the tag header. It is passed to the decoder and used
					// for the dump delimiter byte.
					int idrval=FLVUtils.getVideoFrameType(packet);

					if (sdat!=null && fileWriterTest!=null)
					{
					
						// Any value other than 1, 2 or 3 leaves whatever byte the previous frame
						// wrote at index 5.
						switch (idrval)
						{
							case 1:
							{
								// I
								sdat[5]=(byte)16;
								break;
							}
							case 2:
							{
								// P
								sdat[5]=(byte)48;
								break;
							}
							case 3:
							{
								// B
								sdat[5]=(byte)80;
								break;
							}
							
						}
														
						// The full prefix, including SPS and PPS, is written before every frame.
						fileWriterTest.write(sdat);
						
						// Walks the 4-byte length-prefixed NAL units after the header and rewrites
						// each as a start code plus payload. For example, len 20 with a first
						// length of 11 reads bytes 5..8, copies 9..19 and stops at idx 20. A
						// length that runs past len ends the walk.
						int idx=5;
						do
						{
							if (idx+4>len)
								break;

							long naluLen = BufferUtils.byteArrayToInt(buffer, idx, 4);
																
							idx+=4;

							if (idx+naluLen>len)
								break;
																
							// The first four bytes of sdat are the start code.
							fileWriterTest.write(sdat,0,4);									
							fileWriterTest.write(buffer,idx,(int)naluLen);
							idx+=naluLen;
						}
						while (idx<len);

					}
					
					// encId, workerid and outputTimecode stay 0 for every native call below.
					long endianFmtFourCC = 0;
					long encId = 0;
					long workerid = 0;
					long outputTimecode = 0;
					List<TranscoderPacket> transcoderFramesOut = new ArrayList<TranscoderPacket>();								
					// The decoder receives the payload without the 5-byte tag header, together
					// with the packet's absolute timecode and its frame type.
					nativeSession.videoDecoderAddFrame(instanceHandle, buffer, 5, len-5, timecode, idrval);								
					doNativeLogging();

					// The packet is queued before decoding so that any frame encoded in this
					// iteration can be matched to it.
					videoPacketIn.add(packet);

					boolean frameReadyDown=false;
					boolean frameReadyUp=false;

					TranscoderLongByReference spareFlagRef = new TranscoderLongByReference();
					
					// Polls the decoder until a call sets bit 1 of the flags. Only bit 1 sets
					// frameReadyDown, so bits 2 and 4 alone keep the loop running after a frame is
					// encoded.
					do
					{
						// Cleared on each pass so flags from an earlier pass are not reused.
						spareFlagRef.value = 0;
						nativeSession.videoDecoderDecode(instanceHandle, workerid, spareFlagRef);
						doNativeLogging();

						TranscoderPacket frameOut = null;
													
						if ((spareFlagRef.value & 1) == 1)
						{
							frameReadyDown = true;
							frameReadyUp = true;
						}

						// Bits 2 and 4 together mean a decoded frame can be moved on to the
						// encoder.
						if (((spareFlagRef.value & 2) == 2) && ((spareFlagRef.value & 4) == 4))
						{
							frameReadyUp=true;
							boolean useWorkerTimecode = ((spareFlagRef.value & 8) == 8);
							long outputIdx = workerid;
							
							try
							{
								// Transfers from decoder worker workerid to the output index of
								// the same number, which is 0 here.
								nativeSession.videoDecoderTransferFrame(instanceHandle, workerid, workerid);
								doNativeLogging();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 19 * 39) + e.toString());
							}
							
							FLVUtils.isVideoKeyFrame(videoPacketIn.get(0));

							// 1 for a key frame, 2 otherwise.
							int frameType = isKeyFrame ? 1 : 2;

							long err = nativeSession.videoEncoderAddFrame(instanceHandle, encId, outputIdx, outputTimecode, frameType);
							doNativeLogging();

							if (err != 0)
							{										
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(331 / 91, "") + name + FileChunk.getChars(53 * 31, "") + err);
							}

							// Collects any encoded frames into the list for this input packet. The
							// list may stay empty when output lags.
							err = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encId, transcoderFramesOut);
							doNativeLogging();

							if (err != 0)
							{										
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.copyValueOf("", 29 * 13) + name + FileChunk.getChars(49 * 33, "")+err);
							}									
						}
					}
					while (!frameReadyUp || !frameReadyDown);

					// Output frames are applied in the order the encoder returned them.
					for (TranscoderPacket videoPacketOut2 : transcoderFramesOut)
					{
						// The first output after a config packet is searched for SPS/PPS. They are
						// rebuilt into an AVC config that replaces the config packet's data, and
						// codecConfigPacket is then cleared so this happens once per config
						// packet.
						if (codecConfigPacket != null)
						{
							if (videoPacketOut2.buffer != null && videoPacketOut2.len > 0)
							{
								RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(videoPacketOut2.buffer, 0 , (int)videoPacketOut2.len);
								
								if (codecConfig != null)
								{
									byte[] decodeAVCC = H264Utils.codecConfigInfoToAVCC(codecConfig);
									
									if (decodeAVCC != null)
									{
										H264CodecConfigInfo decodeAVCC2 = H264Utils.decodeAVCC(decodeAVCC, 0);
										
										if (decodeAVCC2 != null)
										{
											MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();								
											mediaCodecInfoVideo.setCodecId(7);
											
											mediaCodecInfoVideo.setVideoLevel(decodeAVCC2.levelIDC);
											mediaCodecInfoVideo.setVideoProfile(decodeAVCC2.profileIDC);
											mediaCodecInfoVideo.setVideoWidth(decodeAVCC2.width);
											mediaCodecInfoVideo.setVideoHeight(decodeAVCC2.height);
											mediaCodecInfoVideo.setDisplayWidth(decodeAVCC2.displayWidth);
											mediaCodecInfoVideo.setDisplayHeight(decodeAVCC2.displayHeight);
											mediaCodecInfoVideo.setFrameRate(decodeAVCC2.frameRate);
											mediaCodecInfoVideo.setCodecConfig(decodeAVCC);
											
											int timeOffset = 0;
											byte[] newBuffer= new byte[decodeAVCC.length+5];
											
											// Tag header byte 0 holds the frame type in the upper
											// four bits and the codec id in the lower four, so 7 +
											// 16 gives 0x17, frame type 1. Byte 1 is 0 for config
											// and 1 for frames. Bytes 2 to 4 are a 24-bit
											// big-endian time offset, here 0.
											newBuffer[0]=(byte) (videoCodecId + (16));
											newBuffer[1]=(byte) (0);
											newBuffer[2]=(byte) ((timeOffset >> 16) & 0xff);
											newBuffer[3]=(byte) ((timeOffset >> 8) & 0xff);
											newBuffer[4]=(byte) ((timeOffset) & 0xff);
											
											System.arraycopy(decodeAVCC, 0, newBuffer, 5, decodeAVCC.length);									
											
									    	codecConfigPacket.setDataBuffer(newBuffer);
										}
									}
	
								}
						    }				
							codecConfigPacket = null;
					    }
																	
						// Skipped when no input is waiting, so an extra output frame is not
						// applied to any packet.
						if (videoPacketOut2.buffer != null && videoPacketOut2.len > 0 && videoPacketIn.size()>0)
						{
							int timeOffset = 0;
							byte[] newBuffer= new byte[videoPacketOut2.buffer.length+5];
							
							// The encoder's frame type is shifted into the upper four bits. For
							// example, frame type 2 with codec 7 gives 0x27.
							newBuffer[0]=(byte) (videoCodecId + (videoPacketOut2.frameType << 4));
							newBuffer[1]=(byte) (1);
							newBuffer[2]=(byte) ((timeOffset >> 16) & 0xff);
							newBuffer[3]=(byte) ((timeOffset >> 8) & 0xff);
							newBuffer[4]=(byte) ((timeOffset) & 0xff);
							
							System.arraycopy(videoPacketOut2.buffer, 0, newBuffer, 5, videoPacketOut2.buffer.length);
							
							// Removing the head keeps inputs and outputs paired in arrival order.
							AMFPacket amfPacket = videoPacketIn.remove(0);
							
							amfPacket.setDataBuffer(newBuffer);
						}
						
					}

				}
								
			}
			 			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", -42 - -39)+this.getContextStr()+Base64.copyValueOf("", 1217 / 253)+e.toString());
		}
		
		// Closed outside the try, so the dump file is released even after an exception. Close
		// errors are ignored.
		if (fileWriterTest!=null)
		{
			try
			{				
				fileWriterTest.close();
			}
			catch (Exception e)
			{
				
			}
			fileWriterTest=null;
		}

	
		long t2 = System.currentTimeMillis();

		// Prints how many inputs are still without output, and the elapsed milliseconds.
		System.out.println(FileChunk.getChars(-65 - 14, "")+this.getContextStr()+FileChunk.getChars(74 + 40, "")+videoPacketIn.size()+Base64.copyValueOf("", 9 - 16)+(t2-t1));

	}

	public JSONObject safeGetJSONObject(JSONObject jsonObj, String name)
	{
		// Returns null instead of throwing when the key is missing, the value is not an object, or
		// jsonObj is null.
		JSONObject rObj = null;
		
		try
		{
			rObj=jsonObj.getJSONObject(name);
		}
		catch (Exception e)
		{
		}
		
		return rObj;
	}
	
	public String safeGetJSONString(JSONObject jsonObj, String name)
	{
		// Same pattern for strings: null means the value is absent or could not be read.
		String rObj = null;
		
		try
		{
			rObj=jsonObj.getString(name);
		}
		catch (Exception e)
		{
		}
		
		return rObj;
	}
	
    public void parseTranscoderData(TranscoderNativeVODTranscoderSettings vodSettings, String _transcoderData)
    {
    	// Reads encoder settings from the transcoderData field, not from the second argument, and
    	// writes only the values that validate into vodSettings; otherwise the caller's defaults
    	// stay. Lookups go from the streams object to the video encoder object to its size object,
    	// and a missing level skips whatever depends on it. A JSON parse error is logged and
    	// nothing is set.
    	try
    	{
    		String jsonData=transcoderData;
    		if (!jsonData.startsWith(""))
    			jsonData=""+jsonData+"";
    		
    		String fixedStr = jsonData.replace("", "");
    		
    		JSONObject jsonObj = new JSONObject(fixedStr);    			
    		
    		System.out.println(FileChunk.getChars(89 - 33, "")+jsonObj.toString());
    		
    		JSONObject serverManifest = null;
    		JSONObject onTranscoderThumbNail = null;
    		JSONObject enc1Video = null;
    		JSONObject videoSizeObj = null;
    		
    		JSONObject streamsList = safeGetJSONObject(jsonObj,FileChunk.getChars(114 + 86, ""));
    		if (streamsList!=null)
    		{
    			safeGetJSONObject(streamsList,FileChunk.getChars(410 / 115, ""));
    			enc1Video = safeGetJSONObject(streamsList,Base64.copyValueOf("", 61 * 55));
    			
    			if (enc1Video != null)
    			{
    				safeGetJSONObject(enc1Video,Base64.copyValueOf("", 3 - -8));
    				videoSizeObj = safeGetJSONObject(enc1Video,FileChunk.getChars(708 / 153, ""));
    			}
    		}
    		
    		if (enc1Video  != null)
    		{
    			String val = null;
    			val = safeGetJSONString(enc1Video, Base64.copyValueOf("", 25 - 39));
    			
    			if (val != null)
    			{
    				// Two special prefixes map to -1 and -2. Other names go through FLVUtils, and
    				// an unknown name (id -1) is logged without changing videoCodec.
    				if (val.toLowerCase().startsWith(FileChunk.getChars(73 - 51, "")))
    					vodSettings.videoCodec=-1;
    				else if (val.toLowerCase().startsWith(FileChunk.getChars(170 / 39, "")))
    					vodSettings.videoCodec=-2;
    				else {
    					int videoCodec = FLVUtils.videoCodecStringToId(val);
    					if (videoCodec == -1) 
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(55 * 63, "")+getContextStr()+Base64.copyValueOf("", 49 * 63)+val);
    					else
    						vodSettings.videoCodec=videoCodec;						
					}
    			}
    			
    			val = safeGetJSONString(enc1Video, FileChunk.getChars(856 / 161, ""));
    			if (val != null)
    			{
    				// Matched by prefix after lowercasing: one prefix gives profile 2, another
    				// gives 0, and anything else is logged and leaves the default.
    				val = val.toLowerCase();
    				if (val.startsWith(FileChunk.getChars(1039 / 234, "")))
    				{
    					vodSettings.videoProfile=2;
    				}
    				else if (val.startsWith(Base64.copyValueOf("", 82 + 56)))
    				{
        				vodSettings.videoProfile=0;
    				}
    				else
    				{
    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -15 - 31)+ getContextStr()+Base64.copyValueOf("", -48 - -1)+val);    					
    				}
    				
    			}
    			
    			val = safeGetJSONString(enc1Video, Base64.copyValueOf("", 518 / 77));
    			
    			if (val != null)
    			{
    				int value=0;
    				// Values starting with the excluded prefix are skipped silently. Others must
    				// parse to a positive int; a parse failure leaves value at 0, so both warnings
    				// are logged.
    				if (!val.trim().startsWith(Base64.copyValueOf("", 576 / 180)))
    				{
    					try
		    			{
	    					value = Integer.parseInt(val);
		    			}
	    				catch (Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(66 + 122, "")+ getContextStr()+Base64.copyValueOf("", 802 / 142)+val);
	    				}
	    				
	    				if (value>0)
	    					vodSettings.videoBitrate=value;
	    				else
		    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -28 - 11)+ getContextStr()+Base64.copyValueOf("", 3 - -32)+val);
    					
    				}
    			}
    			
    			// Width and height apply only as a pair, and only when both are positive. A fit
    			// mode applies only when frameSizeFitModeToId returns a value above 0.
    			if (videoSizeObj != null)
    			{
    				String widthStr=safeGetJSONString(videoSizeObj, FileChunk.getChars(41 * 33, ""));
    				String heightStr=safeGetJSONString(videoSizeObj, Base64.copyValueOf("", 1165 / 231));
    				String resizeMode=safeGetJSONString(videoSizeObj, Base64.copyValueOf("", 583 / 136));
    				
    				int videoWidth=0;
    				if (widthStr != null)
    				{
    	    			try
		    			{
	    					videoWidth = Integer.parseInt(widthStr);
		    			}
	    				catch (Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 417 / 73)+ getContextStr()+FileChunk.getChars(7 + 114, "")+widthStr);
	    				}
	    				
    				}
    				
    				int videoHeight=0;
    				if (heightStr != null)
    				{
    					
    	    			try
		    			{
	    					videoHeight = Integer.parseInt(heightStr);
		    			}
	    				catch (Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(21 + 122, "")+ getContextStr()+Base64.copyValueOf("", 991 / 206)+heightStr);
	    				}
	    				
    				}
    				
    				if (resizeMode != null)    				
    				{
    					int fitMode=TranscoderStreamUtils.frameSizeFitModeToId(resizeMode);
    					
    					if (fitMode<=0)
    						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 89 - 88)+ getContextStr()+FileChunk.getChars(60 - 42, "")+resizeMode);
    					
    					if (fitMode>0)
    						vodSettings.videoFitMode=fitMode;
    				}

    				if (videoWidth>0 && videoHeight>0)
    				{
    					vodSettings.videoWidth=videoWidth;
    					vodSettings.videoHeight=videoHeight;
    				}
    			}
			
    		}
			
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 27 * 7)+this.getContextStr()+FileChunk.getChars(109 - 95, "")+e.toString());
    	}

    }

	
	// transcoding
	public void transcode(List<AMFPacket> packets)
	{
		// Batch path. It builds settings with defaults, overlays the JSON settings, and transcodes
		// only when the codec id is 7 and width, height and bitrate are all positive. All frames
		// go to the native layer in one vodTranscodeFrames call on a fresh instance. Results are
		// written back only when the output count equals the input count.
		long t1 = System.currentTimeMillis();

		AMFPacket codecConfigPacket = null;

		// videoPacketsIn and videoPacketIn are filled together, so index i in one matches index i
		// in the other.
		List<TranscoderPacket> videoPacketsIn = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> videoPacketsOut = new ArrayList<TranscoderPacket>();
		List<AMFPacket> videoPacketIn = new ArrayList<AMFPacket>();

		TranscoderNativeVODTranscoderSettings vodSettings = new TranscoderNativeVODTranscoderSettings();
		
		// -1 means no codec is configured. parseTranscoderData may replace it.
		vodSettings.videoCodec = -1;
		vodSettings.videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
		vodSettings.videoGPUID = -1;
		vodSettings.videoProfile = 0;
		vodSettings.videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		
		vodSettings.videoWidth = 0;
		vodSettings.videoHeight = 0;
		vodSettings.videoBitrate = 0;
		vodSettings.videoHeader = null;
		
		
		if (transcoderData != null)
		{
			parseTranscoderData(vodSettings, transcoderData);						
		}
		
		if (vodSettings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(6 - -5, "")+this.getContextStr()+Base64.copyValueOf("", 76 + 103)+ FLVUtils.videoCodecToString(vodSettings.videoCodec)+Base64.copyValueOf("", 907 / 246)+vodSettings.videoWidth+""+vodSettings.videoHeight+Base64.copyValueOf("", 39 * 25)+vodSettings.videoBitrate);			
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.copyValueOf("", 83 + 126)+this.getContextStr()+FileChunk.getChars(-19 - 28, "")+FileChunk.getChars(64 + 100, ""));			
		}
		
		// Any other codec, or a missing size or bitrate, skips transcoding and leaves the packets
		// unchanged.
		if (vodSettings.videoCodec == 7 && vodSettings.videoWidth>0 && vodSettings.videoHeight>0 && vodSettings.videoBitrate>0)
		{		
			try
			{
				
				for (AMFPacket packet : packets)
				{
					if (packet.getType() != 9)
						continue;
					
					// The timecode is the absolute timecode plus the packet's time offset from
					// FLVUtils.
					long timecode = packet.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(packet);
					int len = packet.getSize();
					byte[] buffer = packet.getData();
					
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						codecConfigPacket = packet;						
						
						H264CodecConfigParts avcconfigparts = H264Utils.breakApartAVCC(buffer, 5, len-5);
						
						// The header is built only when at least one PPS exists; otherwise
						// videoHeader stays null.
						if (avcconfigparts != null && avcconfigparts.ppss.size()>0)
						{
							byte[] pps = avcconfigparts.ppss.get(0);
							// The layout is start code, SPS, start code, PPS. For example, a
							// 25-byte SPS and a 4-byte PPS give 4+25+4+4 = 37 bytes.
							vodSettings.videoHeader = new byte[(4)+(avcconfigparts.sps.length)+(4)+(pps.length)];

							int writeIdx = 0;
							// start code
							vodSettings.videoHeader[writeIdx+3] = (byte)1;								
							writeIdx+=4;

							System.arraycopy(avcconfigparts.sps, 0, vodSettings.videoHeader, writeIdx, avcconfigparts.sps.length);
							writeIdx+=avcconfigparts.sps.length;
							
							// start code
							vodSettings.videoHeader[writeIdx+3]=(byte)1;									
							writeIdx+=4;
							System.arraycopy(pps, 0, vodSettings.videoHeader, writeIdx, pps.length);
							writeIdx+=pps.length;							
						}
					}
					else
					{
						// The native packet points at the original buffer with offset 5, so the
						// payload is not copied here.
						TranscoderPacket videoPacket = new TranscoderPacket();
				    	videoPacket.buffer = buffer;
				    	videoPacket.offset = 5;
				    	videoPacket.len = len-5;
				    	videoPacket.timecode = timecode;
				    	videoPacket.frameType = FLVUtils.getVideoFrameType(packet);
				    	
				    	videoPacketsIn.add(videoPacket);
						videoPacketIn.add(packet);											
					}

					
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(19 + 9, "")+this.getContextStr()+Base64.copyValueOf("", 714 / 220)+e.toString());
			}
						
			try
			{
				// A new instance is created on each call. shutdown runs only if init and
				// vodTranscodeFrames complete without throwing.
				init();
				nativeSession.vodTranscodeFrames(instanceHandle, vodSettings, videoPacketsIn.toArray(new TranscoderPacket[videoPacketsIn.size()]), videoPacketsOut);
				doNativeLogging();
				shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-16 - -2, "")+this.getContextStr()+Base64.copyValueOf("", 1326 / 223)+e.toString());			
			}
			
			try
			{
				if (videoPacketsOut.size()>0)
				{
					// Mismatched counts are logged and nothing is replaced, because packets are
					// paired by index.
					if (videoPacketsOut.size() == videoPacketIn.size())
					{
						int videoCodecId = 7;

						// Both the config rewrite and the frame rewrite happen only when this
						// batch contained a config packet.
						if (codecConfigPacket != null)
						{
							// SPS/PPS are read from the first output frame, starting after its
							// first five bytes.
							TranscoderPacket codecConfig = videoPacketsOut.get(0);
							
							if (codecConfig != null)
							{
								RTPPacketCodecConfigInfo codecInfo = H264Utils.extractCodecConfigFromFrame(codecConfig.buffer, 5, codecConfig.buffer.length-5);
								
								if (codecInfo != null)
								{
									byte[] decodeAVCC = H264Utils.codecConfigInfoToAVCC(codecInfo);
									
									if (decodeAVCC != null)
									{
										long timecode = 0;
										byte[] newBuffer= new byte[decodeAVCC.length+5];
										
										newBuffer[0]=(byte) (videoCodecId + (16));
										newBuffer[1]=(byte) (0);
										newBuffer[2]=(byte) ((timecode >> 16) & 0xff);
										newBuffer[3]=(byte) ((timecode >> 8) & 0xff);
										newBuffer[4]=(byte) ((timecode) & 0xff);
										
										System.arraycopy(decodeAVCC, 0, newBuffer, 5, decodeAVCC.length);
										
								    	codecConfigPacket.setDataBuffer(newBuffer);
									}
									
								}
								
							}
							
							int len = videoPacketsOut.size();
			
							// The first five bytes of each output buffer are overwritten with a
							// tag header, and the buffer then replaces the data of the input
							// packet at the same index. Those five bytes of native output are
							// therefore treated as header room.
							for (int i=0;i<len;i++)
							{
								AMFPacket videoIn = videoPacketIn.get(i);
								TranscoderPacket videoOut = videoPacketsOut.get(i);
								long timecode = 0;
								
								videoOut.buffer[0]=(byte) (videoCodecId + (videoOut.frameType << 4));								
								videoOut.buffer[1]=(byte) (1);
								videoOut.buffer[2]=(byte) ((timecode >> 16) & 0xff);
								videoOut.buffer[3]=(byte) ((timecode >> 8) & 0xff);
								videoOut.buffer[4]=(byte) ((timecode) & 0xff);
								videoIn.setDataBuffer(videoOut.buffer);
							}							
							
						}												
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 407 / 103)+getContextStr()+FileChunk.getChars(126 - 110, "")+videoPacketIn.size()+Base64.copyValueOf("", 11 * 57)+videoPacketsOut.size());
					}					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 637 / 172)+this.getContextStr()+Base64.copyValueOf("", 39 * 35) + e.toString());
			}

		}
					
		long t2 = System.currentTimeMillis();

		// Logs the input frame count, the output frame count and the elapsed milliseconds. Both
		// counts are 0 when transcoding was skipped.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(894 / 194, "")+getContextStr()+FileChunk.getChars(61 * 13, "") + videoPacketsIn.size()+Base64.copyValueOf("", 53 - 16)+videoPacketsOut.size()+Base64.copyValueOf("", -17 - -10)+(t2-t1));

	}
	
}
