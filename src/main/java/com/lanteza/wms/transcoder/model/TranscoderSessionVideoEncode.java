/*
 * Holds one output's video encoder settings within a transcoding session: output size, frame rate,
 * frame skipping, and the codec info once it is known. The lock object is handed in from outside,
 * and the skip counters are kept by callers, since this class does no counting of its own.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	/**
	 * Starts null. Synchronizing on getLock() before setLock has been called throws
	 * NullPointerException.
	 */
	private Object lock = null;
	private boolean setup = false;
	/**
	 * Null until the encoder's codec info is known. While it is null, a name group member whose
	 * video encode this is counts as not ready.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	// hooks around each encoded frame; this program registers no frame listeners
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
