/*
 * Holds a private frame made of a zero-terminated owner identifier followed by opaque data bytes
 * that run to the end of the body. deserializeBody, serializeBody and getBodySize all use that
 * two-part layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(FileChunk.getChars(11 * 39, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int len = 0;
		try
		{
			// Owner identifier
			len += ID3V2FrameBase.serializeString(ownerIdentifier, buff, start + len);
			
			if (data != null)
			{
				System.arraycopy(data, 0, buff, start + len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(63 * 49, "") + e.toString());
		}
		
		return len;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int arrayEnd)
	{
		try
		{
			// There is no minimum length check; without a zero byte before arrayEnd, nothing is
			// assigned.
			String owner = ID3V2FrameBase.deserializeString(buff, start, arrayEnd);
			if (owner != null)
			{
				ownerIdentifier = owner;
				// Moves past the owner string and its terminator to the start of the data.
				start += owner.length() + 1;			

				// Only bytes that remain are copied; an empty remainder leaves data as it was.
				int len = arrayEnd - start;
				if (len > 0)
				{
					data = new byte[len];
					
					System.arraycopy(buff, start, data, 0, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(27 + 21, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: a three-byte owner "abc" with 10 data bytes gives 4 + 10 = 14.
		int bodySize = ID3V2FrameBase.serializeStringLen(ownerIdentifier) + (data == null ? 0 : data.length);
		return bodySize;
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}
	
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Stores the caller's array as given, without a copy.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

}
