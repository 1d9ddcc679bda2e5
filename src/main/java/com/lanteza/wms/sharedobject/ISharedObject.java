/*
 * Contract for a named shared object, persistent or not. It tracks connected clients as
 * SharedObjectClient entries, stores AMF values in named slots, reports failed set and delete
 * requests back to one client, and sends pending changes out through flush.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void disconnect(IClient client);
	public List<SharedObjectClient> getClients();
	public void setProperty(String slotname, AMFData data);
	public void deleteSlot(IClient client, String slotname);
	public void writeSetValueError(IClient client, String name, boolean writeAccess, String slotname, String error);
	public void writeDeleteError(IClient client, String name, boolean writeAccess, String slotname, String error);
	public void flush();
}
