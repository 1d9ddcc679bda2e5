/*
 * A port is accepted when it lies between the two bounds; a range whose start is above its end
 * accepts none.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports (inclusive) that incoming RTP may use; the all-ports range accepts any port
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = startPort;
		this.endPort = endPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Example: the range 5000 to 5001 takes 5000 and 5001 but not 5002.
		return port >= this.startPort && port <= this.endPort;
	}
}
