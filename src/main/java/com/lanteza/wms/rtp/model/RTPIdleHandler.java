/*
 * Gates idle ticks by the session's idle frequency, then runs the stream's idle step with no
 * connection arguments.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// drives the stream of an RTP session that has no RTSP connection whose idle events would play it out
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1L;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long timeElapsed)
	{
		// The first tick always passes; later ticks need getIdleFrequency since the last run,
		// which is recorded even when the session proves invalid.
		if (lastIdleTime >= 0 && (timeElapsed - lastIdleTime) < rtpSession.getIdleFrequency())
			return;
		lastIdleTime = timeElapsed;

		if (!rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
