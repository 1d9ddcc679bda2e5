/*
 * Public fields with zero and null defaults. getSpecData returns the same array that specData
 * holds.
 */
package com.lanteza.wms.mediareader.h264.atom;

// esds box: the elementary stream and decoder config descriptors of an MPEG-4 sample description
public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSizeDB = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	// DecoderSpecificInfo, for AAC the AudioSpecificConfig
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
