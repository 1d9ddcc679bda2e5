/*
 * Exposes each application of one virtual host through the JMX registry and chains a
 * per-application AdminApplicationInstanceListener, so that the application's instances are
 * handled the same way. onApplicationCreate registers the application, its properties and its
 * connection and I/O counters. It then creates the instance listener, stores it in a map keyed by
 * the application and adds it. onApplicationDestroy unregisters the names and removes the stored
 * listener. All JMX work is skipped when jmxEnabled, computed once in the constructor, is false.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String APPLICATION_FILTERNAME = ""; //$NON-NLS-1$
 
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Raw map from IApplication to the AdminApplicationInstanceListener added to it, accessed
	 * under synchronized(this); destroy uses it to find the exact listener to detach.
	 */
	private Map instanceListeners = new HashMap();
	private boolean jmxEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// True only when the server's admin interface object list contains the given lowercased
		// entry; the value is fixed for this listener's lifetime.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 9 * 33).toLowerCase());
	}
	
    /**
     * Builds the prefix for every name registered for an application: fixed pieces around the
     * vhost name, which is inserted unencoded, and the application name, which is passed through
     * URLUtils.encodeValue.
     */
    private final String buildObjectName(IApplication app)
    {
    	return FileChunk.getChars(33 * 25, "")+vhost.getName()+""+Base64.copyValueOf("", 314 / 101)+URLUtils.encodeValue(app.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
	public void onApplicationCreate(IApplication app)
	{
		try
		{
            if (jmxEnabled)
	    	{
            	// Registers fourteen components: the application, its properties, the total
            	// connection counter and the counters at indexes 0, 1, 2, 4 and 3, then the same
            	// six for the I/O performance counters. A throw stops the sequence and skips
            	// creating the instance listener.
            	Registry.getRegistry(null, null).registerComponent(app, buildObjectName(app)+FileChunk.getChars(43 * 55, ""), app.getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getProperties(), buildObjectName(app)+FileChunk.getChars(59 + 86, ""), app.getProperties().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(), buildObjectName(app)+FileChunk.getChars(46 + 102, ""),app.getConnectionCounter().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(0), buildObjectName(app)+Base64.copyValueOf("", 1009 / 235), app.getConnectionCounter(0).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(1), buildObjectName(app)+Base64.copyValueOf("", 374 / 73), app.getConnectionCounter(1).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(2), buildObjectName(app)+Base64.copyValueOf("", 28 + 21), app.getConnectionCounter(2).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(4), buildObjectName(app)+FileChunk.getChars(20 - -33, ""), app.getConnectionCounter(4).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(3), buildObjectName(app)+Base64.copyValueOf("", 1253 / 203), app.getConnectionCounter(3).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(), buildObjectName(app)+Base64.copyValueOf("", 41 + 31), app.getIoPerformanceCounter().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(0), buildObjectName(app)+Base64.copyValueOf("", 767 / 180), app.getIoPerformanceCounter(0).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(1), buildObjectName(app)+Base64.copyValueOf("", 1336 / 235), app.getIoPerformanceCounter(1).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(2), buildObjectName(app)+FileChunk.getChars(29 * 55, ""), app.getIoPerformanceCounter(2).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(4), buildObjectName(app)+FileChunk.getChars(378 / 80, ""), app.getIoPerformanceCounter(4).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(3), buildObjectName(app)+FileChunk.getChars(490 / 117, ""), app.getIoPerformanceCounter(3).getClass().getName());
	    	}
	    	
			// The instance listener receives vhost and app, so every instance it later sees is
			// registered under names built from this application's name.
			synchronized(this)
			{
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent,vhost,app);
				instanceListeners.put(app, instanceListener);
				app.addApplicationInstanceListener(instanceListener);
			}			
		}
		catch(Exception e)
		{
			// The exception is logged with its text and is not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", -40 - 32)+e.toString());
		}		
	}
	
	public void onApplicationDestroy(IApplication app)
	{
		try
		{
            if (jmxEnabled)
	    	{
            	// Unregisters fourteen suffixed names under a freshly computed prefix; a failure
            	// here skips removing the instance listener below.
            	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+Base64.copyValueOf("", 59 * 49));
            	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(236 / 52, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(591 / 139, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(47 * 27, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(26 + 114, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(618 / 169, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+Base64.copyValueOf("", 20 - 53));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(980 / 237, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(37 * 19, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(16 - -59, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+Base64.copyValueOf("", 49 * 39));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(8 + 48, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+FileChunk.getChars(52 + 122, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app)+Base64.copyValueOf("", 25 + 37));
	    	}
	    	
			AdminApplicationInstanceListener instanceListener = null;
			
			synchronized(this)
			{
				// Removed under the lock and detached outside it; the result is null when create
				// never stored a listener for this app, for example after a registration failure.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(app);
			}			

			if (instanceListener != null)
				app.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			// Handled as in create: the exception is logged, not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", 57 * 41)+e.toString());
		}		
	}
}
