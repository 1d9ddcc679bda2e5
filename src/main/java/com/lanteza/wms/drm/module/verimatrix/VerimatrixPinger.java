/*
 * Background thread that calls the module's ping() and then sleeps interval milliseconds (4000 by
 * default), repeating until doStop() clears running; with no module set it only sleeps.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	
	public void setInterval(int value)
	{
		interval = value;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
		
	public void doStop()
	{
		synchronized (lock) {
			running = false;
		}
	}

	@Override
	public void run() 
	{
		while(true)
		{
			try {
				if (module != null)
					module.ping();
				Thread.currentThread().sleep(interval);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.copyValueOf("", -1 - -22)+e.toString());
			}

			// The stop flag is read only after the sleep, so doStop() takes effect within one more
			// pass. Exceptions, including an interrupted sleep, are logged and never end the loop.
			synchronized (lock) {
				if (!running)
					break;
			}
		}
	}
	
}
