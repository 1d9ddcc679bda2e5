package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds a duration and start time; toString prints the start time first, the reverse of
 * constructor order.
 */
public class UUIDDurationData {
	public long duration = 0;
	public long startTime = 0;

	public UUIDDurationData(long duration, long startTime) {
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString() {
		return String.format(Base64.copyValueOf("", -59 - -31), this.startTime, this.duration);
	}

}
