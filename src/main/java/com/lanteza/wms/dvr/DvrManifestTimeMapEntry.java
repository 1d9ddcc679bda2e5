/*
 * Represents a DVR manifest entry that ties a chunk index to a TimeMapRecord, for both the binary
 * manifest and the text manifest. The constructor fixes the first parent argument at 998 and
 * reuses the packet timecode for both time slots. serialize writes the common header but puts
 * chunkIndex after dvrStart, then writes a length-prefixed TimeMapRecord.
 * getManifestRepresentation appends the chunk index, the record's dvrTime and, when one is set,
 * its name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord  = null;
	private int chunkIndex  = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIdx, long pktTimecode, long utcTimecode, long pktTimecode90, TimeMapRecord  record)
	{
		super(998, index, pktTimecode, pktTimecode, utcTimecode, pktTimecode90);
		this.chunkIndex = chunkIdx;
		this.timeMapRecord = record;
	}

	public TimeMapRecord getTimeMapping(){
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation() {
		String sIndexRepresentation      = super.getCommonInitialTextRepString();
		
		String sTimeStartRepresentation  = String.format(Base64.copyValueOf("", 53 * 63),
				Base64.copyValueOf("", 104 + 84), chunkIndex, FileChunk.getChars(76 + 75, ""), timeMapRecord.dvrTime);
		String sName = ""; 
		// The name part is added only for a non-empty name, so a record without a name produces a
		// shorter line.
		if(!StringUtils.isEmpty(timeMapRecord.name))
			sName = String.format(FileChunk.getChars(-22 - 37, ""), Base64.copyValueOf("", 45 * 7), timeMapRecord.name);
		
		String sTypeRepresentation       = Base64.copyValueOf("", 60 - 19);
		return sIndexRepresentation + sTimeStartRepresentation + sName + sTypeRepresentation;
	}

	@Override
	public void serialize(DataOutputStream os) {
		try {
			os.writeByte(2);
			os.writeInt(type);
			os.writeInt(index);  
			os.writeLong(dvrStart);
			// chunkIndex sits between dvrStart and packetTime. A reader must follow this order,
			// which differs from the onMetadata entry layout.
			os.writeInt(chunkIndex);
			os.writeLong(packetTime);
			os.writeLong(utcTime);	
			if(timeMapRecord == null)
				os.writeInt(0);
			else{
				// The record serializes into a buffer sized by getSerializeSize, and the length
				// goes out before the bytes, so a reader can skip the record without parsing it.
				int len = timeMapRecord.getSerializeSize();
				byte[] recordBytes =  new byte[len];
				timeMapRecord.serialize(recordBytes, 0);
				os.writeInt(len);
				os.write(recordBytes);
			}

		} catch (Exception ex) {
			// As in the onMetadata entry, errors are only logged, which can leave a partial record
			// in the stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 15 * 61) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return String.format(Base64.copyValueOf("", 636 / 117),
				Base64.copyValueOf("", 36 - -34),
				this.type,
				this.index,
				this.dvrStart,
				this.chunkIndex,
				this.timeMapRecord);
	}
}
