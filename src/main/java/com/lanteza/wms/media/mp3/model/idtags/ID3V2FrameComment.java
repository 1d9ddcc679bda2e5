/*
 * Holds a comment frame made of a text-encoding byte, a zero-terminated description, and a value
 * that runs to the end of the body. serializeBody writes those three parts in order, and
 * getBodySize counts them the same way. The encoding byte is stored and written back, but both
 * strings are converted with fixed charset arguments that do not depend on it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		super(FileChunk.getChars(437 / 121, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buff, int start)
	{
		int len = 0;
		
		try
		{
			// Only the low 8 bits are kept.
			buff[start + len] = (byte)(textEncoding & 0xFF);
			len++;
			
			len += ID3V2FrameBase.serializeString(description, buff, start + len);
	
			// The value is written without a terminator because it ends where the body ends; a
			// null value adds nothing.
			if (value != null)
			{
				byte[] stringBytes = value.getBytes(FileChunk.getChars(729 / 119, ""));
				System.arraycopy(stringBytes, 0, buff, start + len, stringBytes.length);
				len += stringBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(7 - -50, "") + e.toString());
		}
		
		return len;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int arrayEnd)
	{
		try
		{
			// The body needs at least two bytes, so a one-byte body leaves every field unchanged.
			if ((start + 1) < arrayEnd)
			{
				textEncoding = buff[start] & 0xFF; start++;
				
				String desc = ID3V2FrameBase.deserializeString(buff, start, arrayEnd);
				if (desc != null)
				{
					description = desc;
					
					// Skips the description and its zero terminator, advancing by the string's
					// character count.
					start += desc.length() + 1;
		
					// Whatever remains becomes the value; when nothing remains, value keeps its
					// previous content.
					int len = arrayEnd - start;
					if (len > 0)
					{
						value = BufferUtils.byteArrayToString(buff, start, len);
						start += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(79 - 1, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: a description "ab" and a single-byte value "xyz" give 1 + 3 + 3 = 7.
		int bodySize = 1 + ID3V2FrameBase.serializeStringLen(description) + ID3V2FrameBase.byteStringLen(value);
		return bodySize;
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
