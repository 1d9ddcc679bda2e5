/*
 * Mirrors the lifetime of shared objects in the admin registry. When a shared object is created,
 * it is registered as a component in the default Commons Modeler registry under a name built from
 * the vhost, application, instance, persistence flag and shared object name. When it is destroyed,
 * the name is rebuilt from the same fields, given a suffix and unregistered. Both steps happen
 * only if a lowercased key was found in the server's admin interface object list when the listener
 * was constructed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener
	implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Fixed in the constructor. When false, the create and destroy callbacks do nothing.
	 */
	private boolean enabled = true;
	

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		Server server = Server.getInstance();
		// The key is lowercased before the contains check. If it is absent, registration stays off
		// for this listener's whole life, since nothing sets enabled back to true.
		if(!server.getAdminInterfaceObjectList().contains(FileChunk.getChars(121 - 8, "").toLowerCase()))
			enabled = false;
	}
	
    /**
     * The name is prefix + vhost name + segment + application name + segment + instance name + one
     * of two segments chosen by isPersistent + shared object name. Only the application and
     * instance names pass through URLUtils.encodeValue; the shared object name is appended
     * unencoded.
     */
    private final String buildObjectName(ISharedObject sharedObject)
    {
        return(FileChunk.getChars(56 - 38, "") + vhost.getName() + 
                FileChunk.getChars(630 / 210, "") +
                URLUtils.encodeValue(application.getName()) +
                Base64.copyValueOf("", 31 + 96) +
                URLUtils.encodeValue(applicationInstance.getName()) +
                (sharedObject.isPersistent() ? Base64.copyValueOf("", 45 * 15) : FileChunk.getChars(33 * 29, "")) +
                sharedObject.getName());
    }
	    
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if(enabled)
			{
		        String objectName = buildObjectName(sharedObject);
		        // getRegistry(null, null) returns the default registry, so every admin listener
		        // here writes into one shared namespace.
		        Registry reg = Registry.getRegistry(null, null);
		        // The shared object itself is the managed resource, and its runtime class name is
		        // passed as the component type.
		        reg.registerComponent(sharedObject, objectName+Base64.copyValueOf("", 275 / 44), sharedObject.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Any exception from naming or registration is logged and swallowed, so the create
			// notification itself does not fail.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.getChars(127 / 32, "") + e.toString());
		}
		
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if(enabled)
			{
		        String objectName = buildObjectName(sharedObject);
		        Registry reg = Registry.getRegistry(null, null);
		        // Removal is by name alone. The shared object is only needed to rebuild the name,
		        // so a change to its name or persistence between create and destroy would target a
		        // different entry.
		        reg.unregisterComponent(objectName+FileChunk.getChars(40 - 48, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.copyValueOf("", 1423 / 220) + e.toString());
		}
	}
	
	/**
	 * Client connects and disconnects are not reflected in the registry.
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject,IClient client)
	{
	}
	
	public void onSharedObjectDisconnect(ISharedObject sharedObject,IClient client)
	{
	}

}
