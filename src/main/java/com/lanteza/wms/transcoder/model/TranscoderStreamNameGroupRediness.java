/*
 * Starts ready and can only be cleared, so a single failing check marks the whole group not ready.
 */
package com.lanteza.wms.transcoder.model;

// collects whether every member of a name group knows its codecs, so that the group can be published
public class TranscoderStreamNameGroupRediness
{
	private boolean ready = true;

	public void setNotReady()
	{
		ready = false;
	}

	public boolean isReady()
	{
		return ready;
	}
}
