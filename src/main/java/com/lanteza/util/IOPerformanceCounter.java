/*
 * Keeps running totals of messages and bytes moving in, out and lost, plus file bytes in and out,
 * and turns those totals into per-second rates. The totals fall into three groups (in, out, loss),
 * each guarded by its own lock object, so updates to different groups do not contend for the same
 * lock, and a group's rate slots are only changed while that group's lock is held. Callers raise
 * totals through the increment methods, read them through the getters, and combine whole counters
 * with clone, add, addDifference and doSet. Each rate getter samples the current total and may
 * move that total's sliding window, so rates track recent traffic only if they are polled.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the in and out message and byte increments (not the file or loss ones) print a
	 * line to standard output before updating; the total shown there is read outside the lock.
	 */
	private boolean debugLog = false;
    private long messagesInCount = 0;
    private long messagesOutCount = 0;

    private long messagesLossCount = 0;
    private long messagesInBytes = 0;
    private long fileInBytes = 0;
    private long messagesOutBytes = 0;
    private long fileOutBytes = 0;
    private long messagesLossBytes = 0;
    /**
     * inLock guards messagesInCount, messagesInBytes, fileInBytes and their three rate slots;
     * outLock and lossLock do the same for the out and loss groups.
     */
    private Object inLock = new Object();
    private Object outLock = new Object();
    private Object lossLock = new Object();

    /**
     * Window length in milliseconds: a pending start point is taken once the window is older than
     * this, and is promoted after it has aged this long again.
     */
    private long rateWindowMillis = 2000;
    
    /**
     * Slot indices into the four rate arrays, one per tracked total; MAX_RATE_COUNTERS sizes the
     * arrays and must stay one past the highest index.
     */
    private static final int RATE_MESSAGES_IN = 0;
    private static final int RATE_MESSAGES_OUT = 1;
    private static final int RATE_MESSAGES_LOSS = 2;
    private static final int RATE_BYTES_IN = 3;
    private static final int RATE_BYTES_OUT = 4;
    private static final int RATE_BYTES_LOSS = 5;
    private static final int RATE_FILEBYTES_IN = 6;
    private static final int RATE_FILEBYTES_OUT = 7;
    private static final int MAX_RATE_COUNTERS = 8;
    /**
     * Per slot, windowStart* is the point the rate is measured from and pendingStart* is the next
     * start point, where a pending time of -1 means none is pending.
     */
    private long[] windowStartCounts = new long[MAX_RATE_COUNTERS];
    private long[] pendingStartCounts = new long[MAX_RATE_COUNTERS];
    private long[] windowStartTimes = new long[MAX_RATE_COUNTERS];
    private long[] pendingStartTimes = new long[MAX_RATE_COUNTERS];
    
    /**
     * Every window starts at construction time with a zero count, so the first rate read measures
     * from creation, and no pending point exists yet.
     */
    public IOPerformanceCounter()
    {
    	long nowInMillis = System.currentTimeMillis();
        for (int i = 0; i < MAX_RATE_COUNTERS; i++)
        {
            windowStartCounts[i] = 0;
            pendingStartCounts[i] = 0;
            windowStartTimes[i] = nowInMillis;
            pendingStartTimes[i] = -1;
        }    	
    }

    /**
     * Copies one slot's window and pending state into the target, so the copy's next rate read
     * continues the same window instead of restarting it.
     */
    private final void copyRateSlot(int idx, IOPerformanceCounter ioPerformanceCounter)
    {
    	ioPerformanceCounter.windowStartCounts[idx] = windowStartCounts[idx];
    	ioPerformanceCounter.pendingStartCounts[idx] = pendingStartCounts[idx];
    	ioPerformanceCounter.windowStartTimes[idx] = windowStartTimes[idx];
    	ioPerformanceCounter.pendingStartTimes[idx] = pendingStartTimes[idx];
    }
    
    /**
     * Copies each group under that group's lock in turn, so each group is consistent within itself
     * but the three groups may be captured at slightly different moments. debugLog is not copied,
     * and the result is always a plain IOPerformanceCounter, even when called on a subclass.
     */
    public @NoMBean IOPerformanceCounter clone()
    {
        IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
        synchronized (inLock)
        {
            ioPerformanceCounter.messagesInCount = messagesInCount;
            ioPerformanceCounter.messagesInBytes = messagesInBytes;
            ioPerformanceCounter.fileInBytes = fileInBytes;
            copyRateSlot(RATE_MESSAGES_IN, ioPerformanceCounter);
            copyRateSlot(RATE_BYTES_IN, ioPerformanceCounter);
            copyRateSlot(RATE_FILEBYTES_IN, ioPerformanceCounter);
        }

        synchronized (outLock)
        {
            ioPerformanceCounter.messagesOutCount = messagesOutCount;
            ioPerformanceCounter.messagesOutBytes = messagesOutBytes;
            ioPerformanceCounter.fileOutBytes = fileOutBytes;
            copyRateSlot(RATE_MESSAGES_OUT, ioPerformanceCounter);
            copyRateSlot(RATE_BYTES_OUT, ioPerformanceCounter);
            copyRateSlot(RATE_FILEBYTES_OUT, ioPerformanceCounter);
        }

        synchronized (lossLock)
        {
            ioPerformanceCounter.messagesLossCount = messagesLossCount;
            ioPerformanceCounter.messagesLossBytes = messagesLossBytes;
            copyRateSlot(RATE_MESSAGES_LOSS, ioPerformanceCounter);
            copyRateSlot(RATE_BYTES_LOSS, ioPerformanceCounter);
        }

        return ioPerformanceCounter;
    }

    /**
     * Adds the growth of current since previous to this counter, group by group; a null previous
     * counts as all zeros, so the whole of current is added. For example, a current in-count of
     * 150 against a previous 100 adds 50. The fields of current and previous are read directly
     * without their locks, and rate slots are not touched.
     */
    public @NoMBean void addDifference(IOPerformanceCounter current, IOPerformanceCounter previous)
    {
        synchronized (inLock)
        {
            messagesInCount += current.messagesInCount - (previous == null ? 0 : previous.messagesInCount);
            messagesInBytes += current.messagesInBytes - (previous == null ? 0 : previous.messagesInBytes); 
            fileInBytes += current.fileInBytes - (previous == null ? 0 : previous.fileInBytes); 
        }

        synchronized (outLock)
        {
            messagesOutCount += current.messagesOutCount - (previous == null ? 0 : previous.messagesOutCount);
            messagesOutBytes += current.messagesOutBytes - (previous == null ? 0 : previous.messagesOutBytes); 
            fileOutBytes += current.fileOutBytes - (previous == null ? 0 : previous.fileOutBytes); 
        }

        synchronized (lossLock)
        {
            messagesLossCount += current.messagesLossCount - (previous == null ? 0 : previous.messagesLossCount);
            messagesLossBytes += current.messagesLossBytes - (previous == null ? 0 : previous.messagesLossBytes);
        }
    }

    /**
     * Zeroes the totals group by group; the rate-window slots keep their start points and pending
     * points.
     */
    public @NoMBean void clear()
    {
    	synchronized (inLock)
    	{
    		messagesInCount = 0;
    		messagesInBytes = 0;
    		fileInBytes = 0;
    	}

    	synchronized (outLock)
    	{
    		messagesOutCount = 0;
    		messagesOutBytes = 0;
    		fileOutBytes = 0;
    	}

    	synchronized (lossLock)
    	{
    		messagesLossCount = 0;
    		messagesLossBytes = 0;
    	}
    }

    /**
     * Adds another counter's totals into this one. Each getter on the other counter takes that
     * counter's matching lock while this counter's lock is held, and rate slots are left
     * unchanged.
     */
    public @NoMBean void add(IOPerformanceCounter ioPerformanceCounter)
    {
        synchronized (inLock)
        {
            messagesInCount += ioPerformanceCounter.getMessagesInCount();
            messagesInBytes += ioPerformanceCounter.getMessagesInBytes();
            fileInBytes += ioPerformanceCounter.getFileInBytes();
        }

        synchronized (outLock)
        {
            messagesOutCount += ioPerformanceCounter.getMessagesOutCount();
            messagesOutBytes += ioPerformanceCounter.getMessagesOutBytes();
            fileOutBytes += ioPerformanceCounter.getFileOutBytes();
        }

        synchronized (lossLock)
        {
            messagesLossCount += ioPerformanceCounter.getMessagesLossCount();
            messagesLossBytes += ioPerformanceCounter.getMessagesLossBytes();
        }
    }

    /**
     * Overwrites the totals with another counter's, using the same per-group locking as add; rate
     * slots and debugLog are not copied.
     */
    public @NoMBean void doSet(IOPerformanceCounter ioPerformanceCounter)
    {
        synchronized (inLock)
        {
            messagesInCount = ioPerformanceCounter.getMessagesInCount();
            messagesInBytes = ioPerformanceCounter.getMessagesInBytes();
            fileInBytes = ioPerformanceCounter.getFileInBytes();
        }

        synchronized (outLock)
        {
            messagesOutCount = ioPerformanceCounter.getMessagesOutCount();
            messagesOutBytes = ioPerformanceCounter.getMessagesOutBytes();
            fileOutBytes = ioPerformanceCounter.getFileOutBytes();
        }

        synchronized (lossLock)
        {
            messagesLossCount = ioPerformanceCounter.getMessagesLossCount();
            messagesLossBytes = ioPerformanceCounter.getMessagesLossBytes();
        }
    }

    /**
     * Counts one message of the given size and returns the new in byte total, not the message
     * count.
     */
    public @NoMBean long incrementMessagesIn(long bytes)
    {
    	if (debugLog)
    		System.out.println(FileChunk.getChars(-17 - 42, "")+bytes+""+(messagesInBytes+bytes));
    	
        // The local shadows the field and captures the total inside the lock, so the returned
        // value matches this update even if other threads increment immediately after.
        long messagesInBytes = 0;
        synchronized (inLock)
        {
            messagesInCount += 1;
            this.messagesInBytes += bytes;
            messagesInBytes =  this.messagesInBytes;
        }
        return messagesInBytes;
    }

    /**
     * Adds file bytes under the in-side lock and returns the new file byte total; no message is
     * counted.
     */
    public @NoMBean long incrementFileIn(long bytes)
    {
        long fileInBytes = 0;
        synchronized (inLock)
        {
            this.fileInBytes += bytes;
            fileInBytes = this.fileInBytes;
        }
        return fileInBytes;
    }

    /**
     * Batch form that adds count messages and bytes bytes in one locked step, then returns the new
     * in byte total.
     */
    public @NoMBean long incrementMessagesIn(long bytes, long count)
    {
    	if (debugLog)
    		System.out.println(Base64.copyValueOf("", 35 * 27)+bytes+""+(messagesInBytes+bytes));
    	
    	long messagesInBytes = 0;
		synchronized (inLock)
		{
			messagesInCount += count;
			this.messagesInBytes += bytes;
			messagesInBytes = this.messagesInBytes;
		}
		return messagesInBytes;
    }

    /**
     * Adds bytes without counting a message and returns the new in byte total.
     */
    public @NoMBean long incrementBytesIn(long bytes)
    {
    	if (debugLog)
    		System.out.println(FileChunk.getChars(87 - 80, "")+bytes+""+(messagesInBytes+bytes));

    	long messagesInBytes = 0;

    	synchronized (inLock)
        {
            this.messagesInBytes += bytes;
            messagesInBytes = this.messagesInBytes;
        }

        return messagesInBytes;
    }


    /**
     * Counts one message with no bytes and returns the new in message count.
     */
    public @NoMBean long incrementMessagesIn()
    {
        long inMessagesCount = 0;
        synchronized (inLock)
        {
            messagesInCount += 1;
            inMessagesCount = messagesInCount;
        }
        return inMessagesCount;
    }

    /**
     * Out-side counterpart of incrementMessagesIn(long): one message plus its bytes, returning the
     * new out byte total.
     */
    public @NoMBean long incrementMessagesOut(long bytes)
    {
    	if (debugLog)
    		System.out.println(Base64.copyValueOf("", 87 + 12)+bytes+""+(messagesOutBytes+bytes));

    	long outMessagesBytes = 0;
        synchronized (outLock)
        {
            messagesOutCount += 1;
            this.messagesOutBytes += bytes;
            outMessagesBytes = this.messagesOutBytes;
        }
        return outMessagesBytes;
    }

    /**
     * Adds file bytes under the out-side lock and returns the new out file byte total.
     */
    public @NoMBean long incrementFileOut(long bytes)
    {
        long outFileBytes = 0;
        synchronized (outLock)
        {
            this.fileOutBytes += bytes;
            outFileBytes = this.fileOutBytes;
        }
        return outFileBytes;
    }

    /**
     * Counts one lost message with its bytes and returns the new lost byte total, not the lost
     * count.
     */
    public @NoMBean long incrementMessagesLoss(long bytes)
    {
        long messagesLossBytes = 0;
        synchronized (lossLock)
        {
            this.messagesLossCount += 1;
            this.messagesLossBytes += bytes;
            messagesLossBytes = this.messagesLossBytes; 
        }
        return messagesLossBytes;
    }

    /**
     * Adds count messages and bytes bytes to the out group in one locked step and returns the new
     * out byte total.
     */
    public @NoMBean long incrementMessagesOut(long bytes, long count)
    {
    	if (debugLog)
    		System.out.println(FileChunk.getChars(176 / 43, "")+bytes+""+(messagesOutBytes+bytes));

    	long messagesOutBytes = 0;
        synchronized (outLock)
        {
            messagesOutCount += count;
            this.messagesOutBytes += bytes;
            messagesOutBytes = this.messagesOutBytes;
        }
        return messagesOutBytes;
    }

    /**
     * Adds count lost messages and their bytes in one locked step and returns the new lost byte
     * total.
     */
    public @NoMBean long incrementMessagesLoss(long bytes, long count)
    {
        long messagesLossBytes = 0;
        synchronized (lossLock)
        {
            messagesLossCount += count;
            this.messagesLossBytes += bytes;
            messagesLossBytes = this.messagesLossBytes; 
        }
        return messagesLossBytes;
    }

    /**
     * Adds out bytes without counting a message and returns the new out byte total.
     */
    public @NoMBean long incrementBytesOut(long bytes)
    {
    	if (debugLog)
    		System.out.println(FileChunk.getChars(3 - 46, "")+bytes+""+(messagesOutBytes+bytes));

    	long messagesOutBytes = 0;
        synchronized (outLock)
        {
            this.messagesOutBytes += bytes;
            messagesOutBytes = this.messagesOutBytes;
        }

        return messagesOutBytes;
    }

    /**
     * Adds lost bytes without counting a message and returns the new lost byte total.
     */
    public @NoMBean long incrementBytesLoss(long bytes)
    {
        long messagesLossBytes = 0;
        synchronized (lossLock)
        {
            this.messagesLossBytes += bytes;
            messagesLossBytes = this.messagesLossBytes; 
        }
        return messagesLossBytes;
    }

    /**
     * Counts one outgoing message with no bytes and returns the new out message count.
     */
    public @NoMBean long incrementMessagesOut()
    {
        long messagesOutCount = 0;
        synchronized (outLock)
        {
            this.messagesOutCount += 1;
            messagesOutCount = this.messagesOutCount;
        }
        return messagesOutCount;
    }

    /**
     * Counts one lost message with no bytes and returns the new lost message count.
     */
    public @NoMBean long incrementMessagesLoss()
    {
        long messagesLossCount = 0;
        synchronized (lossLock)
        {
            this.messagesLossCount += 1;
            messagesLossCount = this.messagesLossCount;
        }
        return messagesLossCount;
    }
    
    /**
     * Each getter reads its long field under the group's lock, so it never sees a half-written
     * 64-bit value and only sees completed increments.
     */
    public long getMessagesInCount()
    {
        long result = 0;
        synchronized (inLock)
        {
            result = messagesInCount;
        }
        return result;
    }

    public long getMessagesOutCount()
    {
        long result = 0;
        synchronized (outLock)
        {
            result = messagesOutCount;
        }
        return result;
    }

    public long getMessagesLossCount()
    {
        long result = 0;
        synchronized (lossLock)
        {
            result = messagesLossCount;
        }
        return result;
    }

    public long getMessagesInBytes()
    {
        long bytes = 0;
        synchronized (inLock)
        {
            bytes = messagesInBytes;
        }
        return bytes;
    }

    public long getFileInBytes()
    {
        long bytes = 0;
        synchronized (inLock)
        {
            bytes = fileInBytes;
        }
        return bytes;
    }

    public long getMessagesOutBytes()
    {
        long bytes = 0;
        synchronized (outLock)
        {
            bytes = messagesOutBytes;
        }
        return bytes;
    }

    public @NoMBean long getFileOutBytes()
    {
        long bytes = 0;
        synchronized (outLock)
        {
            bytes = fileOutBytes;
        }
        return bytes;
    }

	public long getMessagesLossBytes()
    {
        long bytes = 0;
        synchronized (lossLock)
        {
            bytes = messagesLossBytes;
        }
        return bytes;
    }

    // Per-second rate since the window start; once the window is older than rateWindowMillis
    // a pending start point is recorded, and the window moves up to it after another rateWindowMillis.
    private final long computeRate(int messageType, long count)
    {
        long rate = 0;
        long now = System.currentTimeMillis();

        if (windowStartTimes[messageType] == -1) 
        {
            windowStartTimes[messageType] = now;
            windowStartCounts[messageType] = count;
            
        }
        else
        {
            // The rate is in units per second from the window start: with the window at time 0 and
            // count 0, a read at 2500 ms with count 5000 gives round(5000 * 1000 / 2500) = 2000.
            long deltaTickTime = now - windowStartTimes[messageType];
            long deltaTickCount = 0;
            // Two reads in the same millisecond give a zero span, so the division is skipped and 0
            // is returned instead of dividing by zero.
            if (deltaTickTime > 0)
            {
                deltaTickCount = count - windowStartCounts[messageType];
                rate = Math.round(((double) deltaTickCount * 1000.0) / (double) deltaTickTime); 
            }
            // With no pending point, one is taken once the window is older than rateWindowMillis;
            // in the example, 2500 > 2000, so (2500, 5000) becomes pending.
            if (pendingStartTimes[messageType] == -1) 
            {
                if ((now - windowStartTimes[messageType]) > rateWindowMillis)
                {
                    pendingStartTimes[messageType] = now;
                    pendingStartCounts[messageType] = count;
                }
            }
            else
            {
                // The pending point is promoted once it has itself aged past rateWindowMillis. At
                // 4600 ms with count 9000 this call still returns round(9000000 / 4600) = 1957
                // from the old window, then 2100 > 2000 moves the window to (2500, 5000); a read
                // at 5000 ms with count 10000 then gives 2000. When polled often, the span a rate
                // covers therefore stays between roughly one and two rateWindowMillis.
                long segmentDeltaTime = now - pendingStartTimes[messageType];
                if (segmentDeltaTime > rateWindowMillis)
                {
                    windowStartTimes[messageType] = pendingStartTimes[messageType];
                    windowStartCounts[messageType] = pendingStartCounts[messageType];
                    pendingStartTimes[messageType] = -1;
                    pendingStartCounts[messageType] = 0;
                }
            }
        }

        return rate;    
    }
	
	/**
	 * Rate getters call computeRate under the lock of the total's group because computeRate
	 * rewrites that slot's window arrays; reading a rate can therefore move its window.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized (inLock)
		{
			rate = computeRate(RATE_MESSAGES_IN, messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized (outLock)
		{
			rate = computeRate(RATE_MESSAGES_OUT, messagesOutCount);
		}
		return rate;
	}
	
	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized (lossLock)
		{
			rate = computeRate(RATE_MESSAGES_LOSS, messagesLossCount);
		}
		return rate;
	}
	
	/**
	 * The byte rates return the same rounded whole-number-per-second value as the count rates,
	 * widened to double.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = computeRate(RATE_BYTES_IN, messagesInBytes);
		}
		return rate;
	}	

	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = computeRate(RATE_FILEBYTES_IN, fileInBytes);
		}
		return rate;
	}	
	
	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = computeRate(RATE_BYTES_OUT, messagesOutBytes);
		}
		return rate;
	}

	public @NoMBean double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = computeRate(RATE_FILEBYTES_OUT, fileOutBytes);
		}
		return rate;
	}
	
	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized (lossLock)
		{
			rate = computeRate(RATE_BYTES_LOSS, messagesLossBytes);
		}
		return rate;
	}
	
	public void dummy()
	{
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
