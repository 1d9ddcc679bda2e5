/*
 * Checks that the MINA-based RTP UDP transport returns null for a bind that cannot succeed and
 * gives the local address back to the RTP context. A bind to a free port must still succeed. One
 * static connector and one static acceptor are handed out through a transport manager subclass.
 * The context is subclassed so that it returns that manager.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.junit.Test;

public class RTPUDPTransportMinaTest
{
	static final DatagramConnector connector = new DatagramConnector();
	static final DatagramAcceptor acceptor = new DatagramAcceptor();

	/**
	 * Each call wraps the same shared connector or acceptor in a new object.
	 */
	static final UDPTransportManager manager = new UDPTransportManager()
	{
		public UDPTransportUnicastConnector getNextConnector()
		{
			return new UDPTransportUnicastConnector()
			{
				public DatagramConnector getConnector()
				{
					return connector;
				}
			};
		}

		public UDPTransportUnicastAcceptor getNextAcceptor()
		{
			return new UDPTransportUnicastAcceptor()
			{
				public DatagramAcceptor getAcceptor()
				{
					return acceptor;
				}
			};
		}
	};

	/**
	 * Does nothing, because the binds here only need some handler to be passed.
	 */
	public static final IUDPMessageHandler handler = new IUDPMessageHandler()
	{
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void handleMessage(SocketAddress address, Object message)
		{
		}
	};

	// a port that could not be bound or connected is reported unbound and given back
	@Test
	public void failedBindReturnsNullAndReleasesTheAddress() throws Exception
	{
		RTPContext context = new RTPContext(null)
		{
			public UDPTransportManager getUDPTransportManager()
			{
				return manager;
			}
		};
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);

		// The system picks both ports. busy stays open so that binding its port fails, while free
		// is closed at once so its number can be bound later.
		DatagramSocket busy = new DatagramSocket(0);
		DatagramSocket free = new DatagramSocket(0);
		int busyPort = busy.getLocalPort();
		int freePort = free.getLocalPort();
		free.close();
		try
		{
			// outgoing without a remote port, outgoing and incoming on a port in use
			assertNull(transport.bind(null, handler, null, busyPort + 1, "127.0.0.1", -1, 2));
			assertNull(transport.bind(null, handler, null, busyPort, "127.0.0.1", 9, 2));
			assertNull(transport.bind(null, handler, null, busyPort, null, -1, 1));
			// acquireSocketAddress succeeds here only if the failed binds released both local
			// addresses. Both are then released again so the context holds neither.
			assertTrue(context.acquireSocketAddress(new InetSocketAddress(busyPort + 1)));
			assertTrue(context.acquireSocketAddress(new InetSocketAddress(busyPort)));
			context.releaseSocketAddress(new InetSocketAddress(busyPort + 1));
			context.releaseSocketAddress(new InetSocketAddress(busyPort));

			// a free port still binds
			InetSocketAddress bound = transport.bind(null, handler, null, freePort, "127.0.0.1", 9, 2);
			assertEquals(new InetSocketAddress(freePort), bound);
			transport.unbind(bound);
		}
		finally
		{
			// Closing in finally frees the busy port even when an assertion fails.
			busy.close();
		}
	}
}
