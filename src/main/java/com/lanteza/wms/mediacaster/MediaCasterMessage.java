/*
 * Holds one byte array by reference; setMessage stores it as given, without copying.
 */
package com.lanteza.wms.mediacaster;

// the bytes of one read of a media caster connection, as the decoder passes them on
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
