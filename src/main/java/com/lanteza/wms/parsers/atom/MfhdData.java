/*
 * Holds one sequence number and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData {
	public int sequence = -1;
	
	public MfhdData(int sequence) {
		this.sequence = sequence;
	}	
	
	public String toString() {
		return String.format(Base64.copyValueOf("", -62 - -13),this.sequence);
	}
}
