/*
 * Counters updated under one lock. incTotalSize adds to both the total and the remaining bytes and
 * returns the new remaining count, while decRemaingSize and the packet methods count down.
 */
package com.lanteza.wms.rtp.model;

// follows the bytes and packets of one response through the write queue of a session
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 until set; the timestamps are only stored.
	 */
	private long sendTime = -1L;
	private long completeTime = -1L;

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
