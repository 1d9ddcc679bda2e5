/*
 * Holds one batch of received RTMP bytes with its audio and video ranges and chunk list, all set
 * once through the constructor; only the buffer can be read back.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// incoming RTMP bytes waiting for the client worker
public class RequestData
{
	private ByteBuffer byteBuffer = null;
	private int audioRange = 0;
	private int videoRange = 0;
	private List chunks = null;

	public RequestData(ByteBuffer byteBuffer, int audioRange, int videoRange, List chunks)
	{
		this.byteBuffer = byteBuffer;
		this.audioRange = audioRange;
		this.videoRange = videoRange;
		this.chunks = chunks;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}
}
