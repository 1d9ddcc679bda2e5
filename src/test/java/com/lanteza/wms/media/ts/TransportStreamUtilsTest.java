/*
 * Checks the PAT and PMT packets that TransportStreamUtils writes into a buffer at a given offset.
 * The fixed part is compared byte by byte and the section CRC is recomputed. The crc helper is a
 * bitwise CRC-32 with polynomial 0x04C11DB7, all-ones start, no reflection and no final inversion,
 * so it checks the code's table-based CRC by another route.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	private static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	// CRC-32/MPEG-2 computed bit by bit, apart from the table the code uses
	private static int crc(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			// crc < 0 tests the top bit before the shift, which decides whether the polynomial is
			// folded in.
			for (int k = 0; k < 8; k++)
				crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	// one program on PMT PID 0x1000: the well known PAT packet, stuffed with 0xFF to 188 bytes
	@Test
	public void fillsPATPacket()
	{
		byte[] block = new byte[2 * 188];
		// The PAT is written at offset 188, so the first packet of the block must stay untouched.
		// The last argument shows up as the low nibble of byte 3, 0x15.
		TransportStreamUtils.fillPAT(block, 188, 5);
		byte[] head = new byte[21];
		System.arraycopy(block, 188, head, 0, head.length);
		assertArrayEquals(bytes(0x47, 0x40, 0x00, 0x15, 0x00, 0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00, 0x2A, 0xB1, 0x04, 0xB2), head);
		for (int i = 188 + 21; i < 2 * 188; i++)
			assertEquals((byte)0xFF, block[i]);
		assertEquals(0, block[0]);
	}

	// H.264 and AAC: PCR on the video PID, a five byte entry each, the section length counts the CRC
	@Test
	public void fillsPMTPacket()
	{
		byte[] block = new byte[188];
		int video = TransportStreamUtils.videoCodecToStreamType(7);
		int audio = TransportStreamUtils.audioCodecToStreamType(10, 2);
		TransportStreamUtils.fillPMT(block, 0, 0, 0x100, 0x101, video, audio);
		byte[] head = new byte[27];
		System.arraycopy(block, 0, head, 0, head.length);
		// Section length 0x17 = 23 counts nine fixed bytes after the length field, two five byte
		// stream entries and the four byte CRC. Stream types 0x1B and 0x0F follow the PCR PID
		// 0x100.
		assertArrayEquals(bytes(0x47, 0x50, 0x00, 0x10, 0x00, 0x02, 0xB0, 0x17, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
				0x1B, 0xE1, 0x00, 0xF0, 0x00, 0x0F, 0xE1, 0x01, 0xF0, 0x00), head);
		int sectionCrc = ((block[27] & 0xff) << 24) | ((block[28] & 0xff) << 16) | ((block[29] & 0xff) << 8) | (block[30] & 0xff);
		// The CRC covers the 22 bytes from the table id at offset 5 to the end of the last entry.
		assertEquals(crc(block, 5, 22), sectionCrc);

		// audio only: the PCR goes with the audio PID and the video entry is left out
		TransportStreamUtils.fillPMT(block, 0, 1, 0x100, 0x101, -1, TransportStreamUtils.audioCodecToStreamType(2, 0));
		// Section length 0x12 = 18 reflects one entry fewer, so the CRC moves five bytes earlier,
		// to offset 22.
		assertEquals(0x12, block[7]);
		assertEquals((byte)0xE1, block[13]);
		assertEquals(0x01, block[14]);
		assertEquals(0x03, block[17]);
		assertEquals(crc(block, 5, 17), ((block[22] & 0xff) << 24) | ((block[23] & 0xff) << 16) | ((block[24] & 0xff) << 8) | (block[25] & 0xff));
		assertEquals(-1, TransportStreamUtils.videoCodecToStreamType(2));
	}
}
