/*
 * Mutable holder of a fragment's index and its start and stop timecodes, filled through the
 * setters after construction, while the IHTTPStreamerSanJoseIndexItem getters expose only the time
 * span.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one fragment of a VOD file: its number and time span
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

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
}
