/*
 * Fires a MINA BOTH_IDLE session-idle event through the filter chain once an HTTP session has gone
 * the vhost's keep-alive timeout without IO or an earlier idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long timeMillis)
	{
		try
		{
			long keepAliveTimeOut = sessionHolder.vhost.getKeepAliveTimeout();
			// Timing starts from the later of the last IO and the last idle event, so after a fire
			// the next one waits a full timeout again.
			long lastUsed = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of 0 or less disables the check, and lastUsed 0 means nothing has been
			// recorded yet. Example: timeout 30000, lastUsed 1000, now 31000 gives 30000 ≥ 30000,
			// so the event fires.
			if (keepAliveTimeOut > 0 && lastUsed != 0 && (timeMillis-lastUsed) >= keepAliveTimeOut)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.copyValueOf("", 37*55)+e.toString());
		}
	}
}
