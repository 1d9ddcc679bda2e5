/*
 * Mutable holder for one playlist media entry: source name, stream name, extension, query
 * parameters, media type and bitrate, set and read through plain accessors. toString joins all six
 * values into one labelled line.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;

	private String streamName = null;
	/**
	 * -1 means no bitrate has been set; toString prints it unchanged.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null; 

	private int mediaType = 0;

	public SmilMediaItem()
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	/**
	 * The value passed as streamEncoding is stored as the stream extension.
	 */
	public void setStreamExt(String streamEncoding)
	{
		this.streamExt = streamEncoding;
	}

	public String getQueryParams()
	{
		return queryParams;
	}
	
	/**
	 * The value passed as encoderOptions is stored as the query parameters.
	 */
	public void setQueryParams(String encoderOptions)
	{
		this.queryParams = encoderOptions;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * Unset string fields appear as the text "null", because string concatenation converts null
	 * that way.
	 */
	public String toString()
	{
		StringBuffer r = new StringBuffer();
		
		r.append(FileChunk.getChars(59 * 21, ""));
		r.append(FileChunk.getChars(-23 - -31, "")+srcName+FileChunk.getChars(39 * 39, ""));
		r.append(Base64.copyValueOf("", 1341 / 246)+streamName+FileChunk.getChars(920 / 219, ""));
		r.append(Base64.copyValueOf("", -38 - 20)+streamExt+Base64.copyValueOf("", -12 - 56));
		r.append(Base64.copyValueOf("", 19 + 126)+queryParams+FileChunk.getChars(53 * 9, ""));
		r.append(FileChunk.getChars(85 + 28, "")+mediaType+"");
		r.append(Base64.copyValueOf("", 57 * 5)+systemBitrate+"");
		r.append("");
		
		return r.toString();
	}

}
