/*
 * Exposes media caster control as request handlers taking a client, a function and parameters:
 * lock and player counts, stream names, reset, shutdown, and explicit acquire and release. Each
 * handler reads the caster id from the first parameter and works through the calling client's
 * application instance and its caster map. Acquisitions made here are counted in holders, one per
 * caster id, so that onAppStop can release every count this module still holds. The holders map is
 * only touched inside synchronized blocks on itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Records how many acquisitions of one item this module holds. lockCount is raised and lowered
	 * only together with the item's own acquire and release.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType,
				MediaCasterStreamItem item)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.item = item;
		}
	}
	
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	                                                             
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(97-53, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	/**
	 * Calls release once for each count a holder still has, so acquisitions made by clients that
	 * never called releaseMediaCaster do not leave items held after the application stops.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(3*29, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		synchronized (holders)
		{
			for (MediaCasterHolder holder : holders.values())
			{
				while (holder.lockCount > 0)
				{
					getLogger().info(Base64.copyValueOf("", 13*39) + holder.mediaCasterId);
					holder.item.release();
					holder.lockCount--;
				}
			}
			
			holders.clear();
		}
	}
	
	/**
	 * Sends 0 when no caster exists under the id, so a caller cannot tell a missing caster from
	 * one with no locks.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			lockCount = mediaCaster.getLockCount();
		else
			getLogger().info(FileChunk.getChars(45*19, "")+mediaCasterId);
		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			playerCount = mediaCaster.getPlayerCount();
		else
			getLogger().info(FileChunk.getChars(2+40, "") + mediaCasterId);
		sendResult(client, params, playerCount);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray array = new AMFDataArray();
		for (String streamName : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			array.add(new AMFDataItem(streamName));
		
		sendResult(client, params, array);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			mediaCaster.reset();
		else
			getLogger().info(FileChunk.getChars(97-16, "")+mediaCasterId);
	}
	
	/**
	 * Calls shutdown on the item but does not remove it from the caster map or from holders here.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(PARAM1);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (mediaCaster != null)
			mediaCaster.shutdown(false);
		else
			getLogger().info(FileChunk.getChars(61-45, "") + mediaCasterId);
	}
	
	/**
	 * The first acquisition of an id goes through the caster map, so the item is created if needed
	 * and gets one count. Later ones call acquire on the held item directly and do not look up the
	 * stream type again. A null result from the map is logged and no holder is stored.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(PARAM1);
		// The second parameter is optional: it is read only when the request has that many
		// entries, and otherwise the application's stream type is used.
		String streamType = PARAM2 < params.size() ? params.getString(PARAM2) : null;

		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder == null)
			{
    			IApplicationInstance appInstance = client.getAppInstance();
    			if (streamType == null)
    				streamType = appInstance.getStreamType();
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				if (item != null)
				{
    				holder = new MediaCasterHolder(mediaCasterId, streamType, item);
    				holder.lockCount++;
    				holders.put(mediaCasterId, holder);
				}
				else
				{
					getLogger().error(FileChunk.getChars(30-51, "") + mediaCasterId + Base64.copyValueOf("", -28-63)+streamType +Base64.copyValueOf("", 53*33));
				}
			}
			else
			{
				holder.item.acquire();
				holder.lockCount++;
    		}
				
			if (holder != null)
				getLogger().info(Base64.copyValueOf("", 8+82)+mediaCasterId +FileChunk.getChars(219/67, "")+ streamType + FileChunk.getChars(49*63, ""));
		}
	}
	
	/**
	 * Undoes one acquireMediaCaster for the id and drops the holder when its count reaches 0. Ids
	 * with no holder, including ones already fully released, are only logged.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(PARAM1);

		synchronized (holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterId);
			if (holder != null)
			{
				holder.item.release();
    			holder.lockCount--;
    			
    			if (holder.lockCount == 0)
    				holders.remove(mediaCasterId);
    			
    			getLogger().info(Base64.copyValueOf("", 431/69)+mediaCasterId +FileChunk.getChars(43*55, ""));
			}
			else
				getLogger().error(FileChunk.getChars(43*59, "")+ mediaCasterId +Base64.copyValueOf("", 87+28));
		}
	}
	
}
