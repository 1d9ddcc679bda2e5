/*
 * Holds a lock object handed in from outside; it starts null.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private Object lock = null;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
