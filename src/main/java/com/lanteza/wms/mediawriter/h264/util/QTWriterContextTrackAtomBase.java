/*
 * Base for a track's sample tables: rows of a fixed size fill an in-memory block, and each full
 * block is spilled to the context's temporary file. Subclasses write a row at currRow, increase
 * currRow and count, and call flushBlock when the block is full; flushBlock appends a type and
 * size header plus the data to the end of the file and records where the data starts. getBlock
 * returns blocks by index, reading saved ones back from the file and giving a copy of the partly
 * filled in-memory block after the last saved one. File access is synchronized on the shared
 * RandomAccessFile, since every track's tables write to the same file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example 4096 rows of 8 bytes give a 32768-byte block.
		block = new byte[rowsPerBlock * bytesPerRow];
	}

	/**
	 * Inserts at the given index, shifting later blocks up; it records a block already in the file
	 * without writing any data.
	 */
	public void insertBlock(int blockId, String typeStr, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(blockId, tmpItem);
	}
	
	protected void flushBlock(byte[] data, String typeStr, int size)
	{
		try
		{			
			byte[] sizeAndType = new byte[8];
			// Only the first 4 bytes of typeStr are used, and it must have at least 4.
			System.arraycopy(typeStr.getBytes(), 0, sizeAndType, 0, 4);
			BufferUtils.intToByteArray(size, sizeAndType, 4, 4);
			long fileOffset = 0;
			RandomAccessFile raf = track.getContext().getTmpOut();
			synchronized(raf)
			{
				long fsize = raf.length();
				// Seeking to the end makes the block go after everything written so far, whatever
				// position earlier reads left behind.
				raf.seek(fsize);
				raf.write(sizeAndType);
				fileOffset = raf.getFilePointer();
				raf.write(data, 0, size);
				// The data is forced to disk before its offset is recorded.
				raf.getFD().sync();
			}
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, fileOffset, size);
			savedBlocks.add(tmpItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.getChars(698 / 184, "RPRtn|lxHcczjheFauv}VlvwY}n{1fmwplGjhkb0+")+e.toString());
			// The error is rethrown so the caller stops instead of going on without a saved block.
			throw new RuntimeException(e);
		}
	}

	protected byte[] getSavedBlock(int blockId)
	{
		byte[] b = null;
		
		// An index past the saved blocks gives null; if reading fails the error is logged and the
		// array is returned as filled so far.
		if (blockId < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(blockId);
			
			try
			{
				b = new byte[tmpItem.getSize()];
				RandomAccessFile raf = track.getContext().getTmpOut();

				synchronized(raf)
				{
					raf.seek(tmpItem.getOffset());
					raf.readFully(b);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.copyValueOf("UQQua}oyOb`{uifGftu|Ymuv^|mz.fgwFiidc3*", 4)+e.toString());
			}
		}
		
		return b;
	}
	
	public byte[] getBlock(int blockId)
	{
		byte[] b = null;
		// Any index at or past the saved blocks gives the open block; with 2 saved and 10 rows of
		// 8 bytes open, getBlock(2) returns 80 bytes and getBlockCount returns 3.
		if (blockId < savedBlocks.size())
			b = getSavedBlock(blockId);
		else if (currRow > 0)
		{
			b = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, b, 0, currRow * bytesPerRow);
		}
		return b;
	}
	
	public int getBlockCount()
	{
		return savedBlocks.size() + (currRow > 0 ? 1 : 0);
	}

	public int getItemCount()
	{
		return count;
	}

	/**
	 * Does nothing here; subclasses write any pending row.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
