/*
 * Keeps a map from each registered client to the worker serving it, with null as the value while
 * the pool is stopped. start() builds the workers, tells every listener of each one before
 * starting it, then deals out the waiting clients round robin. All public methods synchronize on
 * the instance, so registration, start and halt never interleave. halt() stops and reports every
 * worker and forgets all clients, so clients must register again after a restart.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pool of idle worker threads of a vhost: spreads the registered idle clients over the workers
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> idleClients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;
	private boolean running = false;

	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		if (running)
			return;

		running = true;
		// A count of zero or less still gives one worker, so assign() never divides by zero while
		// running is true.
		int count = Math.max(1, workerCount);
		for (int i = 0; i < count; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			workers.add(worker);
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
			worker.start();
		}

		// clients registered before the workers ran
		Iterator<Map.Entry<IIdleNotify, IdleWorkerUtil>> iter = idleClients.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<IIdleNotify, IdleWorkerUtil> entry = iter.next();
			// Values are replaced through the entry, which is allowed during iteration where a put
			// on the map would not be.
			if (entry.getValue() == null)
				entry.setValue(assign(entry.getKey()));
		}
	}

	public synchronized void halt()
	{
		running = false;
		for (IdleWorkerUtil worker : workers)
		{
			// Each worker is halted before the listeners hear of its destruction.
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		idleClients.clear();
	}

	private final IdleWorkerUtil assign(IIdleNotify idleClient)
	{
		// Round robin: with 3 workers nextWorker goes 0, 1, 2, 0. It is not reset by halt(), so
		// the modulo on read also keeps a value left from a larger earlier pool in range.
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		worker.registerIdleClient(idleClient);
		return worker;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		// A client already known, whether assigned or waiting for start(), is not assigned a
		// second time.
		if (idleClients.containsKey(idleClient))
			return;
		idleClients.put(idleClient, running ? assign(idleClient) : null);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		// A client registered while stopped maps to null, so there is no worker to tell.
		IdleWorkerUtil worker = idleClients.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		// A listener added late is told of the workers already running, so it still sees one
		// create per worker; removal sends no destroy events.
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
