/*
 * Tracks the current and last purge times; the current DVR time is set from outside.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
