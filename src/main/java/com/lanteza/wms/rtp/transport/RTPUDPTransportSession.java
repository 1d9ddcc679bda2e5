/*
 * Forwards each datagram write to the RTPUDPListener passed to init; before init, or after init
 * with null, every write is dropped without an error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// transport session of a plain socket listener: writes are queued on the listener thread
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destinationAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destinationAddress);
	}
}
