/*
 * Fires MINA BOTH_IDLE events on SIP sessions. The period comes from the RTP session named by the
 * session info's RTSP session id if it gives one, or else from the vhost's RTP idle frequency. The
 * per-session value is looked up lazily and cached in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means unresolved; 0 means resolved with the vhost frequency in use; a value above 0 is
	 * the override.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long timeMillis)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				
				// Lookups repeat each tick until a non-negative RTP frequency is found; once
				// cached, later changes to the RTP session are not seen.
				if (sessionIdleTimeout < 0L)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.getChars(53*39, ""));
					if (sessionInfo != null)
					{
						String rtspSessionId = sessionInfo.getRTSPSessionId();
						if (rtspSessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if (rtpSession != null)
							{
								 int rtpSessionTimeout = rtpSession.getIdleFrequency();
								 if (rtpSessionTimeout >= 0)
									 sessionIdleTimeout = rtpSessionTimeout;
							}
						}
					}
				}
				
				long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
				// Example: vhost 60000 with RTP 15000 gives 15000; with RTP 0 it stays at 60000.
				if (sessionIdleTimeout > 0)
					idleFrequency = sessionIdleTimeout;
	
				long lastUsed = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				// Counted from the later of the last IO and the last idle event; a non-positive
				// period or lastUsed 0 suppresses firing.
				if (idleFrequency > 0 && lastUsed != 0 && (timeMillis-lastUsed) >= idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
			
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(39+118, "")+e.toString());
		}
		
	}
	
}
