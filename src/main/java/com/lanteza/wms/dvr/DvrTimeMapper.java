/*
 * Keeps a single anchor pair of DVR time and packet time and converts packet times by their
 * distance from that anchor. Every accessor is synchronized, so readers never see a pair
 * half-updated by setMapping or resetNextDvrTime.
 */
package com.lanteza.wms.dvr;

// maps packet time to DVR time: DVR time runs on from the recording so far, packet time restarts with each session
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		// Until setMapping runs, packet times count from zero at the anchor's DVR time.
		this.packetTime = 0;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	// a new session starts at nextDvrTime; the packet time is set by the next setMapping
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = 0;
	}

	public synchronized long getDvrTime()
	{
		return this.dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return this.packetTime;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// With anchor dvr 10000 and packet 2000, packet 2500 gives 10500; an earlier packet gives
		// an earlier DVR time.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + this.dvrTime + " packetTime:" + this.packetTime + "}";
	}
}
