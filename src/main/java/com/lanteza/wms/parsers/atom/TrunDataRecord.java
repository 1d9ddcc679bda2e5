package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds one sample entry of four ints, duration, size, sample flags and ctts, and formats them in
 * that order for display.
 */
public class TrunDataRecord {
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = 0;
	public int ctts = 0;
	
	public TrunDataRecord(	int duration,
							int size,
							int sampleFlags,
							int ctts) {
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString() {
		return String.format(Base64.copyValueOf("", 7 - 40), this.duration, this.size, this.sampleFlags, this.ctts);
	}
}
