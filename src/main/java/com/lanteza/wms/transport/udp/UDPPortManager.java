/*
 * Keeps all port bookkeeping behind one lock. usedPorts holds every taken port, pairPorts the
 * first port of each pair, and autoAssignedPorts the ports handed out by the search. A separate
 * set records bound socket addresses, so the same address cannot be acquired twice. The automatic
 * search walks even ports upward from the starting port, resumes where it last stopped, and wraps
 * around once.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out the UDP port pairs (RTP on the even port, RTCP on the next) and keeps track of the bound socket addresses
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 makes the next search begin at the starting port, and changing the starting port resets
	 * it to -1.
	 */
	private int nextPort = -1;

	private Object lock = new Object();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> pairPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	// claims the given port and the one above it; returns the port or -1 if either is taken
	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// Rejects 65535 and above, since port+1 would pass the last valid port. Odd ports are
			// accepted here, unlike in the automatic search.
			if (port < 0 || port >= MAXPORT || usedPorts.contains(Integer.valueOf(port)) || usedPorts.contains(Integer.valueOf(port+1)))
				return -1;
			usedPorts.add(Integer.valueOf(port));
			usedPorts.add(Integer.valueOf(port+1));
			pairPorts.add(Integer.valueOf(port));
			return port;
		}
	}

	public int[] expandToPortPair(int firstPort)
	{
		// Plain arithmetic; it neither checks nor reserves the ports.
		return new int[]{firstPort, firstPort+1};
	}

	// picks the next free even port pair at or above the starting port
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// Rounds an odd starting port up to even, so 6971 becomes 6972 while 6970 stays.
			int start = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < start || nextPort >= MAXPORT)
				nextPort = start;

			int port = nextPort;
			// With start 6970, range is 58565, so the loop visits 29,283 even ports, 6970 through
			// 65534, each once even after wrapping.
			int range = MAXPORT - start;
			for (int i = 0; i < range; i += 2)
			{
				// Wraps to the start once the walk reaches the top, so ports below the resume
				// point are still checked.
				if (port >= MAXPORT)
					port = start;
				if (!usedPorts.contains(Integer.valueOf(port)) && !usedPorts.contains(Integer.valueOf(port+1)))
				{
					usedPorts.add(Integer.valueOf(port));
					usedPorts.add(Integer.valueOf(port+1));
					pairPorts.add(Integer.valueOf(port));
					autoAssignedPorts.add(Integer.valueOf(port));
					autoAssignedPorts.add(Integer.valueOf(port+1));
					// The next search resumes after this pair, so a pair freed just now is not
					// handed out again at once.
					nextPort = port + 2;
					return port;
				}
				port += 2;
			}
			return -1;
		}
	}

	// frees the pair that starts at the port, or the single port when it does not start a pair
	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			Integer key = Integer.valueOf(port);
			usedPorts.remove(key);
			autoAssignedPorts.remove(key);
			// Only a port recorded as a pair start also frees its neighbour. Releasing 6971 of
			// pair 6970 frees just 6971 and leaves 6970 recorded as a pair start.
			if (pairPorts.remove(key))
			{
				Integer second = Integer.valueOf(port+1);
				usedPorts.remove(second);
				autoAssignedPorts.remove(second);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(Integer.valueOf(port));
		}
	}
}
