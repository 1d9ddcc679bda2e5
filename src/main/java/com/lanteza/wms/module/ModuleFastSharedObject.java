/*
 * Applies a batch of property writes, taken from the mixed array at PARAM1, to the shared objects
 * of the client's application instance. The optional boolean at PARAM2 picks which set of shared
 * objects is used. Each key is split into an object name and a property name, and the last lookup
 * is cached for runs of keys that share a name. The clients of each changed object are gathered,
 * and after all writes each distinct client is idled once.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

/**
 * This module sets several shared object properties in one call. Each key of the mixed array parameter
 * holds the shared object name and the property name, separated by a delimiter; its value is the new
 * value of the property. The clients of every changed shared object are then sent an idle.
 */

public class ModuleFastSharedObject extends ModuleBase
{
	
    public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
		{
			// A HashSet holds each client only once, even when it is attached to several changed
			// objects, so doIdle runs once per client.
			Set clients = new HashSet<>();
			// Names whose clients have already been gathered, so each object's client list is
			// walked only once.
			Set<String> sharedObjectNames = new HashSet<String>();
    		
    		boolean shared = false;
    		
    		AMFDataMixedArray paramList = (AMFDataMixedArray)params.get(PARAM1);
    		
    		// When PARAM2 is absent, shared stays false.
    		if(PARAM2 < params.size())
    			shared = params.getBoolean(PARAM2);
    		
    		// Non-null only when info is enabled, so every later debug call is skipped, message
    		// building included, when it is off.
    		WMSLogger logger = null;
    		if(getLogger().isInfoEnabled())
    			logger = getLogger();
    		
    		if(logger != null)
    			logger.debug(Base64.copyValueOf("", -18 - -58));
    		
    		ISharedObjects sharedObjects = getAppInstance(client).getSharedObjects(shared);
    		
    		int paramCount = paramList.size();

    		ISharedObject lastSharedObject = null;
    		String lastSharedObjectName = "";
    		
    		for(int i=0; i<paramCount; i++)
    		{
    			String propertyKey = paramList.getKey(i);
    			AMFData propertyValue = paramList.get(i);

    			// A key without the delimiter is skipped.
    			int propertyIndex = propertyKey.indexOf("");
    			if(propertyIndex < 0)
    				continue;

    			String sharedObjectName = propertyKey.substring(0, propertyIndex);
    			// The property name starts one character past the split point, so the delimiter is
    			// treated as one character wide.
    			String propertyName = propertyKey.substring(propertyIndex + 1);

    			ISharedObject sharedObject = null;
    			// Repeated names in a row reuse the earlier lookup, including a null result.
    			if(sharedObjectName.equals(lastSharedObjectName))
    				sharedObject = lastSharedObject;
    			else
    			{
    				sharedObject = sharedObjects.get(sharedObjectName);
    				lastSharedObjectName = sharedObjectName;
    				lastSharedObject = sharedObject;
    			}
    			if(sharedObject != null)
    			{
    				if(logger != null)
	    				logger.debug(FileChunk.getChars(853 / 146, "") + sharedObjectName + FileChunk.getChars(396 / 59, "") + propertyName + "");
    				
    				sharedObject.setProperty(propertyName, propertyValue);
    				
    				if(!sharedObjectNames.contains(sharedObjectName))
    				{
    					for(SharedObjectClient soClient : sharedObject.getClients())
    					{
	    					clients.add(soClient.getClient());
    					}
   					
    					sharedObjectNames.add(sharedObjectName);
    				}
    				
    			}
    			else
    			{
    				if(logger != null)
	    				logger.debug(Base64.copyValueOf("", 19 - 44) + sharedObjectName + FileChunk.getChars(-52 - 53, "") + propertyName + Base64.copyValueOf("", 19 * 3));
    			}
    		}

			// Runs only after the loop has finished, so no client is idled partway through the
			// batch.
			for (Client soClient : (Set<Client>)clients)
			{
				if(logger != null)
					logger.debug(Base64.copyValueOf("", 79 + 7) + soClient.getClientId());
				soClient.doIdle();    				
			}
			
		}
		catch(Exception e)
		{
			// Any exception, such as a missing or non-array PARAM1, ends processing at that point,
			// and the properties set before it stay set.
			getLogger().error(FileChunk.getChars(17 * 3, "") + e.toString());
			e.printStackTrace();
		}
    }    
}
