/*
 * Extends ThreadPoolExecutor only to hook afterExecute; the constructor passes every setting
 * through unchanged and keeps the default thread factory.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that clears the context a worker thread picked up once each task is done
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// afterExecute runs on the worker that ran the task, also when the task threw, so
		// currentThread() is that worker. Only workers implementing IWorkerThreadClear are
		// cleared.
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
