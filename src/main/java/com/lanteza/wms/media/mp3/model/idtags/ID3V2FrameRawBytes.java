package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * This is a generic class that can be used to manage byte level access to the ID3 body section.
 * 
 * This can be used to support ID3 tags that do not need to be parsed.  Additional buffer manipulation can be perfomed on the byte array.
 *
 */
public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int len = 0;
		
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, buff, start + len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(22 - -49, "") + e.toString());
		}
		
		return len;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int arrayEnd)
	{
		if (start < arrayEnd)
		{
			int len = arrayEnd - start;
			data = new byte[len];
			
			System.arraycopy(buff, start, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		int bodySize = (data == null ? 0 : data.length);
		return bodySize;
	}
}
