package com.lanteza.wms.netconnection;

// hands out net connection ids one after the other
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		return nextId++;
	}
}
