/*
 * An outgoing UDP connection only has to send a byte range: length bytes of buf starting at
 * offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int offset, int length);
}
