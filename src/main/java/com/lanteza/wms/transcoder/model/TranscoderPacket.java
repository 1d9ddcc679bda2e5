/*
 * A plain holder with no checks: len bytes of buffer, starting at offset.
 */
package com.lanteza.wms.transcoder.model;

// one encoded frame handed to and from the native transcoder
public class TranscoderPacket
{
	public byte[] buffer = null;
	public int offset = 0;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
