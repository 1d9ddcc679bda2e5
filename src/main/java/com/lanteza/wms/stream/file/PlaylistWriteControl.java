/*
 * Settings that a write pass follows: chunk size, a maximum timecode, which video frame types pass
 * and whether audio is filtered or skipped. reset restores the filters and maxTC but keeps the
 * chunk size.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	/**
	 * Starts at 128 and is never changed by reset.
	 */
	protected int chunkSize = 128;
	protected long maxTC = 0;
	/**
	 * 7 sets all three frame-type bits, so every video frame passes by default.
	 */
	protected int videoFilter = 7;
	protected boolean audioFilter = false;
	protected boolean skipAudio = false;

	public void reset()
	{
		this.maxTC = 0;
		this.videoFilter = 7;
		this.audioFilter = false;
		this.skipAudio = false;
	}

	public int getChunkSize()
	{
		return this.chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return this.maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return this.videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return this.audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return this.skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// the video filter holds one bit per frame type (1 key, 2 inter, 4 disposable inter)
	public boolean testVideoFrame(int firstByte)
	{
		// Frame type comes from bits 4 and 5 of the first byte. Example: 0x27 gives type 2 and
		// test bit 2, so it passes with filter 7 but not with filter 1.
		int test = 0x01 << (((firstByte & 0x30) >> 4) - 1);
		return (this.videoFilter & test) != 0;
	}
}
