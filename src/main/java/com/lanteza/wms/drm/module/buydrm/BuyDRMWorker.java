/*
 * Background thread that calls the module's doWork, then sleeps interval milliseconds, until
 * stopWorker is called. running is read and written under the worker's own lock and checked before
 * and after each doWork, so a stop skips later calls but does not cut short a call or sleep
 * already begun.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void run()
    {
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
			}

			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.getChars(122 - 106, "") + e.toString());
			}

			synchronized (this)
			{
				if (!running)
					break;
			}

			try
			{
				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.getChars(16 + 95, "") + e.toString());
			}
		}
    }

}
