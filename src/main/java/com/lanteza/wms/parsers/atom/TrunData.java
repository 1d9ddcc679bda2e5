/*
 * Holds a run header, version, flags and optional data offset and first-sample flags (-1 when
 * absent), together with its per-sample records. The constructor copies the records into this
 * object's own list.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData {
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version,
				int flags,
				int dataOffset,
				int firstSampleFlags,
				List<TrunDataRecord> records){
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copying keeps later changes to the caller's list out of this object; the record objects
		// themselves are shared, and a null list throws.
		this.records.addAll(records);
	}
	
	public String toString() {
		int entryCount = records.size();
		String retValue = String.format(Base64.copyValueOf("", 50 - 45), version, flags, entryCount,
				(dataOffset == -1)?"":(Base64.copyValueOf("", 81 + 1) + dataOffset + " "),
				(firstSampleFlags == -1)?"":(String.format(Base64.copyValueOf("", 23 - 25), firstSampleFlags))
				);
		// Each record's text is followed by the same separator, so the output grows with the
		// record count.
		for(int i=0;i<entryCount;i++) {
			retValue += records.get(i).toString()+Base64.copyValueOf("", 928 / 173);
		}
		return retValue;
	}
}
