/*
 * Checks that, with no licence data, the server's connection counter and the licence counters of
 * the server and of an application refuse every new use and count nothing. It also checks the
 * plain per-type counter's arithmetic. The two passes helpers fold both refusal forms, a false
 * result or a RuntimeException, into false, so each assertion only asks whether the check passed.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.util.Date;

import org.junit.Test;

// connection counting and the licence check in front of it
public class ConnectionCounterTest
{
	// a refusal is either false or an exception from the check (no licence data); never a pass
	private static boolean passes(ConnectionCounter counter, ConnectionHolder holder)
	{
		try
		{
			// An empty byte array serves as the licence data for every check here.
			return counter.validateNewConnection(holder, new byte[0]);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * LicenseCounter is a separate type with its own validateNewConnection, so the same folding is
	 * repeated for it.
	 */
	private static boolean passes(LicenseCounter counter, LicenseHolder holder)
	{
		try
		{
			return counter.validateNewConnection(holder, new byte[0]);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	// the job: without a licence a new client connection is turned down by the server's connection check, and
	// licensed uses by the licence checks of the server and of an application
	@Test
	public void connectionIsRefusedWithoutALicence()
	{
		VHost vhost = new VHost("tcore-licence");
		Client client = new Client(vhost, 4713);

		assertFalse(passes(Server.getInstance().getConnectionCounter(), client.getConnectionHolder()));
		// A refused connection must leave the server-wide current count at zero.
		assertEquals(0, Server.getInstance().getConnectionCounter().getCurrent());

		Application application = new Application("tcore", vhost);
		// Licence types 0 to 19 are probed one by one; each must refuse at both the server and the
		// application level and leave the holder invalid.
		for (int type = 0; type < 20; type++)
		{
			LicenseHolder holder = new LicenseHolder();
			assertFalse(passes(Server.getInstance().getLicenseCounter(type), holder));
			assertFalse(passes(application.getLicenseCounter(type), holder));
			assertFalse(holder.isValid());
		}
	}

	// counting an accepted connection goes through the licence key check too: without licence data nothing is counted
	@Test
	public void acceptWithoutLicenceDataCountsNothing()
	{
		ConnectionCounter counter = new ConnectionCounter();
		// An array, so the anonymous listener can count its calls; any accept, reject or
		// disconnect callback raises it.
		final int[] notified = new int[1];
		counter.addConnectionListener(new IConnectionNotify()
		{
			public void onAcceptConnection(ConnectionCounter c, ConnectionHolder h, Date time, long stamp)
			{
				notified[0]++;
			}

			public void onRejectConnection(ConnectionCounter c, ConnectionHolder h, int reason, Date time, long stamp)
			{
				notified[0]++;
			}

			public void onDisconnect(ConnectionCounter c, ConnectionHolder h, boolean counted, Date time, long stamp)
			{
				notified[0]++;
			}
		});
		ConnectionHolder holder = new ConnectionHolder(null);

		try
		{
			// Whether acceptConnection throws or returns, the asserts below require no count and
			// no listener call.
			counter.acceptConnection(holder, new byte[0]);
		}
		catch (RuntimeException e)
		{
		}

		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
		assertEquals(0, notified[0]);
	}

	// the per type counters: accepts raise the current count, rejects only the totals, a disconnect lowers the
	// current count only for a connection that was counted
	@Test
	public void simpleCounterRules()
	{
		ConnectionCounterSimple counter = new ConnectionCounterSimple();
		Date now = new Date();
		// Worked numbers: two accepts make current 2; the accepts plus one reject make total 3 and
		// rejected 1. The reject used reason 1 with stamp 3, so reason 1 reports 3, while reason 0
		// was never used and reports 0.
		counter.incrementAccept(null, now, 1);
		counter.incrementAccept(null, now, 2);
		counter.incrementReject(null, 1, now, 3);
		assertEquals(2, counter.getCurrent());
		assertEquals(3, counter.getTotal());
		assertEquals(1, counter.getTotalRejected());
		assertEquals(3, counter.getLastConnectRejectedByReasonStamp(1));
		assertEquals(0, counter.getLastConnectRejectedByReasonStamp(0));

		// A disconnect of an uncounted connection leaves current at 2; a counted one drops it to
		// 1.
		counter.decrement(null, false, now, 4);
		assertEquals(2, counter.getCurrent());
		counter.decrement(null, true, now, 5);
		assertEquals(1, counter.getCurrent());
	}
}
