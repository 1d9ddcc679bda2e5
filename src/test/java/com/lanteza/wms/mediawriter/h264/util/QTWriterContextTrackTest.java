/*
 * Exercises QTWriterContextTrack, which appends frame bytes to the media file and builds the MP4
 * sample tables for each track of a QTWriterContext. Each test writes through addPacket or
 * straight into a table, flushes the context, and reads the table blocks back as big endian fields
 * with rows(). Full table blocks go to the temporary file set with setTmpOut. The media file gets
 * 16 bytes before any sample, so offsets in the chunk table start at 16.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTWriterContextTrackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RandomAccessFile media;
	private RandomAccessFile tmp;
	private QTWriterContext context;

	@Before
	public void open() throws Exception
	{
		// Two files in the per-test temporary folder, one for media data and one for spilled table
		// blocks.
		media = new RandomAccessFile(folder.newFile(), "rw");
		tmp = new RandomAccessFile(folder.newFile(), "rw");
		context = new QTWriterContext();
		context.setTmpOut(tmp);
		// room for the file header in front of the media data
		media.write(new byte[16]);
	}

	@After
	public void close() throws Exception
	{
		media.close();
		tmp.close();
	}

	static long[] rows(byte[] block, int fieldsPerRow, int fieldSize)
	{
		// Reads every fieldSize bytes as one big endian value; the result is one flat array, not
		// split into rows.
		long[] v = new long[block.length / fieldSize];
		for (int i = 0; i < v.length; i++)
			for (int k = 0; k < fieldSize; k++)
				v[i] = (v[i] << 8) | (block[i * fieldSize + k] & 0xff);
		return v;
	}

	// an FLV H.264 frame: key or inter, AVC NALU, composition time, then the frame bytes
	static byte[] flvVideo(boolean key, int cts, int size, int fill)
	{
		// Frame type with codec id, 0x17 for a key frame or 0x27 for an inter frame, then AVC
		// packet type 1, then a three byte composition time with only its low byte set, so cts
		// must stay below 256.
		byte[] p = new byte[5 + size];
		p[0] = (byte)(key ? 0x17 : 0x27);
		p[1] = 1;
		p[4] = (byte)cts;
		for (int i = 5; i < p.length; i++)
			p[i] = (byte)fill;
		return p;
	}

	// the writer's job: each frame after its five byte FLV header goes into the media data, in chunks of about a
	// second, and the sample tables (times, composition offsets, sizes, sync samples, chunks) describe them
	@Test
	public void writesVideoSamplesAndTheirTables() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrackCodecConfig cc = new QTWriterContextTrackCodecConfig();
		video.addCodecConfig(cc);
		// Four frames 500 ms apart, of 30, 10, 20 and 40 bytes, with key frames at 0 and 1000 ms.
		// Only the first has a composition offset, 80 ms.
		int[] sizes = {30, 10, 20, 40};
		int[] ctsMillis = {80, 0, 0, 0};
		for (int k = 0; k < 4; k++)
		{
			byte[] p = flvVideo(k % 2 == 0, ctsMillis[k], sizes[k], k + 1);
			long t = k * 500;
			// The offset is the difference of two converted times. At the scale the assertions
			// imply, where 500 ms is 45000 ticks, 80 ms is 7200.
			long comp = video.millisToTimecode(t + ctsMillis[k]) - video.millisToTimecode(t);
			// The payload starts after the five byte FLV header, so only the frame bytes reach the
			// media file.
			video.addPacket(media, p, 5, p.length - 5, k % 2 == 0, video.millisToTimecode(t), comp);
		}
		context.flush(media);

		// media data: the frames in order after the header room
		byte[] written = new byte[(int)media.length()];
		media.seek(0);
		media.readFully(written);
		assertEquals(16 + 100, written.length);
		// Frames start at 16, 46, 56 and 76, the running sums of the sizes. Byte 115 is the last
		// byte of the 40 byte frame.
		assertEquals(1, written[16]);
		assertEquals(2, written[46]);
		assertEquals(3, written[56]);
		assertEquals(4, written[76]);
		assertEquals(4, written[115]);

		assertEquals(4, video.getTotalSampleCount());
		// The last frame has no successor and repeats the gap before it, so four gaps of 45000
		// give 180000.
		assertEquals(180000, video.getDuration());
		assertArrayEquals(new long[] {4, 45000}, rows(video.getSTTS().getBlock(0), 2, 4));
		// One sample with offset 7200, then three with offset 0.
		assertArrayEquals(new long[] {1, 7200, 3, 0}, rows(video.getCTTS().getBlock(0), 2, 4));
		assertArrayEquals(new long[] {30, 10, 20, 40}, rows(video.getSTSZ().getBlock(0), 1, 4));
		assertFalse(video.getSTSZ().isAllSameSize());
		// Sync sample numbers are one based, so 1 and 3 mean frames 0 and 2.
		assertArrayEquals(new long[] {1, 3}, rows(video.getSTSS().getBlock(0), 1, 4));
		// the frame at one second closes the first chunk
		assertArrayEquals(new long[] {1, 3, 1, 2, 1, 1}, rows(video.getSTSC().getBlock(0), 3, 4));
		// Eight byte offsets: chunk 1 at 16, and chunk 2 at 16 + 30 + 10 + 20 = 76.
		assertArrayEquals(new long[] {16, 76}, rows(video.getSTCO().getBlock(0), 1, 8));
	}

	// run lengths: equal gaps share a row, the last sample repeats the gap before it; equal sizes are noticed
	@Test
	public void runLengthCodesDurationsAndOffsets()
	{
		QTWriterContextTrack audio = context.getAudioTrack();
		audio.setTimescale(44100);
		// The gaps are 1024, 1024, 1024, 928 and 1024. With the last gap repeated, the runs are 3
		// × 1024, 1 × 928 and 2 × 1024.
		long[] times = {0, 1024, 2048, 3072, 4000, 5024};
		for (long t : times)
			audio.addPacket(media, new byte[6], 0, 6, false, t);
		context.flush(media);
		assertArrayEquals(new long[] {3, 1024, 1, 928, 2, 1024}, rows(audio.getSTTS().getBlock(0), 2, 4));
		assertEquals(5024 + 1024, audio.getDuration());
		assertTrue(audio.getSTSZ().isAllSameSize());
		assertEquals(6, audio.getSTSZ().getFixedSize());
		// no composition offsets at all: no table rows
		assertTrue(audio.getCTTS().isAllZero());
		assertEquals(0, audio.getCTTS().getBlockCount());
		// no sync samples
		assertEquals(0, audio.getSTSS().getItemCount());
	}

	// a full block of table rows goes to the temporary file and is read back from there
	@Test
	public void spillsFullTableBlocksToTheTemporaryFile() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrackSTTS stts = video.getSTTS();
		// One row more than a block holds. The durations alternate between 100 and 101, so no two
		// neighbours merge and each takes a row of its own.
		int rows = QTWriterContextTrackSTTS.ROWSPERBLOCK + 1;
		for (int i = 0; i < rows; i++)
			stts.addDuration(100 + (i % 2));
		stts.flush();
		assertEquals(rows, stts.getItemCount());
		assertEquals(2, stts.getBlockCount());
		long[] first = rows(stts.getBlock(0), 2, 4);
		assertEquals(2 * QTWriterContextTrackSTTS.ROWSPERBLOCK, first.length);
		// Rows are count and duration. The first block's last row, ROWSPERBLOCK - 1, is odd and so
		// holds 101, while row ROWSPERBLOCK in the second block holds 100.
		assertEquals(1, first[0]);
		assertEquals(100, first[1]);
		assertEquals(101, first[first.length - 1]);
		assertArrayEquals(new long[] {1, 100}, rows(stts.getBlock(1), 2, 4));
		assertEquals(8 + 8 * QTWriterContextTrackSTTS.ROWSPERBLOCK, tmp.length());
	}

	// the MP3 track's sample rate and channels come from the first FLV audio packet's frame header
	@Test
	public void takesMP3CodecInfoFromFirstPacket()
	{
		QTWriterContextTrack audio = context.getAudioTrack();
		// The FLV tag byte 0x2E is followed by the MP3 frame header. Sample rate and channel count
		// come from that header, and the channel mode in its last byte gives one channel.
		QTWriterUtils.extractMP3CodecInfoFromPacket(new byte[] {0x2E, (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC4, 0, 0}, audio);
		assertEquals(QTWriterContextTrack.SAMPLE_MP3, audio.getSampleType());
		QTWriterContextTrackCodecConfig cc = audio.getCodecConfigs().get(0);
		assertEquals(44100, cc.getAudioSampleRate());
		assertEquals(1, cc.getAudioChannelCount());

		cc = new QTWriterContextTrackCodecConfig();
		// A codec config built from AAC config bytes reports its sample rate and channels through
		// the same getters.
		cc.setAACCodecConfig(new byte[] {0x11, (byte)0x90});
		assertEquals(48000, cc.getAudioSampleRate());
		assertEquals(2, cc.getAudioChannelCount());
	}
}
