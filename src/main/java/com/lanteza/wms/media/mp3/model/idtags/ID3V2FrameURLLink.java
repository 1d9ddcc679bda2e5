/*
 * Holds a URL frame body that consists only of the URL bytes. serializeBody writes them with no
 * encoding byte or terminator, and getBodySize returns byteStringLen(url) to match.
 * deserializeBody takes every byte from pos up to endPos as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {

	private int textEncoding=3;
	private String url=null;

	public ID3V2FrameURLLink(final String id, final int flags) {
		super(id, flags);
	}

	public ID3V2FrameURLLink(final String id) {
		super(id, 0);
	}

	@Override
	public int serializeBody(final byte[] outData, final int outIndex) 
	{
		int dataSize = 0;
		
		try 
		{			
			// A null url writes no bytes and returns 0.
			if (this.url != null)
			{
				byte[] data = url.getBytes(FileChunk.getChars(392 / 58, ""));
				System.arraycopy(data, 0, outData, outIndex+dataSize, data.length); dataSize+= data.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 17 * 43) + ex.toString());
		}
		
		return dataSize;
	}

	@Override
	public void deserializeBody(final byte bodyData[], int pos, final int endPos) {
		try 
		{
			// An empty range, where endPos is at or before pos, leaves url at its previous value
			// rather than clearing it.
			int strLen = endPos - pos;
			if (strLen>0)
			{
				this.url=BufferUtils.byteArrayToString(bodyData, pos, strLen);	pos+=strLen;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-61 - -18, "") + ex.toString());
		}
	}

	@Override
	public int getBodySize() 
	{
		return byteStringLen(this.url);
	}


	public String getURL() {
		return this.url;
	}

	public void setURL(final String url) {
		this.url = url;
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
