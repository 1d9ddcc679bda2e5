/*
 * Per-encoder audio settings for one session output: a setup flag, codec info, codec private data,
 * and the output channel count and sample rate, plus a lock object supplied from outside.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private Object lock = null;
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	/**
	 * Channels and sample rate are always stored together by this one call.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}
