/*
 * Represents one recorded media chunk in a DVR manifest: the base entry's timing fields, plus an
 * optional artifact (container, artifact name, size) and optional encryption data. serialize
 * writes a binary record that DvrManifestEntryFactory.deserialize reads back for types 8, 9 and
 * 18, so the field order here must match that reader. getManifestRepresentation builds a text form
 * from the base class's shared prefix, then the stop time, then the artifact and encryption parts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	/**
	 * Null means no encryption data; serialize then writes a zero length, and the text form leaves
	 * the encryption part out.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	protected DvrChunkArtifact artifact;
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;		
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// Field order must match the 8/9/18 branch of the factory: version byte, type, index,
			// start and stop, then the revision 2 fields.
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(dvrStop);
			
			//revision 2
			{
				stream.writeLong(packetTime);
				stream.writeLong(utcTime);
			}
			
			{
				// With no artifact, three zero ints take the place of container length, artifact
				// length and size; the reader treats zero lengths as absent strings and rebuilds a
				// null artifact.
				if (artifact != null)
				{
					// writeBytes writes one byte per char, so the length() prefix equals the
					// number of bytes written.
					stream.writeInt(artifact.container.length());
					stream.writeBytes(artifact.container);
					stream.writeInt(artifact.artifact.length());
					stream.writeBytes(artifact.artifact);
					stream.writeInt(artifact.size);
				}
				else
				{
					stream.writeInt(0);
					stream.writeInt(0);
					stream.writeInt(0);
				}
				
				if (encryptions != null)
				{
					// The holder serializes itself, and the length prefix lets the reader take
					// exactly that many bytes.
					byte[] ser = encryptions.serialize();
					stream.writeInt(ser.length);
					stream.write(ser);			
				}
				else
				{
					stream.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so a failed write leaves a partial record in the
			// stream and the caller is not told.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-1 - 41, "") + e.toString());
			e.printStackTrace();
		}		
	}

	@Override
	public String getManifestRepresentation()
	{
		String p_p = String.format(FileChunk.getChars(60 - 49, ""), FileChunk.getChars(877 / 150, ""), dvrStop);

		String rp_art = getArtifactsTextRepresentation();
		String rp_enc = getEncryptionsTextRepresentation();
		
		return getCommonInitialTextRepString() + p_p + rp_art + rp_enc + FileChunk.getChars(21 - 61, "");
	}		

	protected String getEncryptionsTextRepresentation() 
	{
		String rp_enc = "";
		// An empty holder is treated like null here, so only non-empty encryption data is
		// Base64-encoded into the text, even though the binary form still writes the empty
		// holder's bytes.
		if (encryptions != null && encryptions.isEmpty() == false)
		{
			String textRep = Base64.encodeBytes(encryptions.serialize());
			rp_enc = String.format(FileChunk.getChars(29 * 43, ""), FileChunk.getChars(600 / 95, ""), textRep);
		}
		return rp_enc;
	}

	protected String getArtifactsTextRepresentation() 
	{
		String rp_art = "";
		if (artifact != null)
		{
			// Only the artifact size and artifact name go into the text; the container string is
			// not included.
			rp_art = String.format(FileChunk.getChars(25 * 41, ""), Base64.copyValueOf("", 272 / 59), artifact.size, Base64.copyValueOf("", 64 + 7), artifact.artifact);
		}
		return rp_art;
	}

	@Override
	public String toString()
	{
		// Includes the duration computed as dvrStop - dvrStart (for example, start 1000 and stop
		// 5000 give 4000), and the UTC time formatted by DebugUtils.
		return String.format(FileChunk.getChars(239 / 65, ""), FileChunk.getChars(968 / 213, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
