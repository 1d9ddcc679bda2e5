/*
 * Fires a MINA BOTH_IDLE session-idle event once a media-caster session has been quiet for the
 * caster's own idle timeout. The timeout is counted from the later of the last IO and the last
 * idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long timeMillis)
	{
		try
		{
			// If the attribute is missing, mc is null and the next line throws; the catch logs it
			// and no event fires.
			IMediaCaster mc = (IMediaCaster)sessionHolder.session.getAttribute(Base64.copyValueOf("", 37*25));
			long mcTimeoutRead = mc.getIdleTimeout();
			long lastUsed = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of 0 or less disables firing, as does lastUsed 0. Example: timeout 10000,
			// lastUsed 2000, now 12500 gives 10500 ≥ 10000, so it fires.
			if (mcTimeoutRead > 0 && lastUsed != 0 && (timeMillis-lastUsed) >= mcTimeoutRead)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.copyValueOf("", 11*41)+e.toString());
		}
	}
}
