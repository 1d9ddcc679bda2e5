/*
 * Regroups MPEG-TS data carried in RTP payloads so that TS packets split across two payloads reach
 * the wrapped de-packetizer as whole 188-byte units. Every method except handleRTPPacket passes
 * straight to the inner de-packetizer, which must be set with setDePacketizer first. Payloads wait
 * in a queue. Once the queue is over its limit, each call delivers one payload: the one whose
 * first TS header after the split bytes has the expected continuity counter, or else the oldest
 * one if it starts on a packet boundary. The split tail of each delivered payload is kept in
 * pendingChunk and completed from the next one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Holders keep the caller's array by reference, not a copy, so its bytes are read only when
	 * the payload leaves the queue.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Expected continuation point for the next payload; null means no chain is being followed, so
	 * the next payload must start aligned.
	 */
	private NextContinuity nextContinuity = null;
	/**
	 * After the first 40, each call adds one payload and removes one, so delivery lags arrival by
	 * 40 payloads and reordering happens only within that window.
	 */
	private int maxQueueSize = 40;

	/**
	 * Start of a TS packet split across payloads, created with 188 bytes; pendingChunkFill is the
	 * number of bytes still missing at its end.
	 */
	private byte[] pendingChunk = null;
	private int		pendingChunkFill = 0;
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{		
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress baddr, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(baddr, track, data, offset, length);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * A payload shorter than 188 bytes is never a start, and any whole multiple of 188 is accepted
	 * as is. Otherwise each whole-packet position must hold the sync byte 0x47 (71); for example,
	 * a 400-byte payload is checked at offsets 0 and 188.
	 */
	public boolean isStart(byte[] data, int offset, int length)
	{
		if (length < 188)
			return false;

		if ((length % 188) == 0)
			return true;

		if (data[offset] != 71)
			return false;

		int packetCt = length / 188;
		if (packetCt == 0)
			return false;

		for (int i = 0; i < packetCt; i++)
		{
			if (data[offset + (i * 188)] != 71)
				return false;
		}

		return true;
	}

	/**
	 * The first offsetSkip bytes finish the previous split packet, so the next TS header starts
	 * there. It must carry the sync byte and, in the low four bits of its fourth byte, the
	 * expected continuity counter.
	 */
	public boolean isNext(byte[] data, int offset, int length, int offsetSkip, int continuity)
	{
		if (length == offsetSkip)
			return true;

		if (length < 188 + offsetSkip)
			return false;

		if (data[offset + offsetSkip] != 71)
			return false;

		int diff = (188 - offsetSkip);
		if (diff > 3)
		{
			if ((data[offset + offsetSkip + 3] & 0x0F) != continuity)
				return false;
		}
		else
		{
			if ((data[(offset - diff) + 3] & 0x0F) != continuity)
				return false;
		}

		return true;
	}

	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nextContinuity)
		{
			if (soffset != nextContinuity.soffset)
				return false;
			if (continuity != nextContinuity.continuity)
				return false;
			return true;
		}
	}
	
	/**
	 * Skipping offsetSkip bytes leaves remainder bytes of a split packet at the end, so the next
	 * payload needs soffset = 188 - remainder bytes to finish it. The counter is read from the
	 * split header if more than three of its bytes are here, else from the last whole packet, and
	 * then incremented modulo 16. Example: 1400 bytes with no skip gives 7 packets, remainder 84,
	 * soffset 104. Returns null for any other length below offsetSkip + 188.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int length, int offsetSkip, int continuity)
	{
		NextContinuity ret = null;
		
		if (length == offsetSkip)
		{
			int soffset = 0;
			int newContinuity = (continuity + 1) % 16;
			ret = new NextContinuity(soffset, newContinuity);
		}
		else if (length >= 188 + offsetSkip)
		{
			int packetCt = (length - offsetSkip) / 188;
			int remainder = (length - offsetSkip) % 188;
			int soffset = 188 - remainder;
			int cc = -1;
			
			if (remainder > 3)			
				cc = (data[offset + offsetSkip + (packetCt-0)*188 + 3] & 0x0F);
			else
				cc = (data[offset + offsetSkip + (packetCt-1)*188 + 3] & 0x0F);
			
			int newContinuity = (cc + 1) % 16;
			ret = new NextContinuity(soffset, newContinuity);
		}

		return ret;
	}

	/**
	 * Flags a payload that ends with the same split packet the chain already came from. Its last
	 * 188 - offsetSkip bytes must start with a sync byte carrying the counter just before the
	 * expected one. A tail of three bytes or fewer has no counter byte, so the check moves back
	 * one whole packet.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int length, int offsetSkip, int continuity)
	{
		
		int diff = (188 - offsetSkip);
		if (length < diff)
			return false;
		
		// the trailing partial TS packet of the previous packet carries the continuity before the expected one
		int reqContinuity = continuity - 1;
		if (reqContinuity < 0)
			reqContinuity = 15;
		
		if (diff > 3)
		{
			if (data[offset + length - diff] != 71)
				return false;
			
			if ((data[offset + length - diff + 3] & 0x0F) != reqContinuity)
				return false;
			else
				return true;
		}
		else
		{
			if (length < diff + 188)
				return false;
			
			if (data[offset + length - 188 - diff] != 71)
				return false;
			
			if ((data[offset + length - 188 - diff + 3] & 0x0F) != reqContinuity)
				return false;
			else
				return true;
		}
	}
	
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	public void handleRTPPacket(SocketAddress baddr, RTPTrack track, byte[] data, int offset, int length)
	{
		packetQueue.add(new PacketHolder(data, offset, length));
		
		if (packetQueue.size() > maxQueueSize)
		{
			PacketHolder packetHolder = null;
			boolean findStart = true;
			
			// Scans in arrival order; a payload that looks repeated ends the scan as no match.
			if (nextContinuity != null)
			{
				int idx = 0;
				Iterator<PacketHolder> it = packetQueue.iterator();
				int matchIndex = -1;
				System.out.println(Base64.copyValueOf("", -60+1));
				while(it.hasNext())
				{
					PacketHolder p = it.next();
					boolean isNext = isNext(p.bytes, p.offset, p.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(FileChunk.getChars(-60, "") + idx + "" + isNext);
					
					if (isNext)
					{
						matchIndex = idx;
						break;
					}
				
					if (isLookingForSame(p.bytes, p.offset, p.len, nextContinuity.soffset, nextContinuity.continuity))
					{
						break;
					}
					
					idx++;
				}
				if (matchIndex >= 0)
				{
					// Removing from the middle lets a later payload overtake earlier ones. The new
					// target is computed from the old soffset before nextContinuity is replaced.
					packetHolder = packetQueue.remove(matchIndex);
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, nextContinuity.soffset, nextContinuity.continuity);					
					findStart = false;
				}
				else
				{
					nextContinuity = null;
				}
			}
				
			if (findStart)
			{
				packetHolder = packetQueue.remove(0);
				if (isStart(packetHolder.bytes, packetHolder.offset, packetHolder.len))
				{
					// An aligned start has nothing to skip; the continuity argument matters only
					// for an empty payload.
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, 0, 0);
				}
				else
				{
					System.out.println(FileChunk.getChars(19 - 33, ""));
					packetHolder = null;
					// The partial packet is cleared so that it is not completed from an unrelated
					// payload.
					pendingChunk = null;
					pendingChunkFill = 0;
				}
			}

			if (packetHolder != null)
			{
				if (pendingChunk != null)
				{
					// The first pendingChunkFill bytes complete the split packet, which is sent
					// before the rest; with 104 missing, they fill positions 84 to 187.
					System.arraycopy(packetHolder.bytes, packetHolder.offset, pendingChunk, pendingChunk.length - pendingChunkFill, pendingChunkFill);
					dePacketizer.handleRTPPacket(baddr, track, pendingChunk, 0, pendingChunk.length);
					packetHolder.offset += pendingChunkFill;
					packetHolder.len -= pendingChunkFill;
					
					pendingChunk = null;
					pendingChunkFill = 0;
				}
				
				if (packetHolder.len > 0)
				{
					// With 1400 bytes left, the last 84 are held back and 104 become
					// pendingChunkFill; with 1316 left, nothing is held.
					int tailRemainder = packetHolder.len % 188;
					if (tailRemainder > 0)
					{
						pendingChunk = new byte[188];
						pendingChunkFill = 188 - tailRemainder;
						System.arraycopy(packetHolder.bytes, packetHolder.offset + packetHolder.len - tailRemainder, pendingChunk, 0, tailRemainder);
						packetHolder.len -= tailRemainder;
					}
					
					if (packetHolder.len > 0)
						dePacketizer.handleRTPPacket(baddr, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
				}
			}			
		}
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
