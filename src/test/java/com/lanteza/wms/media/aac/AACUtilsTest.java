/*
 * Checks the AAC header helpers against hand-built bytes. It covers decoding and re-encoding the
 * two byte AudioSpecificConfig that FLV sequence headers carry, decoding and rewriting seven byte
 * ADTS headers, rejecting malformed ADTS headers, and finding the first real frame in a chunk.
 * Most checks are round trips: a header decoded into an AACFrame and written back must give the
 * same bytes, so a change to only one direction fails here. Each test stands alone and shares only
 * the constant header.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	// ADTS header: AAC LC, 44.1 kHz, stereo, no CRC, frame length 371, one raw data block
	private static final byte[] ADTS_LC_44100_STEREO = {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x2E, 0x7F, (byte)0xFC};

	// the packetizers' job: an FLV AAC sequence header (AF 00 + AudioSpecificConfig) read from offset 2
	@Test
	public void decodesAudioSpecificConfigOfSequenceHeader()
	{
		byte[] flvPacket = {(byte)0xAF, 0x00, 0x12, 0x10};
		// The AudioSpecificConfig packs a 5 bit object type, a 4 bit rate index and a 4 bit
		// channel count, so 0x12 0x10 gives type 2, index 4 (44100 Hz) and 2 channels.
		AACFrame f = AACUtils.decodeAACCodecConfig(flvPacket, 2);
		assertEquals(2, f.getProfileObjectType());
		assertEquals(4, f.getRateIndex());
		assertEquals(44100, f.getSampleRate());
		assertEquals(2, f.getChannels());

		// 48 kHz mono: index 3 spans the byte boundary
		f = AACUtils.decodeAACCodecConfig(new byte[] {0x11, (byte)0x88}, 0);
		assertEquals(48000, f.getSampleRate());
		assertEquals(1, f.getChannels());

		// and it writes back the same two bytes
		byte[] out = new byte[2];
		AACUtils.encodeAACCodecConfig(f, out, 0);
		assertArrayEquals(new byte[] {0x11, (byte)0x88}, out);
	}

	@Test
	public void decodesADTSHeaderAndWritesItBack()
	{
		AACFrame f = AACUtils.decodeFrame(ADTS_LC_44100_STEREO, 0);
		assertEquals(371, f.getSize());
		assertEquals(44100, f.getSampleRate());
		assertEquals(2, f.getChannels());
		assertEquals(2, f.getProfileObjectType());
		assertTrue(f.isErrorBitsAbsent());
		assertEquals(1024, f.getSampleCount());

		byte[] out = new byte[7];
		AACUtils.frameToDTSBuffer(f, out, 0);
		assertArrayEquals(ADTS_LC_44100_STEREO, out);

		// a 13 bit frame length that uses all three bytes, and three raw data blocks
		f.setSize(0x1ABC);
		f.setRdb(2);
		// 0x1ABC is 6844, which is above 4095, so the length uses all 13 bits spread over three
		// header bytes. rdb 2 stands for three raw data blocks, so the decoded header counts 3 *
		// 1024 samples.
		AACUtils.frameToDTSBuffer(f, out, 0);
		AACFrame back = AACUtils.decodeFrame(out, 0);
		assertEquals(0x1ABC, back.getSize());
		assertEquals(2, back.getRdb());
		assertEquals(3 * 1024, back.getSampleCount());
	}

	@Test
	public void rejectsBadADTSHeaders()
	{
		// no sync word
		assertNull(AACUtils.decodeFrame(new byte[] {(byte)0xFF, (byte)0xE1, 0x50, (byte)0x80, 0x2E, 0x7F, (byte)0xFC}, 0));
		// reserved sample rate index 13
		assertNull(AACUtils.decodeFrame(new byte[] {(byte)0xFF, (byte)0xF1, 0x74, (byte)0x80, 0x2E, 0x7F, (byte)0xFC}, 0));
		// frame length 0
		assertNull(AACUtils.decodeFrame(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x00, 0x1F, (byte)0xFC}, 0));

		// The last two arguments are matched against the header's rate index and channel count; a
		// mismatch in either one gives false.
		assertTrue(AACUtils.compareFrameParams(ADTS_LC_44100_STEREO, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(ADTS_LC_44100_STEREO, 0, 3, 2));
		assertFalse(AACUtils.compareFrameParams(ADTS_LC_44100_STEREO, 0, 4, 1));
	}

	// the first frame is the first header whose frame is followed by another header; a false sync is skipped
	@Test
	public void findsFirstFrameOfChunk()
	{
		byte[] buf = new byte[50];
		// false sync at 0: a header of length 8, but nothing at 8
		System.arraycopy(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x01, 0x1F, (byte)0xFC}, 0, buf, 0, 7);
		// This header's frame length is 20, so a frame at 10 points to the next header at 30,
		// where a copy is placed. The header at 0 points to 8, which holds no sync word, so it is
		// skipped.
		byte[] frame20 = {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x02, (byte)0x9F, (byte)0xFC};
		assertEquals(20, AACUtils.decodeFrame(frame20, 0).getSize());
		System.arraycopy(frame20, 0, buf, 10, 7);
		System.arraycopy(frame20, 0, buf, 30, 7);
		// The second call uses an all-zero buffer with no sync word anywhere, so it gets back the
		// start offset 0, not -1.
		assertEquals(10, AACUtils.decodeFirstChunkAACP(buf, 0, buf.length));

		// nothing found: the start is returned
		assertEquals(0, AACUtils.decodeFirstChunkAACP(new byte[30], 0, 30));
	}
}
