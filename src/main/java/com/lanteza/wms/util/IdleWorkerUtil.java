/*
 * Runs a background thread that repeatedly calls onIdle on every registered IIdleNotify client and
 * then sleeps so that each pass lasts about pollFreq milliseconds. Clients are added and removed
 * under the object's lock; run copies the list under that lock and calls the clients outside it,
 * so a change made during a pass takes effect on the next pass. halt clears running, and the loop
 * stops after the current client or before or after its sleep. Each pass also updates the last and
 * maximum processing times and counts passes that overran their budget.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * Target length of one pass in milliseconds; the time spent in the clients is subtracted from
	 * it to get the sleep.
	 */
	private int pollFreq = 100;
	/**
	 * Floor for the sleep in milliseconds; it is changed only through setMinimumWaitTime.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Number of passes where the time left after processing was below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int idleFrequency, @SuppressWarnings("unused") int minimumWaitTime)
	{
		// The thread name is a fixed prefix followed by the index, so several workers can be told
		// apart.
		super(Base64.copyValueOf("", 36 - -43) + index);
		this.index = index;
		pollFreq = idleFrequency;
	}

	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> tmpClients = new ArrayList<IIdleNotify>();
			try
			{
				tmpClients.clear();
				synchronized(this)
				{
					// Copying under the lock lets other threads register or unregister while the
					// clients run, without disturbing this iteration.
					tmpClients.addAll(idleClients);
				}
				
				// Every client in one pass receives the same start timestamp.
				long idleTimeMs = System.currentTimeMillis();
				for(IIdleNotify idleClient: tmpClients)
				{
					if(idleClient == null)
						continue;
					
					try
					{
						idleClient.onIdle(idleTimeMs);
					}
					catch(Exception e)
					{
						// A failing client is only logged, so the remaining clients still run in
						// this pass.
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.getChars(1332 / 194, "") + e.toString());
					}
					
					// A halt during a pass skips the clients not yet called.
					if(!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis() - idleTimeMs);
				
				if(lastProcessingTime > maxProcessingTime)
				{
					maxProcessingTime = lastProcessingTime;
				}
				
				// Example: pollFreq 100 with 30 ms of processing sleeps 70 ms; with 98 ms it
				// leaves 2, which is below the minimum of 5, so the sleep becomes 5 and
				// fellBehindCount goes up by one.
				int waitTime = pollFreq - lastProcessingTime;

				int minWaitTime = getMinimumWaitTime();
				if(waitTime < minWaitTime)
				{
					fellBehindCount++;
					waitTime = minWaitTime;
				}

				if(!running)
					break;

				tmpClients.clear();

				// A zero or negative result skips the sleep and starts the next pass at once.
				if(waitTime > 0)
				{
					sleep(waitTime);
				}

				if(!running)
					break;
			}
			catch(InterruptedException e)
			{
				// An interrupt only logs and loops again; the running flag is the only way out of
				// the loop.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.getChars(-83 + 84, "") + e.toString());
			}
		}
	}
}
