/*
 * Public fields only: each array is read from its offset for its length, and data stays null for
 * an item without a payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

// one serialized repeater item: a header block and, for media items, the payload block that follows it
public class SanJoseRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
