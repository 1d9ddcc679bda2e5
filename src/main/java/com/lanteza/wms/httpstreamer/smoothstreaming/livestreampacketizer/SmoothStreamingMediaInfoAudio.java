/*
 * Plain mutable holder for an audio track's description, with no validation.
 * SmoothStreamingFragments keeps the last non-null instance seen on added fragments and returns it
 * from getMediaInfoAudio. Numeric fields default to 0, and the text and byte fields to null, until
 * set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// audio track description for the manifest (QualityLevel attributes)
public class SmoothStreamingMediaInfoAudio
{
	/**
	 * Zero means not set, as for the other numeric fields.
	 */
	private int audioBitrate = 0;
	private long audioTrackDuration = 0;
	/**
	 * null until set, so readers must handle a missing code.
	 */
	private String audioFourCC = null;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	private int audioBitsPerSample = 0;
	private int audioPacketSize = 0;
	private String audioTag = null;
	/**
	 * Stored and returned as the same reference, so a change to the array through any holder is
	 * seen by all.
	 */
	private byte[] audioWaveFormatEx = null;

	public int getAudioBitrate()
	{
		return this.audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public long getAudioTrackDuration()
	{
		return this.audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public String getAudioFourCC()
	{
		return this.audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public int getAudioSamplingRate()
	{
		return this.audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return this.audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return this.audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return this.audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return this.audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return this.audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
}
