/*
 * Subclasses supply sendMessage. parent starts null, isMulticast false and isOpen true until a
 * subclass changes them.
 */
package com.lanteza.wms.transport.udp;

// state common to the outgoing UDP connections: the transport that made them and whether they may still send
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] buf, int offset, int length);
}
