/*
 * Describes a span of manifest entry indexes for one entry type, backed by an IndexRange. The
 * binary form is a fixed 13 bytes: a version byte, then type, start index and end index as ints (1
 * + 4 + 4 + 4). DvrManifestEntryRangeGroup stores these serialized forms and rebuilds them with
 * the no-argument constructor followed by deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {

	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	/**
	 * -1 marks an unset type until a constructor or deserialize assigns one.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	/**
	 * Used by the group when reading; the fields keep their defaults until deserialize sets them.
	 */
	DvrManifestEntryRange() {
		
	}
	
	DvrManifestEntryRange(int type) {
		// Delegates with both start and end set to -1.
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int start, int end) {
		this.type = type;
		// An end below start is raised to start, so (type, 5, 2) becomes a range with start and
		// end both 5.
		if( end < start) {
			end = start;
		}
		this.range = new IndexRange(start, end);		
	}
	
	public int getType() {
		return this.type;
	}

	public IndexRange getRange() {
		return this.range;
	}
	
	public void setRange(IndexRange range) {
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int val) 
	{
		return range.isInRange(val);		
	}
	
	private final void serializeTo(DataOutputStream stream) {
		try {
			// Fixed version 1; deserializeFrom reads this byte and ignores it.
			stream.writeByte(1);
			stream.writeInt(type);
			stream.writeInt(range.getStartIndex());
			stream.writeInt(range.getEndIndex());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -31 - -54) + e.toString());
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
			// Type is assigned before the indexes are read, so if reading fails partway, type may
			// be updated while the range keeps its old value.
			type = bb.getInt();
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			this.range = new IndexRange(startIndex, endIndex);

		} catch (Exception e) {
			// Logs the buffer capacity and position alongside the error to show how far reading
			// got.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-6 - -40, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(210 / 38, "") + e.toString());
			e.printStackTrace();
		}	
	}
	
	public boolean isEmpty() {
		return range.isEmpty();
	}
	
	@Override
	public String toString() {

		return String.format(Base64.copyValueOf("", 49 * 17), Base64.copyValueOf("", 459 / 134), type, range.getStartIndex(), range.getEndIndex());
	}	
}
