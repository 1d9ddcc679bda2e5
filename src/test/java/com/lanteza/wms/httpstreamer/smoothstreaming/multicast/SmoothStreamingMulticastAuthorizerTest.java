package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	static DatagramSocket bindListenerPort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(false);
		socket.bind(new InetSocketAddress(SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
		return socket;
	}

	// an authorizer whose socket cannot be opened (its port is taken) or cannot join its group (the address is no
	// multicast group) does not run, and leaves the port free
	@Test
	public void authorizerThatCannotListenDoesNotRun() throws Exception
	{
		SmoothStreamingMulticastAuthorizers authorizers = new SmoothStreamingMulticastAuthorizers();
		DatagramSocket taken = bindListenerPort();
		long id = authorizers.acquireAuthorizer("localhost");
		try
		{
			assertFalse(authorizers.getAuthorizer(id).isAlive());
		}
		finally
		{
			authorizers.releaseAuthorizer(id);
			taken.close();
		}

		id = authorizers.acquireAuthorizer("localhost");
		try
		{
			assertFalse(authorizers.getAuthorizer(id).isAlive());
		}
		finally
		{
			authorizers.releaseAuthorizer(id);
		}
		bindListenerPort().close();
	}
}
