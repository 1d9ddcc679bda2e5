/*
 * Checks that a reconnect which fails with an error does not leave LiveMediaStreamReceiver marked
 * as running a reconnector. The test uses a virtual host with a temporary home and a thread pool
 * that only queues tasks, so it can choose when the scheduled reconnect runs. forceReset queues
 * the reconnect, disconnect happens before it runs, and the test then runs the queued task by
 * hand.
 */
package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveMediaStreamReceiverTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a reconnect that fails with an error (here: its URL list was dropped by a disconnect while it waited to run)
	// leaves the receiver free to start the next one
	@Test
	public void startsAgainAfterAFailedReconnect()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		final List<Runnable> scheduled = new ArrayList<Runnable>();
		final ThreadPool pool = new ThreadPool(null, "t")
		{
			public void execute(Runnable r)
			{
				// Tasks are recorded but not run, so the reconnect waits until the test runs it.
				scheduled.add(r);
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
		// Registers the live stream type so that getStreamClientless can create the receiver's
		// stream.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("_definst_");

		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance(appInstance);
		receiver.setStream(appInstance.getStreams().getStreamClientless(1, "live"));
		receiver.setTryConnect(true);
		receiver.forceReset();
		// disconnect comes between scheduling and running, so the queued reconnect finds its URL
		// list gone.
		receiver.disconnect();
		scheduled.get(0).run();

		// If the failed attempt had left the reconnector flag set, this check would see true.
		assertFalse(receiver.isReconnectorRunning());
	}
}
