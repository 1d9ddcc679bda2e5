/*
 * Checks QTMediaCursor, which maps sample numbers to file offsets, decode times, sample
 * descriptions and key frames from a track's stbl tables. table(), ints() and longs() pack values
 * big endian into the FastIntDirect and FastLongDirect holders the parser would fill. stbl() puts
 * those holders together, and track() wraps them in trak, mdia and minf with a timescale. The
 * tests compare stepping with moveNext against seeking with moveToSample, and cover time lookups
 * both ways, the three key frame search modes, and the edges at start, end and with no chunk
 * offsets.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

import org.junit.Test;

public class QTMediaCursorTest
{
	// the table bytes of a box body after its entry count, big endian, as the stbl parser loads them
	static byte[] table(int fieldSize, long... values)
	{
		// Byte k of a value is value >> 8 * (fieldSize - 1 - k). With fieldSize 8, 0x100000000
		// becomes 00 00 00 01 00 00 00 00, and bits above the field width are dropped.
		byte[] b = new byte[values.length * fieldSize];
		for (int i = 0; i < values.length; i++)
			for (int k = 0; k < fieldSize; k++)
				b[i * fieldSize + k] = (byte)(values[i] >> (8 * (fieldSize - 1 - k)));
		return b;
	}

	static FastIntDirect ints(int fieldsPerEntry, long... values)
	{
		FastIntDirect t = new FastIntDirect();
		// Every field is four bytes, so an stts row of two fields is an 8 byte entry and an stsc
		// row of three is 12.
		t.setEntrySize(4 * fieldsPerEntry);
		t.setDataSize(4);
		t.setData(table(4, values));
		return t;
	}

	static FastLongDirect longs(int fieldSize, long... values)
	{
		FastLongDirect t = new FastLongDirect();
		// One field per entry, four or eight bytes wide, for chunk offsets and sync sample
		// numbers.
		t.setEntrySize(fieldSize);
		t.setDataSize(fieldSize);
		t.setData(table(fieldSize, values));
		return t;
	}

	// a track as the parser builds it: trak, mdia with its timescale, minf, stbl
	public static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// stts, stsc and stco (4 or 8 byte offsets) of a track; sizes, sync samples and composition offsets are optional
	public static QTAtomstbl stbl(long[] stts, long[] stsc, int offsetSize, long[] stco, long[] stsz, long[] stss, long[] ctts)
	{
		// Tables passed as null are left unset, which the tests use for a track without sync
		// samples or composition offsets.
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(ints(2, stts));
		stbl.setSampleToChunk(ints(3, stsc));
		stbl.setChunkOffsets(longs(offsetSize, stco));
		if (stsz != null)
			stbl.setSampleSizes(ints(1, stsz));
		if (stss != null)
			stbl.setSyncSamples(longs(4, stss));
		if (ctts != null)
			stbl.setCttsValues(ints(2, ctts));
		return stbl;
	}

	// chunks 1-2 hold three samples of description 1, chunks 3-4 two of description 2; 64 bit offsets
	private QTMediaCursor multiRunCursor()
	{
		long[] sizes = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
		// stts gives four samples of 100, then six of 200. stsc gives three samples per chunk with
		// description 1 from chunk 1, then two per chunk with description 2 from chunk 3, so
		// samples 0-2, 3-5, 6-7 and 8-9 fill chunks 1 to 4. Offsets above 2^32 need the eight byte
		// fields.
		QTAtomstbl stbl = stbl(new long[] {4, 100, 6, 200}, new long[] {1, 3, 1, 3, 2, 2}, 8,
				new long[] {0x100000000L, 0x100001000L, 0x100002000L, 0x100003000L}, sizes, null, null);
		return new QTMediaCursor(track(1000, stbl));
	}

	// seeking to a sample and stepping to it give the same chunk position, description and decode time
	@Test
	public void mapsSamplesToChunksAcrossSampleToChunkRuns()
	{
		QTMediaCursor walk = multiRunCursor();
		QTMediaCursor seek = multiRunCursor();
		assertEquals(10, walk.getSampleCount());
		// A sample's location is its chunk's offset plus the sizes of the earlier samples in that
		// chunk. For example, sample 5 is at 0x100001000 + 13 + 14 = 0x10000101B.
		long[] expectedLoc = {0x100000000L, 0x10000000AL, 0x100000015L, 0x100001000L, 0x10000100DL, 0x10000101BL,
				0x100002000L, 0x100002010L, 0x100003000L, 0x100003012L};
		long[] expectedTime = {0, 100, 200, 300, 400, 600, 800, 1000, 1200, 1400};
		for (int s = 0; s < 10; s++)
		{
			assertTrue(seek.moveToSample(s));
			assertEquals("sample " + s, expectedLoc[s], walk.getFileLoc());
			assertEquals("sample " + s, expectedLoc[s], seek.getFileLoc());
			assertEquals(expectedTime[s], walk.getTimecode());
			assertEquals(expectedTime[s], seek.getTimecode());
			// Description numbers are one based in stsc but zero based here, so description 2
			// reads as 1 from sample 6 on.
			assertEquals(s < 6 ? 0 : 1, walk.getSampleDesc());
			assertEquals(s < 6 ? 0 : 1, seek.getSampleDesc());
			assertEquals(10 + s, walk.getSize());
			walk.moveNext();
		}
		assertTrue(walk.isAtEnd());
		assertEquals(0, walk.getSize());
		// 10 + 11 + ... + 19 = 145.
		assertEquals(145, walk.getTotalTrackSize());
	}

	// the sample playing at a decode time; past the end the last one
	@Test
	public void convertsBetweenTimeAndSample()
	{
		QTMediaCursor c = multiRunCursor();
		// Sample 3 plays from 300 to 399, so 399 gives 3 and 400 gives 4. Sample 5 starts at 400 +
		// 200 = 600 and lasts to 799.
		assertEquals(0, c.timecodeToSample(99));
		assertEquals(3, c.timecodeToSample(399));
		assertEquals(4, c.timecodeToSample(400));
		assertEquals(5, c.timecodeToSample(799));
		assertEquals(9, c.timecodeToSample(100000));
		assertEquals(600, c.sampleToTimecode(5));
		// One past the last sample gives the track's end time, 4 × 100 + 6 × 200 = 1600.
		assertEquals(1600, c.sampleToTimecode(10));
	}

	// sync sample numbers are one based; mode 1 before, 2 after, 3 nearest (before on a tie)
	@Test
	public void findsKeyFrames()
	{
		// Ten samples of one tick in one chunk. Sync samples 3, 5 and 9 are the zero based samples
		// 2, 4 and 8.
		QTAtomstbl stbl = stbl(new long[] {10, 1}, new long[] {1, 10, 1}, 4, new long[] {0}, new long[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
				new long[] {3, 5, 9}, null);
		QTMediaCursor c = new QTMediaCursor(track(1000, stbl));
		assertTrue(c.isKeyFrame(4));
		assertFalse(c.isKeyFrame(5));
		assertEquals(3, c.getKeyFrameCount());
		// The index is zero based over the key frames, so index 2 is sample 8 and index 3 is past
		// the end.
		assertEquals(8, c.getKeyFrameSample(2));
		assertEquals(-1, c.getKeyFrameSample(3));

		assertEquals(4, c.findKeySample(6, 1));
		assertEquals(8, c.findKeySample(6, 2));
		// Sample 6 is two away from both 4 and 8, a tie, which goes to 4. Sample 7 is one away
		// from 8.
		assertEquals(4, c.findKeySample(6, 3));
		assertEquals(8, c.findKeySample(7, 3));
		assertEquals(4, c.findKeySample(4, 2));
		// before the first key frame only one after it, past the last only one before it
		assertEquals(2, c.findKeySample(0, 1));
		assertEquals(8, c.findKeySample(9, 2));
		assertEquals(8, c.findKeySample(50, 1));

		// without a sync sample table every sample is a key frame
		QTMediaCursor all = new QTMediaCursor(track(1000, stbl(new long[] {3, 1}, new long[] {1, 3, 1}, 4, new long[] {0}, new long[] {1, 1, 1}, null, null)));
		assertTrue(all.isKeyFrame(1));
		assertEquals(1, all.findKeySample(1, 1));
	}

	// past the end there is no sample; stepping back from the end gives the last one; no chunk offsets, nothing to play
	@Test
	public void handlesEndsAndMissingTables()
	{
		QTMediaCursor c = multiRunCursor();
		// Sample 10 is one past the last of ten.
		assertFalse(c.moveToSample(10));
		assertTrue(c.isAtEnd());
		c.movePrev();
		assertEquals(9, c.getSample());
		assertFalse(c.isAtEnd());
		c.moveToSample(0);
		// Stepping back from sample 0 stays on it.
		c.movePrev();
		assertEquals(0, c.getSample());

		// The stts lists three samples, yet without a chunk offset table the cursor counts none.
		QTAtomstbl noChunks = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		noChunks.setTimeToSample(ints(2, 3, 1024));
		noChunks.setSampleToChunk(ints(3, 1, 3, 1));
		QTMediaCursor empty = new QTMediaCursor(track(44100, noChunks));
		assertEquals(0, empty.getSampleCount());
		assertTrue(empty.isAtEnd());
		assertEquals(-1, empty.findKeySample(0, 1));
	}
}
