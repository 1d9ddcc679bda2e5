/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are VHostWorkerThread instances bound to one
 * vhost, run at maximum priority and named with a prefix and a running counter. init must run
 * before the other methods: execute and terminate do nothing while the executor is null, but
 * getActiveCount and getQueueSize would throw NullPointerException. Tasks beyond maxThreads wait
 * in an unbounded queue.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.copyValueOf("", 53 * 55);
	/**
	 * Counts threads made over the life of the pool, so names keep rising when a thread is
	 * replaced: prefix "w" gives w1, w2 and so on.
	 */
	private int threadCount = 0;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int maxThreads)
	{
		// When creating a thread fails, the error is logged and null is returned, which the
		// executor treats as no thread being created.
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new VHostWorkerThread(r, vhost);
					t.setPriority(Thread.MAX_PRIORITY);
					t.setName(threadNamePrefix + "" + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(47 * 47, "") + e.toString());
				}

				if (t == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.copyValueOf("", -12 - -48));
				}

				return t;
			}
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		long keepAliveTime = 5000L;
		// With the core size equal to the maximum and an unbounded queue, extra tasks wait in the
		// queue instead of being rejected.
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(maxThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		// The factory is set before any task is submitted, so every pool thread comes from it.
		executor.setThreadFactory(threadFactory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// shutdown lets queued tasks finish and refuses new ones, so a later execute gets
				// a RejectedExecutionException, which it logs.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(48 + 121, "") + e.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				executor.execute(r);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(49 * 25, "") + e.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	/**
	 * Counts only tasks waiting for a thread, not running ones.
	 */
	public int getQueueSize()
	{
		return queue.size();
	}

}
