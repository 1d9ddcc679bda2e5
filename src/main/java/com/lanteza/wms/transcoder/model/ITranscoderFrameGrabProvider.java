/*
 * Requests one video frame for a receiver, either as is or at a given width and height.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult receiver);

	public void grabFrame(ITranscoderFrameGrabResult receiver, int width, int height);
}
