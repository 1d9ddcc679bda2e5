/*
 * Name-keyed registry of shared objects. It has a storage directory that load works from, a
 * removeClient call for a departing client, and ISharedObjectNotify listeners for lifetime events.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);
	public void put(String name, ISharedObject so);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
}
