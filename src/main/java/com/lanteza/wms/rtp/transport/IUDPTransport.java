/*
 * Contract of a UDP transport. It is configured with context, logging text, TTL and multicast
 * interface. bind opens a port for a handler with local and remote endpoints and a direction, and
 * returns the address that unbind later takes.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public void setRTPContext(RTPContext rtpContext);
	public void setLoggingContextStr(String loggingContextStr);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void copyContext(UDPTransportBase transport);
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddressStr, int bindPort, String remoteHostName, int remotePort, int direction);
	public void unbind(InetSocketAddress bindAddress);
	public void unbindAll();
}
