/*
 * Turns FLV audio packets whose codec id is 0x0B into RTP payload blocks, and builds the SDP
 * description for that track. handleAMFPacket first lets the RTCP sender run and then drops the
 * one header byte. It cuts the rest into blocks of at most maxPacketSize bytes, pads each block to
 * a multiple of four and queues the blocks with a timestamp in track units before writing the
 * queue. getDescribeInfo sets the timescale and channel fields from the track and the setup
 * packet, and returns them with the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	/**
	 * The most payload bytes per block, not counting the RTP header; a 1441-byte payload becomes
	 * blocks of 1438 and 3 bytes.
	 */
	protected int maxPacketSize = 1438;		// max packet size

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Both stay -1 until getDescribeInfo sets them.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// 96 is the first of the dynamic RTP payload type numbers.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTC)
	{
		int rc = 0;
    	rc += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, baseTC);
		
		try
		{
			// Needs the header byte plus at least one payload byte, so the loop below always has
			// data to cut.
			if (amfPacket.getSize() >= 2)
			{
				int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				if (audioCodecId == 0x0B)
				{
					byte[] data = amfPacket.getData();
			        int payloadPos = 1;
			        int dataSize = amfPacket.getSize()-payloadPos;
			        int trackTimescale = rtpTrack.getTimescale();
			        
			        int read = 0;
			        int limit = 0;
			        int pad = 0;
			        int packetSize = 0;
			        // With 1441 payload bytes, the first pass has limit 1438 and pad 2, giving a
			        // block of RTPHEADERSIZE+1440. The second pass has limit 3 and pad 1, giving
			        // RTPHEADERSIZE+4.
			        do
			        {
				        limit = maxPacketSize;
				        if (limit > dataSize-read)
				        	limit = dataSize-read;

				        pad = 0;
				        if ((limit%4) > 0)
				        {
				        	pad = (4-(limit%4));
				        }
				        
				        packetSize = RTPHEADERSIZE + limit + pad;
	
			        	byte[] payloadData = new byte[packetSize];
			        	// baseTC is in milliseconds and is scaled to track units, so 500 ms at
			        	// 16000 gives 8000, and every block of one packet gets the same timestamp.
			        	// The block holds the same array that is filled below.
			        	PendingBlock pendingBlock = new PendingBlock(payloadData, packetSize, baseTC*trackTimescale/1000);		    		        		
			        	addPendingBlock(pendingBlock);
	
			        	System.arraycopy(data, payloadPos + read, payloadData, RTPHEADERSIZE, limit);		        	
			        	
			        	// The first pad byte is 0x7f and any further pad bytes are 0xff.
			        	for(int i = 0; i < pad; i++)
			        		payloadData[RTPHEADERSIZE+limit+i] = (byte)((i==0)?0x7f:0xff);		        	

			        	read += limit;
			        }
			        while(read < dataSize);
			        
			        rc += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			// On failure rc still carries the count from the RTCP sender.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.copyValueOf("", 35 * 15)+e.toString());
			e.printStackTrace();
		}
		
		return rc;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{		
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioSetupPacket, AMFPacket videoSetupPacket, int startTimecode, int trackTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		channels = 1;
		timescale = trackTimescale;
		
		try
		{
			if (audioSetupPacket != null)
			{
				byte[] data = audioSetupPacket.getData();
		        int payloadPos = 1;	
		        int dataSize = audioSetupPacket.getSize()-payloadPos;
		        
		        // The 16000 default applies only when a setup packet exists; without one, a
		        // non-positive track timescale goes out unchanged.
		        if (timescale <= 0)
		        	timescale = 16000;
		        
		        // If the lowest bit of the header byte is set the track has two channels;
		        // otherwise the count stays 1.
		        if ((data[0] & 0x01) == 0x01)
		        	channels = 2;
			}
			
			sdpStr.append(FileChunk.getChars(-28 - -4, "")+(sdpTypeId)+Base64.copyValueOf("", 47 - -36)+(timescale)+""+(channels)+FileChunk.getChars(24 + 20, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.getChars(884 / 158, "")+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
			
		return rtpDescribeInfo;
	}
}
