/*
 * Holds the values parsed from one entry of a container manifest as public mutable fields. The
 * constructor fills them once, and the manifest reader then reads them directly to build typed
 * manifest entries.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

// container for info on a single entry read from a manifest text file
public class DvrEntryHolder
{
	public int type;
	public int index;
	public long start;
	public long stop;
	public String path;
	public int size;

	public long dvrTime;
	public long packetTime;
	public long utcTime;
	public int chunkIndex;
	public String name;

	public String audioCodec;
	public String videoCodec;
	public String metadata;

	public String encBase64;

	/**
	 * Parameters start with index and then type, which differs from the field order, and the
	 * timing values come after the codecs. Callers pass them by position, so swapping two
	 * arguments of the same type still compiles.
	 */
	public DvrEntryHolder(int index, int type, long start,
			long stop, int size, String path, String audioCodec, String videoCodec, String metadata, 
			long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index=index;
		this.type=type;
		this.start=start;
		this.stop=stop;
		this.size=size;
		this.path=path;
		this.audioCodec=audioCodec;
		this.videoCodec=videoCodec;
		this.metadata=metadata;
		
		this.dvrTime=dvrTime;
		this.packetTime=packetTime;
		this.chunkIndex=chunkIndex;
		this.utcTime=utcTime;
		this.name=name;

		this.encBase64=encBase64;
	}

	@Override
	public String toString()
	{
		// String.format uses the fifteen arguments below in this order, so a placeholder with no
		// matching argument would throw.
		String x = Base64.copyValueOf("", 823 / 154);
		return String.format(x, index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}

}
