/*
 * Runs a loop on its own thread that calls the VHost's doWatchdog, counts each pass and then
 * sleeps for sleepInterval milliseconds, until halt is called. halt only clears a flag that the
 * loop reads, under the same lock, after each sleep, so the thread stops at most one pass and one
 * sleep later.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	/**
	 * Milliseconds between passes; the constructor always replaces this default.
	 */
	private int sleepInterval = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	/**
	 * Incremented before each doWatchdog call, including passes where vhost is null.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int sleepInterval)
	{
		// Passing a non-null vhost up makes the base class keep it as fixed rather than owned.
		super(vhost);
		this.vhost = vhost;
		this.sleepInterval = sleepInterval;
	}
	
    public synchronized void halt()
    {
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",15+116));
    	running = false;
    }

    public long getRunCount()
    {
    	return runCount;
    }
    
	@Override
	public void run() 
	{
    	if (debugLogging)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(426/66,""));
    	
		// exceptions are swallowed and the loop keeps going until halt() is called
		while (true)
        {
        	try {
	        	if (debugLogging)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",51-42)+vhost);

	        	runCount++;
				if (vhost != null)
				{
					vhost.doWatchdog();
				}
	            
		    	if (debugLogging)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",27*13)+sleepInterval);
				// An interrupt during this sleep is caught below and the loop resumes without
				// checking running, so interrupting the thread does not stop it; only halt does.
				Thread.currentThread().sleep(sleepInterval);
			
		    	if (debugLogging)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(25*13,"")+running);
	        	
	        	// Synchronized with halt so that this thread sees the cleared flag.
	        	synchronized(this)
	        	{
	        		if (running == false)
	        			break;
	        	}
        	}
        	catch (Exception e) 
        	{
		    	if (debugLogging)
		    		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(53*43,"")+e.toString());				
			}
        }

    	if (debugLogging)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",47*13));
	}

}
