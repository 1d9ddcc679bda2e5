/*
 * Fires periodic MINA BOTH_IDLE events on an HTTP streaming session, at the rate taken from the
 * session's HTTP streamer adapter. It does nothing until the vhost, the session, the session-info
 * attribute and the adapter are all present, and exceptions are logged rather than thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
		
	}
	public void onIdle(long timeMillis)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.copyValueOf("", 289/61));
				if (sessionInfo != null)
				{
					IHTTPStreamerAdapter streamerAdapter = sessionInfo.getHTTPStreamerAdapter();
					if (streamerAdapter != null)
					{
						// A frequency of 0 or less means no idle events are fired.
						long idleFrequency = streamerAdapter.getIdleFrequency();
						
						long lastUsed = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						
						long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						
						// Elapsed time is measured from the last idle event, not from lastUsed, so
						// IO does not delay firing; lastUsed only has to be non-zero. Example:
						// frequency 1000, lastIdle 5000, now 6000 fires even with IO at 5900.
						if (idleFrequency > 0 && lastUsed != 0 && (timeMillis-lastIdle) >= idleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(57*15, "")+e.toString());
		}
		
	}
}
