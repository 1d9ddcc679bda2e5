/*
 * Holds one data item of a hint packet, and its dataSource byte decides which fields matter:
 * inline bytes kept in data, a byte range inside a track sample, or a sample-description range.
 * The getters report how many bytes and which offset the item contributes in each mode. fillPacket
 * writes those bytes into a packet buffer at a given position, reading sample bytes either from an
 * in-memory buffer or from a file positioned through a track cursor. All fields are set from
 * outside, by QTHintEntries.parseEntry, before these methods are used.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;
	
	public int dataSize = 0;				// 1 data
	/**
	 * Fixed at 14 bytes because the parser always copies 14 inline bytes; dataSize says how many
	 * of them belong to the packet.
	 */
	public byte[] data = new byte[14];
	
	/**
	 * Signed byte; a negative value makes fillPacket copy from the in-memory buffer instead of
	 * seeking in the file.
	 */
	public byte trackRefIndex = 0;			// 2,3 data
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;					// 2,3 dataOffset
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
		
	public QTHintDataEntry()
	{
		super();
	}
	
	/**
	 * Payload bytes this item adds to the packet: dataSize for immediate data, length for both
	 * sample modes, 0 for no-op and any unknown mode.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}
	
	/**
	 * Same as getPacketSize except that immediate data counts as 0, so only bytes taken from
	 * referenced media are reported.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}
	
	/**
	 * Only the two sample modes carry an offset; the 0 returned otherwise is treated by
	 * QTHintEntry.getPacketOffset as "no offset".
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
			default:
				return 0;
		}
	}
	
	/**
	 * The offset parameter is the write position in packet, while this.offset is the position
	 * inside the source sample; the return value is how far the caller should advance.
	 */
	public int fillPacket(byte[] packet, byte[] mdatData, int offset, RandomAccessFile mdatReader, QTMediaCursor trackCursor) throws Exception
	{
		int bytesWritten = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				// dataSize must not exceed data.length (14), or arraycopy throws.
				System.arraycopy(data, 0, packet, offset, dataSize);
				bytesWritten += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			
				try
				{
				    // Negative reference index: the bytes come straight from mdatData starting at
				    // this.offset, with no cursor or file access.
				    if(trackRefIndex < 0)
				    {
				        System.arraycopy(mdatData, this.offset, packet, offset, length);
				    }
				    else
				    {
						// The cursor must be moved first because getFileLoc and getSize describe
						// its current sample; the seek runs before the found check.
						boolean found = trackCursor.moveToSample(sampleNumber);
						
						// position to sample
						mdatReader.seek(trackCursor.getFileLoc()+this.offset);
	
						int sampleSize = (int)trackCursor.getSize();
	
						if(found == false)
							throw new Exception(FileChunk.getChars(378 / 61, ""));
						// A length larger than the whole sample is rejected, e.g. length 1500
						// against a 1200-byte sample throws.
						if(this.length > sampleSize)
							throw new Exception(FileChunk.getChars(35 * 37, "")+this.length+""+sampleSize);
						
						mdatReader.read(packet, offset, length);
				    }
				}
				catch(Exception e)
				{
				    // Any error here is printed and swallowed, and bytesWritten still grows by
				    // length, so the entries after this one keep their positions in the packet.
				    System.out.println(Base64.copyValueOf("", 664 / 180)+e.toString());
				}
				bytesWritten += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// This mode always throws; QTHintEntry.fillPacket catches it and advances by 0 for
				// this item.
				throw new Exception(Base64.copyValueOf("", 49 * 63));
		}
		return bytesWritten;
	}
	
	/**
	 * Prints the mode line, then only the fields of that mode; no-op and unknown modes give just
	 * the first line.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(FileChunk.getChars(61 * 29, "")+dataSource+"\n");
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				out.append(Base64.copyValueOf("", 45 * 31)+dataSize+"\n");
				out.append(FileChunk.getChars(49 * 43, "")+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				out.append(FileChunk.getChars(-48 - -8, "")+trackRefIndex+"\n");
				out.append(FileChunk.getChars(87 + 75, "")+length+"\n");
				out.append(FileChunk.getChars(193 / 42, "")+sampleNumber+"\n");
				out.append(Base64.copyValueOf("", 758 / 161)+offset+"\n");
				out.append(FileChunk.getChars(3 * 33, "")+bytesPerCompressionBlock+"\n");
				out.append(FileChunk.getChars(677 / 188, "")+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				out.append(FileChunk.getChars(-55 - -39, "")+trackRefIndex+"\n");
				out.append(FileChunk.getChars(-47 + 65, "")+length+"\n");
				out.append(FileChunk.getChars(1498 / 229, "")+sampleDescriptionIndex+"\n");
				out.append(FileChunk.getChars(35 + 73, "")+offset+"\n");
				out.append(Base64.copyValueOf("", 31 + 78)+reserved+"\n");
				break;
		}

		return out.toString();
	}
}
