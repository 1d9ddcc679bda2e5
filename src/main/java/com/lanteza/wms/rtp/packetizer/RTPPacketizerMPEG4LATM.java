/*
 * Sends each AAC frame as its own RTP packet, prefixed by a length field made of 255-valued bytes
 * plus a remainder byte. handleAMFPacket learns the sample rate from the stream's codec config and
 * converts dts to sample units with the same one-frame snapping as the AAC packetizer. It then
 * builds the packet and sends it at once, so flushPackets has nothing to do. getDescribeInfo
 * builds the description text. It takes parameters from the stream's audio track when that track
 * reports a matching codec; otherwise it writes a 6-byte configuration from the codec config or
 * from defaults.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame. handleAMFPacket uses it to predict the next timecode, and getDescribeInfo
	 * doubles it when the track rate is higher.
	 */
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
	/**
	 * Previous frame's timecode in sample units, used for snapping.
	 */
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long dts)
	{
		int sentSize = 0;
		
		// RTCP is sent before the media and counted in the result even when the frame is dropped;
		// rtcpSender must already exist from init.
		sentSize+=rtcpSender.sendRTCP(out, this, stream, track, packet, dts);
        
	    try
	    {
	    	if (packet.getSize() >= 4)
	    	{
	    		//AAC codec config packets are not sent as media
	    		int flvHeader = packet.getFirstByte();
	    		int codecConfig = packet.getSecondByte();
	    		int codecId = FLVUtils.getAudioCodec(flvHeader);
	    		// Packets with codec id 10 go on only when their second byte is 1; packets with
	    		// any other codec id always go on.
	    		if (codecId != 10 || codecConfig == 1)
	    		{
		    		//get the timescale from the codec config packet if it is not known yet
		    		if (timescale < 0)
		    		{
		    			// get AAC frame information from the codec config packet
		    			AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(dts);
		    			// The config is looked up only while timescale is negative, so a positive
		    			// value, including one set by getDescribeInfo, skips this step.
		    			if (aacConfigPacket!=null && aacConfigPacket.getSize() >= 4)
		    			{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigPacket.getData(), 2);
							if (aacFrame!=null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();															
							}	    			
		    			}
		    		}
		    		
		    		// Without a sample rate the frame is dropped and only RTCP bytes are returned.
		    		if (timescale > 0)
		    		{
		    			// For example, dts 2000 ms at 48000 Hz gives 96000.
		    			long dtsNew = Math.round(dts * timescale / 1000.0);
	
			    		//we treat dts using the right scale, we work on timescale basis
			    		if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
			    		{
			    			lastAACSampleRate = timescale;
			    			lastAACTimecode = Math.round(dts * lastAACSampleRate / 1000.0);
			    		}
			    		else
			    		{
	        				// With a base of 96000 and 1024 samples the next value is 97024, which
	        				// rounds to 2021 ms. A dts of 2020 to 2022 takes 97024 exactly,
	        				// keeping frames 1024 samples apart.
	        				long nextTimecode = (lastAACTimecode+sampleCount);
	        				int nextTimecodeFromDts = (int) Math.abs(Math.round(nextTimecode * 1000.0 / lastAACSampleRate) - dts);
	        				
	        				//if we are really close to the proper next timecode, see if it is 1ms in min/max
	        				if (nextTimecodeFromDts  <= 1)
	        				{
	        					dtsNew = nextTimecode;
	        					lastAACTimecode = dtsNew;
	        				}
		    				else
		    				{
		    					lastAACTimecode = Math.round(dts * lastAACSampleRate / 1000.0);
		    				}	    				
			    		}
	
			    		int offset = 2;
			    		int len1 = packet.getSize() - offset;
			    		byte buffer[] = packet.getData();
			    		
			    		// calculate the padding fields for length
			    		byte paddingLength[] = new byte[len1 / 255 + 1];
			    		// The array is sized for the worst case of one byte per full 255 plus one,
			    		// and a length of exactly 255 uses both of its 2 slots. Example: 600 bytes
			    		// emit FF, FF and then 90, three bytes that sum to 600.
			    		int tmpLen = len1;
			    		int paddingLengthLength = 0;
			    		while (tmpLen > 255)
			    		{
			    			paddingLength[paddingLengthLength] = (byte)0xFF;
			    			paddingLengthLength++;
			    			tmpLen -= 255;
			    		}
			    		
			    		// A remainder of exactly 255 is written as FF followed by 00, so the field
			    		// never ends on FF: 510 bytes give FF FF 00.
			    		if (tmpLen == 255)
			    		{
			    			paddingLength[paddingLengthLength] = (byte)0xFF;
			    			paddingLengthLength++;
			    			paddingLength[paddingLengthLength] = (byte)0x00;
			    			paddingLengthLength++;
			    		}
			    		else
			    		{
			    			paddingLength[paddingLengthLength] = (byte)tmpLen;
			    			paddingLengthLength++;
			    		}
			    		
			    		//size of the block when sent over the network
			    		int packetSize = RTPHEADERSIZE + paddingLengthLength + len1;
	        			// The payload is the length field followed by the frame, one frame per
	        			// packet.
	        			byte data[] = new byte[packetSize];
	        			addPendingBlock(new PendingBlock(data, packetSize, dtsNew));
			    		
	        			System.arraycopy(paddingLength, 0, data, RTPHEADERSIZE, paddingLengthLength);
	        			System.arraycopy(buffer, offset, data, RTPHEADERSIZE + paddingLengthLength, len1);
		        		// The frame is sent at once as a single block, so it always carries the
		        		// marker bit.
		        		sentSize+=writePendingBlocks(out, track, sdpTypeId);				    		
		    		}
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 105 + 61) + e.toString());
	    	e.printStackTrace();
	    }

		return sentSize;
	}
	
	/**
	 * Returns 0 because handleAMFPacket never leaves blocks queued.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket, int longVersion, int scale)
	{
		StringBuffer buffer = new StringBuffer();
		
		// Overwrites the fields handleAMFPacket uses. A positive scale wins over the config's
		// rate, unless a track rate replaces both further down.
		channels = 0;
		timescale = scale;
        try
        {
        	long dts = 0;
        	if (videoCodecConfigPacket!=null)
        		dts = videoCodecConfigPacket.getAbsTimecode();

        	// These defaults apply when no matching audio track is found. sizeLength 15,
        	// indexLength 2 and profileLevel 0 are still written out, while auxDataSize -1 is left
        	// out.
        	int profileLevel = 0;
        	String config = null;
        	int auxDataSize = -1;
        	int sizeLength = 15;
        	int indexLength = 2;
        	int trackChannels = -1;
        	int trackTimescale = -1;
        	
        	if (stream != null)
        	{
	        	RTPStream rtpStream = stream.getRTPStream();
	        	if (rtpStream != null)
	        	{
	        		RTPTrack audioTrack = rtpStream.getAudioTrack();
	        		if (audioTrack != null)
	        		{
	        			String trackCodec = audioTrack.getTrackInfo(FileChunk.getChars(51 * 31, ""));
	        			// Track values are read only when the track's codec name matches, ignoring
	        			// case.
	        			if (trackCodec != null && trackCodec.equalsIgnoreCase(Base64.copyValueOf("", 67 + 3)))
	        			{
	        				String trackLevel = audioTrack.getTrackInfo(FileChunk.getChars(57 - -43, ""));
	        				// For each track value, a missing entry becomes -1 and drops that
	        				// parameter from the output, while a value that fails to parse keeps
	        				// the default.
	        				if (trackLevel != null)
	        				{
	        					try {profileLevel = Integer.parseInt(trackLevel);} catch (Exception e) {}
	        				}
	        				else
	        					profileLevel = -1;
	        				
	        				String trackConfig = audioTrack.getTrackInfo(FileChunk.getChars(-2 - 7, ""));
	        				if (trackConfig != null)
	        				{
	        					config = trackConfig;
	        				}
	
	        				String trackAuxDataSize = audioTrack.getTrackInfo(Base64.copyValueOf("", 43 * 43));
	        				if (trackAuxDataSize != null)
	        				{
	        					try {auxDataSize = Integer.parseInt(trackAuxDataSize);} catch (Exception e) {}
	        				}
	        				else
	        					auxDataSize = -1;

	        				String trackSizeLength = audioTrack.getTrackInfo(FileChunk.getChars(1055 / 153, ""));
	        				if (trackSizeLength != null)
	        				{
	        					try {sizeLength = Integer.parseInt(trackSizeLength);} catch (Exception e) {}
	        				}
	        				else
	        					sizeLength = -1;
	        				
	        				String trackIndexLength = audioTrack.getTrackInfo(FileChunk.getChars(-40 - -1, ""));
	        				if (trackIndexLength != null)
	        				{
	        					try {indexLength = Integer.parseInt(trackIndexLength);} catch (Exception e) {}
	        				}
	        				else
	        					indexLength = -1;
	        				
	        				trackTimescale = audioTrack.getTimescale();
	        				trackChannels = audioTrack.getChannelCount();
	        			}
	        		}
	        	}
        	}

        	int objectType = 2;
        	int samplingFrequencyIndex = 4;
        	int channelConfigIndex = 2;
        	int frameLengthFlag = 0;
        	int coreCoderDelayFlag = 0;
        	int extensionFlag = 0;
        	int bufferFullness = 255;
        	int bufferBlock = 0;
    		
    		// A one-byte placeholder is used when no config packet is usable; then objectType,
    		// samplingFrequencyIndex and channelConfigIndex keep their defaults.
    		byte[] codecConfigBytes = new byte[1];
    		if (audioCodecConfigPacket!=null && audioCodecConfigPacket.getSize() >= 4)
    		{
    			codecConfigBytes = new byte[audioCodecConfigPacket.getSize() - 2];
    			System.arraycopy(audioCodecConfigPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);

    			// determine if we can use this AAC config
    			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
    			if (frame!=null)
    			{
    				// A decoded config supplies the object type, rate index and channel index
    				// written into the generated configuration.
    				if (timescale <= 0)
    					timescale = frame.getSampleRate();
    				
    				channels = frame.getChannels();
    				
    				// use the values from the frame to build the SDP
    				objectType = frame.getProfileObjectType();    				
    				samplingFrequencyIndex = frame.getRateIndex();
    				channelConfigIndex = frame.getChannelIndex();
    			}

    		}
    		
    		// Generated only when the track gave no config. The fields total 15 + 13 + 6 + 8 + 6 =
    		// 48 bits, exactly the 6 bytes allocated.
    		if (config == null)
    		{
	    		byte latmHeader[] = new byte[6];
	    		
	    		BitWriter bw = new BitWriter(latmHeader);
	    		bw.putInt(1, 0);  // useSameStreamMux=0
	    		bw.putInt(1, 1);  // allStreamsSameTimeFraming=1
	    		bw.putInt(6, 0);  // numSubFrames=0
	    		bw.putInt(4, 0);  // numProgram=0
	    		bw.putInt(3, 0);  // numLayer=0
	    		
	    		bw.putInt(5, objectType);
	    		bw.putInt(4, samplingFrequencyIndex);
	    		bw.putInt(4, channelConfigIndex);
	    		
	    		bw.putInt(3, frameLengthFlag);
	    		bw.putInt(1, coreCoderDelayFlag);
	    		bw.putInt(1, extensionFlag);
	    		bw.putInt(1, 0);
	    		
	    		bw.putInt(8, bufferFullness);
	    		
	    		bw.putInt(6, bufferBlock);
	    		
	    		// Turned into hex here and upper-cased when written out.
	    		config = BufferUtils.encodeHexString(latmHeader);
    		}
    		
    		//the track's sample rate wins; a higher one doubles the samples per frame
    		if (trackTimescale > 0)
    		{
    			// Example: a config rate of 24000 and a track rate of 48000 double sampleCount
    			// from 1024 to 2048, and the doubled count stays in effect for later
    			// handleAMFPacket calls.
    			if (trackTimescale > timescale)
    				sampleCount = sampleCount << 1;
    			
    			timescale = trackTimescale;
    			channels = trackChannels;
    		}
    		
    		// The first line is built from sdpTypeId, timescale and channels after any track
    		// override.
    		String sdpStr = Base64.copyValueOf("", 25 * 11) + sdpTypeId + Base64.copyValueOf("", 207 / 31)+timescale+""+channels+Base64.copyValueOf("", -3 - -54);
    		buffer.append(sdpStr);
    		
    		// Each parameter is appended only when non-negative, so a -1 from a missing track
    		// value leaves it out; config is added whenever it is present.
    		sdpStr = "";
	    	if (sizeLength >= 0)
	    		sdpStr+= FileChunk.getChars(-57 - 2, "")+sizeLength;
	    	
	    	if (indexLength >= 0)
	    		sdpStr+= Base64.copyValueOf("", -49 - -27)+indexLength;
	    		    		    	    	
	    	if (profileLevel >= 0)
	    		sdpStr+= FileChunk.getChars(37 - -6, "")+profileLevel;

	    	if (config != null)
	    		sdpStr+= FileChunk.getChars(15 * 19, "")+config.toUpperCase();
	    	
	    	if (auxDataSize >= 0)
	    		sdpStr+= FileChunk.getChars(41 * 43, "")+auxDataSize;

	    	// Drops the first character of the joined parameters; with no parameters the string
	    	// stays empty.
	    	if (sdpStr.length() > 0)
	    		sdpStr = sdpStr.substring(1);
	    	
    		// The second line joins sdpTypeId and the parameter list with a space.
    		sdpStr = Base64.copyValueOf("", 959 / 248) + sdpTypeId + " " + sdpStr + FileChunk.getChars(575 / 118, "");
    		buffer.append(sdpStr);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 35 - -58) + e.toString());        	
        }
        
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(buffer.toString());
		info.setTimescale(timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}
}
