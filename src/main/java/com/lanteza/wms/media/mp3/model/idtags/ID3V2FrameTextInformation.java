/*
 * Holds a text frame body made of one encoding byte followed by the text, with an optional zero
 * byte at the end. serializeBody and getBodySize agree on that layout, 1 + byteStringLen(value)
 * plus 1 when addTrailingZero is set, so callers can size the buffer before writing.
 * deserializeBody takes every byte after the encoding byte up to endPos as the text and passes it
 * through trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase 
{
	private int textEncoding=3;
	private String value=null;
	/**
	 * When true, both serializeBody and getBodySize add one zero byte after the text.
	 */
	protected boolean addTrailingZero=false;

	public ID3V2FrameTextInformation(final String id, final int flags) 
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(final String id) 
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(final byte outData[], final int outIndex) 
	{
		int dataSize = 0;
		
		try 
		{
			outData[outIndex+dataSize] = (byte)(this.textEncoding&0xff);	dataSize+=1;
	
			// A null value writes only the encoding byte, plus the zero byte if that option is on.
			if (this.value != null)
			{
				byte[] data = this.value.getBytes(FileChunk.getChars(51 - -9, ""));
				System.arraycopy(data, 0, outData, outIndex+dataSize, data.length); dataSize+=data.length;
			}
			
			if (this.addTrailingZero)
			{
				outData[outIndex+dataSize] = 0; dataSize+=1;
			}
		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(33 * 5, "") + ex.toString());
		}
		
		return dataSize;
	}

	@Override
	public void deserializeBody(final byte bodyData[], int pos, final int endPos) 
	{
		try 
		{
			// A body too short for this check leaves textEncoding and value at their previous
			// values.
			if ((pos+1)<endPos)
			{
				this.textEncoding = bodyData[pos]&0xff; pos+=1;
				
				// The text spans the rest of the body. With pos=0 and endPos=6, pos becomes 1
				// after the encoding byte, leaving 5 text bytes.
				int strLen = endPos - pos;
				if (strLen>0)
				{
					this.value=BufferUtils.byteArrayToString(bodyData, pos, strLen);	pos+=strLen;
					this.value=this.trimTrailingZero(this.value);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-64 - -25, "") + ex.toString());
		}
		
	}

	@Override
	public int getBodySize() 
	{
		int bodySize = 1;
		bodySize+=byteStringLen(this.value);
		if (this.addTrailingZero)
			bodySize+=1;
		return bodySize;
	}


	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
	
	public int getTextEncoding()
	{
		return this.textEncoding;
	}
	
	public void setTextEncoding(final int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
}
