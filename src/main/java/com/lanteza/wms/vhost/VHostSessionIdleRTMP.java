/*
 * For RTMP sessions, hands idle handling to the client rather than the filter chain. It calls
 * client.doIdle once neither IO nor an idle event has happened for the client's idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long timeMillis)
	{
		try
		{
			// The client comes from the holder and is set in notifySessionOpen before this
			// notifier is registered.
			long readTimeoutMillis = sessionHolder.client.getIdleFrequency();
			long lastUsed = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of 0 or less, or lastUsed 0, skips the call. Example: 5000 ms frequency,
			// lastUsed 100000, now 105000 calls doIdle.
			if ((readTimeoutMillis > 0) && (lastUsed != 0) && ((timeMillis-lastUsed) >= readTimeoutMillis))
			{
				sessionHolder.client.doIdle();
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.copyValueOf("", 25*57)+e.toString());
		}

	}
}
