/*
 * Holds a linked-information frame made of a four-byte frame identifier number, a zero-terminated
 * URL, and trailing data bytes that run to the end of the body. serializeBody and getBodySize
 * follow that same three-part layout. getDescription and setDescription read and write the same
 * url field as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(Base64.copyValueOf("", 55 + 54), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int len = 0;
		
		try
		{
			// Frame identifier
			BufferUtils.longToByteArray(frameIdentifier, buff, start + len, 4); len += 4;
			len += ID3V2FrameBase.serializeString(url, buff, start + len);
			
			if (data != null)
			{
				System.arraycopy(data, 0, buff, start + len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 35 * 53) + e.toString());
		}
		
		return len;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int arrayEnd)
	{
		try
		{
			// More than 4 bytes are required, so a body of exactly 4 bytes leaves every field
			// unchanged.
			if ((start + 4) < arrayEnd)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(buff, start, 4);	start += 4;
				
				String urlStr = ID3V2FrameBase.deserializeString(buff, start, arrayEnd);
				if (urlStr != null)
				{
					url = urlStr;
					
					// Skips the URL and its zero terminator.
					start += urlStr.length() + 1;			
		
					// The rest of the body is copied into a new array; if nothing remains, data
					// keeps its previous value.
					int len = arrayEnd - start;
					
					if (len > 0)
					{
						data = new byte[len];
						
						System.arraycopy(buff, start, data, 0, len);
						start += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(31 * 21, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: an 8-byte URL with 10 data bytes gives 4 + 9 + 10 = 23.
		int bodySize = 4 + ID3V2FrameBase.serializeStringLen(url) + (data == null ? 0 : data.length);
		return bodySize;
	}
	
	public String getDescription()
	{
		return url;
	}

	/**
	 * Writes the url field, the same one setURL writes.
	 */
	public void setDescription(String description)
	{
		this.url = description;
	}
	
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String value)
	{
		this.url = value;
	}
	
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Stores the caller's array as given, so later changes to it appear in the serialized output.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

}
