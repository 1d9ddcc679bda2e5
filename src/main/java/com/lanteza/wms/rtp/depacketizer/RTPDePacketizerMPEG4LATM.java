/*
 * Turns RTP audio packets carrying MPEG-4 LATM-framed AAC into individual AAC frames written to
 * the track with synced timestamps. A StreamMuxConfig is parsed bit by bit from a hex string in
 * the track info into nested config objects, and from it a two-byte AAC codec config is built and
 * stored on the track. handleRTPPacket drives everything: it loads the config once (using a
 * default StreamMuxConfig if the track info yields none) and waits for RTCP time sync. It then
 * writes the codec config before the first frame and splits each payload into frames, advancing a
 * 32-bit rolling timestamp by the track's samples per frame. getAdjTimecode reads the last
 * timestamp that handleRTPPacket stored, and startup registers this object as the timecode
 * provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM	extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{


	/**
	 * Holds the values read by parseAudioSpecificConfig; any field whose bits were never reached,
	 * or that does not apply to the object type, keeps its default of 0 or null.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType=0;		
		int extensionAudioObjectType=0;			// original audioObjectType (if it was 5)
		int samplingFrequencyIndex=0;
		int samplingFrequency=0;
		int extensionSamplingFrequencyIndex=0;	// (if audioObjectType was 5)
		int extensionSamplingFrequency=0;		// (if audioObjectType was 5)
		int channelConfiguration=0;
		int sbrPresentFlag=0;
		int extensionChannelConfiguration=0;
		GASpecificConfig gaSpecificConfig=null;
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.copyValueOf("", 47 - 4));
			sb.append(com.lanteza.io.FileChunk.getChars(480 / 116, "") + audioObjectType);
			sb.append(Base64.copyValueOf("", 11 * 33) + extensionAudioObjectType);
			sb.append(com.lanteza.io.FileChunk.getChars(38 + 106, "") + samplingFrequencyIndex);
			sb.append(com.lanteza.io.FileChunk.getChars(10 + 19, "") + samplingFrequency);
			sb.append(Base64.copyValueOf("", 23 * 9) + extensionSamplingFrequencyIndex);
			sb.append(Base64.copyValueOf("", 119 + 64) + extensionSamplingFrequency);
			sb.append(com.lanteza.io.FileChunk.getChars(-55 - 11, "") + channelConfiguration);
			sb.append(com.lanteza.io.FileChunk.getChars(9 * 25, "") + sbrPresentFlag);
			
			sb.append(Base64.copyValueOf("", 833 / 146) + extensionChannelConfiguration);
			sb.append(Base64.copyValueOf("", 15 * 41)+(gaSpecificConfig==null?Base64.copyValueOf("", 39 * 33):gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}
	
	/**
	 * Filled by parseGASpecificConfig; coreCoderDelay and layerNr stay 0 unless the flag or object
	 * type that enables them was seen.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag=0;
		int dependsOnCoreCoder=0;
		int coreCoderDelay=0;		// (if dependsOnCoreCoder == 1)
		int extensionFlag=0;
		int layerNr=0;				// (if audioObjectType == 6 or 20)

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(com.lanteza.io.FileChunk.getChars(501 / 77, ""));
			sb.append(Base64.copyValueOf("", 20 + 32) + frameLengthFlag);
			sb.append(com.lanteza.io.FileChunk.getChars(39 * 45, "") + dependsOnCoreCoder);
			sb.append(com.lanteza.io.FileChunk.getChars(1244 / 185, "") + coreCoderDelay);
			sb.append(Base64.copyValueOf("", 581 / 89) + extensionFlag);
			sb.append(Base64.copyValueOf("", 925 / 185) + layerNr);
			sb.append("");
			return sb.toString();
		}
	}
	
	/**
	 * Filled by parseStreamMuxConfig. A default-constructed instance, used when no config could be
	 * loaded, has frameLengthType 0 and no audioSpecificConfig, so handleRTPPacket reads
	 * length-prefixed frames and getCodecConfig uses its defaults.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion=0;
		int audioMuxVersionA=0;				// (if audioMuxVersion == 1)
		int taraBufferFullness=0;			// (if audioMuxVersion == 1)
		boolean allStreamsSameTimeFraming=false;
		int numSubFrames=0;
		int numProgram=0;
		int frameLengthType=0;
		int frameLength=0;					// (if frameLengthType == 1)
		int latmBufferFullness=0;			// (if frameLengthType == 0)
		AudioSpecificConfig audioSpecificConfig=null;		// last parsed ASC
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(com.lanteza.io.FileChunk.getChars(413 / 77, ""));
			sb.append(com.lanteza.io.FileChunk.getChars(15 * 57, "") + audioMuxVersion);
			sb.append(Base64.copyValueOf("", -46 - -34) + audioMuxVersionA);
			sb.append(Base64.copyValueOf("", 37 * 63) + taraBufferFullness);
			sb.append(com.lanteza.io.FileChunk.getChars(371 / 70, "") + allStreamsSameTimeFraming);
			sb.append(Base64.copyValueOf("", 21 * 51) + numSubFrames);
			sb.append(com.lanteza.io.FileChunk.getChars(635 / 148, "") + numProgram);
			sb.append(Base64.copyValueOf("", 46 + 102) + frameLengthType);
			sb.append(Base64.copyValueOf("", 455 / 149) + frameLength);
			sb.append(Base64.copyValueOf("", 61 - -10) + latmBufferFullness);
			sb.append(com.lanteza.io.FileChunk.getChars(29 * 55, "")+(audioSpecificConfig==null?Base64.copyValueOf("", 45 * 25):audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AAC config: 16 puts object type 2 in the top five bits, the 4-bit
		 * frequency index straddles the bytes, and the channel count sits in bits 6..3 of the
		 * second byte. The object type is written as 2 whatever was parsed. Example: index 3,
		 * channels 2 gives byte0 = 16 + 1 = 0x11; byte1 = (byte)(3<<7) = 0x80, plus 2<<3 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte csc[]=new byte[2];
			
			// Without a parsed AudioSpecificConfig the result uses frequency index 5 and channel
			// configuration 2.
			int samplingFrequencyIndex = audioSpecificConfig==null?5:audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = audioSpecificConfig==null?2:audioSpecificConfig.channelConfiguration;
			csc[0] = 16;
			// Only the high three bits of the index go here; since the index is at most 15, this
			// adds at most 7 and cannot disturb the object type bits.
			csc[0] += (samplingFrequencyIndex >> 1);
			csc[1] = 0;
			// The compound assignment casts back to byte, so only the lowest index bit survives,
			// landing in bit 7.
			csc[1] += (samplingFrequencyIndex <<  7);
			csc[1] += (channelConfig <<  3);			
			return csc;
		}
		

	}

	/**
	 * Cleared after the first frame is reached so the codec config is written at most once per
	 * instance, even when the track has none.
	 */
	private boolean codecConfigPending=true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until a packet has been handled; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode=-1;
	private boolean configReady=false;
	private boolean useFallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Tracks the 32-bit RTP timestamp field; set from each packet header and advanced per frame.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 17 + 11));
	}

	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		RTPTrack videoTrack = track;
		if (videoTrack.isAudio())
		{
			String sampleType = videoTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 59 + 64)))
				return true;
		}
		return false;
	}
	
	/**
	 * Logs at most the first 16 bytes, then forwards only packets that pass the SSRC check to the
	 * shared RTCP handler.
	 */
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] RTCPData, int rtcpOffset, int rtcpLength)
	{
		if (debugLog)
		{
			int debugLen = Math.min(rtcpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 53 - -13) + track.getTrackId() + "" + rtcpLength + com.lanteza.io.FileChunk.getChars(45 * 19, "") + com.lanteza.util.DebugUtils.formatBytesShort(RTCPData, rtcpOffset, debugLen) + "");
		}

		if (!checkRTCPSSRC(remoteSocketAddress,track,RTCPData,rtcpOffset, rtcpLength))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress,track,RTCPData,rtcpOffset, rtcpLength);
	}
	
	/**
	 * Reads a 2-bit count n and then n+1 bytes, big-endian. Example: count 1 followed by bytes
	 * 0x01 0x2C gives 256 + 44 = 300.
	 */
	private final int readVariableLength(BitReader br)
	{
		int bytesForValue = br.getInt(2);
		int value = 0;

		for (int i = 0; i <= bytesForValue; i++)
		{
		    value = value << 8;
		    int byteFromBuffer = br.getInt(8);
		    value += byteFromBuffer;
		}
		return value;
	}
	
	/**
	 * Must be called with the reader positioned right after channelConfiguration. A channel
	 * configuration of 0 and a set extensionFlag are only logged, with no further bits consumed.
	 * On an exception the partly filled config is still returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig asc)
	{
		GASpecificConfig gaConfig = new GASpecificConfig();
		
		try{
			
			gaConfig.frameLengthFlag = br.getInt(1);
			gaConfig.dependsOnCoreCoder = br.getInt(1);

			if (gaConfig.dependsOnCoreCoder == 1)
				gaConfig.coreCoderDelay = br.getInt(14);

			gaConfig.extensionFlag = br.getInt(1);

			if (asc.channelConfiguration == 0)
			{
				// TODO: Implement
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 463 / 122));
			}
			
			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
			{
				gaConfig.layerNr = br.getInt(3);
			}

			if (gaConfig.extensionFlag == 1)
			{
				// TODO: Implement
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 331 / 91));
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 598 / 126) + e.toString());
			e.printStackTrace();
		}		
		
		return gaConfig;
	}	
	
	/**
	 * Reads the fields in bitstream order; a failure part-way is logged and the partly filled
	 * config is returned, so callers may see zero fields.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		
		try{
			
			asc.audioObjectType = br.getInt(5);
			// 31 is an escape: the real type is 32 plus six more bits, e.g. 31 then 2 gives 34.
			if (asc.audioObjectType == 31)
				asc.audioObjectType = 32 + br.getInt(6);
			
			asc.samplingFrequencyIndex = br.getInt(4);

			// Index 15 means an explicit 24-bit rate follows; any other index is looked up in the
			// AAC rate table.
			if (asc.samplingFrequencyIndex == 15)
				asc.samplingFrequency = br.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			
			asc.channelConfiguration = br.getInt(4);

			// For type 5 the extension rate comes first, and then the underlying object type is
			// read again, replacing 5.
			if (asc.audioObjectType == 5)	// SBR (AAC+)
			{
				asc.extensionAudioObjectType = asc.audioObjectType;
				asc.sbrPresentFlag = 1;
				asc.extensionSamplingFrequencyIndex = br.getInt(4);
				
				if (asc.extensionSamplingFrequencyIndex == 15)
					asc.extensionSamplingFrequency = br.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
				
				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)
					asc.audioObjectType = 32 + br.getInt(6);
			}
			
			// Only these object types carry a GASpecificConfig; any other type is logged and no
			// more bits are read for it.
			switch (asc.audioObjectType)
			{
			case 1:	// AOT_AAC_MAIN
			case 2: // AOT_AAC_LC
			case 3: // AOT_AAC_SSR
			case 4: // AOT_AAC_LTP
			case 6: // AOT_AAC_SCA
			case 7: // AOT_TWIN_VQ
			case 17: // AOT_ER_AAC_LC
			case 19: // AOT_ER_AAC_LTP
			case 20: // AOT_ER_AAC_SCA
			case 21: // AOT_ER_TWINVQ
			case 22: // AOT_ER_BSAC
			case 23: // AOT_ER_AAC_LD
				
				asc.gaSpecificConfig = parseGASpecificConfig(br,asc);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 31 + 36) + asc.audioObjectType);
				break;
			}

			// For error-resilient types nothing more is read; the case is only logged.
			switch (asc.audioObjectType)
			{
			case 17: // AOT_ER_AAC_LC
			case 19: // AOT_ER_AAC_LTP
			case 20: // AOT_ER_AAC_SCA
			case 21: // AOT_ER_TWINVQ
			case 22: // AOT_ER_BSAC
			case 23: // AOT_ER_AAC_LD
			case 24: // AOT_ER_CELP
			case 25: // AOT_ER_HVXC
			case 26: // AOT_ER_HILN
			case 27: // AOT_ER_PARAM
				
				// TODO: ep dynamic CELP_BOX / HVXC_BOX / PARAMETRIC_BOX
				WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(500 / 98, ""));
				break;
			default:
				break;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(-54 - 31, "") + e.toString());
			e.printStackTrace();
		}		
		
		return asc;
	}
	
	/**
	 * Bits are consumed strictly in order, so each read depends on all earlier ones. If
	 * audioMuxVersionA is 1, nothing after it is read and the remaining fields keep their
	 * defaults. Exceptions are caught here, so a new, possibly partial, object is returned in
	 * every case.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		
		try{
			
			smc.audioMuxVersion = br.getInt(1);
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = br.getInt(1);

			smc.taraBufferFullness = 0;
			if (smc.audioMuxVersionA == 0)
			{
			    if (smc.audioMuxVersion == 1)
		        	smc.taraBufferFullness = readVariableLength(br);

			    smc.allStreamsSameTimeFraming = br.getInt(1) == 1;
			    
			    // TODO: not implemented
			    if (!smc.allStreamsSameTimeFraming)
			    	WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(39 + 93, "") + smc.allStreamsSameTimeFraming);
			    
			    smc.numSubFrames = br.getInt(6);
			    smc.numProgram = br.getInt(4);
			    
				// Both counts are stored minus one, hence the inclusive loops. The breaks at the
				// end of each loop body mean only the first layer of the first program is parsed;
				// larger counts are logged.
				for (int i = 0; i <= smc.numProgram; i++)
				{
				    int numLayer = br.getInt(3);
				    for (int j = 0; j <= numLayer; j++)
				    {
						boolean defineAudioSpecificConfig = false;

						if (i > 0 || j > 0) 
							defineAudioSpecificConfig = br.getInt(1) == 1;

						if (!defineAudioSpecificConfig)
						{
							if (smc.audioMuxVersion == 0)
							{
								smc.audioSpecificConfig = parseAudioSpecificConfig(br);
							}
							else
							{
								// TODO: Implement
								WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 384 / 81));
							}
					    }

						// Type 0 carries an 8-bit buffer fullness, type 1 a 9-bit fixed frame
						// length; other types are logged with no bits read.
						smc.frameLengthType = br.getInt(3);	
						if (smc.frameLengthType == 0)
						{
							smc.latmBufferFullness = br.getInt(8);
						}
						else if (smc.frameLengthType == 1)
						{
							smc.frameLength = br.getInt(9);
						}
						else
						{
							// TODO: Implement
							WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(830 / 229, "") + smc.frameLengthType);
						}
						
					    if (numLayer > 0)
					    {
							WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(1187 / 242, "") + numLayer);
					    	break;
					    }	 
					}
					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(7 * 41, "") + smc.numProgram);
						break;
					}	  
				}
				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 123 + 36) + e.toString());
			e.printStackTrace();
		}		
		
		return smc;
	}
	
	/**
	 * Returns true once the hex string from track info has been decoded and parsed, even
	 * partially, and the derived codec config has been stored on the track. Returns false when the
	 * key is absent or decoding yields null.
	 */
	private final boolean loadConfigFromTrackInfo(RTPTrack videoTrack)
	{
		boolean c=false;
		
		String configHex = videoTrack.getTrackInfo(Base64.copyValueOf("", 82 + 103));
		if (configHex != null)
		{
			byte config[] = com.lanteza.util.BufferUtils.decodeHexString(configHex);
			if (config != null)
			{
				BitReader br = new BitReader(config);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(br);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.getChars(35 * 9, "") + e.toString());
					return c;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(com.lanteza.io.FileChunk.getChars(14 - -41, "") + streamMuxConfig.toString());
					videoTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					c = true;
				}
			}
		}
		return c;
	}
	
	/**
	 * Uses the same two-byte layout as StreamMuxConfig.getCodecConfig, with the caller's index and
	 * channel values instead of parsed ones.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfig)
	{
		byte csc[]=new byte[2];
		csc[0] = 16;
		csc[0] += (samplingFrequencyIndex >> 1);
		csc[1] = 0;
		csc[1] += (samplingFrequencyIndex <<  7);
		csc[1] += (channelConfig <<  3);			
		return csc;
	}
	
	/**
	 * The parameter named rtcpLength is the RTP packet length. Receiver-report accounting sees
	 * every packet, before SSRC filtering drops foreign ones.
	 */
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] RTPData, int rtpOffset, int rtcpLength)
	{
		if (debugLog)
		{
			int debugLen = Math.min(rtcpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 213 / 69) + track.getTrackId() + "" + rtcpLength + Base64.copyValueOf("", 2 - -53) + com.lanteza.util.DebugUtils.formatBytesShort(RTPData, rtpOffset, debugLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(remoteSocketAddress,track,RTPData,rtpOffset, rtcpLength);

		if (!checkRTPSSRC(remoteSocketAddress,track,RTPData,rtpOffset, rtcpLength))
			return;

		rtcpLength = removeRTPPadding(RTPData, rtpOffset, rtcpLength);
		rtpSequence.handleRTPPacket(track, RTPData, rtpOffset, rtcpLength);
		
		// The RTP timestamp occupies header bytes 4 to 7.
		long rtpTimecode = com.lanteza.util.BufferUtils.byteArrayToLong(RTPData, rtpOffset+4, 4);
		timestamp.set(rtpTimecode);
		
		setAudioCodecId(track, 10);
		
		// The config is loaded only on the first packet; if the track info gives nothing, the
		// default StreamMuxConfig is used for the rest of the stream.
		if (!configReady)
		{
			configReady = loadConfigFromTrackInfo(track);
			
			if (!configReady)
			{
				// fall back to a default config
				streamMuxConfig = new StreamMuxConfig();
				configReady = true;
				useFallbackConfig = true;
			}
		}
		try
		{
			
			boolean isLastPacket = (((RTPData[rtpOffset+1] >> 7) & 1) == 1);
			// Payload starts after the fixed 12-byte RTP header, moved on past any header
			// extension.
			int startOffset = 12;
			startOffset = skipRTPExtensions(RTPData, rtpOffset, rtcpLength, startOffset);
			
			if (configReady)
			{
				int timebase = track.getTimescale();
				// Until RTCP time sync is ready, payloads are not written at all; only the
				// missing-RTCP warning check runs, while the timestamp is still tracked.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				
				// check to see if we have an RTCP packet
				if (!timeSyncReady)
				{
					if (!timeSyncReady)		// show warning message if rtcp is missing
						checkRTCPMissingWarning();
				}
				else
				{
					// Payloads with any other frame length type are dropped.
					if (streamMuxConfig.frameLengthType <= 1)		// only frameLengthType 0 and 1 are handled
					{
						int totalLen=rtcpLength-startOffset;
						int offset=0;
						
		 				// Each pass emits one frame; offset and totalLen move past both the length
		 				// prefix and the frame data.
		 				do
						{
							int frameLen = 0;
							if (streamMuxConfig.frameLengthType == 0)
							{
								int val = 0;
								
								// Length bytes are summed until one is below 255. Example: 0xFF
								// 0x2D gives 255 + 45 = 300 and moves offset by 2.
								do
								{
									val = RTPData[rtpOffset + startOffset + offset] & 0xff;
									frameLen += val;
									offset++;
									totalLen--;
									if (val < 255)
										break;
								}						
								while(frameLen<=totalLen && totalLen>0);
							}
							else
							if (streamMuxConfig.frameLengthType == 1)
							{
								frameLen = streamMuxConfig.frameLength;
							}
							
							// A frame longer than the remaining payload is logged and the rest of
							// the packet is dropped.
							if (frameLen > totalLen)
							{
								WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.getChars(25 + 62, "") + frameLen + "" + totalLen);
								break;
							}

							// Maps the RTP timestamp onto the RTCP-synced timeline using the
							// track's timescale.
							long currentTimestamp = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timebase);
							
							// The codec config is written once, stamped with the first frame's
							// timestamp, before that frame.
							if (codecConfigPending)
					        {
						        byte[] codecConfig = track.getCodecConfig();
						        if (codecConfig != null)
						        {
									if (debugLog)
									{
							        	WMSLoggerFactory.getLogger(null).debug(com.lanteza.io.FileChunk.getChars(15 * 25, "") + com.lanteza.util.DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(com.lanteza.io.FileChunk.getChars(61 - 32, "") + aacFrame.toString());
									}
									
									// write the AAC codec config header out
						        	RTPUtils.writeCodecConfig(track,currentTimestamp,codecConfig);
						        }
						        codecConfigPending = false;
					        }							
							
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);							
							rtpPacket.setCodec(10);		// TODO: Set based on the sample type
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							rtpPacket.addFragment(new PacketFragment(RTPData, rtpOffset+startOffset+offset, frameLen));
							if (debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(track,currentTimestamp);
										
							// Each frame advances the timestamp, so frames sharing a packet get
							// successive timecodes. Example: 1024 samples per frame and packet
							// timestamp 90000 give 90000, then 91024; the next packet's header
							// value replaces it.
							long ts = timestamp.get() + (long)track.getSamplesPerFrame();
							timestamp.setAbs(ts);
				
							offset+=frameLen;
							totalLen-=frameLen;
		 				}
						while(totalLen>0);
					}
					
				}
			}
			
			// Records the timestamp after any per-frame advances, for getAdjTimecode.
			lastTimecode = timestamp.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", 365 / 100) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Makes this object the timecode provider for the generic RTCP event handler, then registers
	 * that handler with the shared RTCP handler.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	/**
	 * Returns -1 until a packet has been handled and RTCP time sync covers it; otherwise returns
	 * the last timestamp converted to the synced timeline.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		long adjTimecode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(videoTrack, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, videoTrack.getTimescale());
		return adjTimecode;
	}



}
