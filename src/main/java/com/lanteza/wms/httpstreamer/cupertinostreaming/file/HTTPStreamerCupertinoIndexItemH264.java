/*
 * Mutable record of one VOD chunk, filled through setters by the indexing code and read through
 * IHTTPStreamerCupertinoIndexItem.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

// one chunk of a VOD file: its time span and the video samples it starts and ends at (-1: none, -2: to the end)
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Position of the chunk in its index; the encryptor is initialised with this value when the
	 * chunk is filled.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	/**
	 * Null until the owning file index copies its encryption settings onto every H264 item after
	 * indexing.
	 */
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return this.stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return this.startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return this.lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return this.encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
