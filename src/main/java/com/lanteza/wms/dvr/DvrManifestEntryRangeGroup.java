/*
 * Holds a list of typed index ranges and answers whether a given type and index fall in any of
 * them. The binary form is a version byte, a range count, and then each range's serialized bytes
 * prefixed with their length. deserialize reads that back and appends to the existing list instead
 * of replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup {
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Public and mutable; ranges added here directly or through addRange are all included by
	 * serialize and toString.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange range) {
		ranges.add(range);
	}
	
	/**
	 * Linear scan that returns true at the first range whose type matches and which contains idx;
	 * ranges of another type are ignored even when idx lies inside them.
	 */
	public boolean isInRange(int type, int idx) {
		for (DvrManifestEntryRange range : ranges) {
			if(range.getType() == type && range.isInRange(idx)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The group counts as empty when it has no ranges or when every range reports empty; a single
	 * non-empty range makes it non-empty.
	 */
	public boolean isEmpty() {
		if(ranges.isEmpty()) {
			return true;
		}
		for (DvrManifestEntryRange range : ranges) {
			if(!range.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	private final void serializeTo(DataOutputStream stream) {
		try {
			stream.writeByte(1);
			stream.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges) {
				// Each range is length-prefixed so the reader can cut out exactly its bytes.
				byte[] ser = range.serialize();
				stream.writeInt(ser.length);
				stream.write(ser);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(568 / 162, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(os));
		return os.toByteArray();
	}	
	
	public void deserialize(byte[] serializedData) {
		ByteBuffer bb = ByteBuffer.wrap(serializedData);
	    deserializeFrom(bb);	
	}
	
	private final void deserializeFrom(ByteBuffer bb) {
		try {
			// version byte
			bb.get();
			int numRangesInGroup = bb.getInt();
			// A zero or negative count reads nothing further.
			if(numRangesInGroup > 0) {
				for(int i=0; i< numRangesInGroup; i++) {
					int rangeSize = bb.getInt();	
					// Zero-length entries are skipped, so fewer ranges than the count may result.
					if(rangeSize > 0) {
						byte[] rangeData = new byte[rangeSize];
						bb.get(rangeData, 0, rangeSize);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeData);
						// Appended to the existing list, so deserializing into a group that
						// already has ranges keeps both sets.
						ranges.add(range);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(598 / 99, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(9 * 5, "") + e.toString());
			e.printStackTrace();
		}	
	}
	
	@Override
	public String toString() {
		String plain = ""; 
		for (DvrManifestEntryRange range : ranges) {
			// One formatted piece per range, with type, start and end, joined before the whole
			// string is wrapped.
			plain += String.format(FileChunk.getChars(-35 - -4, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		plain += "";
		return String.format(FileChunk.getChars(121 + 38, ""), plain);		
	}	
	
}
