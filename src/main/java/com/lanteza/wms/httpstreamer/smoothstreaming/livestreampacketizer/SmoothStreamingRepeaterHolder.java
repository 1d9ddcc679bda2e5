package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one step of building a fragment (repeater type 1 start, 2 media packet, 3 header, 4 end, 5 clear) for repeater edges
public class SmoothStreamingRepeaterHolder
{
	private long sequence = 0;
	private long fragmentId = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
