/*
 * Models one packet of a hint track as RTP header fields plus a list of data entries that supply
 * the payload. getPacketSize and getPacketOffset summarise the data entries, and fillPacket writes
 * a 12-byte RTP header followed by each entry's payload into a buffer supplied by the caller. The
 * dataEntries array grows through setDataCount and is reused, so only its first dataCount slots
 * are meaningful.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Mode codes stored in each data entry's dataSource byte.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;		// 4 bytes
	/**
	 * Taken from a matching TLV during parsing, otherwise 0.
	 */
	public int timecodeOffset = 0;
	/**
	 * Copied unchanged as the first two bytes of the RTP header.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		super();
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Grows only when dataCount exceeds capacity, keeping existing objects and filling new slots
	 * with fresh entries.
	 */
	private final void resizeDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry destArray[] = new QTHintDataEntry[dataCount];
			for (int i = 0; i < destArray.length; i++)
			{
				if (i < dataEntries.length)
					destArray[i] = dataEntries[i];
				else
	               destArray[i] = new QTHintDataEntry();
			}
	
			dataEntries = destArray;
		}
	}
	
	/**
	 * Must run before dataEntries is indexed up to value.
	 */
	public void setDataCount(int value)
	{
		dataCount = value;
		resizeDataEntries();
	}

	/**
	 * For example, a 4-byte immediate entry plus a 1000-byte sample entry gives 12+4+1000=1016.
	 */
	public int getPacketSize()
	{
		// 12 byte RTP header
		int packetSize = 12;
		for(int i=0;i<dataCount;i++)
		{
			packetSize += dataEntries[i].getPacketSize();
		}
		return packetSize;
	}
	
	/**
	 * Returns the first positive entry offset; an entry whose offset is 0 cannot be told apart
	 * from one with no offset and is skipped.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for(int i=0;i<dataCount;i++)
		{
			int dataEntryOffset = dataEntries[i].getPacketOffset();
			if(dataEntryOffset > 0)
			{
				packetOffset = dataEntryOffset;
				break;
			}
		}
		return packetOffset;
	}
	
	/**
	 * packetData must have room for startOffset plus getPacketSize() bytes.
	 */
	public void fillPacket(byte[] packetData, byte[] mdatData, int startOffset, long timecode, int ssrc, RandomAccessFile mdatReader, QTMediaCursor trackCursor)
	{
		int curOffset = startOffset;
		
		// first two RTP header bytes
		System.arraycopy(headerInfo, 0, packetData, curOffset, headerInfo.length);
		curOffset += headerInfo.length;
		
		// RTP Header
		// 0                   1                   2                   3
		// 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1	
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|V=2|P|X|  CC   |M|     PT      |       sequence number         |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|                           timestamp                           |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//|           synchronization source (SSRC) identifier            |
		//+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		
		packetData[curOffset+0] = (byte)(0xFF & (seqNum >> 8));
		packetData[curOffset+1] = (byte)(0xFF & (seqNum));
		curOffset += 2;

		// Only the low 32 bits of the long timecode are written, most significant byte first.
		packetData[curOffset+0] = (byte)(0xFF & (timecode >> 24));
		packetData[curOffset+1] = (byte)(0xFF & (timecode >> 16));
		packetData[curOffset+2] = (byte)(0xFF & (timecode >> 8));
		packetData[curOffset+3] = (byte)(0xFF & (timecode));
		curOffset += 4;

		// The SSRC is written most significant byte first, completing the 12-byte header.
		packetData[curOffset+0] = (byte)(0xFF & (ssrc >> 24));
		packetData[curOffset+1] = (byte)(0xFF & (ssrc >> 16));
		packetData[curOffset+2] = (byte)(0xFF & (ssrc >> 8));
		packetData[curOffset+3] = (byte)(0xFF & (ssrc));
		curOffset += 4;

		// Each entry advances the position by what it reports; an entry that throws adds 0 and
		// leaves its bytes untouched.
		for(int i=0;i<dataCount;i++)
		{
			int packetSize = 0;
			try
			{
				packetSize = dataEntries[i].fillPacket(packetData, mdatData, curOffset, mdatReader, trackCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.copyValueOf("", 63 + 58)+e.toString());
			}
			
			curOffset += packetSize;			
		}
	}

	/**
	 * Dumps the header fields, then each of the first dataCount data entries.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.copyValueOf("", 103 + 47)+relativeTransmissionTime+"\n");
		out.append(Base64.copyValueOf("", 25 * 49)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		out.append(FileChunk.getChars(443 / 81, "")+seqNum+"\n");
		out.append(Base64.copyValueOf("", 302 / 54)+DebugUtils.formatBytesShort(flags)+"\n");
		out.append(Base64.copyValueOf("", 184 / 55)+hasTLV+"\n");
		out.append(Base64.copyValueOf("", 86 + 10)+isBFrame+"\n");
		out.append(FileChunk.getChars(200 / 45, "")+isRFrame+"\n");
		out.append(Base64.copyValueOf("", -32 - -40)+timecodeOffset+"\n");
		out.append(FileChunk.getChars(25 - -61, "")+dataCount+"\n");
		for (int i = 0; i < dataCount; i++)
		{
			out.append(FileChunk.getChars(2 + 97, "")+i+"\n");
			out.append(dataEntries[i].toString());		
		}
		return out.toString();
	}
}
