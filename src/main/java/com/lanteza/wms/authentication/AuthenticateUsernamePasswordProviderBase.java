/*
 * Holds the RTP session or vhost reference that subclasses read when answering password and
 * existence lookups; both fields stay null until a caller sets them, and the setters only store
 * the reference.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the username/password providers: keeps the RTP session or vhost the current request comes from
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
