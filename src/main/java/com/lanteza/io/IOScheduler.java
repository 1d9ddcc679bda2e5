/*
 * Runs I/O requests on a cached thread pool. init must be called first: it builds the pool and
 * installs a thread factory that numbers each new thread. execute then marks a request with state
 * 1 and hands it to the pool as a Runnable. terminate shuts the pool down and drops it, so later
 * execute calls do nothing and the count getters return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;
	@SuppressWarnings("rawtypes")
	private LinkedBlockingQueue queue = null;
	private int threadCounter = 0;

	@NoMBean
	public void init(int poolSize)
	{
		// Each new thread gets normal priority and a name made of a fixed prefix plus the
		// incremented threadCounter, so the first thread's name ends in 1. If building the thread
		// fails, the error is logged and the factory may return null.
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY);
					t.setName(Base64.copyValueOf("",134)+(++threadCounter));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(906/154,"")+e.toString());
				}
				if(t == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(55*21,""));
				}
				return t;
			}
		}
		
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
	
		queue = new LinkedBlockingQueue();
		
		// The cast holds because newCachedThreadPool returns a ThreadPoolExecutor. Such a pool
		// creates threads on demand and reuses idle ones, and every thread it creates after
		// setThreadFactory comes from SimpleThreadFactory.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		
		executor = null;
	}

	@NoMBean
	public void execute(IIORequest request)
	{
		if (executor != null)
		{
			// The state is set before submission so the request is already marked when any pool
			// thread starts running it.
			request.setState(1);
		
			executor.execute((Runnable)request);
		}
	}

	@NoMBean
	public void executeRaw(Runnable r)
	{
		executor.execute(r);
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		return 0;
	}

	public int getPoolSize()
	{
		// For a cached pool this is Integer.MAX_VALUE unless changed elsewhere, not the number of
		// live threads.
		if (executor != null)
			return executor.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
	
}
