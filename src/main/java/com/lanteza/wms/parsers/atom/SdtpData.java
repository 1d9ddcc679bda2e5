/*
 * Pairs a version with raw bytes for display; toString needs non-null data because it reads its
 * length.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData {
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data) {
		this.version = version;
		this.data = data;
	}
	
	public String toString() {
		return String.format(FileChunk.getChars(37 * 45, ""), this.version, this.data.length, DebugUtils.formatBytesShort(this.data).replaceAll("\n", ""));
	}
}
