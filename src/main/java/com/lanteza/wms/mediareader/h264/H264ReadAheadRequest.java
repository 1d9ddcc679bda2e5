/*
 * Collects descriptors for the video, audio and data packets of one read-ahead span. When run, it
 * fills one shared byte buffer with their file bytes and points each descriptor into it. addPacket
 * files each packet by kind (type 8 video, 9 audio, anything else data) at the slot given by its
 * timestamp minus the first timestamp of that kind, and getReadAheadPacket looks packets up the
 * same way. run merges the three lists by file offset, reads each contiguous run of bytes with one
 * seek and read, then sets complete and notifies. waitForComplete blocks a caller on this object's
 * monitor until that happens.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step for the per-kind packet arrays, used both for the first allocation and for each
	 * enlargement.
	 */
	public static final int BLOCKSIZE=100;
		
	/**
	 * Slot i holds the video packet whose timestamp is videoStartOffset + i. videoCount counts the
	 * packets added, and both lookups and the merge in run read only slots 0 to videoCount-1; the
	 * audio and data fields below follow the same scheme.
	 */
	H264ReadAheadPacket[] videoPackets=null;
	long videoStartOffset=0;
	int videoCount=0;

	H264ReadAheadPacket[] audioPackets=null;
	long audioStartOffset=0;
	int audioCount=0;

	H264ReadAheadPacket[] dataPackets=null;
	long dataStartOffset=0;
	int dataCount=0;

	/**
	 * Kept across clear() and reused by later runs while it is large enough.
	 */
	private byte[] buffer=null;
	private IRandomAccessReader fileStream=null;
	private boolean complete=false;
	/**
	 * Byte position in buffer from which run flags packets as isAfterTrigger.
	 */
	private long readAheadTrigger=0;	
	private H264CursorPosition cursorPosition=null;
	private QTAtomtrak dataTrack=null;
	private IQTDataDataToAMF dataDataToAMFHandler=null;
	
	public H264ReadAheadRequest()
	{
		
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts, start offsets, reader, trigger and completion so the object can take a new
	 * request. The packet arrays, buffer, data track and conversion handler stay, and a zero count
	 * hides old array entries from lookups.
	 */
	public void clear()
	{
		videoStartOffset=0;
		videoCount=0;
		
		audioStartOffset=0;
		audioCount=0;
		
		dataStartOffset=0;
		dataCount=0;
		
		fileStream=null;
		complete=false;
		readAheadTrigger=0;
		
		cursorPosition=null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}	
	
	public void addPacket(int ptype, long ts, long foffset, long size, long boffset)
	{
		H264ReadAheadPacket p = new H264ReadAheadPacket(foffset, size, boffset);
		
		if (ptype == 8)
		{
			if (videoPackets==null)
				videoPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			// The first packet of a kind fixes the base timestamp and later ones are placed
			// relative to it, e.g. base 500 puts timestamp 503 in slot 3.
			if (videoCount == 0)
			{
				videoStartOffset = ts;
			}
			int videoOffset = (int)(ts - videoStartOffset);
			// Example: with 100 slots, the packet for slot 100 causes a copy into a 200-slot array
			// before it is stored.
			if (videoOffset >= videoPackets.length)
			{
				H264ReadAheadPacket[] tvideoPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tvideoPackets, 0, videoPackets.length);
				videoPackets = tvideoPackets;
			}
			videoPackets[videoOffset] = p;
			videoCount++;
		}
		else if (ptype == 9)
		{
			if (audioPackets==null)
				audioPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
			{
				audioStartOffset = ts;
			}
			int audioOffset = (int)(ts - audioStartOffset);
			if (audioOffset >= audioPackets.length)
			{
				H264ReadAheadPacket[] taudioPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, taudioPackets, 0, audioPackets.length);
				audioPackets = taudioPackets;
			}
			audioPackets[audioOffset] = p;
			audioCount++;
		}
		else
		{
			if (dataPackets==null)
				dataPackets=new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount == 0)
			{
				dataStartOffset = ts;
			}
			int dataOffset = (int)(ts - dataStartOffset);
			if (dataOffset >= dataPackets.length)
			{
				H264ReadAheadPacket[] tdataPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tdataPackets, 0, dataPackets.length);
				dataPackets = tdataPackets;
			}
			dataPackets[dataOffset] = p;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger=readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public H264ReadAheadPacket getReadAheadPacket(int ptype, long ts)
	{
		if (ptype == 8)
		{
			// Only slots below the count are returned, so a timestamp before the base or past the
			// added packets yields null.
			int videoOffset = (int)(ts - videoStartOffset);
			if (videoOffset >= 0 && videoOffset < videoCount)
				return videoPackets[videoOffset];
		}
		else if (ptype == 9)
		{
			int audioOffset = (int)(ts - audioStartOffset);
			if (audioOffset >= 0 && audioOffset < audioCount)
				return audioPackets[audioOffset];
		}
		else
		{
			int dataOffset = (int)(ts - dataStartOffset);
			if (dataOffset >= 0 && dataOffset < dataCount)
			{
				H264ReadAheadPacket dataPacket = dataPackets[dataOffset];
				// Conversion works on a clone so the stored packet keeps pointing into the shared
				// buffer. The clone gets the converted bytes with offset 0 and their length as
				// size; a null result from the handler returns the stored packet unchanged.
				if (dataDataToAMFHandler != null)
				{
					byte[] bytesAMF = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[dataOffset].getBuffer(), dataPackets[dataOffset].getBufferOffet(), (int)dataPackets[dataOffset].getSize());
					if (bytesAMF != null)
					{
						dataPacket = dataPacket.clone();
						dataPacket.buffer = bytesAMF;
						dataPacket.boffset = 0;
						dataPacket.size = bytesAMF.length;
					}
				}
				return dataPacket;
			}
		}
		return null;
	}
	
	/**
	 * The unlocked check skips the monitor once run has finished. The second check inside the
	 * monitor covers run finishing between the two, since its notify would otherwise come before
	 * this wait and never wake the caller.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (complete)
				return;
			
			try{
				wait();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.copyValueOf("", 1160/243)+e.toString());
			}
		}
	}

    public void run() 
    {
		// The monitor is held for the whole run, which notify requires, so a caller checking
		// complete inside the monitor sees either the finished state or waits for the notify.
		synchronized(this)
		{
	    	// Each pass takes the packet with the lowest file offset among the heads of the three
	    	// lists, with ties going to video, then audio. An exhausted list counts as
	    	// Long.MAX_VALUE so packets left in the other lists come first. Lists are read in slot
	    	// order, so the merged order ascends by file offset only when each list already does.
	    	H264ReadAheadPacket[] packets = new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;
	    	int pos=0;
	    	long totalSize=0;
	    	// merge the three packet lists ordered by file offset
			while (true)
			{
				long vfoffset = Long.MAX_VALUE;
				if (audioIndex < audioCount)
					vfoffset = audioPackets[audioIndex].foffset;
				
				long vvfoffset = Long.MAX_VALUE;
				if (videoIndex < videoCount)
					vvfoffset = videoPackets[videoIndex].foffset;
				
				long vdfoffset = Long.MAX_VALUE;
				if (dataIndex < dataCount)
					vdfoffset = dataPackets[dataIndex].foffset;

				if (vvfoffset <= vfoffset && vvfoffset <= vdfoffset)
					packets[pos] = videoPackets[videoIndex++];
				else if (vfoffset <= vvfoffset && vfoffset <= vdfoffset)
					packets[pos] = audioPackets[audioIndex++];
				else
					packets[pos] = dataPackets[dataIndex++];
				
				totalSize += packets[pos].size;
				pos++;
				
				if (pos >= packets.length)
					break;
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
	        // The buffer is allocated only when absent or shorter than totalSize, e.g. a 1000-byte
	        // buffer from an earlier run is reused for packets totalling 500 bytes.
	        if (buffer==null)
	        	buffer = new byte[(int)totalSize];
			
	        if (buffer.length < totalSize)
	        	buffer = new byte[(int)totalSize];
	        
	        pos=0;
	        
	        // run of contiguous file bytes read with a single seek/read
	        class LastBlock
	        {
	        	/**
	        	 * start is the run's file offset, length the bytes gathered so far, and bufferPos
	        	 * where the run lands in buffer.
	        	 */
	        	public long start=-1;
	        	public long length=0;
	        	public int bufferPos=0;
	        }

	        LastBlock lastBlock=null;
	        
			for(int i=0; i<packets.length; i++)
			{   			
				H264ReadAheadPacket p=packets[i];
								
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.start=p.foffset;
					lastBlock.length=p.size;
					lastBlock.bufferPos=0;
				}
	    		else if (p.foffset == (lastBlock.start+lastBlock.length))
	    		{
    				lastBlock.length += p.size;
	    		}
	    		else
	    		{
		            // A gap in file offsets ends the run, which is read into buffer at bufferPos;
		            // the next run is placed right after it. For example, a packet at offset 2000
		            // then starts a run at buffer position 300. Read errors are logged and the
		            // loop goes on.
		            try 
		            {
		                // Locking the reader keeps this seek and its read together against other
		                // code that synchronizes on the same reader.
		                synchronized(fileStream)
		                {
			            	fileStream.seek(lastBlock.start);
			            	fileStream.read(buffer, lastBlock.bufferPos, (int)lastBlock.length);
		                }
		            }
		            catch (Exception e)
		            {
		            	logger.error(Base64.copyValueOf("", 25 - -37)+e.toString());
		            }

		            lastBlock.start=p.foffset;
		            lastBlock.bufferPos += lastBlock.length;
		            lastBlock.length=p.size;
	    			
	    		}
				
		    			    		
				try 
				{
					// Buffer positions follow merge order with no gaps, so pos matches where the
					// run reads place each packet's bytes. With a trigger of 5000, a packet at
					// position 4800 is flagged false and one at 5200 true.
					p.boffset = pos;
					p.isAfterTrigger = (pos >= readAheadTrigger);
					p.buffer = buffer;
					pos += (int)p.size;
				}
				catch (Exception e)
				{
					logger.error(FileChunk.getChars(5*5, "")+e.toString());
				}
			}
			
			// The last run is never closed by a gap, so it is read here after the loop.
			if (lastBlock != null)
			{
	            try 
	            {
		            synchronized(fileStream)
		            {
			            fileStream.seek(lastBlock.start);
			            fileStream.read(buffer, lastBlock.bufferPos, (int)lastBlock.length);
		            }
	            }
	            catch (Exception e)
	            {
	            	logger.error(FileChunk.getChars(966/142, "")+e.toString());
	            }
			}
	            
            complete=true;
            try{
            	// notify wakes a single thread waiting on this object.
            	notify();
            }
            catch(Exception e)
            {
            	logger.error(FileChunk.getChars(1001/200, "")+e.toString());
            }
		}
    }

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
	
}
