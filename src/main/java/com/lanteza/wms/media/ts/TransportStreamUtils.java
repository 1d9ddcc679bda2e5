/*
 * Builds single-packet PAT and PMT sections for a one-program stream and maps codec ids to stream
 * types. Each fill method writes the TS header and a zero pointer field through
 * startSectionPacket, fills the table body, then calls finishSectionPacket to patch the length,
 * append the CRC and pad the packet with 0xFF. The caller owns the block, which needs 188 bytes
 * from pptr, and the continuity counter.
 */
package com.lanteza.wms.media.ts;

// MPEG-2 transport stream program tables (ISO/IEC 13818-1)
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;
	public static final int TRANSPORT_STREAM_ID = 1;

	public static final int STREAMTYPE_MPEG1_VIDEO = 0x01;
	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_MPEG2_AUDIO = 0x04;
	public static final int STREAMTYPE_AAC_ADTS = 0x0F;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_AAC_LATM = 0x11;
	public static final int STREAMTYPE_H264 = 0x1B;

	// FLV codec ids
	public static final int VIDEOCODEC_H264 = 7;
	public static final int VIDEOCODEC_MPEG4 = 10;
	public static final int VIDEOCODEC_MPEG2 = 11;
	public static final int AUDIOCODEC_MP3 = 2;
	public static final int AUDIOCODEC_AAC = 10;
	public static final int AUDIOCODEC_MP3_8KHZ = 14;

	private static final int[] CRC_TABLE = new int[256];

	/**
	 * Table-driven MSB-first CRC with polynomial 0x04C11DB7, one entry per leading byte value.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x80000000) != 0) ? ((crc << 1) ^ 0x04C11DB7) : (crc << 1);
			CRC_TABLE[i] = crc;
		}
	}

	// CRC-32/MPEG-2 of a section
	public static int crc32(byte[] data, int offset, int len)
	{
		// Starts at all ones and returns with no final inversion, as MPEG-2 sections use.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ (data[offset + i] & 0xff)) & 0xff];
		return crc;
	}

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case VIDEOCODEC_H264:
				return STREAMTYPE_H264;
			case VIDEOCODEC_MPEG4:
				return STREAMTYPE_MPEG4_VIDEO;
			case VIDEOCODEC_MPEG2:
				return STREAMTYPE_MPEG2_VIDEO;
		}
		// -1 for other codecs; fillPMT leaves out a stream whose type is below zero.
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case AUDIOCODEC_AAC:
				return STREAMTYPE_AAC_ADTS;
			case AUDIOCODEC_MP3:
			case AUDIOCODEC_MP3_8KHZ:
				return STREAMTYPE_MPEG1_AUDIO;
		}
		return -1;
	}

	// writes the TS header and pointer field of a section packet, returns the section start
	private static int startSectionPacket(byte[] block, int pptr, int pid, long cCounter)
	{
		int pos = pptr;
		block[pos++] = (byte)TS_SYNCBYTE;
		// PMT_PID 0x1000 gives bytes 0x50 and 0x00: the start flag plus the top five PID bits,
		// then the low eight.
		block[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1F)); // payload unit start
		block[pos++] = (byte)(pid & 0xFF);
		// Only the low four bits of cCounter are used, so the caller may keep counting past 15.
		block[pos++] = (byte)(0x10 | (cCounter & 0x0F)); // payload only
		block[pos++] = 0x00; // pointer field
		return pos;
	}

	// closes a section: length, CRC and stuffing to the end of the packet
	private static void finishSectionPacket(byte[] block, int pptr, int sectionStart, int pos)
	{
		// Counts from after the length field through the CRC: the 3 leading bytes are left out and
		// the 4 CRC bytes added, so the 12-byte PAT body gives 13.
		int sectionLength = (pos - sectionStart) - 3 + 4;
		block[sectionStart + 1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		block[sectionStart + 2] = (byte)(sectionLength & 0xFF);
		// The length must be patched before this, since the CRC covers the whole section from
		// table_id.
		int crc = crc32(block, sectionStart, pos - sectionStart);
		block[pos++] = (byte)((crc >> 24) & 0xFF);
		block[pos++] = (byte)((crc >> 16) & 0xFF);
		block[pos++] = (byte)((crc >> 8) & 0xFF);
		block[pos++] = (byte)(crc & 0xFF);
		// Stuffing fills to pptr + 188; a section that already reaches that end gets none.
		while (pos < pptr + TS_PACKETLEN)
			block[pos++] = (byte)0xFF;
	}

	// program association table with one program
	public static void fillPAT(byte[] block, int pptr, long cCounter)
	{
		int pos = startSectionPacket(block, pptr, PAT_PID, cCounter);
		int sectionStart = pos;
		block[pos++] = 0x00; // table_id
		// Left blank for finishSectionPacket, which fills it once the end is known.
		pos += 2; // section length
		block[pos++] = (byte)((TRANSPORT_STREAM_ID >> 8) & 0xFF);
		block[pos++] = (byte)(TRANSPORT_STREAM_ID & 0xFF);
		block[pos++] = (byte)0xC1; // version 0, current
		block[pos++] = 0x00; // section_number
		block[pos++] = 0x00; // last_section_number
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		block[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		block[pos++] = (byte)(PMT_PID & 0xFF);
		finishSectionPacket(block, pptr, sectionStart, pos);
	}

	// program map table; a stream type below zero leaves that stream out, the PCR goes with the video when there is video
	public static void fillPMT(byte[] block, int pptr, long cCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pcrPID = (videoStreamType >= 0) ? videoPID : audioPID;

		int pos = startSectionPacket(block, pptr, PMT_PID, cCounter);
		int sectionStart = pos;
		block[pos++] = 0x02; // table_id
		pos += 2; // section length
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		block[pos++] = (byte)0xC1; // version 0, current
		block[pos++] = 0x00; // section_number
		block[pos++] = 0x00; // last_section_number
		block[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		block[pos++] = (byte)(pcrPID & 0xFF);
		block[pos++] = (byte)0xF0; // program_info_length 0
		block[pos++] = 0x00;
		// Each stream adds 5 bytes, so video plus audio make a 22-byte body and a section length
		// of 23.
		if (videoStreamType >= 0)
			pos = writeElementaryStream(block, pos, videoStreamType, videoPID);
		if (audioStreamType >= 0)
			pos = writeElementaryStream(block, pos, audioStreamType, audioPID);
		finishSectionPacket(block, pptr, sectionStart, pos);
	}

	/**
	 * Returns the position after the 5-byte entry so calls can chain.
	 */
	private static int writeElementaryStream(byte[] block, int pos, int streamType, int pid)
	{
		block[pos++] = (byte)(streamType & 0xFF);
		block[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		block[pos++] = (byte)(pid & 0xFF);
		block[pos++] = (byte)0xF0; // ES_info_length 0
		block[pos++] = 0x00;
		return pos;
	}
}
