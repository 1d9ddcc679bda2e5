/*
 * Holds a frame body of a fixed 8 bytes: a 3-byte buffer size, a 1-byte embedded flag and a 4-byte
 * offset to the next tag. serializeBody writes these fields in that order at an index the caller
 * gives. getBodySize reports the same 8, so the caller can size the output array before writing.
 * deserializeBody reads the fields back in the same order and stops at the first field that would
 * pass endPos.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase 
{
	/**
	 * Defaults are what serializeBody writes when nothing was read or set. The body reserves 3
	 * bytes for this value, so it must stay within 0..16777215.
	 */
	private int bufferSize			= 10000;		// 3 bytes UInt24
	private byte embeddedFlag		= (byte)0x00;
	private long offsetToNextTag	= 0;			// UInt32


	public ID3V2FrameRecommendedBufferSize(final String id, final int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.copyValueOf("", 42 + 74), 0);
	}

	/**
	 * Needs room for outIndex+8 in outData. On any exception it logs the error and returns the
	 * count written so far, e.g. 3 if the array ends before the flag byte.
	 */
	@Override
	public int serializeBody(final byte outData[], final int outIndex) 
	{
		int dataSize = 0;
		
		try
		{
			
			BufferUtils.intToByteArray(this.bufferSize, outData, outIndex+dataSize, 3);	dataSize+=3;
			outData[outIndex+dataSize] = (byte)(this.embeddedFlag&0xff); dataSize+=1;

	        BufferUtils.longToByteArray(this.offsetToNextTag, outData, outIndex+dataSize, 4);	dataSize+=4;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-21 - -30, "")+e.toString());
		}
		
		return dataSize;
	}

	@Override
	public void deserializeBody(final byte bodyData[], int pos, final int endPos) 
	{
		try 
		{
			
			// Each field is read only if it fits before endPos. A body where endPos-pos is 5 sets
			// bufferSize and embeddedFlag but leaves offsetToNextTag at its previous value.
			if ((pos+3)<=endPos)
			{
				this.bufferSize	= BufferUtils.byteArrayToInt(bodyData, pos, 3); pos+=3;	
				
				if ((pos+1)<=endPos)
				{
					this.embeddedFlag = (byte)(bodyData[pos]&0xff); pos+=1;
					if ((pos+4)<=endPos)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(bodyData, pos, 4); pos+=4;
					}
				}
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 23 + 99)+e.toString());
		}
	}

	/**
	 * Must match the 3+1+4 bytes that serializeBody writes.
	 */
	@Override
	public int getBodySize() 
	{
		return 8;
	}
	
	public int getBufferSize() {
		return this.bufferSize;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return this.embeddedFlag;
	}

	public void setEmbeddedFlag(final byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return this.offsetToNextTag;
	}

	public void setOffsetToNextTag(final long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}

}
