/*
 * Told the outcome of a ping that NetConnection.ping sent, keyed by its ping id.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long result, int pingId, boolean isTimeout);
}
