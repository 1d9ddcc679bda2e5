/*
 * Gathers, across all movie fragments, one track's per-sample durations, sizes, composition
 * offsets and sync samples, and its per-chunk sample counts, descriptions and file offsets. Chunks
 * are added as runs are read. Their offsets come either from the run or later from
 * QTAtommoof.setMdatFileOffset through fillMissingChunkFileOffsets. flush then encodes everything
 * as big-endian stts, stsz, stsc, co64, stss and ctts tables and installs them in the track's
 * stbl, replacing what was there, so QTMediaCursor can walk the fragmented track like any other.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// the samples that the movie fragments (moof/traf/trun) give one track, gathered into sample tables on flush
public class QTFragmentTrakData
{
	int trackId = 0;
	/**
	 * A running count changed only by incCurrentSample, kept apart from the sizes of the lists.
	 */
	int currentSample = 0;
	List<Integer> sampleDurations = new ArrayList<Integer>();
	List<Integer> sampleSizes = new ArrayList<Integer>();
	List<Integer> cttsValues = new ArrayList<Integer>();
	boolean hasCTTS = false;
	/**
	 * A sorted set, so duplicates collapse and flush writes stss in ascending order.
	 * QTMediaCursor.findSyncIndex relies on that order for its binary search.
	 */
	TreeSet<Long> syncSamples = new TreeSet<Long>();
	// per chunk: sample count, sample description index (1 based) and file offset (-1 until known)
	List<Integer> chunkSampleCounts = new ArrayList<Integer>();
	List<Integer> chunkSampleDescs = new ArrayList<Integer>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		sampleDurations.add(new Integer(duration));
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(new Integer(size));
	}

	public void addCTTS(int ctts)
	{
		cttsValues.add(new Integer(ctts));
		// Stays false while every offset is zero, in which case flush writes no ctts table.
		if (ctts != 0)
			hasCTTS = true;
	}

	// zero based sample number
	public void addSyncSample(long sample)
	{
		syncSamples.add(new Long(sample));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkSampleCounts.add(new Integer(sampleCount));
		// A description index of 0 or less is stored as 1. The file offset starts at -1 until
		// addChunkFileOffset or fillMissingChunkFileOffsets sets it.
		chunkSampleDescs.add(new Integer(sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex));
		chunkFileOffsets.add(new Long(-1));
	}

	// file offset of the last added chunk
	public void addChunkFileOffset(long fileOffset)
	{
		// Does nothing when no chunk has been added yet.
		if (chunkFileOffsets.size() > 0)
			chunkFileOffsets.set(chunkFileOffsets.size() - 1, new Long(fileOffset));
	}

	// gives the chunks without a file offset consecutive offsets from startOffset on; returns the offset after them
	public long fillMissingChunkFileOffsets(long startOffset)
	{
		// With chunks of 2, 1 and 3 samples, offsets -1, 5000 and -1, sizes 10 to 60 and start
		// 100: the first chunk gets 100, which moves the running offset to 130. The second chunk
		// keeps 5000. The third gets 130, and 40+50+60 makes the return value 280.
		long offset = startOffset;
		int sample = 0;
		for (int i = 0; i < chunkSampleCounts.size(); i++)
		{
			int count = chunkSampleCounts.get(i).intValue();
			if (chunkFileOffsets.get(i).longValue() < 0)
			{
				chunkFileOffsets.set(i, new Long(offset));
				// Summing stops at the number of known sizes if a chunk claims more samples than
				// were recorded.
				for (int j = sample; j < sample + count && j < sampleSizes.size(); j++)
					offset += sampleSizes.get(j).intValue();
			}
			sample += count;
		}
		return offset;
	}

	public int getSampleCount()
	{
		return sampleSizes.size();
	}

	public long getTotalDuration()
	{
		// Summed as a long so that many int durations cannot overflow.
		long duration = 0;
		for (Integer d : sampleDurations)
			duration += d.intValue();
		return duration;
	}

	private static void putInt(byte[] buf, int pos, long value)
	{
		// Writes only the low 32 bits, big-endian. Higher bits are dropped, so 64-bit offsets are
		// written as two calls.
		buf[pos + 0] = (byte)((value >> 24) & 0xff);
		buf[pos + 1] = (byte)((value >> 16) & 0xff);
		buf[pos + 2] = (byte)((value >> 8) & 0xff);
		buf[pos + 3] = (byte)(value & 0xff);
	}

	private static IFastIntBuffer newIntTable(String name, byte[] data, int entrySize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setName(name);
		table.setEntrySize(entrySize);
		// Each field is 4 bytes and each row is entrySize bytes, so stts rows of 8 bytes hold two
		// fields.
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	private static IFastLongBuffer newLongTable(String name, byte[] data, int entrySize)
	{
		FastLongDirect table = new FastLongDirect();
		table.setName(name);
		table.setEntrySize(entrySize);
		// Data size equals entry size, so each row holds one value: 8 bytes for co64 and 4 for
		// stss.
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}

	// run length pairs (count, value) as stts and ctts hold them
	private static byte[] runLengthTable(List<Integer> values)
	{
		// Equal neighbours merge into one pair. Durations 512, 512, 512, 1024 give (3,512) and
		// (1,1024), 16 bytes in all.
		List<long[]> runs = new ArrayList<long[]>();
		for (Integer v : values)
		{
			long[] last = runs.size() > 0 ? runs.get(runs.size() - 1) : null;
			if (last != null && last[1] == v.intValue())
				last[0]++;
			else
				runs.add(new long[]{1, v.intValue()});
		}
		byte[] data = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			putInt(data, i * 8, runs.get(i)[0]);
			putInt(data, i * 8 + 4, runs.get(i)[1]);
		}
		return data;
	}

	// writes the gathered samples into the sample tables of the track
	public void flush(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak.getMdiaAtom();
		// Without a sample table, or with no samples gathered, the track is left untouched.
		if (mdia == null || mdia.getMinfAtom() == null || mdia.getMinfAtom().getStblAtom() == null)
			return;
		QTAtomstbl stbl = mdia.getMinfAtom().getStblAtom();
		String name = trak.getMinfType();
		int sampleCount = sampleSizes.size();
		if (sampleCount <= 0)
			return;

		stbl.setTimeToSample(newIntTable(name + "-stts", runLengthTable(sampleDurations), 8));

		byte[] sizes = new byte[sampleCount * 4];
		for (int i = 0; i < sampleCount; i++)
			putInt(sizes, i * 4, sampleSizes.get(i).intValue());
		// A constant size of 0 marks the per-sample sizes as the ones that count.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(newIntTable(name + "-stsz", sizes, 4));

		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunkSampleCounts.size(); i++)
		{
			int count = chunkSampleCounts.get(i).intValue();
			int desc = chunkSampleDescs.get(i).intValue();
			int[] last = stsc.size() > 0 ? stsc.get(stsc.size() - 1) : null;
			// A new entry is written only when the samples per chunk or the description changes,
			// and its first chunk is one based. Counts 5, 5, 3 with description 1 give (1,5,1) and
			// (3,3,1).
			if (last == null || last[1] != count || last[2] != desc)
				stsc.add(new int[]{i + 1, count, desc});
		}
		byte[] stscData = new byte[stsc.size() * 12];
		for (int i = 0; i < stsc.size(); i++)
		{
			putInt(stscData, i * 12, stsc.get(i)[0]);
			putInt(stscData, i * 12 + 4, stsc.get(i)[1]);
			putInt(stscData, i * 12 + 8, stsc.get(i)[2]);
		}
		stbl.setSampleToChunk(newIntTable(name + "-stsc", stscData, 12));

		byte[] offsets = new byte[chunkFileOffsets.size() * 8];
		for (int i = 0; i < chunkFileOffsets.size(); i++)
		{
			long offset = chunkFileOffsets.get(i).longValue();
			// The high word goes first, then the low word, so each offset fills one 8-byte row.
			putInt(offsets, i * 8, offset >>> 32);
			putInt(offsets, i * 8 + 4, offset);
		}
		stbl.setChunkOffsets(newLongTable(name + "-co64", offsets, 8));

		if (syncSamples.size() > 0)
		{
			byte[] sync = new byte[syncSamples.size() * 4];
			int pos = 0;
			for (Long s : syncSamples)
			{
				// stss stores one based sample numbers.
				putInt(sync, pos, s.longValue() + 1);
				pos += 4;
			}
			stbl.setSyncSamples(newLongTable(name + "-stss", sync, 4));
		}

		if (hasCTTS)
			stbl.setCttsValues(newIntTable(name + "-ctts", runLengthTable(cttsValues), 8));

		long duration = getTotalDuration();
		// The media duration is only ever raised here, never lowered.
		if (duration > mdia.getDuration())
			mdia.setDuration(duration);
	}
}
