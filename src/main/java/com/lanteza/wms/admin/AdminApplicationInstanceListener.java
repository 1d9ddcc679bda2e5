/*
 * Publishes each instance of one application to the JMX registry and attaches admin listeners to
 * it when it is created, then reverses both steps when it is destroyed.
 * onApplicationInstanceCreate registers the instance, its properties, its connection and I/O
 * counters and its media-caster stream manager under names from buildObjectName. It then stores a
 * client, media stream, shared object, module and media caster listener in five maps keyed by the
 * instance and adds each one to it. onApplicationInstanceDestroy unregisters the names, takes the
 * listeners out of the maps under the same lock and detaches those it found.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String APPLICATIONINSTANCE_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Five raw maps follow, each keyed by IApplicationInstance and holding the listener of one
	 * kind that was attached to that instance, so destroy can detach the exact object it added;
	 * all are accessed under synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Set once in the constructor, so later changes to the server's admin interface list do not
	 * affect an existing listener.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// True only when the server's admin interface object list contains the given lowercased
		// entry; it gates every Registry call in this class, while listener attachment runs either
		// way.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(85 + 2, "").toLowerCase());
	}
	
    /**
     * Joins fixed pieces with the vhost name, the application name and the instance name; only the
     * instance name goes through URLUtils.encodeValue, the other two are inserted unchanged. Every
     * component registered for an instance appends its own suffix to this prefix.
     */
    private final String buildObjectName(IApplicationInstance appInstance)
    {
    	return FileChunk.getChars(61 * 17, "")+vhost.getName()+""+FileChunk.getChars(-25 + 34, "")+application.getName()+""+FileChunk.getChars(1573 / 231, "")+URLUtils.encodeValue(appInstance.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
            if (jmxEnabled)
	    	{
            	// Each call uses the default Commons Modeler registry and registers the object
            	// under prefix plus suffix, with its runtime class name as the type. The counters
            	// are registered as a total and at indexes 0, 1, 2, 4 and 3, and the I/O counters
            	// follow the same pattern, for fifteen components in all. If any call throws, the
            	// remaining ones and the listener attachment below are skipped and the exception
            	// is only logged.
            	Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+Base64.copyValueOf("", 192 / 52), appInstance.getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+Base64.copyValueOf("", 50 - -22), appInstance.getProperties().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+Base64.copyValueOf("", 41 * 57), appInstance.getConnectionCounter().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+FileChunk.getChars(472 / 91, ""), appInstance.getConnectionCounter(0).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+Base64.copyValueOf("", -16 - 52), appInstance.getConnectionCounter(1).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+FileChunk.getChars(18 + 119, ""), appInstance.getConnectionCounter(2).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+FileChunk.getChars(7 + 117, ""), appInstance.getConnectionCounter(4).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+FileChunk.getChars(223 / 43, ""), appInstance.getConnectionCounter(3).getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+FileChunk.getChars(23 * 7, ""), appInstance.getIOPerformanceCounter().getClass().getName());
        		Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+Base64.copyValueOf("", 63 * 3), appInstance.getIOPerformanceCounter(0).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+Base64.copyValueOf("", 21 * 29), appInstance.getIOPerformanceCounter(1).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+FileChunk.getChars(61 * 21, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+FileChunk.getChars(503 / 84, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+Base64.copyValueOf("", 706 / 209), appInstance.getIOPerformanceCounter(3).getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.copyValueOf("", 376 / 86), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
	    	}
	    	
			// The maps are plain HashMaps, so the create and destroy callbacks share this lock;
			// each listener is put in its map before it is added to the instance.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent,vhost,application,appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent,vhost,application,appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent,vhost,application,appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// Added for both values of the boolean flag, and destroy removes it for both, so
				// the two pairs must stay in step.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(agent,vhost,application,appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent,vhost,application,appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}			
		}
		catch(Exception e)
		{
			// Catches every exception, so a failure for one instance is logged with its text and
			// never thrown back to the caller of this notification.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(324 / 55, "")+e.toString());
		}		
	}
	
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
            // Unregisters fifteen names, each the same prefix plus a suffix. The prefix is
            // recomputed, so it matches the registered names only if the vhost, application and
            // instance names are unchanged since creation.
            if (jmxEnabled)
	    	{
            	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 13 - 7));
            	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 49 - -33));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(5 + 108, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(545 / 174, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 604 / 193));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 11 * 53));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(534 / 83, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 29 + 31));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(55 + 72, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 32 + 95));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 1149 / 193));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", 23 * 51));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(49 * 33, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+FileChunk.getChars(-43 - 27, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.copyValueOf("", -3 - -53));
	    	}
	    	
			// The listeners are taken out of the maps inside the lock but detached from the
			// instance after it, so the instance's remove calls run without holding this object's
			// monitor.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}			

			// A null means no listener of that kind was stored, for example when create threw
			// during registration before reaching the maps, so there is nothing to detach.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// If unregistration throws, the map cleanup above is skipped, and the listeners stay
			// stored and attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.copyValueOf("", 58 - 12)+e.toString());
		}
	}
}
