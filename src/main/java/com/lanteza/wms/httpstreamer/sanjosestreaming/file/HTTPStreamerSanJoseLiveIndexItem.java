/*
 * Mutable holder of one rendition's stream name and bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one rendition of a live multi-bitrate index: its stream name and bitrate
public class HTTPStreamerSanJoseLiveIndexItem
{
	private HTTPStreamerSanJoseLiveIndex index = null;
	private String streamName = null;
	private long bitrate = 0;

	/**
	 * The owning index is the only value fixed at construction; the stream name and bitrate are
	 * filled in later through the setters.
	 */
	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
