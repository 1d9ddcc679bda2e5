/*
 * Adds callbacks for raw pause and for metadata packets to the base stream action listener.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);

	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
