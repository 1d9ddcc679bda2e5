/*
 * Wraps another AMFPacket and pairs it with a UTC time. Each overridden packet method, from size
 * and data to timecodes and sequence, forwards to the wrapped packet, so changes made through the
 * wrapper land on the object that getPacket returns. Only utcTime belongs to the wrapper itself.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * Fixed by the constructor and never replaced, so a null passed in makes every delegated call
	 * throw NullPointerException.
	 */
	private AMFPacket packet = null;
	/**
	 * Kept apart from the wrapped packet's timecodes, so setTimecode and setAbsTimecode never
	 * change it, and setUtcTime never changes them.
	 */
	private long utcTime = 0;
	
	public DvrAMFPacket(AMFPacket inputPacket,  long inputUtcTime)
	{
		this.packet = inputPacket;
		this.utcTime = inputUtcTime;
	}
	
	/**
	 * Builds a new wrapper around the wrapped packet's own clone and copies utcTime, instead of
	 * copying this wrapper's inherited state.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}
	
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;		
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public int getSize()
	{
		return packet.getSize();
	}
	
	public void setSize(int size)
	{
		packet.setSize(size);		
	}
	
	public void truncatePacket(int size)
	{
		packet.truncatePacket(size);
	}
	
	public int getMissing()
	{
		return packet.getMissing();
	}
	
	public void setDataBuffer(ByteBuffer buffer)
	{
		packet.setDataBuffer(buffer);		
	}
	
	public void setDataBuffer(byte[] buffer)
	{
		packet.setDataBuffer(buffer);		
	}
	
	public int addData(byte[] buffer, int offset, int length)
	{
		return packet.addData(buffer, offset, length);
	}
	
	public int getType()
	{
		return packet.getType();
	}
	
	public void setType(int type)
	{
		packet.setType(type);		
	}
	
	public int getSrc()
	{
		return packet.getSrc();
	}
	
	public void setSrc(int dst)
	{
		packet.setSrc(dst);		
	}
	
	public long getTimecode()
	{
		return packet.getTimecode();
	}
	
	public void setTimecodes(long timecode, long abstimecode)
	{
		packet.setTimecodes(timecode, abstimecode);		
	}
	
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);		
	}
	
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}
	
	public void setAbsTimecode(long abstimecode)
	{
		packet.setAbsTimecode(abstimecode);		
	}
	
	public long getSeq()
	{
		return packet.getSeq();
	}
	
	public void setSeq(long seq)
	{
		packet.setSeq(seq);		
	}
	
	public boolean isAudio()
	{
		return packet.isAudio();
	}
	
	public boolean isVideo()
	{
		return packet.isVideo();
	}
	
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}
	
	public byte[] getData()
	{
		return packet.getData();
	}
	
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}
	
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}
	
	public int addDataEx(byte[] buffer, int offset, int length, int maxPacketSize)
	{
		return packet.addDataEx(buffer, offset, length, maxPacketSize);
	}
	
	/**
	 * Feeds the wrapped packet's size, type, src, seq, absolute timecode and timecode, then
	 * utcTime, to the format string in that order.
	 */
	public String toString()
	{
		return String.format(FileChunk.getChars(690 / 187, ""), 
				packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}

}
