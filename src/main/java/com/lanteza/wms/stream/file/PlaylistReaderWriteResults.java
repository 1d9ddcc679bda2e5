/*
 * Tallies one write pass: packets per type, the first and last timecode written, the total size
 * and whether the end was reached. reset returns every field to empty, with -1 for both timecodes.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	protected boolean hitEnd = false;
	protected int audioPackets = 0;
	protected int videoPackets = 0;
	protected int dataPackets = 0;
	protected long firstTC = -1;
	protected long lastTC = -1;
	protected int totalSize = 0;

	public void reset()
	{
		this.hitEnd = false;
		this.audioPackets = 0;
		this.videoPackets = 0;
		this.dataPackets = 0;
		this.firstTC = -1;
		this.lastTC = -1;
		this.totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return this.hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getAudioPackets()
	{
		return this.audioPackets;
	}

	public void incAudioPackets()
	{
		this.audioPackets++;
	}

	public int getVideoPackets()
	{
		return this.videoPackets;
	}

	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public void incDataPackets()
	{
		this.dataPackets++;
	}

	public long getFirstTC()
	{
		return this.firstTC;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	// the first timecode written in this pass is kept as firstTC
	public void setLastTC(long lastTC)
	{
		// Example: after reset, setLastTC(3000) and then setLastTC(3400) leave firstTC at 3000 and
		// lastTC at 3400. A negative value does not lock firstTC, so a later call still sets it.
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
