package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTPMediaCasterTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a connect attempt that finds no stream description (as no data provider loads) is tried again, and one that
	// fails with an error still lets a later reset schedule the next reconnect
	@Test
	public void reconnectsAgainAfterAFailedAttempt()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		final List<Runnable> scheduled = new ArrayList<Runnable>();
		final ThreadPool pool = new ThreadPool(null, "t")
		{
			public void execute(Runnable r)
			{
				scheduled.add(r);
				r.run();
			}
		};
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}

			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("_definst_");

		final int[] lookups = new int[1];
		RTPMediaCaster caster = new RTPMediaCaster()
		{
			public RTPSessionDescriptionData getStreamInfo(String streamName, int connectCount)
			{
				if (++lookups[0] > 1)
					throw new IllegalStateException();
				return super.getStreamInfo(streamName, connectCount);
			}
		};
		caster.setReconnectWaitTime(0);
		caster.init(new MediaCasterStreamItem(1), new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()), appInstance, "camera.stream", "rtp");
		assertEquals(1, scheduled.size());

		caster.forceReset();
		assertEquals(2, scheduled.size());
		assertEquals(3, lookups[0]);
	}

	// while one read is being worked through, a second read is queued for that caller and its own call returns at
	// once, without working on its own (here: no buffer) alongside the first
	@Test
	public void queuesAReadThatArrivesWhileAnotherIsWorkedThrough() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> null);
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		worker.setRTPRequestTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);

		final Throwable[] failed = new Throwable[2];
		Thread first = read(worker, failed, 0);
		Thread second;
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);

			second = read(worker, failed, 1);
			second.start();
			second.join(5000);
			assertFalse(second.isAlive());
		}
		first.join(5000);
		assertFalse(first.isAlive());
		assertNull(failed[0]);
		assertNull(failed[1]);
	}

	// an interleaved RTP packet on a channel no track uses
	private Thread read(final RTPSessionDescriptionDataProviderBasicRTSPWorker worker, final Throwable[] failed, final int index)
	{
		return new Thread(() ->
		{
			try
			{
				worker.onMessage(null, ByteBuffer.wrap(new byte[] {0x24, 0, 0, 1, 0}));
			}
			catch (Throwable t)
			{
				failed[index] = t;
			}
		});
	}
}
