/*
 * Encodes decoded audio frames for one named transcoder destination through a native encoder, or
 * forwards pass-through packets, and delivers the output either to the session's packet sorter or
 * straight to the destination publisher. The expected order is init, then setupEncoder to obtain
 * the native encoder handle, then initializeEncoder to configure that handle and capture its
 * header packets. Producers queue work with addEncoderFrame or addPassThroughPacket under the
 * audio session's shared lock. run drains the queue, encodes each decoded frame, sends a codec
 * config before encoded packets whenever the destination asks for one, and reports each frame back
 * to the decoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase 
{
	private String										name 						= null;
	/**
	 * Read again by initializeEncoder and setupEncoder, so their pass-through and disable checks
	 * see the destination's current flags rather than the copies taken in init.
	 */
	private TranscoderStreamDestinationAudio			streamDestination			= null;
	private TranscoderSessionAudio						sessionAudio			= null;
	private TranscoderSessionDestination						sessionDestination			= null;
	private TranscoderVideoFrameSize					frameSize					= null;
	private TranscoderWorkerAudioDecoder				audioDecoderWorker			= null;
	/**
	 * Stays -1 until setupEncoder gets a handle from audioEncoderAdd; every later native call
	 * passes this value.
	 */
	private long 										encoderHandle 				= -1L;
	/**
	 * Work queue shared by producers and run; it is only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder>			pendingFrames				= new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean										passThrough					= false;
	/**
	 * Snapshot taken in init; run checks it to skip encoding while still releasing each decoder
	 * frame.
	 */
	private boolean										disabled					= false;
	
	private int 										codec 						= -1;
	/**
	 * Native encoder header packets behind a 3-byte prefix, filled by initializeEncoder and used
	 * as the Vorbis codec config.
	 */
	private byte[]										audioPrivateData			= null;
	
	private int											channels					= 0;
	/**
	 * Set by initializeEncoder, then overwritten by sendAACCodecConfig with the rate read from the
	 * ADTS header; every timecode conversion divides by it.
	 */
	private int											sampleRate					= 0;
	
	private TranscoderSessionAudioEncode				sessionAudioEncode			= null;
	
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs once.
	 */
	private boolean										firstPacketPending			= true;
	
	private ITranscoderWorkerSorterSender				sortSender					= null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
		this.sortSender = transcodingSession.getSortAdderWorker(this.name);
		// The lock comes from the audio session, so every worker of that session synchronizes on
		// the same object; init must run before any frame is queued.
		this.lock = sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		this.sessionAudioEncode = sessionAudio.getEncode(name);
	}
		
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality, bitrate,
	 * optional extra parameters, optional parameter dump, initialize, then headers. The first
	 * failing required step is logged and every later step is skipped. It needs the handle from
	 * setupEncoder.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long lError = 0L;	
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestination.isPassThrough() == false && streamDestination.isDisable() == false)
			{
				long lResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
		        doNativeLogging();
				if (lResult != 0L)
		        {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-62 - 22, "")+name+FileChunk.getChars(63 * 39, "")+lResult);
		        }
				else
				{
			        lResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			        doNativeLogging();
					if (lResult != 0L)
			        {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1128 / 203, "")+name+FileChunk.getChars(56 - 40, "")+lResult);
			        }
					else
					{					
						// Quality is always set to 1.0 here; the destination's bitrate is applied
						// next.
						lResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
				        doNativeLogging();
						if (lResult != 0L)
				        {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 59 * 55)+name+FileChunk.getChars(525 / 160, "")+lResult);
				        }
						else
						{
							lResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
					        doNativeLogging();
							if (lResult != 0L)
					        {
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(23 * 19, "")+name+FileChunk.getChars(536 / 90, "")+lResult);
					        }
							else
							{
								// Extra parameters are optional: a failure here is only logged and
								// initialization still goes on.
								Map<String,String> encodingParameters = streamDestination.getEncodingParameters();
								if (encodingParameters != null && encodingParameters.size() > 0)
								{
									List<TranscoderNativeParameterValue> nativeParameterValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestination.getImplementation());
									if (nativeParameterValues != null && nativeParameterValues.size() > 0)
									{
										TranscoderNativeParameterValue[] pNativeParamValues = nativeParameterValues.toArray(new TranscoderNativeParameterValue[nativeParameterValues.size()]);								
										lError = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, pNativeParamValues);
								        doNativeLogging();
								        if (lError != 0L)
								        {
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(976 / 236, "")+name+FileChunk.getChars(57 + 2, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+FileChunk.getChars(1111 / 223, "")+lError);
								        }
									}								
								}
								
								// Reads back every encode parameter known for this implementation
								// and logs its type, description, name and value; a read failure
								// only logs a warning.
								if (streamDestination.isLogEncodingParameters())
								{
									List<? extends TranscoderNativeParameterValue> audioEncodeParameters = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
									if (audioEncodeParameters != null && audioEncodeParameters.size() > 0)
									{
										TranscoderNativeParameterValue[] audioParams = audioEncodeParameters.toArray(new TranscoderNativeParameterValue[audioEncodeParameters.size()]);								
										lError = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, audioParams);
								        doNativeLogging();
										if (lError != 0L)
								        {
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -43 - -15)+name+FileChunk.getChars(1133 / 191, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.copyValueOf("", -61 - 14)+lError);
								        }
										else
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.info(FileChunk.getChars(4 + 120, "")+name+Base64.copyValueOf("", 100 - 21));
											for(int i=0; i<audioParams.length; i++)
											{
												TranscoderNativeParameterHolder nativeParameter = (TranscoderNativeParameterHolder)audioParams[i];
												logger.info(Base64.copyValueOf("", 106 + 58)+nativeParameter.dataTypeToString()+FileChunk.getChars(814 / 146, "")+nativeParameter.getDescription());
												logger.info(nativeParameter.getGroupName()+""+nativeParameter.getVariableName()+Base64.copyValueOf("", -4 - 30)+nativeParameter.valueToString());
											}
										}										
									}
								}
								
								lResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
						        doNativeLogging();
								if (lResult != 0L)
						        {
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(17 * 5, "")+name+FileChunk.getChars(57 * 41, "")+lResult);
						        }
								else
								{
									List<TranscoderPacket> initPacketList = new ArrayList<TranscoderPacket>();
									// The encoder fills initPacketList with its header packets; an
									// empty list leaves audioPrivateData null.
									nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, initPacketList);
							        doNativeLogging();
									
									int totalLength = 0;
									int packetCount = 0;
									for(Iterator<TranscoderPacket> it = initPacketList.iterator(); it.hasNext(); )
									{
										TranscoderPacket p = it.next();
										totalLength += p.len;						
										packetCount++;
									}
									if (totalLength > 0)
									{
										// Layout is a count byte of 2, the low byte of the first
										// two packet lengths, then all packets back to back. For
										// example, headers of 30, 200 and 3000 bytes give 3233
										// bytes starting 2, 30, 200. At least two packets are
										// needed, otherwise get(1) throws and the outer catch logs
										// it.
										audioPrivateData = new byte[3 + totalLength]; 
										
										// header packets follow a 3-byte prefix: count marker and the first two packet sizes
										int dataPos = 3;
										for(Iterator<TranscoderPacket> it = initPacketList.iterator(); it.hasNext(); )
										{
											TranscoderPacket packet = it.next();						
											System.arraycopy(packet.buffer, 0, audioPrivateData, dataPos, (int)packet.len);
											dataPos += packet.len;
										}
										audioPrivateData[0] = 2;
										audioPrivateData[1] = (byte) (initPacketList.get(0).len & 0xff);
										audioPrivateData[2] = (byte) (initPacketList.get(1).len & 0xff);
										
										// Published under the session lock, so other workers
										// reading this encode entry see the data and audio info
										// together.
										synchronized (lock)
										{
											// Looked up again by name under the lock instead of
											// using the field captured in init.
											TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(name);
											if (sessionAudioEncode != null)
											{
												sessionAudioEncode.setAudioPrivateData(audioPrivateData);
												sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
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
		catch (Exception e) 
		{
			// Only lError is logged, which holds the result of the parameter set or get calls, not
			// lResult.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 987 / 155)+name+Base64.copyValueOf("", 31 * 55)+lError);
		}		
	}
	
	/**
	 * Adds a native encoder for the destination codec and stores its handle, unless the
	 * destination is pass-through or disabled. The session entry is marked set up and the
	 * transcoder is notified even when the native add fails or is skipped.
	 */
	public void setupEncoder()
	{
   		long lError = 0L;
   		try 
		{
   			if (streamDestination.isPassThrough() == false && streamDestination.isDisable() == false)
      		{
   				TranscoderLongByReference refEncoderHandle = new TranscoderLongByReference();

   				lError = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, refEncoderHandle);
				if (lError != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 33 * 19)+lError);
				}
				else
				{
					encoderHandle = refEncoderHandle.value;
					
					// Links the encoder handle to this destination name in the session's log
					// context, so native log output can be tied to it.
					transcodingSession.addLogContextMap(FileChunk.getChars(281 / 47, "")+encoderHandle, name);
			        doNativeLogging();
				}
			}
		}
   		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(43 - -63, "")+name+FileChunk.getChars(54 + 16, "")+lError);
		}
   		
   		sessionAudioEncode.setSetup(true);
   		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one info line with the destination name, bitrate and, once codec info exists, codec,
	 * object type, sample frequency and channels. It logs only when getAndSetLogStop returns
	 * false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.copyValueOf("", -4 + 108)+name+FileChunk.getChars(-56 - -25, ""));
		sb.append(Base64.copyValueOf("", 9 * 59)+streamDestination.getBitrate()+FileChunk.getChars(113 + 48, ""));			
		
		if (codecInfo != null)
		{
			sb.append(Base64.copyValueOf("", 23 - 7)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.copyValueOf("", 414 / 111));		
			// 10 = AAC, 2 = MP3
			sb.append(Base64.copyValueOf("", 116 / 35)+(codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2 ? codecInfo.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()))+Base64.copyValueOf("", 126 + 57));		
			sb.append(FileChunk.getChars(854 / 166, "")+codecInfo.getAudioSampleFrequency()+FileChunk.getChars(11 * 41, ""));
			sb.append(FileChunk.getChars(382 / 82, "")+codecInfo.getAudioChannels());
		}
		
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(sb.toString(), null, Base64.copyValueOf("", 625 / 98), "", 200, this.liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an untouched packet for run to forward in arrival order along with encoded frames.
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
	 * Queues a decoded frame for run to encode; the decoder worker is told when it is done.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(decoderFrame));
			
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work even if frames are still queued.
		synchronized(lock)
		{	
			if(!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
		
	/**
	 * Forwards a packet without changes, through the packet sorter when the session has one,
	 * otherwise straight to the publisher under the destination lock. It returns true once handed
	 * off and false if that throws. The MP3 layer check runs after sending and only warns.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		
		try
		{
			TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
			if (psSession != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				psSession.addAudioPacket(name, packetHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			ret = true;
			
			// Codec config packets are skipped so the check looks at the first real audio packet.
			if (firstPacketPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				// 2 = MP3
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					// A layer below 3 is only logged; the packet has already been sent.
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 967 / 192)+name+FileChunk.getChars(37 * 33, "")+layer+FileChunk.getChars(35 * 51, ""));
					}
				}
				firstPacketPending = false;
			}
		}		
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(575 / 164, "")+name+Base64.copyValueOf("", 42 - 22)+e.toString());
		}
		
		return ret;
	}	
	
	public boolean sendAACFrame(TranscoderPacket frame)
	{
		return sendAACFrame(frame, null);
	}
	
	/**
	 * Sends either one encoded ADTS frame or, when aacHeader is given, that prepared config alone,
	 * using the frame only for its timecode. Frames of 7 bytes or less are skipped. Returns true
	 * once the frame passes the length check, even if delivery then failed and was logged.
	 */
	public boolean sendAACFrame(TranscoderPacket frame, byte[] aacHeader)
	{
		boolean sent = false;
		
		try
		{
			if (frame.buffer != null && frame.len > 0 && frame.len > 7)
			{			
				byte[] header = null;
				byte[] buffer = null;
				int offset = 0;
				int size = 0;
				
				if (aacHeader == null)
				{
					// skip the 7-byte ADTS header and prepend the FLV AAC data tag
					offset = 7;
					// For example a 371-byte ADTS frame gives 364 payload bytes, which become 366
					// bytes with the 2-byte prefix.
					size = (int) (frame.len - offset);
					buffer = frame.buffer;
					
					header = new byte[2];
				    header[0] = (byte)0xAF;
			        header[1] = 1;
				}
			    else
			    {
			    	buffer = aacHeader;
			    	size = aacHeader.length;
			    }

				// Converts frame.timecode from ticks at sampleRate per second to milliseconds. For
				// example 1024 at 44100 Hz gives (10240000 + 5) / 441000 = 23. A sampleRate of 0
				// throws, which the outer catch logs, and false is returned.
				long absTimecode = ((frame.timecode * 10000L) + 5L) / (sampleRate * 10);
				
				// This inner catch logs delivery errors without clearing sent, so callers still
				// get true.
				try
				{
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, absTimecode);
						if (header != null)
							packetHolder.addFragment(header, 0, header.length);
						packetHolder.addFragment(buffer, offset, size);
						psSession.addAudioPacket(name, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the full size, prefix plus payload, before
								// the pieces are appended in order.
								publisher.startAudioData(size + (header == null ? 0 : header.length), absTimecode);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(buffer, offset, size);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1318 / 235, "")+name+FileChunk.getChars(61 - -51, "")+e.toString());
				}
								
				sent = true;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(81 + 91, "")+name+FileChunk.getChars(1297 / 207, "")+e.toString());
			e.printStackTrace();
		}
		
		return sent;
	}

	public boolean sendVorbisFrame(TranscoderPacket frame)
	{
		return sendVorbisFrame(frame, null);
	}
	
	/**
	 * Like sendAACFrame, but sends the whole packet buffer behind its own 2-byte prefix. When
	 * vorbisHeader is given, that array alone is sent with no prefix and the frame supplies only
	 * the timecode.
	 */
	public boolean sendVorbisFrame(TranscoderPacket frame, byte[] vorbisHeader)
	{
		boolean sent = false;
		
		try
		{
			if (frame.buffer != null && frame.len > 0)
			{
				byte[] header = null;
				byte[] buffer = null;
				
				if (vorbisHeader == null)
				{
					buffer = frame.buffer;
					
					header = new byte[2];
				    header[0] = (byte)0x90;
			        header[1] = 1;
			    }
			    else
			    {
			    	buffer = vorbisHeader;
			    }

				long absTimecode = ((frame.timecode * 10000L) + 5L) / (sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sortSender, 8, absTimecode);
						if (header != null)
							packetHolder.addFragment(header, 0, header.length);
						packetHolder.addFragment(buffer, 0, buffer.length);
						psSession.addAudioPacket(name, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(buffer.length + (header == null ? 0 : header.length), absTimecode);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(buffer, 0, buffer.length);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 1482 / 244)+name+FileChunk.getChars(-58 - 61, "")+e.toString());
				}

				sent = true;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-14 - -12, "")+name+Base64.copyValueOf("", 670 / 156)+e.toString());
		}
				
		return sent;
	}
	
	/**
	 * Builds Vorbis codec info from the channel count and sample rate set by initializeEncoder,
	 * attaching audioPrivateData only when it exists. It stores and announces that info, logs it,
	 * and sends a track config made from it at the packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket frame)
	{
		boolean sent = false;

		try 
		{
			MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			// 9 = Vorbis
			mediaCodecInfo.setCodecId(9);
			mediaCodecInfo.setAudioChannels(channels);
			mediaCodecInfo.setAudioSampleFrequency(sampleRate);

			byte[] codecConfig = null;
			if (audioPrivateData != null)
			{
			    mediaCodecInfo.setCodecConfig(audioPrivateData);
			}
			
			// Worked the same way as in sendAACFrame; it runs before any session update, so a zero
			// sample rate leaves the codec info untouched and returns false.
			long absTimecode = ((frame.timecode * 10000L) + 5L) / (sampleRate * 10);

			sessionAudioEncode.setCodecInfo(mediaCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(absTimecode, mediaCodecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mediaCodecInfo);										
			logEncoderInfo();
			
			codecConfig = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfo, 0, 2);
			// The first two bytes of the generated track config are overwritten so it goes out as
			// a prepared header through sendVorbisFrame.
			codecConfig[0] = (byte) 0x9F;
			codecConfig[1] = 0x00;

			sendVorbisFrame(frame, codecConfig);

			sent = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 55 - 5)+name+FileChunk.getChars(100 + 123, "")+e.toString());
		}

		return sent;
	}
	
	/**
	 * Returns false without sending when the buffer is null or no ADTS frame decodes from it,
	 * which makes run retry with the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket frame)
	{
		boolean sent = false;
		
		try 
		{
		    if (frame.buffer != null)
		    {
		    	// build the codec config from the frame's ADTS header
		    	AACFrame aacFrame = AACUtils.decodeFrame(frame.buffer, 0L);
		    	if (aacFrame != null)
		    	{
    		    	// Replaces the field set by initializeEncoder, so this and later AAC timecodes
    		    	// use the stream's own rate.
    		    	sampleRate = aacFrame.getSampleRate();
		    		
	    			// encodeAACCodecConfig writes its config into these 2 bytes.
	    			byte aacCodecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);

		    		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
		    		// 10 = AAC
		    		mediaCodecInfo.setCodecId(10);
		    		mediaCodecInfo.setAudioChannels(channels);
		    		mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		    		mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		    		mediaCodecInfo.setCodecConfig(aacCodecConfig);
		    		
					long absTimecode = ((frame.timecode * 10000L) + 5L) / (sampleRate * 10);

		    		sessionAudioEncode.setCodecInfo(mediaCodecInfo);
		    		sessionDestination.updateEncodeCodecInfoAudio(absTimecode, mediaCodecInfo);
		    		
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mediaCodecInfo);										
					logEncoderInfo();

					// The 2-byte prefix plus the 2-byte config make a 4-byte header, which
					// sendAACFrame sends in place of the frame data.
					byte[] header = new byte[2 + aacCodecConfig.length];
					header[0] = (byte)0xAF;
					header[1] = 0;
					
				    System.arraycopy(aacCodecConfig, 0, header, 2, aacCodecConfig.length);		    		

					sendAACFrame(frame, header);
					
					sent = true;
		    	}
		    }
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(34 + 123, "")+name+Base64.copyValueOf("", 43 + 21)+e.toString());
			e.printStackTrace();
		}
		
		return sent;
	}
	
	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; with no
	 * publisher yet, nothing happens.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}
	
	/**
	 * Drains the queue until the worker is inactive, the queue is empty, or more than
	 * maxCycleCount frames were taken in this pass. Each frame is removed under lock, but encoding
	 * and sending happen outside it, so producers are not blocked by native work.
	 */
	public void run()
	{
		int countTotal = 0;
		// Read once per pass; the modulo below maps the decoder's running frame counter into this
		// range. A value of 0 makes the modulo throw, which the inner catch logs.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
		
		
		while(true)
		{
			try
			{	
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				// get next frame to encode
				synchronized(lock)
				{
					if(!active || countTotal > maxCycleCount || pendingFrames.size() == 0) {
						// isRunning is cleared and runIfNeeded is called while still holding the
						// lock that producers take, so queuing and this exit check do not
						// interleave.
						isRunning = false;
						
						runIfNeeded();
					    return;
					}
						
					encodeFrameHolder = pendingFrames.remove(0);
					countTotal++;
				}

				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean encodeAllowed = true;
					
					if (this.disabled)
					{
						encodeAllowed = false;
					}
					
					if (encodeAllowed)
					{
						try
						{
							incFrameCount();

							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							// The native encoder may return zero or more packets per sample
							// buffer. For example, decoder frame 17 with 8 total frames encodes
							// slot 1.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, encodeFrameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames, packetList);
							doNativeLogging();
							
							for(Iterator<TranscoderPacket> it = packetList.iterator(); it.hasNext(); )
							{														
								TranscoderPacket packet = it.next();
																
								// check for publisher codec config
								boolean checkForCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								// While the destination asks for a codec config, the publisher
								// codec is set on every packet, and a config is tried for Vorbis
								// (9) or AAC (10). Success clears the flag, so the same packet is
								// then also sent as data. Failure keeps it set, so the packet is
								// dropped and the next packet tries again.
								if (checkForCodecConfig == true)
								{
									setPublishCodec(codec);
									switch (codec) 
									{
						    			case 9:
							    			if (sendVorbisCodecConfig(packet))
							    				checkForCodecConfig = false;
							    			break;
						    			case 10:
							    			if (sendAACCodecConfig(packet))
							    				checkForCodecConfig = false;
							    			break;
										default:
											// For any other codec the flag is cleared, and the
											// data switch below has no case for it, so no packets
											// are sent.
											checkForCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(checkForCodecConfig);
								}
						
								if (checkForCodecConfig == false)
								{
						    		switch (codec) 
							    	{
							    		case 9:
							    			sendVorbisFrame(packet);
							    			break;
							    		case 10:
							    			sendAACFrame(packet);
							    			break;
							    	}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", -10 + 35)+name+Base64.copyValueOf("", 11 * 51)+e.toString());
						}
					}
					
					// Runs whether the frame was encoded, skipped as disabled, or failed, so the
					// decoder worker is always told the frame is done.
					audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);
				}

				// pass-through packets are always sent
				if (encodeFrameHolder.packet != null)
					sendPassThroughPacket(encodeFrameHolder.packet);
				
				// Called after every queued item, encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(18 - 22, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough() {
		return passThrough;
	}
}
