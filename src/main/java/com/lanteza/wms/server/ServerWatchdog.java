/*
 * Background thread that calls doWatchdog on the server, then sleeps for the interval, repeating
 * until halt is called. The running flag is set by halt and read after each sleep under the same
 * monitor. An interrupt ends only the current pass, and the loop starts again.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
  /**
   * Milliseconds passed to Thread.sleep between passes; the constructor always replaces the
   * default 500.
   */
  private int interval = 500;
  private boolean running = true;
  private IServer server = null;
  private boolean debugEnabled = false;
  public ServerWatchdog(IServer s, int interval)
  {
    super(FileChunk.getChars(21 + 30, ""));
    this.server = s;
    this.interval = interval;
  }
  public synchronized void halt() 
  { 
		if (debugEnabled)
		    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 39 * 35));
    running=false; 
  }
  public void run()
  {
	  if (debugEnabled)
		  WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-26 - -4, ""));
    while(true)
    {
    try
    {
      while(true)
      {
    	  if (debugEnabled)
    		  WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(58 - -43, "")+server);
        if (this.server!=null)
          ((Server)this.server).doWatchdog();
	      if (debugEnabled)
	    	    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(876 / 201, "")+interval);
        // Sleep is a static call that pauses this thread. A halt made during the sleep takes
        // effect only when it ends, so stopping can lag by up to one interval.
        Thread.currentThread().sleep(interval);
	      if (debugEnabled)
	    	    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", -8 - -11)+running);
        // The flag is checked only after a pass and a sleep, so doWatchdog runs at least once even
        // if halt came before start.
        synchronized(this)
        {
          if (!running)
				break;
        }
      }
    }
    catch(InterruptedException ite)
    {
		if (debugEnabled)
		    WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.copyValueOf("", -55 - 18)+ite.toString());
		// an interrupt does not stop the watchdog; keep looping
		continue;
    }
	// Reached only through the break taken when running is false.
	if (debugEnabled)
    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", -18 - -51));
	return;
    }
  }

}
