/*
 * Parses the body of an MP4 esds box into an ESDSData. It reads the ES descriptor header and skips
 * its optional fields, then walks the child descriptors within the ES descriptor's length. Along
 * the way it takes the decoder configuration values and the first decoder specific info. All
 * helpers read through one shared one-byte buffer and throw once the reader runs dry.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

// MPEG-4 systems descriptors (ISO/IEC 14496-1) as stored in MP4 files
public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODER_CONFIG_DESCRIPTOR = 0x04;
	public static final int TAG_DECODER_SPECIFIC_INFO = 0x05;

	private static int readByte(IRandomAccessReader rf, byte[] buf) throws Exception
	{
		if (rf.read(buf, 0, 1) != 1)
			throw new Exception("MP4Utils: end of esds data");
		return buf[0] & 0xff;
	}

	private static long readUnsigned(IRandomAccessReader rf, byte[] buf, int len) throws Exception
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte(rf, buf);
		return value;
	}

	// descriptor length: up to four bytes of seven bits each
	private static int readDescriptorLength(IRandomAccessReader rf, byte[] buf) throws Exception
	{
		int len = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(rf, buf);
			// Example: bytes 0x81 0x05 give 1 after the first byte, whose high bit asks for more,
			// then (1 << 7) | 5 = 133.
			len = (len << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}

	// reads the body of an esds box (from its version and flags on)
	public static ESDSData parseESDS(IRandomAccessReader rf) throws Exception
	{
		ESDSData esds = new ESDSData();
		byte[] buf = new byte[1];

		readUnsigned(rf, buf, 4); // version and flags

		int tag = readByte(rf, buf);
		// Any other tag leaves every field of the returned ESDSData at its default.
		if (tag != TAG_ES_DESCRIPTOR)
			return esds;
		int esLen = readDescriptorLength(rf, buf);
		long esEnd = rf.getFilePointer() + esLen;
		esds.esId = (int)readUnsigned(rf, buf, 2);
		int flags = readByte(rf, buf);
		if ((flags & 0x80) != 0) // streamDependenceFlag
			readUnsigned(rf, buf, 2);
		if ((flags & 0x40) != 0) // URL_Flag
		{
			int urlLen = readByte(rf, buf);
			rf.seek(rf.getFilePointer() + urlLen);
		}
		if ((flags & 0x20) != 0) // OCRstreamFlag
			readUnsigned(rf, buf, 2);

		// Needs room for at least a tag and one length byte, so a shorter tail is left unread.
		while (rf.getFilePointer() + 2 <= esEnd)
		{
			tag = readByte(rf, buf);
			int len = readDescriptorLength(rf, buf);
			long descEnd = rf.getFilePointer() + len;
			if (tag == TAG_DECODER_CONFIG_DESCRIPTOR)
			{
				esds.objectTypeIndication = readByte(rf, buf);
				// The shift keeps the upper six bits of this byte and drops the low two.
				esds.streamType = readByte(rf, buf) >> 2;
				esds.bufferSizeDB = (int)readUnsigned(rf, buf, 3);
				esds.maxBitrate = readUnsigned(rf, buf, 4);
				esds.avgBitrate = readUnsigned(rf, buf, 4);
				while (rf.getFilePointer() + 2 <= descEnd)
				{
					int subTag = readByte(rf, buf);
					int subLen = readDescriptorLength(rf, buf);
					long subEnd = rf.getFilePointer() + subLen;
					// Only the first non-empty decoder specific info is kept, and later ones are
					// skipped.
					if (subTag == TAG_DECODER_SPECIFIC_INFO && subLen > 0 && esds.specData == null)
					{
						esds.specData = new byte[subLen];
						rf.read(esds.specData, 0, subLen);
					}
					rf.seek(subEnd);
				}
			}
			rf.seek(descEnd);
		}
		return esds;
	}
}
