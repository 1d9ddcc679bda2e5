/*
 * A pending grab request: the receiver plus the wanted size. The one-argument constructor leaves
 * both width and height at -1.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = -1;
	public int height = -1;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
