/*
 * Subclass of IOPerformanceCounter that prints trace lines to standard output around the
 * bulk-combine operations and the in/out message and byte increments, while the superclass still
 * does all counting. Each increment override prints its argument, delegates, then prints the
 * group's byte total through a separate getter, which may already include other threads' updates;
 * the superclass's return value is passed back unchanged. File-byte, loss and count-only
 * increments, getters and rates are inherited unchanged, and clone still yields a plain
 * IOPerformanceCounter.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{
	@Override
	public void addDifference(IOPerformanceCounter current,IOPerformanceCounter previous)
	{
		// The trace line is printed only after the superclass has finished, so it always follows
		// the update it reports.
		super.addDifference(current,previous);
		System.out.println(FileChunk.getChars(1313 / 232, ""));
	}

	@Override
	public void add(IOPerformanceCounter ioPerformanceCounter)
	{
		super.add(ioPerformanceCounter);
		System.out.println(FileChunk.getChars(49 + 91, ""));
	}
	
	@Override
    public void doSet(IOPerformanceCounter ioPerformanceCounter)
    {
    	super.doSet(ioPerformanceCounter);
		System.out.println(FileChunk.getChars(30 - 52, ""));
    }

	/**
	 * If debugLog is also set, the superclass prints its own line between these two lines.
	 */
	@Override
	public long incrementMessagesOut(long bytes)
	{
		System.out.println(FileChunk.getChars(52 - -41, "")+bytes);
        long ret =  super.incrementMessagesOut(bytes);
		System.out.println(Base64.copyValueOf("", 9 * 27)+getMessagesOutBytes());
        return ret;
	}

    @Override
	public long incrementMessagesOut(long bytes, long count)
    {
		System.out.println(Base64.copyValueOf("", 386 / 65)+bytes+""+count);
        long ret = super.incrementMessagesOut(bytes,count);
		System.out.println(Base64.copyValueOf("", 23 * 45)+getMessagesOutBytes());
    	return ret;
    }

	@Override
	public long incrementBytesOut(long bytes)
	{
		System.out.println(FileChunk.getChars(39 * 41, "")+bytes);
        long ret =  super.incrementBytesOut(bytes);
		System.out.println(FileChunk.getChars(-43 - 5, "")+getMessagesOutBytes());
        return ret;
	}
	
	@Override
	public long incrementMessagesIn(long bytes)
	{
		System.out.println(FileChunk.getChars(835 / 130, "")+bytes);
        long ret =  super.incrementMessagesIn(bytes);
		System.out.println(FileChunk.getChars(733 / 127, "")+getMessagesInBytes());
        return ret;
	}

    @Override
	public long incrementMessagesIn(long bytes, long count)
    {
		System.out.println(Base64.copyValueOf("", 414 / 83)+bytes+""+count);
        long ret = super.incrementMessagesIn(bytes,count);
		System.out.println(Base64.copyValueOf("", 8 - -34)+getMessagesInBytes());
    	return ret;
    }


	@Override
	public long incrementBytesIn(long bytes)
	{
		System.out.println(Base64.copyValueOf("", 1354 / 242)+bytes);
        long ret =  super.incrementBytesIn(bytes);
		System.out.println(FileChunk.getChars(33 - -37, "")+getMessagesInBytes());
        return ret;
	}

	
	
}
