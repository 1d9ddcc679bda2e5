package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds parallel arrays of start times and durations for display.
 */
public class UUIDReadAheadData {
	public long[] startTimes = null;
	public long[] durations = null;

	public UUIDReadAheadData(long[] startTimes, long[] durations) {
		this.startTimes = startTimes;
		this.durations = durations;
	}

	public String toString() {
		String retValue = Base64.copyValueOf("", -56 - 9);
		// Indexes durations with each start-time index, so durations must be at least as long as
		// startTimes; either array null throws.
		for (int i = 0; i < startTimes.length; i++) {
			retValue += String.format(FileChunk.getChars(43 - 29, ""), startTimes[i], durations[i]);
		}
		return retValue;
	}
}
