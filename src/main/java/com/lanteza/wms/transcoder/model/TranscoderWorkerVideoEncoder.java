/*
 * Encodes one video destination of a live transcoding session, or forwards its source packets
 * unchanged, and delivers the output to that destination's publisher. init reads the destination
 * settings and registers an encoder frame size with the shared video session. setupEncoder then
 * creates and configures a native encoder in a fixed chain where each step runs only if the
 * previous one returned zero. Producers queue decoded frames or pass-through packets with
 * addEncoderFrame and addPassThroughPacket, and run drains that queue under the session video
 * lock. For each encoded packet, run first sends a codec config while the destination asks for
 * one, then sends the frame behind a small flags header, either through the session's packet
 * sorter or straight to the publisher.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this track's frame size in the session's encoder buffers. It stays -1 until
	 * setupEncoder finds a holder, and it is passed to every native buffer and add-frame call.
	 */
	private long frameSizeIndex = -1;
	
	/**
	 * Native encoder id, set only after videoEncoderAdd succeeds; -1 means no encoder was created
	 * for this track.
	 */
	private long encoderId = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults; nothing in this class changes it from 0.
	 */
	private long encoderFlags = 0;
	private long profileId = 0;
	
	/**
	 * Work queue guarded by lock. run removes holders from the head, so frames and packets are
	 * handled in arrival order, and it handles both the decoded frame and the packet of each
	 * holder.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Per-destination skip count. run adds the session encode's own skip count to it before
	 * deciding whether to encode a frame.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	/**
	 * Timecode of the last H.264 frame sent; -1 until the first one goes out.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Both key frame settings are only defaults, and init overwrites them from the destination.
	 * When following the source is off, run forces a key frame every keyFrameInterval encoded
	 * frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	/**
	 * Handed to each TranscoderPacketSorterHolder this worker creates, whenever the session has a
	 * packet sorter.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination)
	{
		super.init(liveStreamTranscoder);
		// The name is read first because the session destination, sort sender and encode lookups
		// below are all keyed on it.
		this.destinationName = videoDestination.getDestination().getName();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.sortSender = this.transcodingSession.getSortAdderWorker(this.destinationName);
		// This worker uses the session video's lock rather than its own, so its queue and the skip
		// counters are serialized with anything else that holds that same monitor.
		this.lock = this.sessionVideo.getLock();
		this.passThrough = videoDestination.isPassThrough();
		this.disabled = videoDestination.isDisable();
			
		// Only tracks that really encode register a frame size. For pass-through or disabled
		// tracks, frameSize stays null and setupEncoder skips the native work.
		if (!this.passThrough && !this.disabled)
		{
			// The encoder type given to the frame size is 4 for codec 9 and 2 for every other
			// codec.
			int encoderType = 2;
			if (videoDestination.getCodec() == 9)
				encoderType = 4;
			
			this.frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc(), encoderType);
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}

		this.videoDestination = videoDestination;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		
		this.profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		
		this.codecId = videoDestination.getCodec();
		this.skipFrameCount = videoDestination.getSkipFrameCount();
		// Looked up once and kept. setupEncoder marks setup on this object even when no encoder
		// was built, and run reads its skip settings.
		this.sessionVideoEncode = sessionVideo.getEncode(this.destinationName);

		this.keyFrameFollowSource = videoDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder's output size and rate on the shared session under the lock. setupEncoder
	 * and sendVP8CodecConfig read the frame rate back, so this must be called before setupEncoder
	 * for the encoder to get the source rate.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.sessionVideo.setDecoderWidth(decoderWidth);
			this.sessionVideo.setDecoderHeight(decoderHeight);
			this.sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}
    
	public void setupEncoder()
	{
		// err holds the most recent native return code, so the catch block at the end can log it
		// even when an exception cuts the chain short.
		long err = 0;

		try
		{
			// is this a disabled or passthrough track?
			if (this.videoDestination.isPassThrough() || this.videoDestination.isDisable())
			{
				// do nothing
			}	
			else
			{
				// get the frame size for this track
				TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
				// A null holder means no matching frame size is registered. A warning naming the
				// destination and frame size is logged, and no native encoder is added, although
				// setup is still signalled at the end.
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -60 - 25)+this.destinationName+FileChunk.getChars(44 - 4, "")+this.frameSize.toString());
				}
				else
				{
					// save index for this track
					this.frameSizeIndex = frameSizeHolder.getFrameIndex();
					this.videoDestination.setFrameSizeIndex(this.frameSizeIndex);
					
					// setup frame crop if needed
					int[] crop = this.videoDestination.getCrop();
					// Crop takes precedence over srcRect, and at most one of them is applied. Each
					// is widened from int to a long array of exactly four entries, so the source
					// array needs at least four elements; a shorter one throws into the catch
					// below.
					int[] srcRect = this.videoDestination.getSrcRect();
			    	
					if (crop != null)
					{
						long cropDest[] = new long[4];
						for(int i=0; i<4; i++)
							cropDest[i] = crop[i];
						this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.frameSizeIndex, cropDest);
					}
					else
					if (srcRect != null)
					{
						long srcRectDest[] = new long[4];
						for(int i=0; i<4; i++)
							srcRectDest[i] = srcRect[i];
						this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.frameSizeIndex, srcRectDest);
					}
					
					// add the encoder to the native instance
					TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
					// On success, encoderIdRef.value holds the new encoder's id, and every later
					// native call for this track is keyed on it.
					err = this.nativeSession.videoEncoderAdd(this.nativeObj, this.videoDestination.getCodec(), this.videoDestination.getImplementation(), encoderIdRef);
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1156 / 188)+this.destinationName+FileChunk.getChars(11 * 13, "")+FLVUtils.videoCodecToString(this.videoDestination.getCodec()));
					}
					else
					{
						// save encoder id
						this.encoderId = encoderIdRef.value;
						
						// log encoder info
						this.transcodingSession.addLogContextMap(FileChunk.getChars(-47 - -6, "")+this.encoderId, this.destinationName);
						
						// add encoder id to log
						doNativeLogging();
						
						// set defaults 
						err = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderId, this.profileId, this.encoderFlags);
						doNativeLogging();
						// From here, each setting is applied only when the previous call returned
						// zero. The first nonzero err logs a warning with the destination, codec
						// name and code, and skips every remaining step, including initialization.
						if (err != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 402 / 102)+this.destinationName+Base64.copyValueOf("", -44 - 4)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+Base64.copyValueOf("", 220 / 52)+err);
						}
						else
						{
							// set the frame rate
							err = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderId, this.sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if (err != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35 * 47, "")+this.destinationName+FileChunk.getChars(125 + 98, "")+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+Base64.copyValueOf("", 43 * 47)+err);
							}
							else
							{
								// set the bit rate
								err = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderId, this.videoDestination.getBitrate());
								doNativeLogging();
								if (err != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 790 / 115)+this.destinationName+Base64.copyValueOf("", 764 / 229)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+FileChunk.getChars(645 / 168, "")+err);
								}
								else
								{
									// set the frame size
									err = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (err != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 25 + 87)+this.destinationName+Base64.copyValueOf("", -9 - 28)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+FileChunk.getChars(9 - 15, "")+err);
									}
									else
									{
										// set the key frame follow flag
										err = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderId, this.videoDestination.isKeyFrameIntervalFollowSource() ? 1L : 0L);
										doNativeLogging();
										if (err != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1008 / 183, "")+this.destinationName+FileChunk.getChars(204 / 46, "")+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+FileChunk.getChars(45 * 35, "")+err);
										}
										else
										{
											// set the GPU ID
											err = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderId, this.videoDestination.getGPUID());
											doNativeLogging();
											if (err != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 49 - -60)+this.destinationName+Base64.copyValueOf("", 130 / 31)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+Base64.copyValueOf("", -4 - 55)+err);
											}
											else
											{
												// get the encoding parameter values
												Map<String,String> encodingParameters = this.videoDestination.getEncodingParameters();
												// Extra parameters are optional. A null or empty
												// map, or one that resolves to nothing for this
												// implementation, sends nothing. A failure while
												// setting them is only logged and does not stop the
												// encoder from being initialized below.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													// get the list of encoding parameters
													List<? extends TranscoderNativeParameterValue> encodingParametersList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, this.videoDestination.getImplementation());
													if (encodingParametersList != null && encodingParametersList.size() > 0)
													{
														// convert list to array
														TranscoderNativeParameterValue[] encodingParametersArray = encodingParametersList.toArray(new TranscoderNativeParameterValue[encodingParametersList.size()]);
														
														// set the encoding parameters
														err = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderId, encodingParametersArray);
														doNativeLogging();
														if (err != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 100 - 88)+this.destinationName+FileChunk.getChars(-52 - 50, "")+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+Base64.copyValueOf("", 37 * 17)+err);
														}
													}
												}

												// log the encoding parameters
												if (this.videoDestination.isLogEncodingParameters())
												{
													// When requested, the current values of the
													// implementation's parameter list are read back from
													// the native encoder. For each parameter, its type,
													// description, group, variable name and value are
													// logged.
													List<? extends TranscoderNativeParameterValue> encodingParametersList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.videoDestination.getImplementation(), true);
													if (encodingParametersList != null && encodingParametersList.size() > 0)
													{
														// convert list to array
														TranscoderNativeParameterValue[] encodingParametersArray = encodingParametersList.toArray(new TranscoderNativeParameterValue[encodingParametersList.size()]);

														// get the encoding parameters
														err = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderId, encodingParametersArray);
														doNativeLogging();
														if (err != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 94 + 8)+this.destinationName+Base64.copyValueOf("", 556 / 82)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+FileChunk.getChars(30 + 39, "")+err);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(FileChunk.getChars(122 / 40, "")+this.destinationName+FileChunk.getChars(106 - 48, ""));
															for(int i=0; i<encodingParametersArray.length; i++)
															{
																// The cast requires every element returned for the
																// implementation to be a
																// TranscoderNativeParameterHolder; any other type
																// throws into the outer catch.
																TranscoderNativeParameterHolder encodingParamHolder = (TranscoderNativeParameterHolder)encodingParametersArray[i];
																logger.info(FileChunk.getChars(20 + 31, "")+encodingParamHolder.dataTypeToString()+Base64.copyValueOf("", 57 - -47)+encodingParamHolder.getDescription());
																logger.info(encodingParamHolder.getGroupName()+""+encodingParamHolder.getVariableName()+FileChunk.getChars(103 + 52, "")+encodingParamHolder.valueToString());
															}
														}
													}
												}
												
												// initialize the native encoder
												err = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderId);
												doNativeLogging();
												if (err != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(33 - -46, "")+this.destinationName+Base64.copyValueOf("", 109 - 107)+FLVUtils.videoCodecToString(this.videoDestination.getCodec())+Base64.copyValueOf("", -3 - -20)+err);
												}
												else
												{
													// add new values to stream config
													synchronized(this.lock)
													{
														TranscoderSessionVideoEncode sessionVideoEncode = this.sessionVideo.getEncode(this.destinationName);
														if (sessionVideoEncode != null)
														{
															synchronized(sessionVideoEncode.getLock())
															{
																sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																// The encoder rate recorded is the decoder rate,
																// matching what videoEncoderSetFrameRate was given.
																sessionVideoEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any runtime exception in the chain ends up here and is logged with the last native
			// code. Execution then continues to the setup signal.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -51 - 48)+this.destinationName+Base64.copyValueOf("", -8 - -46)+err);
		}
		
		// signal that the video encoder has been setup
		this.sessionVideoEncode.setSetup(true);
		// Setup is marked and the transcoder is notified for every track, whether the encoder was
		// built, failed part way, or the track is pass-through or disabled.
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
	}
	
	/**
	 * Builds a single info line. The destination name and bitrate always appear; codec, profile,
	 * level, coded size, display size and frame rate appear only once codec info is stored. For
	 * codec 7, H264Utils turns profile and level into names, while other codecs print the raw
	 * numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo outputCodecInfoVideo = this.sessionVideoEncode.getCodecInfo();
		
		StringBuffer out = new StringBuffer();
		out.append(Base64.copyValueOf("", -52 - -14)+this.destinationName+Base64.copyValueOf("", 50 + 97));
		out.append(FileChunk.getChars(1503 / 224, "")+this.videoDestination.getBitrate()+Base64.copyValueOf("", 59 * 33));
		
		if (outputCodecInfoVideo != null)
		{
			out.append(Base64.copyValueOf("", 45 * 47)+FLVUtils.videoCodecToString(outputCodecInfoVideo.getCodecId())+FileChunk.getChars(-16 - -32, ""));
			out.append(Base64.copyValueOf("", -23 - 2)+ (outputCodecInfoVideo.getCodecId()==7 ? H264Utils.profileIDCToString(outputCodecInfoVideo.getVideoProfile()) : outputCodecInfoVideo.getVideoProfile() + "")+FileChunk.getChars(61 - 37, ""));
			out.append(FileChunk.getChars(95 - 38, "")+ (outputCodecInfoVideo.getCodecId()==7 ? H264Utils.levelIDCToString(outputCodecInfoVideo.getVideoLevel()) : outputCodecInfoVideo.getVideoLevel() + "") +FileChunk.getChars(27 + 3, ""));
			out.append(Base64.copyValueOf("", 51 - -41)+outputCodecInfoVideo.getVideoWidth() +""+outputCodecInfoVideo.getVideoHeight() +Base64.copyValueOf("", 9 * 5));
			out.append(Base64.copyValueOf("", 663 / 175)+outputCodecInfoVideo.getDisplayWidth() +""+outputCodecInfoVideo.getDisplayHeight() +FileChunk.getChars(1328 / 211, ""));
			out.append(Base64.copyValueOf("", -49 - 26)+outputCodecInfoVideo.getFrameRate());
		}

	    // The line is written only when getAndSetLogStop returns false.
	    if (!this.videoDestination.getAndSetLogStop())
	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(out.toString(), null, FileChunk.getChars(37 * 23, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues the packet under the shared lock, so it is ordered with encoder frames and is
	 * forwarded unchanged by run.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame under the shared lock; run later encodes or skips it and always marks
	 * it done with the scaler.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports no work while the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return (pendingFrames.size() > 0);
		}
	}

	
	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}
	
	/**
	 * Prepends a five-byte header: a flags byte, packet type 1, and a 24-bit big-endian cts that
	 * is always 0 here. The flags byte is codecId plus frameType in the high nibble. For example,
	 * codec 7 with frame type 1 gives 7 + 16 = 23, and with frame type 2 gives 7 + 32 = 39.
	 */
	public boolean sendH264Frame(TranscoderPacket txPacket)
	{
		boolean sendResult = false;
		
		try
		{
			// A null buffer or zero length sends nothing and returns false.
			if (txPacket.buffer != null && txPacket.len > 0)
			{
				int cts = 0;
				long delta = 0;
				if (this.lastTimecode >= 0)
					delta = txPacket.timecode - this.lastTimecode;
				this.lastTimecode = txPacket.timecode;
			
				// add flags byte and cts
				byte dataHdr[] = new byte[5];
				dataHdr[0] = (byte)(codecId + (txPacket.frameType << 4));
				dataHdr[1] = 1;			// packet type
				// The cts is split from its high byte to its low byte into bytes 2 to 4.
				dataHdr[2] = (byte)((cts >> 16) & 0xFF);
				dataHdr[3] = (byte)((cts >> 8) & 0xFF);
				dataHdr[4] = (byte)((cts >> 0) & 0xFF);
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					TranscoderPacketSorterHolder packetHolder = null;
					// With a packet sorter, the header and payload travel as two fragments of one
					// holder keyed by timecode. Without one, they are written directly to the
					// publisher under the destination lock.
					if (packetSorterSession != null)
					{
						packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, txPacket.timecode);
						packetHolder.addFragment(dataHdr, 0, dataHdr.length);
						packetHolder.addFragment(txPacket.buffer, 0, (int)txPacket.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher destinationPublisher = this.sessionDestination.getPublisher();
					    	if (destinationPublisher != null)
					    	{
								// startVideoData is given the total size before the two fragments
								// are appended, so the sizes must add up: 5 header bytes plus len.
								destinationPublisher.startVideoData((int)(dataHdr.length+txPacket.len), txPacket.timecode);
								destinationPublisher.addVideoDataInc(dataHdr, 0, dataHdr.length);
								destinationPublisher.addVideoDataInc(txPacket.buffer, 0, (int)txPacket.len);
					    	}
						}
					}
				}
				catch(Exception ex)
				{
					// A failure during delivery is logged, but the frame still counts as sent.
					// Only an exception outside this inner block makes the method return false.
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(121 + 14, "")+this.destinationName+FileChunk.getChars(50 + 93, "")+ex.toString());
				}
				
				sendResult = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(15 * 51, "")+this.destinationName+Base64.copyValueOf("", -92 + 93)+ex.toString());
		}
		
		return sendResult;
	}

	/**
	 * Uses the same five-byte layout as the H.264 path, with a fixed zero cts and no timecode
	 * tracking. For example, codec 8 with frame type 1 gives a flags byte of 8 + 16 = 24.
	 */
	public boolean sendVP8Frame(TranscoderPacket txPacket)
	{
		boolean sendResult = false;
		
		try
		{
			if (txPacket.buffer != null && txPacket.len > 0)
			{
				// add flags byte and cts
				byte dataHdr[] = new byte[5];
				dataHdr[0] = (byte)(codecId + (txPacket.frameType << 4));
				dataHdr[1] = 1;			// packet type
				dataHdr[2] = (byte)((0 >> 16) & 0xFF);
				dataHdr[3] = (byte)((0 >> 8) & 0xFF);
				dataHdr[4] = (byte)((0 >> 0) & 0xFF);
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					TranscoderPacketSorterHolder packetHolder = null;
					if (packetSorterSession != null)
					{
						packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, txPacket.timecode);
						packetHolder.addFragment(dataHdr, 0, dataHdr.length);
						packetHolder.addFragment(txPacket.buffer, 0, (int)txPacket.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher destinationPublisher = this.sessionDestination.getPublisher();
					    	if (destinationPublisher != null)
					    	{
								destinationPublisher.startVideoData((int)(dataHdr.length+txPacket.len), txPacket.timecode);
								destinationPublisher.addVideoDataInc(dataHdr, 0, dataHdr.length);
								destinationPublisher.addVideoDataInc(txPacket.buffer, 0, (int)txPacket.len);
					    	}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(33 + 34, "")+this.destinationName+FileChunk.getChars(248 / 41, "")+ex.toString());
				}
				
				sendResult = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-8 - -62, "")+this.destinationName+FileChunk.getChars(29 * 45, "")+ex.toString());
		}
		
		return sendResult;
	}
	
	/**
	 * Uses only the single flags byte, with no packet type or cts. For example, codec 9 with frame
	 * type 1 gives 9 + 16 = 25.
	 */
	public boolean sendH263Frame(TranscoderPacket txPacket)
	{
		boolean sendResult = false;
		
		try
		{
			if (txPacket.buffer != null && txPacket.len > 0)
			{
				// add flags byte
				byte dataHdr[] = new byte[1];
				dataHdr[0] = (byte)(codecId + (txPacket.frameType << 4));
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					TranscoderPacketSorterHolder packetHolder = null;
					if (packetSorterSession != null)
					{
						packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, txPacket.timecode);
						packetHolder.addFragment(dataHdr, 0, dataHdr.length);
						packetHolder.addFragment(txPacket.buffer, 0, (int)txPacket.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher destinationPublisher = this.sessionDestination.getPublisher();
					    	if (destinationPublisher != null)
					    	{
								destinationPublisher.startVideoData((int)(dataHdr.length+txPacket.len), txPacket.timecode);
								destinationPublisher.addVideoDataInc(dataHdr, 0, dataHdr.length);
								destinationPublisher.addVideoDataInc(txPacket.buffer, 0, (int)txPacket.len);
					    	}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 21 * 49)+this.destinationName+Base64.copyValueOf("", 442 / 106)+ex.toString());
				}
				
				sendResult = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(163 / 50, "")+this.destinationName+Base64.copyValueOf("", 54 - -11)+ex.toString());
		}
		
		return sendResult;
	}
	
	/**
	 * Forwards the packet's data and size as they are, with its absolute timecode and no added
	 * header. The direct path uses one addVideoData call instead of start plus increments. An
	 * exception returns false.
	 */
	public boolean sendPassThroughPacket(AMFPacket rxPacket)
	{
		boolean sendResult = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			TranscoderPacketSorterHolder packetHolder = null;
			if (packetSorterSession != null)
			{
				packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, rxPacket.getAbsTimecode());
				packetHolder.addFragment(rxPacket.getData(), 0, rxPacket.getSize());
				packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher destinationPublisher = this.sessionDestination.getPublisher();
			    	if (destinationPublisher != null)
			    	{
			    		destinationPublisher.addVideoData(rxPacket.getData(), 0, rxPacket.getSize(), rxPacket.getAbsTimecode());
			    	}
				}
			}
			
			sendResult = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 675 / 206)+this.destinationName+FileChunk.getChars(82 - 2, "")+ex.toString());
		}
		
		return sendResult;
	}

	
	/**
	 * Nothing is sent for this codec. Returning true lets run clear the destination's config flag
	 * and send the same packet as a frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket txPacket)
	{
		// nothing to send, treated as sent
		return true;
	}
	
	/**
	 * Builds the codec info from the registered frame size. Coded and display size are both the
	 * actual size, and the frame rate is set only when it is positive. The info is stored, pushed
	 * to the destination and announced before the header bytes are built.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket txPacket)
	{
		boolean sendResult = false;
		
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			
			// If no frame size holder is found, the resulting exception is caught by the outer
			// catch and false is returned. The config flag then stays set, so run retries with the
			// next packet and does not send this one as a frame.
			TranscoderVideoFrameSizeHolder frameSize = this.sessionVideo.getEncoderFrameSize(this.frameSize);
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSize.getActualWidth());
			codecInfo.setVideoHeight((int)frameSize.getActualHeight());
			codecInfo.setDisplayWidth((int)frameSize.getActualWidth());
			codecInfo.setDisplayHeight((int)frameSize.getActualHeight());
			
			double frameRate = this.sessionVideo.getDecoderFrameRate();
			if (frameRate > 0.0)
				codecInfo.setFrameRate(frameRate);
			
			this.sessionVideoEncode.setCodecInfo(codecInfo);
			this.sessionDestination.updateEncodeCodecInfoVideo(txPacket.timecode, codecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
			
			// log the codec details
			logCodecInfo();
			
			// create the webm video codec config info
			byte[] vp8Bytes = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			// These five bytes follow the same layout as the H.264 config header. 0x18 equals 8 +
			// (1 << 4), the flags value for codec 8 with frame type 1, followed by packet type 0
			// and a zero cts.
			vp8Bytes[0] = (byte)0x18;
			vp8Bytes[1] = (byte)0x00;
			vp8Bytes[2] = (byte)0x00;
			vp8Bytes[3] = (byte)0x00;
			vp8Bytes[4] = (byte)0x00;
	        
			try
			{
				TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
				TranscoderPacketSorterHolder packetHolder = null;
				if (packetSorterSession != null)
				{
					packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, txPacket.timecode);
					packetHolder.addFragment(vp8Bytes, 0, vp8Bytes.length);
					packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher destinationPublisher = this.sessionDestination.getPublisher();
				    	if (destinationPublisher != null)
				    	{
							destinationPublisher.startVideoData(vp8Bytes.length, txPacket.timecode);
							destinationPublisher.addVideoDataInc(vp8Bytes, 0, vp8Bytes.length);
				    	}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 474 / 131)+this.destinationName+Base64.copyValueOf("", -39 - 16)+ex.toString());
			}
			
			sendResult = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 98 + 87)+this.destinationName+Base64.copyValueOf("", 32 - -55)+ex.toString());
		}
		
		return sendResult;
	}
	
	public boolean sendH264CodecConfig(TranscoderPacket txPacket)
	{
		boolean sendResult = false;
		
		try
		{
			// The SPS and PPS are pulled from the encoded frame, turned into AVCC, and decoded
			// back for size, profile, level and rate. A null at any step returns false without
			// sending, so run keeps the flag set and retries on the next packet.
			if (txPacket.buffer != null && txPacket.len > 0)
			{
				// extract the codec config from the frame
				RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(txPacket.buffer, 0, (int)txPacket.len);
				if (configInfo != null)
				{
					// get the AVCC codec config
					byte[] avc = H264Utils.codecConfigInfoToAVCC(configInfo);
					if (avc != null)
					{
						// get the AVCC info
						H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(avc, 0);
						if (avccInfo != null)
						{
							// save codec info
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(avccInfo.levelIDC);
							codecInfo.setVideoProfile(avccInfo.profileIDC);
							codecInfo.setVideoWidth(avccInfo.width);
							codecInfo.setVideoHeight(avccInfo.height);
							codecInfo.setDisplayWidth(avccInfo.displayWidth);
							codecInfo.setDisplayHeight(avccInfo.displayHeight);
							codecInfo.setFrameRate(avccInfo.frameRate);
							codecInfo.setCodecConfig(avc);
							
							this.sessionVideoEncode.setCodecInfo(codecInfo);
							this.sessionDestination.updateEncodeCodecInfoVideo(txPacket.timecode, codecInfo);
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
							
							// log the codec details
							logCodecInfo();
							
							// add flags byte and cts
							int cts = 0;
							byte dataHdr[] = new byte[5];
							// Frame type 1 is always placed in the high nibble, so codec 7 gives
							// 23. Packet type 0 marks this as config, in contrast to 1 for frames.
							dataHdr[0] = (byte)(codecId + 16);
							dataHdr[1] = 0;			// config
							dataHdr[2] = (byte)((cts >> 16) & 0xFF);
							dataHdr[3] = (byte)((cts >> 8) & 0xFF);
							dataHdr[4] = (byte)((cts >> 0) & 0xFF);
					        
							try
							{
								TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
								TranscoderPacketSorterHolder packetHolder = null;
								if (packetSorterSession != null)
								{
									packetHolder = new TranscoderPacketSorterHolder(this.sortSender, 9, txPacket.timecode);
									packetHolder.addFragment(dataHdr, 0, dataHdr.length);
									// The payload is the AVCC record, not the frame it was
									// extracted from. The frame itself is sent separately by run
									// after this succeeds.
									packetHolder.addFragment(avc, 0, avc.length);
									packetSorterSession.addVideoPacket(this.destinationName, packetHolder);
								}
								else
								{
									synchronized(this.sessionDestination.getLock())
									{
										Publisher destinationPublisher = this.sessionDestination.getPublisher();
								    	if (destinationPublisher != null)
								    	{
											destinationPublisher.startVideoData(dataHdr.length+avc.length, txPacket.timecode);
											destinationPublisher.addVideoDataInc(dataHdr, 0, dataHdr.length);
											destinationPublisher.addVideoDataInc(avc, 0, avc.length);
								    	}
									}
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 6 - -57)+this.destinationName+FileChunk.getChars(45 * 49, "")+ex.toString());
							}
							
							sendResult = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(45 * 3, "")+this.destinationName+FileChunk.getChars(65 + 126, "")+ex.toString());
		}
		
		return sendResult;
	}
	
	public void setPublishCodec(int codecId)
	{
		// Sets the publish codec on the destination stream under its lock, and does nothing when
		// no publisher is attached.
		synchronized(this.sessionDestination.getLock())
		{
			Publisher destinationPublisher = this.sessionDestination.getPublisher();
    		if (destinationPublisher != null)
    			destinationPublisher.getStream().setPublishVideoCodecId(codecId);
		}
	}
    
	public void run()
	{
		int count = 0;
		
		while(true)
		{
			try
			{
	            TranscoderEncodeFrameHolder nextFrameHolder = null;
	            
	            synchronized(lock)
	            {
	            	boolean finish = false;
	            	// Each call handles at most maxCycleCount + 1 holders, because count is
	            	// checked before it is incremented. For example, with maxCycleCount 10, eleven
	            	// holders are taken before the call returns.
	            	if (!active || count > maxCycleCount)
		            	finish = true;
	            	else if (pendingFrames.size() > 0)
	            	{
	            		nextFrameHolder = pendingFrames.remove(0);
	            		count++;
	            	}
	            	else
	            		finish = true;
	            	
	            	// isRunning is cleared and runIfNeeded is called while still holding the lock
	            	// that both add methods hold, so no frame can be queued between the exit
	            	// decision and these two steps.
	            	if (finish)
	            	{
	            		isRunning = false;
	            		runIfNeeded();
	            		return;
	            	}
	            }
	            
	            // encoder frame?
		    	if (nextFrameHolder.encoderNextFrame != null)
		    	{
		    		// should we skip this frame?
		    		boolean encodeFrame = true;
		    		
		    		// The skip decision runs under the lock because skip count, key-frames-only
		    		// mode and the skipped counter live on the shared session encode.
		    		synchronized(lock)
		    		{
		    			// get settings
		    			int skipCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
		    			boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
		    			int framesSkipped = this.sessionVideoEncode.getFramesSkipped();
		    			
		    			// should we skip this frame?
		    			if (keyFramesOnly)
		    			{
			    			// In key-frames-only mode, only frame type 1 is encoded, and the
			    			// skipped counter is reset.
			    			encodeFrame = nextFrameHolder.encoderNextFrame.frameType == 1 ? true : false;
			    			framesSkipped = 0;
		    			}
			    		else if (skipCount > 0)
			    		{
			    			// always use keyframes
			    			if (nextFrameHolder.encoderNextFrame.frameType != 1)
			    			{
			    				// Key frames are always encoded and reset the counter. For
			    				// example, with skipCount 2, non-key frames go skip, skip, encode,
			    				// which is one of every three.
			    				if (framesSkipped >= skipCount)
			    				{
				    				encodeFrame = true;
				    				framesSkipped = 0;
			    				}
			    				else
			    				{
			    					encodeFrame = false;
			    					framesSkipped++;
			    				}
			    			}
			    			else
			    				framesSkipped = 0;
			    		}
			    		else
			    			framesSkipped = 0;
			    		
			    		// should we disable this encoder
			    		if (disabled)
			    			encodeFrame = false;
			    			
			    		// save changes to frames skipped
			    		this.sessionVideoEncode.setFramesSkipped(framesSkipped);
		    		}

		    		// encode the frame
		    		if (encodeFrame)
		    		{
				    	try
				    	{
							// encode frame to codec buffer
				    		List<TranscoderPacket> encodedFrameList = new ArrayList<TranscoderPacket>();
							long err = 0;
							
							// force keyframes
							long frameFlags = 0;
							// incFrameCount is reached only for frames that pass the skip check.
							// With interval 60, encoded frames 60 and 120 get flag 1, and the rest
							// get flag 2. When following the source, the flag stays 0.
							long frameCount = incFrameCount();
							if (!this.keyFrameFollowSource)
							{
								if ((frameCount % this.keyFrameInterval) == 0)
									frameFlags = 1;
								else
									frameFlags = 2;
							}
							
							// notify the listeners that we are about to encode the frame
							this.sessionVideoEncode.notifyOnBeforeEncodeFrame(this.videoDestination, frameCount);
							
							// add the next frame to the encoder
							err = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderId, nextFrameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, frameFlags);
							doNativeLogging();
							if (err != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(55 * 47, "")+this.destinationName+FileChunk.getChars(45 - 1, "")+err);
							
							// get the encoded frames
							long encodedFrameCount = 0;
							
							encodedFrameCount = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderId, encodedFrameList);
							doNativeLogging();
							if (encodedFrameCount != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(41 - 33, "")+this.destinationName+Base64.copyValueOf("", 93 + 56)+encodedFrameCount);
							}		

							// handle pending frame grabs
							if (this.videoDestination.isFrameGrabAvailable())
							{
								// Pending grabs are taken and cleared together. Each grab copies
								// the same buffer slot at its own requested size, and a grab is
								// handed to the handler thread pool only if bytes came back.
								List<TranscoderFrameGrabHolder> pendingFrameGrabs = this.videoDestination.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder pendingFrameGrabHolder : pendingFrameGrabs)
								{
									// setup the frame grab context
									TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
									nativeVideoFrame.setWidth(pendingFrameGrabHolder.width);
									nativeVideoFrame.setHeight(pendingFrameGrabHolder.height);
		        	
						        	this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, nextFrameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameSizeIndex, nativeVideoFrame);
		                        if (nativeVideoFrame.bytes != null)
		                        {
		        					// launch a thread to output to the container format
		                        	TranscoderFrameGrabRunner runnable = new TranscoderFrameGrabRunner(pendingFrameGrabHolder, nativeVideoFrame);
		    		                this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runnable);
		                        }
								}
							}
							
							this.sessionVideoEncode.notifyOnAfterEncodeFrame(this.videoDestination, frameCount);
							
							// send the encoded frames to the publisher
							Iterator<TranscoderPacket> i = encodedFrameList.iterator();
							while(i.hasNext())
							{
								TranscoderPacket txPacket = i.next();
								
								// While the destination still wants a codec config, each packet
								// first tries to send one. Success clears the flag for the
								// destination; failure leaves it set. An unknown codec clears the
								// flag without sending anything.
								boolean sendCodecConfig = this.sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendCodecConfig)
								{
									setPublishCodec(this.codecId);
									
									switch(this.codecId)
									{
										case 9:
										{
											if (sendH263CodecConfig(txPacket))
												sendCodecConfig = false;
											break;
										}
										case 7:
										{
											if (sendH264CodecConfig(txPacket))
												sendCodecConfig = false;
											break;
										}
										case 8:
										{
											if (sendVP8CodecConfig(txPacket))
												sendCodecConfig = false;
											break;
										}
	
										default:
										{
											sendCodecConfig = false;
											break;
										}
									}

									this.sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}
								
								// After a successful config, the same packet is sent as a frame
								// straight away. A packet whose config attempt failed is not sent
								// at all, and codecs other than 7, 8 and 9 send no frames.
								if (!sendCodecConfig)
								{
									switch(this.codecId)
									{
										case 9:
										{
											sendH263Frame(txPacket);
											break;
										}
										case 7:
										{
											sendH264Frame(txPacket);
											break;
										}
										case 8:
										{
											sendVP8Frame(txPacket);
											break;
										}

										default:
										{
											break;
										}
									}
								}
							}
						}
				    	catch(Exception ex)
				    	{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-51 - 31, "")+this.destinationName+FileChunk.getChars(47 * 9, "")+ex.toString());
				    	}
		    		}
		    		
					// signal that we are done with this decoded frame
					videoScaler.markEncoderFrameDone(nextFrameHolder.encoderNextFrame.encoderNextFrame);
		    	}
		    	

		    	// send this packet to the publisher if needed (passthru)
		    	if (nextFrameHolder.packet != null)
		    		sendPassThroughPacket(nextFrameHolder.packet);
		    	
		    	// send the metadata update if needed
		    	this.sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception ex)
			{
				// An exception for one holder is logged here, and the loop goes on to the next
				// queued holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", -26 - 32)+ex.toString());
				ex.printStackTrace();
			}
		}
	}
}
