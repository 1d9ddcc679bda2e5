/*
 * Each constructor fills one of the three payload fields and leaves the other two null, so a
 * worker tells the kinds apart by which field is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// one unit of work for an encoder worker: a decoded frame, a packet to pass through or an onMetaData packet
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Set only by the onMetaData constructor; it stays 0 for the other two forms.
	 */
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
