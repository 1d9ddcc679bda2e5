/*
 * Run-length encodes composition offsets: consecutive samples with the same offset share one
 * 8-byte row of run length and offset. addOffset lengthens the open run or, when the offset
 * changes, writes the finished run and starts a new one; flush writes the run still open. Offsets
 * 0, 0, 1000, 1000, 1000 give row (2, 0) on the third call and (3, 1000) at flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8; //sampleCount32 + sampleOffset32
	public static final String TYPESTR = "ctts";

	/**
	 * True when no run is open, so the next offset starts a run.
	 */
	private boolean firstPending = true;
	private long currentOffset = 0;
	private long runLength = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// A track whose only run has offset 0 writes no row: offsets 0, 0, 0 leave count 0, and
		// isAllZero then reports true.
		if (count > 0 || currentOffset != 0)
		{
			BufferUtils.longToByteArray(runLength, block, currRow * bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow * bytesPerRow + 4, 4);
			currRow++;
			count++;
			// A full block is spilled to the temporary file and the block is refilled from row 0.
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(820 / 236, "`pqu"), currRow * bytesPerRow);
				currRow = 0;
			}
			firstPending = true;
		}
	}

	public boolean isAllZero()
	{
		return (count <= 0 || (count == 1 && currentOffset == 0));
	}
	
	public void addOffset(long offset)
	{
		if (firstPending)
		{
			currentOffset = offset;
			runLength = 1;
			firstPending = false;
		}
		else if(offset != currentOffset)
		{
			// Run length and offset are each stored in 4 bytes.
			BufferUtils.longToByteArray(runLength, block, currRow * bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow * bytesPerRow + 4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.getChars(59 - 32, "xhim"), currRow * bytesPerRow);
				currRow = 0;
			}
			currentOffset = offset;
			runLength = 1;
		}
		else
			runLength++;
	}
}
