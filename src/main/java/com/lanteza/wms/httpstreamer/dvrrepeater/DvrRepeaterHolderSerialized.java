/*
 * Header and data are each an array, an offset and a length, exposed both as public fields and
 * through getters.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

// a repeater message ready to send: header bytes, optional data bytes, timecode and packet type
public class DvrRepeaterHolderSerialized
{
	/**
	 * Used together with hoffset and hlen.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	/**
	 * May stay null, in which case dlen stays 0.
	 */
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return this.header;
	}

	public int getHoffset()
	{
		return this.hoffset;
	}

	public int getHlen()
	{
		return this.hlen;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public int getDoffset()
	{
		return this.doffset;
	}

	public int getDlen()
	{
		return this.dlen;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public int getType()
	{
		return this.type;
	}
}
