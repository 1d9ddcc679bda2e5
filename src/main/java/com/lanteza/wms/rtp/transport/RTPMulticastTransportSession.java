/*
 * Forwards writes to the listener given by init; before init, or after init with null, writes are
 * silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// transport session of a multicast listener: writes go to the multicast group of the listener
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destinationAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destinationAddress);
	}
}
