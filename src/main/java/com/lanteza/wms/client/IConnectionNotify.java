/*
 * Listener callbacks from a connection counter when a holder is accepted, rejected with a reason
 * code, or disconnected, each with a connect time and an uptime value.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectedAt, long upTime);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reasonCode, Date connectedAt, long upTime);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean doNotify, Date connectedAt, long upTime);
}
