/*
 * A byte range given as a start offset and a length, where a negative length, such as the default
 * -1, means open-ended.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange {
	protected long rangeStart = 0;
	protected long rangeLen = -1;
	
	@Override
	public String toString() {
		String retobj = Base64.copyValueOf("", 734 / 227) + rangeStart + "-";
		// The end is inclusive. For example, start 100 and length 50 give "100-149", while a
		// negative length leaves the end empty, as in "100-".
		retobj += rangeLen < 0 ? "" : (rangeStart+rangeLen-1);
		return retobj;
	}
	public long getRangeStart() {
		return rangeStart;
	}
	public void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}
	public long getRangeLen() {
		return rangeLen;
	}
	public void setRangeLen(long rangeLen) {
		this.rangeLen = rangeLen;
	}
}
