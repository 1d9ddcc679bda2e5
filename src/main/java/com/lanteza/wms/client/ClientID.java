/*
 * Keeps a counter that starts at the id passed to the constructor.
 */
package com.lanteza.wms.client;

// the first id of the client id range
public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}
}
