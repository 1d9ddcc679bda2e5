package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;

import java.io.File;

import org.junit.Test;

public class BootstrapTest
{
	// the README's start: Bootstrap.main starts the server from its home folder, runs until Server.stopServer()
	@Test(timeout = 60000)
	public void startsAndRunsUntilStopped() throws Exception
	{
		final Throwable[] failure = new Throwable[1];
		Thread main = new Thread()
		{
			public void run()
			{
				try
				{
					Bootstrap.main(new String[] { new File(".").getAbsolutePath() });
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		};
		main.start();

		// started: main waits for the server to stop
		while (main.isAlive() && main.getState() != Thread.State.WAITING)
			Thread.sleep(50);
		assertNull(failure[0]);
		assertTrue(main.isAlive());

		Server.getInstance().stopServer();
		main.join(10000);
		assertFalse(main.isAlive());
		assertNull(failure[0]);
	}
}
