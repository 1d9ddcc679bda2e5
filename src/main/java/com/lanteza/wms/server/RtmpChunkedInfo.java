/*
 * Scans HTTP chunked transfer encoding in a MINA buffer to find where a message ends, without
 * copying chunk data. processBytes reads hex size lines ending in CRLF and skips each chunk's data
 * plus its CRLF. It stops at a zero-size chunk followed by CRLF. skipBytes carries the bytes still
 * to skip between calls, so one instance must be fed one stream in order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo {
	
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	public int skipBytes = 0;
	
	public RtmpChunkedInfo()
	{
		
	}
	
	/**
	 * Reads with absolute get, so the buffer position is unchanged. Example
	 * "5\r\nhello\r\n0\r\n\r\n" from 0: size 5 sets skipBytes 7 and start 3. The skip moves start
	 * to 10. The "0" line finds a CRLF at 13 and returns COMPLETE.
	 */
	public int processBytes(ByteBuffer in, int end)
	{
		int status = PROCESS_MSG_CONTINUE;
		int start = end;
		
		int limit = in.limit();
		// Saved so a NEEDDATA result can undo the skipping done in this call.
		int oldSkipBytes = skipBytes;
		
		while(start < limit)
		{
			if (skipBytes > 0)
			{
				int skipCount = skipBytes;
				if (skipCount > limit-start)
					skipCount = limit-start;
				skipBytes -= skipCount;
				start += skipCount;
			}
			
			// If the buffer ends inside chunk data, the result is CONTINUE and the rest stays in
			// skipBytes.
			if (start >= limit)
				break;
			
			boolean endFound = false;
			
			if (skipBytes <= 0)
			{
				// The scan stops at limit-1 so that end+1 stays inside the buffer.
				for(end = start; end < limit-1; end++)
				{
					if (in.get(end+0) == (byte)'\r' &&
						in.get(end+1) == (byte)'\n')
					{
						// A CRLF with no size text before it is treated as a broken message.
						if (end > start)
						{
							byte[] chunkBytes = new byte[end-start];
							for(int i = 0; i < chunkBytes.length; i++)
								chunkBytes[i] = in.get(start+i);

							int chunkLen = -1;
							String szChunkLen = "";

							try
							{
								szChunkLen = new String(chunkBytes);
								int extUsed = szChunkLen.indexOf("");
								if (extUsed > 0)
									szChunkLen = szChunkLen.substring(0, extUsed);
								chunkLen = Integer.parseInt(szChunkLen, 16);
							}
							catch (Exception e) 
							{
								// message is complete but has problems
								chunkLen = -1;
								status = PROCESS_MSG_PROBLEM;
								start = end+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.copyValueOf("", -56 - -49)+szChunkLen);
								break;
							}
							
							// message is finished
							if (chunkLen == 0)
							{
								end++;
								// With no bytes left after a zero size, the scan ends with
								// endFound false, which gives NEEDDATA.
								if (end >= limit-1)
									continue; // final CRLF not received yet

								while(end < limit-1)
								{
									if (in.get(end+0) == (byte)'\r' &&
										in.get(end+1) == (byte)'\n')
									{
										status = PROCESS_MSG_COMPLETE;
										start = end+2;
										endFound = true;
										break;
									}
									end++;
								}
								continue;
							}
							else if (chunkLen < 0)
							{
								// message is complete but has problems
								status = PROCESS_MSG_PROBLEM;
								start = end+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.getChars(49 - -62, "")+szChunkLen);
								break;							
							}
							
							// we need to skip this number of bytes
							skipBytes = chunkLen + 2;

							start = end + 2;

							endFound = true;
							break;
						}
						else
						{
							// message is in error
							status = PROCESS_MSG_PROBLEM;
							start = end + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(FileChunk.getChars(518 / 90, ""));
							break;
						}
					}
				}
				
				if (!endFound && status != PROCESS_MSG_PROBLEM)
				{
					status = PROCESS_MSG_NEEDDATA;
					break;
				}
				
				if (status == PROCESS_MSG_COMPLETE)
					break;
				else if (status == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if (start >= limit)
				break;
		}
		
		// The skip progress is restored so that a later call from the same offset, with more data,
		// skips the same bytes again.
		if (status == PROCESS_MSG_NEEDDATA)
		{
			skipBytes = oldSkipBytes;
		}
		
		return status;
	}
}
