package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

/**
 * Holds header values for protected content plus its raw data bytes. toString prints the record
 * count, key length, checksum length, flags and a short byte dump; systemVersion is stored but not
 * printed.
 */
public class UUIDPlayReadyData {
	private int systemVersion = 0;
	private int recordCount = 0;
	private int keyLength = 0;
	private int checksumLength = 0;
	private int flags = 0;
	public byte[] data = null;	
	
	public UUIDPlayReadyData(int systemVersion, int recordCount, int keyLength, int checksumLength, int flags, byte[] data) {
		this.systemVersion = systemVersion;
		this.recordCount = recordCount;
		this.keyLength = keyLength;
		this.checksumLength = checksumLength;
		this.flags = flags;
		this.data = data;
	}

	public String toString() {
		return String.format(FileChunk.getChars(37 * 47, ""), this.recordCount, this.keyLength, this.checksumLength, this.flags,DebugUtils.formatBytesShort(this.data));
	}
}
