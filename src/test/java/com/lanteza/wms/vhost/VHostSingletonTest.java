/*
 * Races eight threads, released together by a barrier, to create the same new vhost through
 * getInstance. It checks that each thread got the instance the singleton holds and that the
 * registered listener saw one creation. Each of the twenty rounds uses a fresh name and removes
 * its vhost afterwards, and the listener is removed in finally.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class VHostSingletonTest
{
	// server threads asking for the same new vhost at once all get the one vhost, made and announced once
	@Test
	public void concurrentCreateMakesOneVHost() throws Exception
	{
		final AtomicInteger created = new AtomicInteger();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
				created.incrementAndGet();
			}

			public void onVHostInit(IVHost vhost)
			{
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
			}

			public void onVHostShutdownStart(IVHost vhost)
			{
			}

			public void onVHostShutdownComplete(IVHost vhost)
			{
			}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			for (int round = 0; round < 20; round++)
			{
				final String name = "tvhost-race" + round;
				final IVHost[] got = new IVHost[8];
				final CyclicBarrier barrier = new CyclicBarrier(got.length);
				Thread[] threads = new Thread[got.length];
				for (int i = 0; i < threads.length; i++)
				{
					final int index = i;
					threads[i] = new Thread()
					{
						public void run()
						{
							try
							{
								barrier.await();
								// An exception here is swallowed and leaves got[index] null, which
								// the comparison below then sees.
								got[index] = VHostSingleton.getInstance(name, true);
							}
							catch (Exception e)
							{
							}
						}
					};
					threads[i].start();
				}
				for (Thread thread : threads)
					thread.join();
				for (IVHost vhost : got)
					assertSame(VHostSingleton.getInstance(name), vhost);
				// created counts across rounds, so after round r it must be r + 1: after the third
				// round (round 2), exactly three vhosts were announced.
				assertEquals(round + 1, created.get());
				VHostSingleton.remove(name);
			}
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
	}
}
