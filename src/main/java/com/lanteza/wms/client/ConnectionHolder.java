/*
 * Guards a connection's place with a held flag and a counted flag under the object's lock.
 * grabConnection claims the place only once. releaseConnection reports the earlier state so the
 * caller knows whether a count must be given back.
 */
package com.lanteza.wms.client;

// one connection as the connection counters see it: its type and whether it holds a counted place
public class ConnectionHolder
{
	private Client client = null;
	private int connectionType = 0;
	private boolean connected = false;
	private boolean counted = false;

	public ConnectionHolder(Client client)
	{
		this.client = client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	// takes the place once; false when it was taken before
	public synchronized boolean grabConnection(boolean counted)
	{
		if (connected)
			return false;
		connected = true;
		this.counted = counted;
		return true;
	}

	// gives the place back: {was held, was counted}
	public synchronized boolean[] releaseConnection()
	{
		// Example: after grabConnection(true) this returns {true, true}; a second release returns
		// {false, false}, which tells the caller nothing was held.
		boolean[] ret = new boolean[] { connected, counted };
		connected = false;
		counted = false;
		return ret;
	}
}
