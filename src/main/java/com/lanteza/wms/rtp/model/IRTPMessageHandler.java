/*
 * Receives one raw message as a byte array slice with its sender address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress addr, byte[] message, int offset, int length);
}
