/*
 * Parses the packet table of one hint sample into reusable QTHintEntry objects, one per packet,
 * each filled with its data entries. parseEntry walks the byte buffer with a single cursor, sizing
 * storage through setEntryCount and QTHintEntry.setDataCount before writing into slots. Storage
 * only grows, so entryCount, not the array length, marks how many slots hold current data.
 * toString dumps the first entryCount entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_ISRFRAME = 0x0001;
	public static final int FLAG_ISBFRAME = 0x0002;
	public static final int FLAG_HASTLV = 0x0004;
		
	public int entryCount = 0;
	/**
	 * Starts with 8 preallocated entries so that repeated parses reuse objects instead of
	 * allocating.
	 */
	public QTHintEntry[] hintEntries = null;
	
	public QTHintEntries()
	{
		super();
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}
	
	/**
	 * Grows only when the count exceeds capacity, keeping the existing objects; e.g. capacity 8
	 * and count 11 give an 11-slot array with 3 new entries. It never shrinks.
	 */
	private final void resizeEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry destArray[] = new QTHintEntry[entryCount];
			for (int i = 0; i < destArray.length; i++)
			{
				if (i < hintEntries.length)
					destArray[i] = hintEntries[i];
				else
					destArray[i] = new QTHintEntry();
			}
			hintEntries = destArray;
		}
	}

	/**
	 * Must run before hintEntries is indexed, so that entryCount slots are guaranteed to exist.
	 */
	public void setEntryCount(int value)
	{
		entryCount = value;
		resizeEntries();
	}
	
	/**
	 * Layout read per packet: 4-byte time, 2 header bytes, 2-byte sequence number, 2 flag bytes,
	 * 2-byte data count, an optional TLV table, then 16 bytes per data entry.
	 */
	public void parseEntry(byte[] data, int offset, int entrySize)
	{
		int curPos = offset;
		// The count is read from 2 bytes, but the cursor advances 4, skipping the 2 bytes that
		// follow it.
		int entryCount = BufferUtils.byteArrayToInt(data, curPos, 2);
		curPos += 4;
		setEntryCount(entryCount);
		for(int i=0;i<entryCount;i++)
		{
			QTHintEntry hintEntry = hintEntries[i];
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, curPos, 4);
			curPos += 4;
			System.arraycopy(data, curPos, hintEntry.headerInfo, 0, 2);
			curPos += 2;
			// Sets the top bit of the first header byte, the high bit of the V field in the RTP
			// layout drawn in QTHintEntry.
			hintEntry.headerInfo[0] |= 0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, curPos, 2);
			curPos += 2;
			System.arraycopy(data, curPos, hintEntry.flags, 0, 2);
			curPos += 2;

			int dataCount = BufferUtils.byteArrayToInt(data, curPos, 2);
			curPos += 2;
			hintEntry.setDataCount(dataCount);

			hintEntry.hasTLV = (hintEntry.flags[1]&QTHintEntries.FLAG_HASTLV) == QTHintEntries.FLAG_HASTLV; 
			hintEntry.isBFrame = (hintEntry.flags[1]&QTHintEntries.FLAG_ISBFRAME) == QTHintEntries.FLAG_ISBFRAME; 
			hintEntry.isRFrame = (hintEntry.flags[1]&QTHintEntries.FLAG_ISRFRAME) == QTHintEntries.FLAG_ISRFRAME;
			
			// Reset on every parse because the entry objects are reused and may still hold a value
			// from an earlier TLV.
			hintEntry.timecodeOffset = 0;
						
			if(hintEntry.hasTLV)
			{
				// The table size includes its own 4-byte size field, which is why the running
				// total starts at 4.
				int extraTableSize = BufferUtils.byteArrayToInt(data, curPos, 4);
				curPos += 4;
				byte[] atomType = new byte[4];
				// read all TLVs
				for (int tlvCurSize = 4;;)
				{
					int size = BufferUtils.byteArrayToInt(data, curPos, 4);
					// Stops on a size below the 8-byte TLV header or one that runs past the
					// buffer, so a zero size cannot loop forever.
					if (size < 8 || size > data.length - curPos)
						break;
					curPos += 4;
					tlvCurSize += 4;
					System.arraycopy(data, curPos, atomType, 0, 4);
					curPos += 4;
					tlvCurSize += 4;
					// For the matching type, the timecode offset comes from the first 4 bytes of
					// the TLV body.
					if(new String(atomType).equals(FileChunk.getChars(35 + 26, "")))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, curPos, 4);
					}
					
					// Skips the TLV body; e.g. a table size of 16 holding one 12-byte TLV totals
					// 4+4+4+4=16 and ends the loop.
					tlvCurSize += size - 8;
					curPos += size - 8;
					if (tlvCurSize >= extraTableSize)
						break;
				}
			}
			// Every known mode takes exactly 16 bytes: the mode byte plus 15, e.g. sample mode is
			// 1+2+4+4+2+2. An unknown mode consumes only the mode byte.
			for(int j=0;j<dataCount;j++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[j];
				dataEntry.dataSource = data[curPos++];
				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						curPos += 15;
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						dataEntry.dataSize = BufferUtils.byteArrayToShort(data, curPos, 1);
						curPos += 1;
						System.arraycopy(data, curPos, dataEntry.data, 0, 14);
						curPos += 14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						dataEntry.trackRefIndex = data[curPos];
						curPos += 1;
						dataEntry.length = BufferUtils.byteArrayToInt(data, curPos, 2);
						curPos += 2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, curPos, 4);
						curPos += 4;
						// Stored one lower than read, so 5 becomes 4, while 0 stays 0.
						if(dataEntry.sampleNumber > 0)
							dataEntry.sampleNumber--;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, curPos, 4);
						curPos += 4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, curPos, 2);
						curPos += 2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, curPos, 2);
						curPos += 2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						dataEntry.trackRefIndex = data[curPos];
						curPos += 1;
						dataEntry.length = BufferUtils.byteArrayToInt(data, curPos, 2);
						curPos += 2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, curPos, 4);
						curPos += 4;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, curPos, 4);
						curPos += 4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(data, curPos, 4);
						curPos += 4;
						break;
				}
			}
				
		}
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.copyValueOf("", -29 - 45)+entryCount+"\n");
		for (int i = 0; i < entryCount; i++)
		{
			out.append(Base64.copyValueOf("", 53 - 46)+i+"\n");
			
			out.append(hintEntries[i].toString());		
		}
		return out.toString();
	}
}
