/*
 * Gives indexed access to a table of fixed-length big-endian records, each entrySize bytes made of
 * dataSize-byte fields. The table is held either wholly in memory through setData or paged from an
 * IRandomAccessReader one chunk of entriesPerBuffer records at a time. In paged mode
 * allocateBuffer must run before any read, since loadChunk and chunkCount divide by
 * entriesPerBuffer. Reads and searches map a record index to a chunk-local index through loadChunk
 * under lock. An optional search index maps each chunk's last key to its first record, so a binary
 * search touches only one chunk.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 16384;
	
	protected byte[] data = null;
	/**
	 * Byte length of one record; record i starts at byte i*entrySize of the loaded data.
	 */
	protected int entrySize = 4;
	/**
	 * Byte width of one field inside a record; the getters' offset argument selects the field
	 * starting at offset*dataSize.
	 */
	protected int dataSize = 4; 
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Records per loaded chunk, set only by allocateBuffer and zero until then.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the chunk now held in data; -1 makes the first loadChunk always read.
	 */
	protected int currChunk = -1;
	/**
	 * Keys are the field value of each chunk's last record, values that chunk's first record
	 * index; null means searches scan data as one block.
	 */
	protected SortedMap searchIndex = null;
	/**
	 * Guards data and currChunk; setRandomAccessReader replaces it with the reader, so buffers
	 * sharing a reader keep each seek-and-read pair together.
	 */
	protected Object lock = new Object();
	protected String name = FileChunk.getChars(594 / 134,"");

	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
		// In whole-array mode totalSize follows the array, so length() counts every record in it.
		this.totalSize = data.length;
	}
	
	public int getEntrySize()
	{
		return entrySize;
	}
	
	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public long getLong(int i)
	{
		return getLong(i,0);
	}

	private final long bytesToLong(byte[] data, int off, int len)
	{
		long iLength = 0;
		// Builds the two 32-bit halves separately and masks the low half with 0xFFFFFFFFL so its
		// sign bit does not spill into the high half; bytes 00 00 00 01 FF FF FF FF give
		// 0x1FFFFFFFF.
		if(len == 8)
		{
			int iValue = 0;
			iValue = data[off+0] & 0xFF;
			iValue = (iValue << 8) | (data[off+1] & 0xFF);
			iValue = (iValue << 8) | (data[off+2] & 0xFF);
			iValue = (iValue << 8) | (data[off+3] & 0xFF);
			iLength = iValue;
			iLength = iLength << 32;
			iValue = data[off+4] & 0xFF;
			iValue = (iValue << 8) | (data[off+5] & 0xFF);
			iValue = (iValue << 8) | (data[off+6] & 0xFF);
			iValue = (iValue << 8) | (data[off+7] & 0xFF);
			iLength |= iValue & 0xFFFFFFFFL;
		}
		else
		{
			iLength = BufferUtils.byteArrayToLong(data, off, len);
		}		
		return iLength;
		
	}
	
	public long getLong(int i, int offset)
	{
		if(data != null)
		{
			// In paged mode i becomes its position in the loaded chunk: with 100 records per
			// chunk, i=250 loads chunk 2 and reads local record 50, and with entrySize 8, dataSize
			// 4 and offset 1 the field starts at byte 50*8+4=404.
			if(randomAccessReader != null)
			{
				synchronized(lock)
				{
					i = loadChunk(i);
					return bytesToLong(data, i*entrySize+offset*dataSize, dataSize);
				}
			}
			else
				return bytesToLong(data, i*entrySize+offset*dataSize, dataSize);
		}
		// With no buffer the result is 0, which a caller cannot tell apart from a stored zero.
		return 0;
	}

	public int getInt(int i)
	{
		return getInt(i,0);
	}
	
	private final int bytesToInt(byte[] data, int off, int len)
	{
		int iLength = 0;
		// Four-byte fields are decoded inline as big-endian; other widths go to BufferUtils.
		if(len == 4)
		{
			int iValue = (data[off+0] & 0xFF);
			iValue = (iValue << 8) | (data[off+1] & 0xFF);
			iValue = (iValue << 8) | (data[off+2] & 0xFF);
			iValue = (iValue << 8) | (data[off+3] & 0xFF);
			iLength = iValue;
		}
		else
		{
			return BufferUtils.byteArrayToInt(data, off, len);
		}	
		return iLength;
	}
	
	public int getInt(int i, int offset)
	{
		if(data != null)
		{
			if(randomAccessReader != null)
			{
				synchronized(lock)
				{
					i = loadChunk(i);
					return bytesToInt(data, i*entrySize+offset*dataSize, dataSize);
				}
			}
			else
				return bytesToInt(data, i*entrySize+offset*dataSize, dataSize);
		}
		return 0;
	}

	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessStartPos;
	}
	
	public int length()
	{
		// Before a size is set totalSize is -1, and -1/entrySize is 0 in Java integer division, so
		// length() reports no records.
		return totalSize / entrySize;
	}
	
	public int binarySearchInt(int v)
	{
		return binarySearchInt(v,0);
	}
	
	/**
	 * Returns the global index of the record whose field equals v, or -(insertionPoint+1) when v
	 * is absent; records must be sorted ascending by that field. With an empty table the loop
	 * never runs and the result is -1.
	 */
	public int binarySearchInt(int v, int offset)
	{
		int low = 0;
		int high = length() - 1;
		int k = 0;
		
		synchronized(lock)
		{
			if(searchIndex != null)
			{
				// tailMap keeps keys >= v, so its first key is the last key of the first chunk
				// that can hold v, and its value k is that chunk's first record. No such key means
				// v is above every chunk, giving -(length()+1).
				SortedMap startMap = searchIndex.tailMap(new Integer(v));
				if(startMap.isEmpty())
				{
					return -(length() + 1);
				}
				
				k = ((Integer)startMap.get((Integer)startMap.firstKey()));
				loadChunk(k);
				// From here the search uses chunk-local indices, limited to the records of the
				// final, shorter chunk.
				high = entriesPerBuffer - 1;
				if(k + high > length())
				{
					high = length() - k - 1;
				}
			}
	
			while (low <= high)
		    {
		        int mid = (low + high)/2;
		        int m = BufferUtils.byteArrayToInt(data, mid*entrySize+offset*dataSize, dataSize);
		        if (v < m)
		        {
		            high = mid - 1;
		            if(high<low)
		            {
		            	// Local results are shifted by k: with k=200 and mid=5, v below that
		            	// record gives -(206), an insertion point of 205, and v above it gives
		            	// -(207).
		            	return -(k + mid + 1);
		            }
		        }
		        else if (v > m)
		        {
		            low = mid + 1;
		            if(low>high)
		            {
		            	return -(k + mid + 2);
		            }
		        }
		        else
		        {
		            k = k + mid;
		        	break; // key found
		        }
		    }
		    if (low > high)
		    	k = -1; 
		}
	    return k;
	}	    
	    
	public int binarySearchLong(long v)
	{
		return binarySearchLong(v,0);
	}

	/**
	 * Same search over long fields; the index must come from generateLongIndex, because its keys
	 * are compared and cast as Long.
	 */
	public int binarySearchLong(long v, int offset)
	{
		int low = 0;
		int high = length() - 1;
		int k = 0;
		
		synchronized(lock)
		{
			if(searchIndex != null)
			{
				SortedMap startMap = searchIndex.tailMap(new Long(v));
				if(startMap.isEmpty())
				{
					return -(length() + 1);
				}
				
				k = ((Integer)startMap.get((Long)startMap.firstKey()));
				loadChunk(k);
				high = entriesPerBuffer - 1;
				if(k + high > length())
				{
					high = length() - k - 1;
				}
			}
	
			while (low <= high)
		    {
		        int mid = (low + high)/2;
		        long m = BufferUtils.byteArrayToLong(data, mid*entrySize+offset*dataSize, dataSize);
		        if (v < m)
		        {
		            high = mid - 1;
		            if(high<low)
		            {
		            	return -(k + mid + 1);
		            }
		        }
		        else if (v > m)
		        {
		            low = mid + 1;
		            if(low>high)
		            {
		            	return -(k + mid + 2);
		            }
		        }
		        else
		        {
		            k = k + mid;
		        	break; // key found
		        }
		    }
		    if (low > high)
		    	k = -1; 
		}
	    return k;
	}	    

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if(this.randomAccessReader != null)
			this.lock = this.randomAccessReader;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * Seeks straight to the last record of each chunk and maps that record's field at offset to
	 * the chunk's first record index; 250 records at 100 per chunk read records 99, 199 and 249.
	 * It needs a reader and allocateBuffer first, and it overwrites the first entrySize bytes of
	 * data.
	 */
	public void generateIntIndex(int offset)
	{
		searchIndex = new TreeMap();
		int b=0,i=0;
		int len = length();
		synchronized(lock)
		{
			do
			{
				int l = entriesPerBuffer-1;
				if(i+l>=len)
					l = len-i-1;
				randomAccessReader.seek(randomAccessReaderStartPos+b+l*entrySize);
				randomAccessReader.read(data, 0, entrySize);
				
				int k = BufferUtils.byteArrayToInt(data, offset*dataSize, dataSize);
				searchIndex.put(new Integer(k), new Integer(i));
				
				i+=entriesPerBuffer;
				// b steps one chunk of bytes, matching the chunk start positions that loadChunk
				// seeks to.
				b+=data.length;
			}
			while(b < totalSize);
		}
	}
	
	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	public void generateLongIndex(int offset)
	{
		searchIndex = new TreeMap();
		int b=0,i=0;
		int len = length();
		synchronized(lock)
		{
			do
			{
				int l = entriesPerBuffer-1;
				if(i+l>=len)
					l = len-i-1;
				randomAccessReader.seek(randomAccessReaderStartPos+b+l*entrySize);
				randomAccessReader.read(data, 0, entrySize);
				
				long k = BufferUtils.byteArrayToLong(data, offset*dataSize, dataSize);
				searchIndex.put(new Long(k), new Integer(i));
				
				i+=entriesPerBuffer;
				b+=data.length;
			}
			while(b < totalSize);
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int itemsPerChunk()
	{
		if(data != null)
			return data.length / entrySize;
		return totalSize / entrySize;
	}
	
	/**
	 * Ceiling division of records by entriesPerBuffer: 250 records at 100 per chunk give 2 full
	 * chunks plus a remainder, so 3.
	 */
	public int chunkCount()
	{
		int f = (totalSize / entrySize) / entriesPerBuffer;
		
		int r = (totalSize / entrySize) % entriesPerBuffer;
		if(r > 0)
			f++;
		
		return f;
	}
	
	/**
	 * Converts a global index to a chunk-local one and reads the chunk only when it differs from
	 * currChunk; callers hold lock. Chunk c starts at byte c*data.length, which holds because
	 * data.length is entriesPerBuffer whole records.
	 */
	private final int loadChunk(int i)
	{
		if(randomAccessReader != null)
		{
			int c = i / entriesPerBuffer;
			i = i % entriesPerBuffer;
			
			if(currChunk != c)
			{
				int l = data.length;
				// Handle partial reads at the end of the file
				if(c * data.length + l > totalSize)
				{
					// The final chunk reads only the bytes left; data past them keeps earlier
					// bytes, but they lie beyond the last record.
					l = totalSize - c * data.length;
				}

				randomAccessReader.seek(randomAccessReaderStartPos + c * data.length);
				randomAccessReader.read(data, 0, l);
				currChunk = c;
			}
		}
		return i;
	}
	
	public void allocateBuffer()
	{
		// Make sure that we align with the fixed record length
		int l = (bufferSize / entrySize) * entrySize;
		
		// Capping at totalSize makes a small table one exact-size chunk; otherwise bufferSize
		// 16384 with entrySize 12 gives 16380 bytes, or 1365 records.
		if(l > totalSize)
			l = totalSize;
		
		data = new byte[l];
		entriesPerBuffer = l / entrySize;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
