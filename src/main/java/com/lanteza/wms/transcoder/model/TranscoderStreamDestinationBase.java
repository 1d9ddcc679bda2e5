/*
 * Common settings of one destination track: the codec, implementation, bitrate as a number and as
 * text, sample rate and GPU id, plus the destination it belongs to. Pass-through and disable are
 * codec values, tested by isPassThrough and isDisable. Only the log-stop flag is guarded by the
 * lock.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected Object lock = new Object();

	/**
	 * Starts as pass-through, so a destination whose codec is never set passes the source through.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected int GPUID = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}

	// true when the stop was logged already; marks it logged
	public boolean getAndSetLogStop()
	{
		// The read and the set happen under one lock, so when several threads stop at once, only
		// the first one gets false.
		synchronized(lock)
		{
			boolean ret = logStop;
			logStop = true;
			return ret;
		}
	}
}
