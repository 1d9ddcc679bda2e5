/*
 * Splits each video tag with codec id 9 into RTP packets, each carrying a two-byte payload header,
 * and builds the SDP description for the track. handleAMFPacket first sends any RTCP that is due.
 * It then queues one PendingBlock per fragment and writes them all with writePendingBlocks before
 * it returns, so nothing carries over between calls and flushPackets has nothing to send.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;	// MTU = 1500, offset = 62
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	/**
	 * 96 lies in the dynamic RTP payload-type range and is used both in the SDP line and as the
	 * payload type of the written packets.
	 */
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack streamTrack, AMFPacket amfPacket, long playbackTime)
	{
		int bytesWritten = 0;

		bytesWritten+= rtcpSender.sendRTCP(os, this, stream, streamTrack, amfPacket, playbackTime);

		try
		{				
			// Tags shorter than two bytes, or with any other codec id, produce only the RTCP
			// bytes.
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(firstByte);
								
				switch(videoCodecId)
				{
					case 9:
					
						byte[] videoData = amfPacket.getData();
						// The payload starts after the first three tag bytes, so a 3000-byte tag
						// gives 2997 bytes of video.
						int videoOffset = 3;
						int videoSize = amfPacket.getSize() - videoOffset;

						int rtpPacketHeaderSize = 2;
						int dataOffset = 0;
						
						int timestampScale = streamTrack.getTimescale();

						byte[] rtpHeaderData = null;
						PendingBlock pendingBlock = null;
						do
						{
							// Each fragment carries up to 1436 bytes, so 2997 bytes become
							// fragments of 1436, 1436 and 125. All of them get the same timestamp;
							// for example, 2000 ms at a 90000 clock gives 180000.
							int rtpPacketSize = maxPacketSize - rtpPacketHeaderSize;							
							if (rtpPacketSize > videoSize - dataOffset)
								rtpPacketSize = videoSize - dataOffset;

							// Only the first payload-header byte is set below; the second byte and
							// the leading RTPHEADERSIZE bytes stay zero in the new array.
							rtpHeaderData = new byte[RTPHEADERSIZE + rtpPacketHeaderSize + rtpPacketSize];

							pendingBlock = new PendingBlock(rtpHeaderData, rtpHeaderData.length, (playbackTime * timestampScale / 1000));
							addPendingBlock(pendingBlock);

							// H.263 header: flag bit set only on the first fragment of the frame
							rtpHeaderData[RTPHEADERSIZE] = (byte)((dataOffset == 0)?(1<<2):0);

							System.arraycopy(videoData, videoOffset + dataOffset, rtpHeaderData, RTPHEADERSIZE + rtpPacketHeaderSize, rtpPacketSize);
							
							dataOffset+= rtpPacketSize;
						}
						while (dataOffset < videoSize);
						
						bytesWritten += writePendingBlocks(os, streamTrack, sdpTypeId);

						break;					
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged, and the bytes counted so far, including RTCP, are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(51 * 9, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return bytesWritten;
	}

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack streamTrack)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int audioRate, int videoRate)
	{
		StringBuffer sdpFlags = new StringBuffer();

		// A non-positive video rate falls back to a 90000 clock, which is also stored in the
		// returned info.
		int timescale = videoRate;
		if(timescale <= 0)
			timescale = 90000;
		
		try
		{
			sdpFlags.append(FileChunk.getChars(457 / 99, "")+sdpTypeId+FileChunk.getChars(27 + 124, "")+timescale+FileChunk.getChars(9 * 15, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.copyValueOf("", 55 - 13)+ex.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpFlags.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
