/*
 * Drives a net connection's periodic work on each idle tick: it runs the connection's idle handler
 * at the connection's idle frequency, then runs both ping checks every time.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);

	}
	
	public void onIdle(long timeMillis)
	{
		try
		{
			INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(FileChunk.getChars(38-(-16), ""));
			
			if (nc.getIdleHandler() != null)
			{
				// Measured only from the session's last BOTH_IDLE time, so IO does not postpone
				// doIdle. It is only attempted when an idle handler is set.
				if (timeMillis - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= nc.getIdleFrequency())
					nc.doIdle();
			}
			
			// These checks run on every tick, whether or not doIdle ran.
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.copyValueOf("", 19+124)+e.toString());
		}
	}
}
