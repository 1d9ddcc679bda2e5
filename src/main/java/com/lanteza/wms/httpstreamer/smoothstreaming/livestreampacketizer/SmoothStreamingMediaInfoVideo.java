/*
 * Plain mutable holder for a video track's description, with no validation.
 * SmoothStreamingFragments keeps the last non-null instance seen on added fragments and returns it
 * from getMediaInfoVideo. Numeric fields default to 0, and the text and byte fields to null, until
 * set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// video track description for the manifest (QualityLevel attributes)
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private long videoTrackDuration = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Display size is stored apart from the coded width and height, so the two may differ; nothing
	 * here derives one from the other.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	private String videoFourCC = null;
	/**
	 * Stored and returned as the same reference, so a change to the array through any holder is
	 * seen by all.
	 */
	private byte[] videoCodecPrivateData = null;

	public int getVideoBitrate()
	{
		return this.videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public long getVideoTrackDuration()
	{
		return this.videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public int getVideoWidth()
	{
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return this.videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return this.videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return this.videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
}
