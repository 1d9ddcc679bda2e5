/*
 * Lets separate client and stream IOPerformanceCounter trackers be attached to a reader.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceData);

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceData);
}
