/*
 * Holder for a single PacketFragment of header bytes; it stays null until set, so readers need to
 * check it before use.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// the moof box (and mdat header) written ahead of a fragment's media data
public class SmoothStreamingFragmentHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return this.headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
