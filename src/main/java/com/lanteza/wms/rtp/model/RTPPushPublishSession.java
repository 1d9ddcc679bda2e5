/*
 * Pairs a session with its SDP text. Both start null, and the SDP can be set but has no getter
 * here.
 */
package com.lanteza.wms.rtp.model;

// an RTP session started by the server itself (pulling a stream), with the SDP it was built from
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
