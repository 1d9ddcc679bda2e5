/*
 * Holds a DVR manifest entry that carries an onMetadata payload and an optional chunk artifact,
 * and turns it into either a binary record or a text line. serialize writes a marker byte 2, the
 * inherited type, index and times, then the artifact fields or three zero ints, then the
 * length-prefixed payload. getManifestRepresentation joins the parent's common prefix, dvrStop,
 * the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {

	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact;	
	protected byte[] data;
	
	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index,
			long packetTimecode, long utcTimecode, long packetTimecode90, DvrChunkArtifact artifact, byte[] data) {
		// Passes 0 as the first argument and the packet timecode in both of the following two time
		// slots.
		super(0, index, packetTimecode, packetTimecode, utcTimecode, packetTimecode90);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData(){
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream os) {
		try {
			os.writeByte(2);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(dvrStart);
			os.writeLong(packetTime);
			os.writeLong(utcTime); 
			if(artifact != null){
				// writeBytes emits exactly one byte per char and drops the high byte, so the
				// char-count prefix always matches the bytes written, but characters above 0xFF
				// are not preserved.
				os.writeInt(artifact.container.length());
				os.writeBytes(artifact.container);
				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);			
				os.writeInt(artifact.size);
			}
			else{
				// Three zero ints keep the record layout fixed when there is no artifact: empty
				// container, empty artifact name and size 0.
				os.writeInt(0); 
				os.writeInt(0);
				os.writeInt(0);
			}

			// A null payload and an empty payload both serialize as length 0, so a reader gets the
			// same record for either.
			if(data != null && data.length > 0) {
				os.writeInt(data.length);
				os.write(data);
			} else
				os.writeInt(0);
		} catch (Exception ex) {
			// Write failures are logged and swallowed, so the caller gets no exception and the
			// stream may already hold part of the record.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -54 - -61) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation() {
		String sIndexRepresentation      = super.getCommonInitialTextRepString();
		
		String sTimeStartRepresentation  = String.format(FileChunk.getChars(13 * 7, ""), Base64.copyValueOf("", 21 * 9), dvrStop);
		String sArtifactRepresentation   = getArtifactsTextRepresentation();		
		String sOnMetadataRepresentation = String.format(Base64.copyValueOf("", 64 + 124), FileChunk.getChars(123 - 27, ""), encodeBytes(data));
		String sTypeRepresentation       = Base64.copyValueOf("", 19 * 45);
		
		return sIndexRepresentation + sTimeStartRepresentation + sArtifactRepresentation +	sOnMetadataRepresentation + sTypeRepresentation;
	}
	
	protected String getArtifactsTextRepresentation() {
		String sArtifactRepresentation   = "";
		// The artifact text is empty when no artifact is set, so the manifest line leaves that
		// part out.
		if(artifact != null)
			sArtifactRepresentation = String.format(FileChunk.getChars(-5 - -57, ""), Base64.copyValueOf("", 13 * 45),
							artifact.size, FileChunk.getChars(938 / 218, ""), artifact.artifact);
		return sArtifactRepresentation;
	}
	
	@Override
	public String toString(){
		return String.format(FileChunk.getChars(110 + 52, ""),
				Base64.copyValueOf("", 14 + 109),
				this.type,
				this.index,
				this.dvrStart,
				this.artifact,
				this.data.length);
	}
	
}
