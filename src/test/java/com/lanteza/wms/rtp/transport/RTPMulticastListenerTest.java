/*
 * Checks that a multicast listener bound for sending stops its thread and closes its session when
 * unbound. Two latches turn the handler's open and close callbacks into waits the test can time
 * out on.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTPMulticastListenerTest
{
	@Test
	public void sendOnlyListenerStopsAndClosesItsSessionOnUnbind() throws Exception
	{
		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
				opened.countDown();
			}

			public void sessionClosed(IUDPTransportSession session)
			{
				closed.countDown();
			}

			public void handleMessage(SocketAddress address, Object message)
			{
			}
		};

		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "239.255.42.42", 5004, 2);
		// As a daemon, a listener thread that fails to stop does not keep the test JVM running.
		listener.setDaemon(true);
		listener.start();
		assertTrue(opened.await(5, TimeUnit.SECONDS));

		listener.unbind();
		// Gives the thread four seconds to exit before isAlive and isRunning are checked.
		listener.join(4000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
		assertTrue(closed.await(1, TimeUnit.SECONDS));
	}
}
