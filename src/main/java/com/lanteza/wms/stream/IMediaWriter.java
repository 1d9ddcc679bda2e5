/*
 * Contract for a media writer: it is given its definition item, parent stream and two flags, then
 * takes metadata by name and batches of packets. A duration can be read back from it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream mediaStream);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void putMetaData(String name, AMFData metaData);

	/**
	 * Audio, video and data arrive as separate buffer lists, each paired with a timecode list of
	 * the same kind; newFile and complete are flags the caller passes with each batch.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List otherPackets, boolean newFile, boolean complete);

	public long getDuration();
}
