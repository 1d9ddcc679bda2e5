/*
 * Turns a binary manifest record back into the matching DvrManifestEntry subtype, chosen by the
 * type int that follows the version byte. Types 8, 9 and 18 yield chunk entries, 999 a codec entry
 * and 998 a time map entry; type 0 yields a metadata entry only when metadata bytes are present.
 * Any other type yields null. Each branch reads fields in the order the matching serialize writes
 * them, and packet and UTC times are read only when the version byte is above 1. A read failure is
 * logged and also gives null, so callers must check for null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	
	public static DvrManifestEntry deserialize(byte[] data) {
		// Wraps the array without copying, so reading starts at position 0.
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb) {
		try {			
			long dvrStart = 0;
			long dvrStop = 0;
			long packetTime = 0;
			DvrEncryptionInfoHolder encryptions = null;
			// Held as Object and cast at return, so a branch that leaves it unset returns null.
			Object entry = null;
			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;
			long utcTime = 0;
			int index = 0;
			byte[] codecData = null;
			String artifactParam = null;
			String artifactName = null;
			DvrChunkArtifact artifact = null;
			int chunkIndex = 0;
			// Records of version 1 or below carry no packet or UTC times, so those keep their 0
			// defaults.
			byte serializeVersion = bb.get();
			int tmpType = bb.getInt();

			switch (tmpType) {
			// Type 0 reads no stop time and ends with a metadata length; when that length is 0 no
			// entry is built and null is returned.
			case 0: {
				index = bb.getInt();
				dvrStart = bb.getLong();
				if (serializeVersion > 1) {
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				
				int artifactParamSize = bb.getInt();
				// A size of zero means the string was absent, so it stays null.
				if(artifactParamSize > 0) {
					byte[] artifactParamBytes = new byte[artifactParamSize];
					bb.get(artifactParamBytes, 0, artifactParamSize);
					artifactParam = new String(artifactParamBytes); 
				}
				
				int artifactNameSize = bb.getInt();
				if(artifactNameSize > 0) {
					byte[] artifactNameBytes = new byte[artifactNameSize];
					bb.get(artifactNameBytes, 0, artifactNameSize);
					artifactName = new String(artifactNameBytes); 
				}
				
				// The size is read even when no artifact is built, which keeps the buffer position
				// aligned with the next field.
				int artifactSize = bb.getInt();
				// An artifact is built only when both strings are present, so a record written
				// with a null artifact (all three ints zero) reads back as null.
				if (artifactParam != null && artifactName != null)
				{
					artifact = new DvrChunkArtifact(artifactParam, artifactName, artifactSize);
				}

				int metadataSize = bb.getInt();
				
				if(metadataSize > 0) {
					byte[] metadata = new byte[metadataSize];
					bb.get(metadata, 0, metadataSize);
					entry = new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, metadata);
				}
				break;
			}
			case 8:
			case 9:
			case 18:
			{
				index = bb.getInt();
				dvrStart = bb.getLong();
				dvrStop = bb.getLong();
				
				
				if (serializeVersion > 1) {
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
	
				{
					int artifactParamSize = bb.getInt();
					if(artifactParamSize > 0) {
						byte[] artifactParamBytes = new byte[artifactParamSize];
						bb.get(artifactParamBytes, 0, artifactParamSize);
						artifactParam = new String(artifactParamBytes); 
					}
	
					int artifactNameSize = bb.getInt();
					if(artifactNameSize > 0) {
						byte[] artifactNameBytes = new byte[artifactNameSize];
						bb.get(artifactNameBytes, 0, artifactNameSize);
						artifactName = new String(artifactNameBytes); 
					}
					
					int artifactSize = bb.getInt();
					if (artifactParam != null && artifactName != null)
					{
						artifact = new DvrChunkArtifact(artifactParam, artifactName, artifactSize);
					}
					
					// Encryption bytes are copied into their own array and parsed by the holder; a
					// zero length leaves encryptions null.
					int encSize = bb.getInt();
					if(encSize > 0)
					{
						byte[] encBytes = new byte[encSize];
						bb.get(encBytes, 0, encSize);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encBytes);
					}
				}
				
				// The type read from the record is passed through, so types 8, 9 and 18 each come
				// back as chunk entries with their own tag.
				entry = new DvrManifestChunkEntry(tmpType, index, dvrStart, dvrStop, packetTime, utcTime, artifact, encryptions);
				break;
			}
			case 999: {
				index = bb.getInt();
				dvrStart = bb.getLong();	
				if (serializeVersion > 1) {
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				{
					// Video is read before audio, matching DvrManifestCodecEntry.serialize;
					// codecData is reused for the audio bytes after the video codec has been
					// parsed.
					int videoCodecSize = bb.getInt();
					if(videoCodecSize > 0) {
						codecData = new byte[videoCodecSize];
						bb.get(codecData, 0, videoCodecSize);
						vCodec = new MediaCodecInfoVideo();
						vCodec.deserialize(codecData, 0, videoCodecSize);
					}
					
					int audioCodecSize = bb.getInt();
					if(audioCodecSize > 0) {
						codecData = new byte[audioCodecSize];
						bb.get(codecData, 0, audioCodecSize);
						aCodec = new MediaCodecInfoAudio();
						aCodec.deserialize(codecData, 0, audioCodecSize);
					}
				}
				entry = new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, aCodec, vCodec);
			}	
			break;
			case 998:{
				index = bb.getInt();
				dvrStart = bb.getLong();
				// For type 998, a chunk index comes before the packet and UTC times and is present
				// only in version 2 records; otherwise chunkIndex stays 0.
				if (serializeVersion > 1) {
					chunkIndex = bb.getInt();
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				TimeMapRecord timeMapRecord=null;
				int timeMapRecordSize = bb.getInt();
				if(timeMapRecordSize > 0) {
					byte[] timeMapRecordData = new byte[timeMapRecordSize];
					bb.get(timeMapRecordData, 0, timeMapRecordSize);
					timeMapRecord = new TimeMapRecord();
					timeMapRecord.deserialize(timeMapRecordData, 0, timeMapRecordData.length);
				}				
				entry = new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, timeMapRecord);
			}
			break;
			// Unknown types leave entry null, and the rest of the buffer is not read.
			default:
			break;
			}
			return (DvrManifestEntry) entry;
		} catch (Exception e1) {
			// A truncated record throws a buffer underflow, which lands here along with any parse
			// error from the nested deserializers; the error is logged and null is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 17 * 19) + e1.toString());
			e1.printStackTrace();
		}
		return null;
	}
}
