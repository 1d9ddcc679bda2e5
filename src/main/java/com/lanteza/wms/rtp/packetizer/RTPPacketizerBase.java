/*
 * Holds the state and helpers that RTP packetizers share. Subclasses build packet buffers that
 * leave the first RTPHEADERSIZE bytes free, queue them with addPendingBlock, and then call
 * writePendingBlocks, which fills each header and sends the packet through the track. The sequence
 * counter and the atomic packet and byte totals carry over from call to call and are what the RTCP
 * sender made in init reports on. init must therefore run before any subclass uses rtcpSender. The
 * subclass constructors set sdpTypeId, and the subclasses pass it back in as the payload type.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * One outgoing RTP packet. data holds the whole packet with the leading header bytes left for
	 * fillHeader, length is the number of bytes sent, and timecode goes into the header's
	 * timestamp field.
	 */
	protected class PendingBlock 
	{
		byte data[] = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte data[], int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;	
	
	/**
	 * Blocks queued since the last writePendingBlocks; they are sent in list order and then
	 * cleared.
	 */
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Last sequence number used. writePendingBlocks increments it before each packet, so after
	 * resetSequence the first packet carries 1.
	 */
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = FileChunk.getChars(245 / 45, "");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
    	rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock b)
	{
		pendingBlocks.add(b);
	}
	
	protected void fillHeader(byte data[], boolean marker, long sequence, long timecode, long ssrc, int packetTypeId)
	{
		// 0x80 sets RTP version 2 with no padding, no extension and zero CSRC entries.
		data[0] = (byte) (0x80);
	    //marker bit is one bit only
	    data[1] = (byte) ((marker?0x80:0x00) + packetTypeId);
		BufferUtils.longToByteArray(sequence, data, 2, 2);
		BufferUtils.longToByteArray(timecode, data, 4, 4);
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}
	
	public long getPacketCount()
	{
		return this.packetCount.get();
	}
	
	public long getByteCount()
	{
		return this.byteCount.get();
	}	

	public long getRTCPOctetCount()
	{
		// byteCount includes each 12-byte header, so the headers are subtracted to get payload
		// octets: 10 packets totalling 5000 bytes give 5000 - 120 = 4880.
		return this.byteCount.get() - packetCount.get() * RTPHEADERSIZE;
	}	
	
	protected int writePendingBlocks(OutputStream out, RTPTrack track, int packetTypeId)
	{
		int sentSize = 0;
		int nblocks = pendingBlocks.size();
		long ssrc = track.getSSRC();
		if (nblocks > 0)
		{
			boolean marker = false;
			for(int maxIdx = 0;maxIdx < nblocks;maxIdx++)
			{
				PendingBlock pb = pendingBlocks.get(maxIdx);
				sequence++;
				// Only the last block of the batch gets the marker bit, so a frame split over
				// several packets is marked on its final piece.
				marker = (maxIdx == (nblocks-1));
				fillHeader(pb.data, marker, sequence, pb.timecode, ssrc, packetTypeId);				
				track.sendRTPMessage(out,pb.data, 0, pb.length);
				sentSize += pb.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pb.length);
			}
			// Clearing after sending means each block goes out once; a later call with an empty
			// list sends nothing and returns 0.
			pendingBlocks.clear();
		}
		return sentSize;
	}
	
	public boolean isRTPWrapped()
	{
		return this.isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}
	
	public int getNextSequence()
	{
		// Gives the 16-bit value the next packet will carry without advancing the counter;
		// sequence 65535 gives 0.
		return (int) ((sequence + 1L) & 0xffff);
	}

	public void extractStreamInfo(RTPTrack track, AMFPacket audioCodecConfigPacket, AMFPacket videoCodecConfigPacket)
	{
	}	
	
	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}	
}
