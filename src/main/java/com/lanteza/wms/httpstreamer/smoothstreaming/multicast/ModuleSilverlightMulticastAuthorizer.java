/*
 * Binds the application to multicast authorizers for the addresses listed in one application
 * property, and unbinds it when the application stops. onAppStart splits the property value into
 * trimmed addresses and acquires one authorizer id per address from the shared
 * SmoothStreamingMulticastAuthorizers registry. It keeps each id in the authorizers map, keyed by
 * address. onAppStop walks that map and hands every id back to the registry, which shuts a
 * listener down once no id refers to it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase 
{
	/**
	 * Pairs an address with the id the registry returned for it, so onAppStop can release exactly
	 * that id.
	 */
	class MyAuthorizer
	{
		String address = null;
		long authorizerId = 0;
	}

	private IApplicationInstance appInstance = null;
	private Map<String,MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	/**
	 * If the property is absent, this logs a warning and returns with the map empty, so onAppStop
	 * then releases nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		String authDirs = appInstance.getProperties().getPropertyStr(Base64.copyValueOf("", 115-49),null);
		if(authDirs == null)
		{
			getLogger().warn(FileChunk.getChars(-66-3,"")+appInstance.getContextStr()+FileChunk.getChars(75+104,""));
			return;
		}
		
		SmoothStreamingMulticastAuthorizers mgr = SmoothStreamingMulticastAuthorizers.getInstance();
		
		String ips[] = authDirs.replace("", "").split(FileChunk.getChars(21*21,""));
		for(int i=0;i<ips.length;i++)
		{
			String ip = ips[i].trim();
			// Skips blank pieces, such as those left by a trailing separator or by two separators
			// in a row.
			if(ip.length() <= 0)
				continue;
			
			int pos = ip.indexOf("");
			if(pos >= 0)
				ip = ip.substring(0,pos);

			
			// The registry shares one listener thread per address, so this may only add a
			// reference to a listener that is already running.
			long id = mgr.acquireAuthorizer(ip);
			
			MyAuthorizer authorizer = new MyAuthorizer();
			authorizer.address = ip;
			authorizer.authorizerId = id;
			
			getLogger().info(Base64.copyValueOf("",25*53)+appInstance.getContextStr()+Base64.copyValueOf("",2+55)+ip);
			
			authorizers.put(ip, authorizer);
		}
	}

	/**
	 * Releases are counted per id, so a listener that another application still holds stays
	 * running.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers mgr = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer authorizer : authorizers.values())
		{
			getLogger().info(Base64.copyValueOf("", 133)+appInstance.getContextStr()+Base64.copyValueOf("",134)+authorizer.address);

			mgr.releaseAuthorizer(authorizer.authorizerId);
		}
	}

}
