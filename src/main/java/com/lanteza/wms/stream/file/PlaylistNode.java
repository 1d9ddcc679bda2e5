/*
 * One playlist entry: a stream name, extension, query string, requested start, length and reset
 * value, plus start and stop timecodes filled in later, from which a duration is derived. A
 * timecode of -1 means it is not yet known.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	protected String name = null;
	protected String streamExt = null;
	protected String queryStr = null;
	protected double playStart = 0.0;
	/**
	 * Defaults used by the no-argument constructor; the full constructor overwrites all of them
	 * except the timecodes and the not-found flag.
	 */
	protected double playLen = -1.0;
	protected int playReset = 1;
	protected long startTC = -1;
	protected long stopTC = -1;
	protected boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public double getPlayStart()
	{
		return this.playStart;
	}

	public double getPlayLen()
	{
		return this.playLen;
	}

	public int getPlayReset()
	{
		return this.playReset;
	}

	public boolean isStartTCValid()
	{
		// 0 counts as valid; only negative values mean unknown. The same applies to the stop
		// timecode.
		return this.startTC >= 0;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStopTCValid()
	{
		return this.stopTC >= 0;
	}

	public long getStopTC()
	{
		return this.stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	// duration is known once both ends of the node have been worked out
	public long getDuration()
	{
		// Returns 0 while either end is still negative.
		if (!isStartTCValid() || !isStopTCValid())
			return 0;
		// Example: start 2000 and stop 7500 give 5500; a stop earlier than the start gives 0,
		// never a negative.
		return Math.max(0, this.stopTC - this.startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return this.sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
