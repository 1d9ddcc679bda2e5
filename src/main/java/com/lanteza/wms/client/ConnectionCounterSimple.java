/*
 * Keeps the same connection statistics as a plain counter: totals, the open count, per-reason
 * rejects, and last-event times and stamps. It has no listeners, validator or key handling. Every
 * update and getter synchronizes on the instance, and the holder argument is accepted but never
 * read.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;

	/**
	 * The reason argument indexes this and both per-reason arrays below, so only 0 and 1 are valid
	 * and other values throw ArrayIndexOutOfBoundsException.
	 */
	private long rejectCountsByReason[] = new long[2];

	/**
	 * Each accept raises this, and only decrements flagged as counted lower it; rejects leave it
	 * alone.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];

	
	public ConnectionCounterSimple()
	{
		resetCounters();
	}
	
	/**
	 * Only the per-reason arrays are cleared; the other fields keep their values.
	 */
	private final void resetCounters()
	{
		for(int reason = 0; reason < rejectCountsByReason.length; reason++)
		{
			rejectCountsByReason[reason] = 0;
			lastConnectRejectedByReasonTimes[reason] = null;
			lastConnectRejectedByReasonStamps[reason] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp)
	{
		// A single monitor block keeps the time, stamp and three counters consistent. After two
		// accepts and one reject, total is 3, totalAccepted 2 and current 2.
		synchronized (this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// The reason index selects the time, stamp and count slots, so each slot holds the
			// latest reject for that reason.
			lastConnectRejectedByReasonTimes[reason] = time;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}

	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date time, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			// With counted false, only the last-disconnect time and stamp change.
			if (counted)
				current--;
		}
	}
	

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		// A null date means the event never occurred, so a placeholder is returned instead of
		// formatting.
		if (date == null)
			return FileChunk.getChars(-49-(-62), "ckyuc");

		// FastDateFormat instances are cached per pattern, zone and locale, and they are
		// thread-safe.
		return FastDateFormat.getInstance(Base64.copyValueOf("",91+29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
		
	}
	
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return FileChunk.getChars(92+81, "ckyuc");
		
		// This turns an absolute stamp into elapsed milliseconds: a stamp taken 2000 ms ago
		// reaches stampToString as 2000.
		stamp = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(stamp);
	}

}
