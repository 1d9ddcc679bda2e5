/*
 * Walks one track sample by sample, keeping the decode time, the stts, stsc and ctts entry
 * positions, the chunk and the file location of the current sample. moveToSample rebuilds all of
 * this from the table starts, while moveNext advances it step by step. movePrev and random access
 * therefore scan the tables, and sequential reading does not. Table values are read as unsigned
 * 32-bit numbers by masking with 0xffffffffL.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks the samples of one track through its sample tables (stts, stsz, stsc, stco/co64, stss, ctts)
public class QTMediaCursor
{
	QTAtomtrak trak = null;
	QTAtomstbl stbl = null;
	/**
	 * Kept at 1000 unless the media header gives a positive timescale, so the time conversions
	 * never divide by zero.
	 */
	long timescale = 1000;

	IFastIntBuffer timeToSample = null;
	IFastIntBuffer sampleSizes = null;
	IFastIntBuffer sampleToChunk = null;
	IFastLongBuffer chunkOffsets = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer cttsValues = null;
	/**
	 * Used only when there is no per-sample size table.
	 */
	long constantSampleSize = 0;
	long sampleCount = 0;

	// position: current sample (zero based); sampleCount when past the end
	long sample = 0;
	boolean atEnd = false;

	// time to sample position
	int sttsIndex = 0;
	long sttsSampleInEntry = 0;
	long timecode = 0;

	// sample to chunk position
	int stscIndex = 0;
	long chunk = 0; // zero based
	long sampleInChunk = 0;
	/**
	 * Equals the chunk's offset plus the sizes of the samples before this one in the same chunk.
	 */
	long fileLoc = 0;

	// composition offset position
	int cttsIndex = 0;
	long cttsSampleInEntry = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			if (trak.getMdiaAtom().getTimescale() > 0)
				this.timescale = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				this.stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			sampleSizes = stbl.getSampleSizes();
			sampleToChunk = stbl.getSampleToChunk();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			cttsValues = stbl.getCttsValues();
			constantSampleSize = stbl.getSampleSize();
		}

		// Counted from the size table if there is one, otherwise as the sum of the stts counts.
		if (sampleSizes != null)
			sampleCount = sampleSizes.length();
		else if (timeToSample != null)
		{
			for (int i = 0; i < timeToSample.length(); i++)
				sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
		}
		// With any of these tables missing the track counts as empty. moveToSample then returns
		// before it reads a table.
		if (timeToSample == null || sampleToChunk == null || chunkOffsets == null)
			sampleCount = 0;

		// Sets every position field. With no samples it only marks the cursor as ended.
		moveToSample(0);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd()
	{
		atEnd = true;
	}

	// the track plays again from where it stands, unless that is past its last sample
	public void resetAtEnd()
	{
		atEnd = (sample >= sampleCount);
	}

	public boolean isSampleValid(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	public long getSampleSize(long sampleNum)
	{
		// sampleNum is cast to int, and the size is read as unsigned.
		if (sampleSizes != null)
			return sampleSizes.get((int)sampleNum, 0) & 0xffffffffL;
		return constantSampleSize;
	}

	// samples per chunk of the stsc entry
	private final long getSamplesPerChunk(int index)
	{
		return sampleToChunk.get(index, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL;
	}

	// zero based first chunk of the stsc entry
	private final long getFirstChunk(int index)
	{
		// stsc stores one based chunk numbers; subtracting 1 makes them comparable with chunk.
		return (sampleToChunk.get(index, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) & 0xffffffffL) - 1;
	}

	private final long getChunkCount()
	{
		return chunkOffsets.length();
	}

	private final long getSttsCount(int index)
	{
		return timeToSample.get(index, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
	}

	private final long getSttsDuration(int index)
	{
		return timeToSample.get(index, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
	}

	// positions the cursor on a sample; false when the track has no such sample
	public boolean moveToSample(long sampleNum)
	{
		// A negative request is treated as sample 0.
		if (sampleNum < 0)
			sampleNum = 0;
		sttsIndex = 0;
		sttsSampleInEntry = 0;
		timecode = 0;
		stscIndex = 0;
		chunk = 0;
		sampleInChunk = 0;
		fileLoc = 0;
		cttsIndex = 0;
		cttsSampleInEntry = 0;

		// Past the last sample the cursor parks at sampleCount and is ended. The other position
		// fields stay at their reset values.
		if (sampleNum >= sampleCount)
		{
			sample = sampleCount;
			atEnd = true;
			return false;
		}
		sample = sampleNum;
		atEnd = false;

		// decode time
		long remaining = sampleNum;
		// With stts entries (3,100) and (2,200), sample 4 skips the first entry (timecode 300, one
		// sample left) and stops in the second: sttsSampleInEntry is 1 and timecode is 300+200 =
		// 500.
		int sttsLen = timeToSample.length();
		while (sttsIndex < sttsLen)
		{
			long count = getSttsCount(sttsIndex);
			if (remaining < count)
				break;
			timecode += count * getSttsDuration(sttsIndex);
			remaining -= count;
			sttsIndex++;
		}
		sttsSampleInEntry = remaining;
		timecode += remaining * (sttsIndex < sttsLen ? getSttsDuration(sttsIndex) : 0);

		// chunk
		long firstSampleOfRun = 0;
		// With stsc entries (first chunk 1, 4 per chunk) and (first chunk 3, 2 per chunk) over 5
		// chunks, sample 9 passes the first run of 8 samples. In the second run it lands in chunk
		// 2 + 1/2 = 2 at sampleInChunk 1.
		int stscLen = sampleToChunk.length();
		for (stscIndex = 0; stscIndex < stscLen; stscIndex++)
		{
			long firstChunk = getFirstChunk(stscIndex);
			long nextFirstChunk = (stscIndex + 1 < stscLen) ? getFirstChunk(stscIndex + 1) : getChunkCount();
			long spc = getSamplesPerChunk(stscIndex);
			long runSamples = (nextFirstChunk - firstChunk) * spc;
			// An entry with zero samples per chunk is skipped. The last entry also takes samples
			// beyond its computed run.
			if (spc > 0 && (sampleNum < firstSampleOfRun + runSamples || stscIndex + 1 >= stscLen))
			{
				chunk = firstChunk + (sampleNum - firstSampleOfRun) / spc;
				sampleInChunk = (sampleNum - firstSampleOfRun) % spc;
				break;
			}
			firstSampleOfRun += runSamples;
		}
		// If no entry matched, the last entry is used for the description lookup.
		if (stscIndex >= stscLen)
			stscIndex = stscLen - 1;
		// A chunk past the offset table yields position 0 plus the earlier sizes.
		fileLoc = (chunk < getChunkCount()) ? chunkOffsets.getLong((int)chunk) : 0;
		for (long s = sampleNum - sampleInChunk; s < sampleNum; s++)
			fileLoc += getSampleSize(s);

		// composition offset
		if (cttsValues != null)
		{
			// Only the entry and the place within it are needed, because getCTTS reads the value
			// of the current entry.
			remaining = sampleNum;
			int cttsLen = cttsValues.length();
			while (cttsIndex < cttsLen)
			{
				long count = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
				if (remaining < count)
					break;
				remaining -= count;
				cttsIndex++;
			}
			cttsSampleInEntry = remaining;
		}
		return true;
	}

	public void moveNext()
	{
		if (atEnd)
			return;
		// Leaving the last sample marks the end but keeps the last sample's timecode and file
		// location.
		if (sample + 1 >= sampleCount)
		{
			sample = sampleCount;
			atEnd = true;
			return;
		}

		// The size of the sample being left is read before the increment, because the next
		// location inside a chunk is the old location plus that size.
		long size = getSampleSize(sample);
		sample++;

		timecode += getSttsDuration(sttsIndex);
		sttsSampleInEntry++;
		// Entries with a count of 0 are passed over, and the index never moves beyond the last
		// entry.
		while (sttsIndex + 1 < timeToSample.length() && sttsSampleInEntry >= getSttsCount(sttsIndex))
		{
			sttsIndex++;
			sttsSampleInEntry = 0;
		}

		sampleInChunk++;
		// When the chunk is full, the walk moves to the next chunk, and moves on to the next stsc
		// entry once that chunk reaches the entry's first chunk.
		if (sampleInChunk >= getSamplesPerChunk(stscIndex))
		{
			chunk++;
			sampleInChunk = 0;
			if (stscIndex + 1 < sampleToChunk.length() && chunk >= getFirstChunk(stscIndex + 1))
				stscIndex++;
			// A chunk past the offset table continues directly after the previous sample.
			fileLoc = (chunk < getChunkCount()) ? chunkOffsets.getLong((int)chunk) : fileLoc + size;
		}
		else
			fileLoc += size;

		if (cttsValues != null)
		{
			cttsSampleInEntry++;
			while (cttsIndex + 1 < cttsValues.length() && cttsSampleInEntry >= (cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL))
			{
				cttsIndex++;
				cttsSampleInEntry = 0;
			}
		}
	}

	public void movePrev()
	{
		// From the end state this steps to the last sample. On sample 0 nothing moves.
		long target = (atEnd && sample >= sampleCount) ? sampleCount - 1 : sample - 1;
		if (target < 0)
			return;
		// Goes through moveToSample, so each step back scans the tables from their start.
		moveToSample(target);
	}

	// decode time of the current sample in the track timescale
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getTimeScaled(long scale)
	{
		// Multiplies before dividing to keep precision: timecode 45000 at timescale 90000 with
		// scale 1000 gives 500.
		return (timecode * scale) / timescale;
	}

	public long getSize()
	{
		if (sample >= sampleCount)
			return 0;
		return getSampleSize(sample);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	// zero based sample description of the current chunk
	public long getSampleDesc()
	{
		if (sampleToChunk == null || sampleToChunk.length() <= 0)
			return 0;
		// The description column is one based; subtracting 1 gives zero based, and a stored 0 is
		// kept at 0.
		long desc = (sampleToChunk.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) & 0xffffffffL) - 1;
		return desc < 0 ? 0 : desc;
	}

	// composition time offset of the current sample in the track timescale
	public long getCTTS()
	{
		if (cttsValues == null || cttsIndex >= cttsValues.length())
			return 0;
		// Read without the unsigned mask, so a negative offset keeps its sign. Past the table the
		// result is 0.
		return cttsValues.get(cttsIndex, QTAtomstbl.CTTS_DURATION);
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	// without an stss table every sample is a sync sample
	public boolean isKeyFrame(long sampleNum)
	{
		if (syncSamples == null)
			return true;
		// stss holds one based numbers, hence the + 1.
		return findSyncIndex(sampleNum + 1) >= 0;
	}

	// index of the stss entry for the one based sample number, or -(insertion point + 1)
	private final int findSyncIndex(long sampleNumber)
	{
		// The search needs stss in ascending order. Searching 40 in 1, 31, 61 ends with low = 2
		// and returns -3.
		int low = 0;
		int high = syncSamples.length() - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.getLong(mid);
			if (value < sampleNumber)
				low = mid + 1;
			else if (value > sampleNumber)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	public int getKeyFrameCount()
	{
		// Without stss every sample counts as a key frame.
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.length();
	}

	// zero based sample of the key frame
	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return (index >= 0 && index < sampleCount) ? index : -1;
		if (index < 0 || index >= syncSamples.length())
			return -1;
		// Converts the one based stss value to a zero based sample.
		return syncSamples.getLong(index) - 1;
	}

	// mode 1: key frame at or before the sample, 2: at or after (else before), 3: the nearest
	public long findKeySample(long sampleNum, int mode)
	{
		if (sampleCount <= 0)
			return -1;
		if (sampleNum < 0)
			sampleNum = 0;
		if (sampleNum >= sampleCount)
			sampleNum = sampleCount - 1;
		if (syncSamples == null || syncSamples.length() <= 0)
			return sampleNum;

		// A sample that is itself a key frame is returned unchanged in every mode.
		int index = findSyncIndex(sampleNum + 1);
		if (index >= 0)
			return sampleNum;
		int insert = -(index + 1);
		long before = (insert > 0) ? syncSamples.getLong(insert - 1) - 1 : -1;
		long after = (insert < syncSamples.length()) ? syncSamples.getLong(insert) - 1 : -1;
		// With stss 1, 31, 61 (zero based 0, 30, 60) and sample 40: mode 1 gives 30 and mode 2
		// gives 60. Mode 3 compares 60-40 = 20 with 40-30 = 10 and gives 30. Any other mode
		// behaves like mode 1.
		switch (mode)
		{
			case 2:
				return (after >= 0) ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// Equal distances go to the earlier key frame.
				return (after - sampleNum < sampleNum - before) ? after : before;
			default:
				return (before >= 0) ? before : after;
		}
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Integer division truncates: 1 ms at timescale 44100 gives 44.
		return (timeMillis * timescale) / 1000;
	}

	public long timecodeToTimeMillis(long tc)
	{
		return (tc * 1000) / timescale;
	}

	// sample playing at the decode time; the last sample for times past the end
	public long timecodeToSample(long tc)
	{
		if (sampleCount <= 0)
			return -1;
		long sampleNum = 0;
		long time = 0;
		// With stts (3,100) and (2,200), timecode 450 passes the first span of 300. It lands in
		// the second span at 3 + 150/200 = sample 3.
		for (int i = 0; i < timeToSample.length(); i++)
		{
			long count = getSttsCount(i);
			long duration = getSttsDuration(i);
			// Entries with duration 0 cannot hold a time but still advance the sample count.
			if (duration > 0 && tc < time + count * duration)
			{
				sampleNum += (tc - time) / duration;
				return Math.max(0, Math.min(sampleNum, sampleCount - 1));
			}
			time += count * duration;
			sampleNum += count;
		}
		return sampleCount - 1;
	}

	public long sampleToTimecode(long sampleNum)
	{
		long time = 0;
		long remaining = sampleNum;
		// Sums the durations of all samples before sampleNum: sample 4 in (3,100),(2,200) gives
		// 300+200 = 500. Zero or a negative number gives 0.
		for (int i = 0; i < timeToSample.length() && remaining > 0; i++)
		{
			long count = Math.min(getSttsCount(i), remaining);
			time += count * getSttsDuration(i);
			remaining -= count;
		}
		return time;
	}

	public long getTotalTrackSize()
	{
		// Without a size table this is the constant size times the sample count; otherwise the
		// unsigned sizes are summed in a long.
		if (sampleSizes == null)
			return constantSampleSize * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += sampleSizes.get(i, 0) & 0xffffffffL;
		return total;
	}
}
