/*
 * Base class for DVR manifest entries, holding the type tag, the index, the start and stop
 * timecodes, and the revision 2 packet and UTC times shared by every subtype. Subtypes supply the
 * binary serialize(DataOutputStream) and the text getManifestRepresentation; serialize() collects
 * the former into a byte array. The MANIFESTFILE_KEY constants and getCommonInitialTextRepString
 * give subtypes a common text prefix with index, type, start, packet time and UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{

	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Written as the first byte of each record; the factory reads packet and UTC times only when
	 * this byte is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	// revision 2
	protected long packetTime;
	protected long utcTime;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Duration in the same units as the timecodes: start 2000 and stop 6000 give 4000, and codec
	 * entries give 0.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream stream);
	
	/**
	 * Collects the subtype's stream output in memory; because the subtypes catch their own write
	 * errors, a failure returns whatever bytes were written before it.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os));
		return os.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	/**
	 * Shared text prefix for every subtype's getManifestRepresentation; stop is not part of it, so
	 * subtypes that need it append it themselves.
	 */
	protected String getCommonInitialTextRepString() 
	{
		String res = String.format(Base64.copyValueOf("", 49 * 7),
				Base64.copyValueOf("", 45 + 108), index,
				Base64.copyValueOf("", 15 - 57), type,
				Base64.copyValueOf("", 18 - 14), dvrStart,
				Base64.copyValueOf("", 863 / 139), packetTime,
				FileChunk.getChars(21 * 51, ""), utcTime);
		return res;
	}
	
	/**
	 * Returns an empty string for null or zero-length input, so callers can pass absent data
	 * without checking first.
	 */
	protected String encodeBytes(byte[] bytes)
	{
		String res = "";
		if(bytes != null && bytes.length != 0)
		{
			res = Base64.encodeBytes(bytes);
		}
		return res;
	}
}
