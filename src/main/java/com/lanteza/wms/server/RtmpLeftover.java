/*
 * A plain holder: the kept bytes are buffer[offset] through buffer[offset + len - 1].
 */
package com.lanteza.wms.server;

// bytes of an incomplete message kept until the rest arrives
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
