/*
 * Carries the outcome of a seek: the timecode searched for, the timecode found overall and for
 * video, reader positions to resume from, a result type and a video track count.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	/**
	 * -1 marks a timecode that is not set; the constructor overwrites all three timecodes with the
	 * search value.
	 */
	protected long searchTimecode = -1;
	protected long resultTimecode = -1;
	protected long resultVideoTimecode = -1;
	protected IMediaReaderStreamPosition streamPos = null;
	protected IMediaReaderStreamPosition videoStreamPos = null;
	protected int resultType = 0;
	protected int videoTracks = 0;

	/**
	 * All results start equal to the search timecode, so a seek that finds nothing still reports
	 * the requested point.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return this.resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return this.resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return this.streamPos;
	}

	/**
	 * Sets the main result in one call; the video timecode and video position are kept apart and
	 * left unchanged here.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int videoTracks)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.videoTracks = videoTracks;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return this.videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
