/*
 * Checks that bind returns null and adds no connection for a port another socket holds, while a
 * free port yields a connection that is counted once and uncounted again on unbind.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.lanteza.wms.rtp.transport.RTPUDPTransportMinaTest.handler;

import com.lanteza.wms.vhost.VHost;

import java.net.DatagramSocket;

import org.junit.Test;

public class UnicastIncomingTest
{
	// a port that is in use on the given and on the wildcard address gives no connection and is not counted
	@Test
	public void bindOnBusyPortGivesNoConnection() throws Exception
	{
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(2, new VHost("tudp-incoming"));

		DatagramSocket busy = new DatagramSocket(0);
		// A socket opened on port 0 and closed at once gives a port number that is free at that
		// moment, though nothing reserves it.
		DatagramSocket free = new DatagramSocket(0);
		int freePort = free.getLocalPort();
		free.close();
		try
		{
			assertNull(incoming.bind(null, handler, "127.0.0.1", busy.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());

			IUDPTransportIncomingConnection connection = incoming.bind(null, handler, "127.0.0.1", freePort);
			assertNotNull(connection);
			assertEquals(1, incoming.getConnectionCount());
			incoming.unbind(connection);
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			busy.close();
		}
	}
}
