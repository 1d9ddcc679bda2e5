package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTPMediaCasterTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a connect attempt that fails with an error (here: no stream description, as no data provider loads) still
	// lets a later reset schedule the next reconnect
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

		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setReconnectWaitTime(0);
		caster.init(new MediaCasterStreamItem(1), new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()), appInstance, "camera.stream", "rtp");
		assertEquals(1, scheduled.size());

		caster.forceReset();
		assertEquals(2, scheduled.size());
	}
}
