/*
 * Mutable container for one finished fragment's timing, media descriptions and payload pieces.
 * SmoothStreamingFragments stores these keyed by start timecode. It reads getStopTimecode when
 * trimming and building time windows, and sums getDuration. It copies any non-null media info into
 * its own fields on add, and hands out getFragmentList to serve the bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

// a completed live fragment: header and sample data pieces, its time span (100ns units) and the track description it was made with
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Stored separately from start and stop, and never derived from them here.
	 * SmoothStreamingFragments sums it for its total and uses the newest fragment's value to size
	 * its wait.
	 */
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * There is no setter, so the list is created once per fragment and getFragmentList never
	 * returns null.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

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

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return this.mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return this.fragmentList;
	}
}
