/*
 * Reads bytes in order across a list of buffer slices as if they were one stream, loading the next
 * slice only when the current one runs out. skip and get are built on getByte. The static trim
 * cuts such a list down to a byte count in place.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	
	/**
	 * These describe the currently loaded fragment, and fragmentPos counts how many of its bytes
	 * have been used.
	 */
	private byte buffer[] = null;
	private int bufferOffset = 0;
	private int bufferLen = 0;
	
	private int totalLen = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> packetFragmentList, int totalLen)
	{
		this.fragments = packetFragmentList;
		this.totalLen = totalLen;
	}
	
	/**
	 * Keeps whole fragments until len is reached, shortens the one that crosses it and drops the
	 * rest. For example, lengths 10,10,10 with len 15 leave 10 and 5.
	 */
	public static void trim(List<IPacketFragment> packetFragmentList, int len)
	{
    	int curlen = 0;
    	
    	List<IPacketFragment> removeFragmentList = null;
    	for(IPacketFragment packetFragment : packetFragmentList)
    	{
    		if (curlen >= len)
    		{
    			if (removeFragmentList == null)
    				removeFragmentList = new ArrayList<IPacketFragment>();
    			removeFragmentList.add(packetFragment);
    		}
    		else
    		{
    			int fraglen = packetFragment.getLen();
    			if (curlen+fraglen <= len)
    			{
    				curlen += fraglen;
    			}
    			else
    			{
    				packetFragment.setLen(len-curlen);
    				curlen += (len-curlen);
    			}
    		}
    	}
    	
    	// Removal waits until after the loop because removing inside the for-each would throw
    	// ConcurrentModificationException.
    	if (removeFragmentList != null)
      		packetFragmentList.removeAll(removeFragmentList);
	}
	
	public int remaining()
	{
		// totalLen comes from the caller and is not checked against the fragments.
		return (totalLen-bytesRead);
	}

	public int count()
	{
		return (bytesRead);
	}
	
	public int getByte()
	{
		int result = 0;
		
		// A fragmentIndex of -1 means nothing is loaded yet. Fragments that have a buffer but no
		// bytes are passed over. Past the last fragment the buffer stays null, so the call returns
		// 0 and does not count it.
		if (fragmentIndex == -1 || fragmentPos >= bufferLen)
		{
			while(true)
			{
				fragmentIndex++;
				buffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer =fragment.getBuffer();

					bufferOffset = fragment.getOffset();
					bufferLen = fragment.getLen();
					
					// skip empty fragments
					if (buffer != null && bufferLen <= 0)
						continue;
				}
				
				fragmentPos = 0;
				break;
			}
		}
		
		if (buffer != null)
		{
			result = buffer[bufferOffset+fragmentPos]&0xff;
			fragmentPos++;
			bytesRead++;
		}
		
		return result;
	}

	public void skip()
	{
		getByte();
	}

	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.getChars(667/140,"")+len);
			
			return;
		}
		
		// Reading one byte first makes sure a fragment is loaded, and after that whole remainders
		// are jumped over. For example, lengths 4,4 with len 6 read byte 0, jump 3, read the
		// second fragment's first byte, then jump 1, leaving fragmentPos 2 and six bytes counted.
		int n = 0;
		getByte();
		n++;
		
		while(true)
		{
			int delta = len-n;
			if (delta == 0)
				break;
			
			int remain = (bufferLen-fragmentPos);
			if (delta > remain)
			{
				n += remain;
				fragmentPos += remain;
				bytesRead += remain;
				getByte();
				n++;
			}
			else
			{
				n += delta;
				fragmentPos += delta;
				bytesRead += delta;
			}
			
			if (n == len)
				break;
		}
	}
	
	public void get(byte[] b)
	{
		get(b,0,b.length);
	}
	
	/**
	 * Past the end getByte yields 0, so the rest of b is zero-filled.
	 */
	public void get(byte[] b, int pos, int len)
	{
		for(int i=0;i<len;i++)
			b[pos+i] = (byte)getByte();
	}
}
