/*
 * Holds one run of chunk indexes together with the time mapping it shares, inherited from
 * TimeMapRecord, and exposes that mapping through plain getters.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

// a run of chunks that share one time mapping: chunk indexes startIndex..endIndex lasting duration ms
public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex = 0;
	public long endIndex = 0;
	public long duration = 0;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies the time mapping and name from the record but leaves startIndex, endIndex and
	 * duration at 0, so the caller must fill them in afterwards.
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = record.dvrTime;
		span.packetTimecode = record.packetTimecode;
		span.utcTimecode = record.utcTimecode;
		span.name = record.name;
		return span;
	}

	public long getDvrTime()
	{
		return this.dvrTime;
	}

	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}

	public long getUtcTimecode()
	{
		return this.utcTimecode;
	}

	@Override
	public String toString()
	{
		return "{startIndex:" + this.startIndex + " endIndex:" + this.endIndex + " duration:" + this.duration + " " + super.toString() + "}";
	}
}
