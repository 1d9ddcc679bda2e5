/*
 * Receives sorted packets one call at a time by media kind; TranscoderPacketSorterSession ignores
 * the boolean each call returns.
 */
package com.lanteza.wms.transcoder.model;

// where the packet sorter hands each packet, in timecode order, to be published
public interface ITranscoderWorkerSorterSender
{
	public boolean addVideo(TranscoderPacketSorterHolder holder);

	public boolean addAudio(TranscoderPacketSorterHolder holder);

	public boolean addData(TranscoderPacketSorterHolder holder);
}
