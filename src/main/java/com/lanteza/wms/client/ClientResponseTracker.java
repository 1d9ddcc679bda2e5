/*
 * Counts the bytes and packets of one response under the object's lock. Each queued write adds its
 * size to both the total and the remaining bytes, and each completed write takes its size off the
 * remaining. The sent figure is derived as the difference between the two.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

// follows the bytes and packets of one response through the write queue of a client session
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 until set, as is completeTime.
	 */
	private long sendTime = -1L;
	private long completeTime = -1L;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int size)
	{
		// Example: incTotalSize(1000), then incTotalSize(500), then decRemaingSize(600) leaves
		// size 1500, remaining 900 and getSent 600.
		totalSize += size;
		remaining += size;
		return totalSize;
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

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	// what the players hang on a response to find it again
	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}
}
