package com.lanteza.wms.logging;

// lets a repeated log line through at most once per interval
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
