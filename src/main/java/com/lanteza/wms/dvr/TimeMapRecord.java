/*
 * One mapping point that ties a DVR time to a packet timecode and a UTC timecode, with an optional
 * name. getTime picks the value for a time scale, which the time-map span search relies on. The
 * record serializes to a fixed big-endian layout of version, three longs and a length-prefixed
 * UTF-8 name.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimeMapRecord
{
	/**
	 * This version byte is always written; deserialize reads it but does not check it.
	 */
	protected static final byte SERIALIZE_VERSION = 1;

	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	private final byte[] nameBytes()
	{
		// A null name is written with length 0, and deserialize turns length 0 back into null, so
		// an empty name comes back as null.
		if (this.name == null)
			return new byte[0];
		return this.name.getBytes(StandardCharsets.UTF_8);
	}

	// version(1) + dvrTime(8) + packetTimecode(8) + utcTimecode(8) + name length(4) + name bytes
	public int getSerializeSize()
	{
		// A name "ab" gives 29 fixed bytes plus 2, so 31 in all.
		return 1 + 8 + 8 + 8 + 4 + nameBytes().length;
	}

	public int serialize(byte[] buffer, int offset)
	{
		byte[] nb = nameBytes();
		// The buffer must have getSerializeSize bytes free from offset, or wrap or put throws.
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, getSerializeSize());
		bb.put(SERIALIZE_VERSION);
		bb.putLong(this.dvrTime);
		bb.putLong(this.packetTimecode);
		bb.putLong(this.utcTimecode);
		bb.putInt(nb.length);
		bb.put(nb);
		// The position of a wrapped buffer starts at offset, so this is the number of bytes
		// written.
		return bb.position() - offset;
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		// len bounds the reads, so a shorter slice throws BufferUnderflowException.
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, len);
		bb.get(); // version
		this.dvrTime = bb.getLong();
		this.packetTimecode = bb.getLong();
		this.utcTimecode = bb.getLong();
		int nameLen = bb.getInt();
		// A negative length is treated like zero and gives no name.
		if (nameLen > 0)
		{
			byte[] nb = new byte[nameLen];
			bb.get(nb);
			this.name = new String(nb, StandardCharsets.UTF_8);
		}
		else
			this.name = null;
	}

	public long getTime(IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return this.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return this.utcTimecode;
		// DVR_TIME and a null scale both give dvrTime.
		return this.dvrTime;
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + this.dvrTime + " packetTimecode:" + this.packetTimecode + " utcTimecode:" + this.utcTimecode + (this.name == null ? "" : " name:" + this.name) + "}";
	}
}
