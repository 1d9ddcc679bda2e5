/*
 * Checks MP3Utils on MPEG audio frame headers: finding where a stream joined mid-frame really
 * starts, and building a WAVEFORMATEX from a first frame header. Headers are placed by hand, so
 * the 417 byte frame length is what links one header to the next.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MP3UtilsTest
{
	// MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo, no CRC: 417 byte frames
	static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64};
	/**
	 * 144 * 128000 / 44100 is 417.96, which truncates to 417 when there is no padding.
	 */
	static final int FRAME = 417;

	// where a stream joined in the middle starts: the first header whose frame is followed by another one
	@Test
	public void findsFirstFrameAfterFalseSync()
	{
		byte[] buf = new byte[100 + 3 * FRAME];
		// This lone header at 2 points to a next header at 419 where there is none, so it is a
		// false sync. The three headers at 100, 517 and 934 chain together.
		System.arraycopy(HEADER, 0, buf, 2, 4);
		for (int i = 0; i < 3; i++)
			System.arraycopy(HEADER, 0, buf, 100 + i * FRAME, 4);
		assertEquals(100, MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, 0));

		// from a position inside the buffer the offset is relative to it
		assertEquals(100 - 50, MP3Utils.decodeFirstChunkMP3(buf, 50, buf.length - 50, 0));
		// no header at all
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[600], 0, 600, 0));
	}

	// WAVEFORMATEX of the first frame: format tag by layer, channels by mode, sample rate little endian
	@Test
	public void buildsWaveFormatFromFrameHeader()
	{
		byte[] wf = MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC4});
		// The 18 bytes hold format tag 0x55, 1 channel for the mono mode in 0xC4, 44100 as 0x44
		// 0xAC 0 0, and a block align of 1 at byte 12.
		assertArrayEquals(new byte[] {0x55, 0, 1, 0, 0x44, (byte)0xAC, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, wf);

		// Layer II, 48 kHz, stereo
		wf = MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xFF, (byte)0xFD, (byte)0xA4, 0x04});
		assertEquals(0x50, wf[0]);
		assertEquals(2, wf[2]);
		assertEquals((byte)0x80, wf[4]);
		assertEquals((byte)0xBB, wf[5]);

		// The bytes of an ID3 tag have no frame sync, so the result is null. With only one byte,
		// getLayer cannot reach the layer bits and gives -1.
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[] {0x49, 0x44, 0x33, 0x04}));
		assertEquals(3, MP3Utils.getLayer(HEADER, 0, 4));
		assertEquals(MP3Utils.OBJECTTYPE_MPEG1_LAYER2, MP3Utils.layerToObjectType(MP3Utils.getLayer(new byte[] {(byte)0xFF, (byte)0xFD}, 0, 2)));
		assertEquals(-1, MP3Utils.getLayer(HEADER, 0, 1));
	}
}
