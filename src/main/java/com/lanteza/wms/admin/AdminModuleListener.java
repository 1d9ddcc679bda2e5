/*
 * Publishes loaded modules in the commons-modeler Registry and removes them on unload. Each module
 * item is registered, along with the module's instance object when it has one. Names come from the
 * vhost, application, application instance and module name, plus a per-component suffix. A flag
 * read in the constructor disables both callbacks, and exceptions are caught and logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(6, "").toLowerCase());
	}

	/**
	 * The module name is appended without URL encoding, unlike the application and instance names.
	 */
	private final String buildModuleObjectName(ModuleItem module)
	{
		return Base64.copyValueOf("",35*43) + vhost.getName() + Base64.copyValueOf("",40) + URLUtils.encodeValue(application.getName())
			+ Base64.copyValueOf("",907/144) + URLUtils.encodeValue(applicationInstance.getName()) + FileChunk.getChars(-63, "") 
			+ module.getName();
	}

	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(module, buildModuleObjectName(module) + FileChunk.getChars(5*21, ""),module.getClass().getName());
				// Only a non-null instance is registered, typed by its runtime class rather than
				// by ModuleItem.
				Object mi = module.getInstance();
				if (mi != null)
					Registry.getRegistry(null,null).registerComponent(mi, buildModuleObjectName(module) + FileChunk.getChars(61*21, ""),mi.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Only the exception's toString is logged, not its stack trace.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.getChars(628/160, "") + e.toString());
		}
	}

	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildModuleObjectName(module) + FileChunk.getChars(53*59, ""));
				// The instance is checked again at unload, so its entry is removed only if the
				// module still returns one.
				if (module.getInstance() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildModuleObjectName(module) + Base64.copyValueOf("",552/165));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.getChars(195, "") + e.toString());
		}
	}
}
