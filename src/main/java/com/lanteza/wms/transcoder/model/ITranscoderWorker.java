/*
 * Reports whether a transcoder worker is running and whether its encoder is in use.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();

	public boolean isEncoderInUse();
}
