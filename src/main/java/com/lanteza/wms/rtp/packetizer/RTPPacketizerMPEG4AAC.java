/*
 * Packs AAC audio frames into RTP payloads, each starting with a 16-bit AU-headers length and one
 * 16-bit AU header per frame. handleAMFPacket converts each packet's millisecond dts to
 * sample-rate units. It then either splits an oversized frame across several packets or adds the
 * frame to a pending group. buildAggregatePacket turns the group into one queued block, and the
 * base class's writePendingBlocks sends it. flushPackets sends a partly filled group, and
 * getDescribeInfo overwrites timescale and channels, which handleAMFPacket then reuses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound in bytes for one packet's payload, RTP header not included.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames held in one group before it is sent; may be replaced once from the stream's
	 * properties.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * pendingCount, pendingSize and pendingTimecode describe pendingFragments: the frame count,
	 * the summed byte length, and the converted timecode of the first frame (-1 when empty). All
	 * four must be reset together.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next timecode; replaced when a codec config is
	 * decoded.
	 */
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	/**
	 * Timecode of the previous frame in sample-rate units, the base for the snapping check.
	 */
	protected long lastAACTimecode = -1;
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long dts)
	{
		int sentSize = 0;
		
	    //check for init to retrieve proper properties
		if (!inited)
		{
	    	// Runs only on the first call; a stream without properties keeps the default group
	    	// size of 4.
	    	if (stream!=null)
	    	{
	    		WMSProperties props = stream.getProperties();
	    		if (props!=null)	
	    			maxAudioGroupSize = props.getPropertyInt(Base64.copyValueOf("", 282 / 91), maxAudioGroupSize);
	    	}
	    	inited = true;
		}
		
		// RTCP goes out before the media, so its bytes count in the result even when the packet is
		// dropped. rtcpSender comes from init, which must be called first.
		sentSize+=rtcpSender.sendRTCP(out, this, stream, track, packet, dts);
        
	    try
	    {
	    	if (packet.getSize() >= 4)
	    	{
	    		//codec config packets are not sent as media
	    		int flvHeader = packet.getFirstByte();
	    		int codecId = FLVUtils.getAudioCodec(flvHeader);
	    		int codecConfig = packet.getSecondByte();
	    		if (FLVUtils.isAudioCodecConfig(packet))
	    			return sentSize;	    	
			    	    		
	    		//get the timescale from the codec config packet if it is not known yet
	    		if (timescale < 0)
	    		{
	    			// get AAC frame information from the codec config packet
	    			AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(dts);
	    			// The sample rate is learned once. Later calls skip this while timescale stays
	    			// positive, including after getDescribeInfo has set it.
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
	    		
	    		// Until a sample rate is known, packets are dropped and only RTCP bytes are
	    		// returned.
	    		if (timescale > 0)
	    		{
	    			// Converts milliseconds to sample units; for example, dts 1000 at 44100 Hz
	    			// gives 44100.
	    			long dtsNew = Math.round(dts * timescale / 1000.0);

		    		//we treat dts using the right scale, we work on timescale basis
		    		if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
		    		{
		    			// A first frame or a rate change resets the base from dts without
		    			// snapping.
		    			lastAACSampleRate = timescale;
		    			lastAACTimecode = Math.round(dts * lastAACSampleRate / 1000.0);
		    		}
		    		else
		    		{
        				// Snapping keeps timestamps exactly one frame apart despite millisecond
        				// rounding. With a base of 44100 and 1024 samples the next value is 45124,
        				// which rounds to 1023 ms. A dts of 1022 to 1024 therefore takes 45124,
        				// while any other dts restarts from its own rounded value.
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

		    		// The frame starts after the two bytes read by getFirstByte and getSecondByte,
		    		// so len1 is the frame's length.
		    		int offset = 2;
		    		int len1 = packet.getSize() - offset;
		    		// The AU header stores the byte length shifted left by 3, so the 2-byte field
		    		// holds lengths up to 8191.
		    		int totalSize = len1 << 3;
		    		byte buffer[] = packet.getData();
		    		// Payload size for this frame alone: the 2-byte headers length, one 2-byte AU
		    		// header, and the frame.
		    		int rtpPacketSize = 2 + 2 + len1;
		    		// Frames above maxPacketSize - 4 bytes (1356 by default) are split. Any
		    		// pending group is sent first so frames leave in arrival order; with nothing
		    		// pending, that step sends nothing.
		    		if (rtpPacketSize > maxPacketSize)
		    		{
		    			//first build the current pending aggregated frames if any
		    			buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
		        		//flush them directly
		        		sentSize+=writePendingBlocks(out, track, sdpTypeId);
		        		pendingCount = 0;
		        		pendingSize = 0;
		        		pendingTimecode = -1;
		        		
		        		int chunk_packet_size = (maxPacketSize - 2 - 2);
		        		// Example: 1356 bytes fit per piece, so a 3000-byte frame needs 3 pieces,
		        		// and chunk_size evens them out at 1000 bytes each.
		        		int blockCount = (len1 / chunk_packet_size) + ((len1 % chunk_packet_size)>0?1:0);
		        		int chunk_size = (len1/blockCount) + ((len1 % blockCount)>0?1:0);
		        		int blockSize = 0;
		        		int idx = 0;
		        		do
		        		{
		        			blockSize = chunk_size;
		        			// Ceiling division can leave the last piece shorter: 2713 bytes over 3
		        			// pieces give 905, 905 and 903.
		        			if (idx + blockSize > len1)
		        				blockSize = len1 - idx;
		        			
		        			//size of the block when sent over the network
		        			int packetSize = RTPHEADERSIZE + 2 + 2 + blockSize;
		        			
		        			byte data[] = new byte[packetSize];
		        			// Every piece shares one timestamp, computed from dts with integer
		        			// division.
		        			addPendingBlock(new PendingBlock(data, packetSize, (dts * timescale / 1000)));
		        			
		        			// Each piece repeats a 16-bit headers length and an AU header holding
		        			// the whole frame's size, not the piece's size.
		        			BufferUtils.intToByteArray(16, data, RTPHEADERSIZE + 0, 2);
		        			BufferUtils.intToByteArray(totalSize, data, RTPHEADERSIZE + 2, 2);
		        			System.arraycopy(buffer, offset + idx, data, RTPHEADERSIZE + 4, blockSize);
		        			
		        			idx+= blockSize;
		        			blockCount--;
		        		}
		        		while (idx < len1);
		    			
		        		// writePendingBlocks marks only the last piece, signalling the end of the
		        		// frame.
		        		sentSize+=writePendingBlocks(out, track, sdpTypeId);
		    		}
		    		else
		    		{
		    			// Predicted group size without the RTP header. With 2 frames totalling 600
		    			// bytes pending, a 400-byte frame gives 2 + 6 + 1000 = 1008, which fits in
		    			// 1360.
		    			int potentialAggregateSize = 2 + (2 * (pendingCount + 1)) + (pendingSize + len1);
		    			// The group is closed before the new frame is added when it already holds
		    			// maxAudioGroupSize frames or the new frame would overflow it. The new
		    			// frame then starts a fresh group.
		    			if (pendingCount >= maxAudioGroupSize || potentialAggregateSize > maxPacketSize)
		    			{
			    			buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
			    			
			    			//now flush them on socket
			    			sentSize+=writePendingBlocks(out, track, sdpTypeId);
			    			
			        		pendingCount = 0;
			        		pendingSize = 0;
			        		pendingTimecode = -1;
		    			}
			        	// The fragment records the packet's buffer, offset and length; its bytes
			        	// are copied out only in buildAggregatePacket.
			        	pendingFragments.add(new PacketFragment(buffer, offset, len1));
			        	pendingCount++;
			        	pendingSize += len1;
			        	// The group's timestamp is that of its first frame.
			        	if (pendingTimecode < 0)
			        		pendingTimecode = dtsNew;
		    		}	    	        		    		
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 1029 / 206) + e.toString());
	    	e.printStackTrace();
	    }

		return sentSize;
	}
	
	
	/**
	 * Turns every frame in pendingFragments into one queued block and empties the list. count and
	 * totalLen must equal the list's size and summed lengths, because the buffer is sized from
	 * them while the loops walk the list. Example: frames of 200, 300 and 400 bytes give 12 + 2 +
	 * 6 + 900 = 920 bytes, with a headers length of 48 bits.
	 */
	private final void buildAggregatePacket(OutputStream out, int count, int totalLen, long dts)
	{
		int np = pendingFragments.size();
		if (np > 0)
		{
    		int headerSize = RTPHEADERSIZE + 2 + 2 * count;
    		
    		//room for the AU headers and the frames
    		int packetSize = headerSize + totalLen;
    		byte pack[] = new byte[packetSize];
    		addPendingBlock(new PendingBlock(pack, packetSize, dts));
    		
    		//length of the AU headers section in bits
    		int section1 = (2*count) << 3;
    		int offset = 0;
    		
    		BufferUtils.intToByteArray(section1, pack, RTPHEADERSIZE + offset, 2);
    		offset+=2;
    		
    		//copy the bit size held inside each sourcearray element of 'pending' 
    		for(int maxIdx = 0;maxIdx < np;maxIdx++)
    		{
    			// Each AU header is the frame length shifted left by 3; for example, 300 bytes
    			// becomes 2400.
    			BufferUtils.intToByteArray(pendingFragments.get(maxIdx).getLen() << 3, pack, RTPHEADERSIZE + offset, 2);
    			offset+=2;
    		}
    		
    		//copy the frames after the AU headers
    		for(int maxIdx = 0;maxIdx < np;maxIdx++)
    		{
    			PacketFragment pf = pendingFragments.get(maxIdx);
    			System.arraycopy(pf.getBuffer(), pf.getOffset(), pack, RTPHEADERSIZE + offset, pf.getLen());
    			offset+=pf.getLen();
    		}
    		
    		pendingFragments.clear();
		}
	}

	/**
	 * Sends a partly filled group that handleAMFPacket is still holding; without this call the
	 * last frames stay queued. Returns 0 when nothing is pending.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		int sentSize = 0;
		if (pendingCount > 0)
		{
			buildAggregatePacket(out, pendingCount, pendingSize, pendingTimecode);
    		sentSize+=writePendingBlocks(out, track, sdpTypeId);
    		pendingCount = 0;
    		pendingSize = 0;
    		pendingTimecode = -1;
		}
		
		return sentSize;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket, int longVersion, int scale)
	{
		StringBuffer buffer = new StringBuffer();
		
		// These are fields, so the values set here stay in effect for later handleAMFPacket calls.
		// A positive scale takes priority over the config's sample rate.
		channels = 0;
		timescale = scale;
        try
        {
        	long dts = 0;
        	if (videoCodecConfigPacket!=null)
        		dts = videoCodecConfigPacket.getAbsTimecode();
        	
        	// A one-byte array is the default when no config packet of at least 4 bytes is given,
        	// so the hex field is still filled.
        	byte[] codecConfigBytes = new byte[1];
        	
    		if (audioCodecConfigPacket!=null && audioCodecConfigPacket.getSize() >= 4)
    		{
    			// The config bytes start after the same two leading bytes that handleAMFPacket
    			// skips.
    			codecConfigBytes = new byte[audioCodecConfigPacket.getSize() - 2];
    			System.arraycopy(audioCodecConfigPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);

    			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
    			if (frame!=null)
    			{
    				if (timescale <= 0)
    					timescale = frame.getSampleRate();
    				channels = frame.getChannels();
    			}
    		}
    		// The first line is built from sdpTypeId, timescale and channels; channels is 0 when
    		// no config could be decoded.
    		String sdpStr = Base64.copyValueOf("", 10 - 31) + sdpTypeId + FileChunk.getChars(15 + 95, "")+timescale+""+channels+Base64.copyValueOf("", -43 - -55);
    		buffer.append(sdpStr);
    		// The raw config bytes, not the decoded frame, go into the second line as hex.
    		String encodedHex = BufferUtils.encodeHexString(codecConfigBytes);
    		sdpStr = FileChunk.getChars(1499 / 227, "") + sdpTypeId + FileChunk.getChars(23 * 55, "")+encodedHex+FileChunk.getChars(1 - -5, "");
    		buffer.append(sdpStr);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(31 * 3, "") + e.toString());        	
        }
        
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(buffer.toString());
		info.setTimescale(timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}


	public int getMaxAudioGroupSize() {
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize) {
		this.maxAudioGroupSize = maxAudioGroupSize;
	}	
}
