/*
 * Stores the VHostSessionHolder passed to the constructor in a protected field, so subclasses
 * reach the connection's session, client and vhost.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle handlers of a vhost session
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
