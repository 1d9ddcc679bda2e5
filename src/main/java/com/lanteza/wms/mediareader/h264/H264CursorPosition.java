/*
 * Holds a snapshot of an H264Cursor. getCurrentPosition fills it and setCurrentPosition reads it
 * back. Each sample number is -1 when that track was missing, in which case its end flag is true.
 */
package com.lanteza.wms.mediareader.h264;

// a saved position of an H264Cursor: each track's sample and end state and the current track
public class H264CursorPosition
{
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = false;
	boolean videoAtEnd = false;
	boolean dataAtEnd = false;
	/**
	 * One of the H264Cursor type constants, or -1 when no track was current.
	 */
	int currentType = -1;

	public H264CursorPosition(long audioSample, boolean audioAtEnd, long videoSample, boolean videoAtEnd, long dataSample, boolean dataAtEnd, int currentType)
	{
		this.audioSample = audioSample;
		this.audioAtEnd = audioAtEnd;
		this.videoSample = videoSample;
		this.videoAtEnd = videoAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
		this.currentType = currentType;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isAudioAtEnd()
	{
		return audioAtEnd;
	}

	public boolean isVideoAtEnd()
	{
		return videoAtEnd;
	}

	public boolean isDataAtEnd()
	{
		return dataAtEnd;
	}

	public int getCurrentType()
	{
		return currentType;
	}
}
