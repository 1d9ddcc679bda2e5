/*
 * Delivers the packets of one multicast address and port to its handler through its own UDPRunner,
 * and keeps a packet count.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one joined multicast group of a shared multicast port and the handler its packets go to
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, ByteBuffer byteBuffer)
	{
		// The executor is set again on every message, so the one passed with the latest packet is
		// used.
		runner.setExecutor(executor);
		runner.handleMessage(socketAddress, messageHandler, byteBuffer);
	}

	public long incPacketCount()
	{
		// Atomic, so receiving threads count without a lock; returns the new total.
		return packetCount.incrementAndGet();
	}
}
