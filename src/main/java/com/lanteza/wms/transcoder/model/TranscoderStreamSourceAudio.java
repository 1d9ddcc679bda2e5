/*
 * Holds only a flag for whether the audio stop was logged; init clears it again.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio
{
	private boolean logStop = false;

	public void init(TranscoderStreamSource source)
	{
		logStop = false;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
