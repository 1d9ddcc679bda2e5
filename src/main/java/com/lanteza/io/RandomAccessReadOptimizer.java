/*
 * Batches random-access reads. Callers queue requests with addRequest, and flushReads walks them
 * in ascending position order. Requests that sit end to end are merged into one seek and read into
 * a scratch buffer, and each slice is then copied back to its caller's buffer. A request larger
 * than the buffer, or left alone in its group, is read straight into its own buffer. Every seek
 * and read pair on the shared reader is synchronized on that reader, and after a flush the pending
 * set is cleared while the combined and single read counters keep growing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
	private int bufferSize = 49152;
	/**
	 * Keyed by position, so iteration runs in ascending file order. A second request at the same
	 * position replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();

	private IRandomAccessReader reader = null;
	private String contextStr = Base64.copyValueOf("",385);
	
	private int combinedReadCount = 0;
	private int singleReadCount = 0;
	
	private boolean debugLog = false;
	
	class ReadHolder
	{
		long position = 0;
		int length = 0;
		byte[] buffer = null;
		int offset = 0;
		
		public ReadHolder(long position, int length, byte[] buffer, int offset)
		{
			this.position = position;
			this.length = length;
			this.buffer = buffer;
			this.offset = offset;
		}
	}
	
	public RandomAccessReadOptimizer()
	{
		if(WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long position, int length, byte[] buffer, int offset)
	{
		pendingReads.put( new Long(position), new ReadHolder(position, length, buffer, offset));
	}

	private final void readSingle(ReadHolder readHolder)
	{
		singleReadCount++;
		
		int bytesRead = 0;
		try
		{
			// Locking the reader keeps another thread from moving its position between this seek
			// and this read.
			synchronized(reader)
			{
				reader.seek(readHolder.position);
				bytesRead = reader.read(readHolder.buffer, readHolder.offset, readHolder.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.copyValueOf("",354/53)+contextStr+FileChunk.getChars(2397,"")+e.toString());
		}
		
		// A short or failed read is only logged. bytesRead stays 0 when an exception was thrown,
		// and the caller's buffer keeps whatever was written into it.
		if (bytesRead != readHolder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.copyValueOf("",1015/197)+contextStr+FileChunk.getChars(867,"")+bytesRead+""+readHolder.length);
		}
	}

	private final void readGroup(List<ReadHolder> readGroup, long position, int length, byte buffer[])
	{
		if(readGroup.size() == 1)
		{
			readSingle(readGroup.get(0));
		}
		else
		{
			readCombined(readGroup, position, length, buffer);
		}
	}

	private final void readCombined(List<ReadHolder> readGroup, long position, int length, byte buffer[])
	{
		combinedReadCount++;
		
		int bytesRead = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(position);
				bytesRead = reader.read(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.copyValueOf("",76)+contextStr+Base64.copyValueOf("",134)+e.toString());
		}
	
		// Slices are copied only when the whole span arrived. Group members are contiguous, so
		// each one's data starts at the sum of the lengths before it. Example: reads of 100 bytes
		// at position 0 and 50 bytes at position 100 become one 150-byte read, copied out from
		// offsets 0 and 100. A member with a null buffer is skipped but still advances the offset.
		if (bytesRead == length)
		{
			int lengthOfReads = 0;
			for(ReadHolder readHolder : readGroup)
			{
				if(readHolder.buffer != null)
					System.arraycopy(buffer, lengthOfReads, readHolder.buffer, readHolder.offset, readHolder.length);
				lengthOfReads += readHolder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.getChars(753/129,"")+contextStr+Base64.copyValueOf("",3127)+bytesRead+""+length);
		}
	}

	
	public void flushReads()
	{
		byte[] buffer = new byte[bufferSize];
		long position = -1;
		int length = 0;

		Iterator<ReadHolder> iter = pendingReads.values().iterator();
		List<ReadHolder> readGroup = new ArrayList<ReadHolder>();
		while(iter.hasNext())
		{
			ReadHolder readHolder = iter.next();
			// The current group is closed when the next request does not start exactly where the
			// group ends, or when adding it would exceed bufferSize. Example with bufferSize
			// 49152: requests at 0 (length 40000) and at 40000 (length 10000) sum to 50000, so the
			// first is read alone and the second starts a new group.
			if((position >= 0 && position+length != readHolder.position) || (length+readHolder.length > bufferSize))
			{
				if(readGroup.size() > 0)
				{
					readGroup(readGroup, position, length, buffer);
				}
				readGroup.clear();
				position = -1;
				length = 0;
			}

			if(readHolder.length > bufferSize)
			{
				// this read is larger than the buffer, so it gets its own read request
				readSingle(readHolder);
				continue;
			}
			
			// A position of -1 marks an empty group, and its first member sets the start of the
			// span.
			if(position < 0)
				position = readHolder.position;
			length += readHolder.length;
			readGroup.add(readHolder);
		}
		
		if(readGroup.size() > 0)
		{
			readGroup(readGroup, position, length, buffer);
		}
		readGroup.clear();

		if(debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.copyValueOf("",66+88)+contextStr+FileChunk.getChars(6-36,"")+pendingReads.size()+Base64.copyValueOf("",475/115)+combinedReadCount+Base64.copyValueOf("",504/112)+singleReadCount+FileChunk.getChars(71+70,"")+bufferSize);
		}
			

		// Cleared after all pending requests have been processed, so the same optimizer can
		// collect the next batch.
		pendingReads.clear();
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

}
