/*
 * Tests how the sharing manager recovers from a failed bind. A first shared transport binds to an
 * address whose port another socket holds, and then the port is released. A second transport
 * binding the same address must then get a working socket that delivers a datagram to its handler.
 * Both transports share one manager and one RTP context, and they are unbound in reverse order at
 * the end.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertNotNull;
import static com.lanteza.wms.rtp.transport.RTPUDPTransportMinaTest.handler;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.vhost.VHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UDPPortSharingManagerTest
{
	/**
	 * Builds a shared transport on the given manager and context, so both transports in the test
	 * go through the same manager.
	 */
	private static UDPTransportShared transport(UDPPortSharingManager sharing, RTPContext context)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.setRTPContext(context);
		transport.init(sharing, false);
		return transport;
	}

	// a shared port that could not be bound (it was in use) is not kept: the next session on that address binds it
	// afresh once it is free, and receives what is sent to it
	@Test(timeout = 10000)
	public void portThatFailedToBindIsBoundAgainForTheNextSession() throws Exception
	{
		UDPPortSharingManager sharing = new UDPPortSharingManager();
		VHost vhost = new VHost("tudp-sharing");
		vhost.getUDPTransportManager().init(vhost);
		RTPContext context = new RTPContext(vhost);
		UDPTransportShared first = transport(sharing, context);
		UDPTransportShared second = transport(sharing, context);

		// Port 0 lets the system pick a free port, which this socket then holds, so the first bind
		// on that port cannot succeed.
		DatagramSocket busy = new DatagramSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", busy.getLocalPort());
		sharing.bind(first, address, handler, null, null);
		// Closing only after the first bind leaves the port free for the second bind.
		busy.close();

		final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(8);
		IUDPMessageHandler receiver = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress from, Object message)
			{
				received.add(message);
			}
		};
		sharing.bind(second, address, receiver, null, null);
		try
		{
			DatagramSocket sender = new DatagramSocket();
			sender.send(new DatagramPacket(new byte[] { 1, 2 }, 2, address));
			sender.close();
			// poll waits up to five seconds and returns null if nothing arrived, which fails the
			// test.
			assertNotNull(received.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			sharing.unbind(second, address);
			sharing.unbind(first, address);
		}
	}
}
