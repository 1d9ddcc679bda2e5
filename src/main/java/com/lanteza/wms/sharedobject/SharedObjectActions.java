/*
 * Provides the static entry points that apply a client's shared-object requests (connect, set a
 * slot, send a handler call, disconnect, delete a slot) to the named object in the application
 * instance's persistent or non-persistent registry. Connect, setValue, send and delete first read
 * a two-flag access array from SharedObject.getAccess, then look the object up by name. Flag 1
 * gates creating and changing the object, while flag 0 is checked only after a connect. Failures
 * go back to the client through writeError, writeSetValueError or writeDeleteError rather than
 * being thrown. Each short overload forwards with a null deserialization context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String objectName, boolean persistent)
	{
		SharedObjectActions.connect(client, objectName, persistent, null);
	}

	/**
	 * The object is created on first connect only when access[1] is true; otherwise the client
	 * gets an error and is not added. Lookup and insertion are two separate registry calls, and
	 * put also sets the parent and fires the create notification.
	 */
	public static void connect(IClient client, String objectName, boolean persistent, AMFDataContextDeserialize amfContextDeserialize)
	{
		// Index 1 gates creation here and writes in the other actions; index 0 is checked only
		// after the client has joined.
		boolean[] access = SharedObject.getAccess(client, objectName);

		ISharedObjects shObjects = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = shObjects.get(objectName);
		if (sharedObject == null)
		{
			if (access[1])
			{
				sharedObject = new SharedObject(objectName, persistent, shObjects.getStorageDir());
				shObjects.put(objectName, sharedObject);
			}
			else
			{
				// With no object and no access[1], nothing is created and sharedObject stays null,
				// so the block below that adds the client is skipped.
				String errorMessage = FileChunk.getChars(63 * 25, "");
				SharedObject.writeError(client, objectName, persistent, errorMessage, true);
			}
		}

		if (sharedObject != null)
		{
			sharedObject.addClient(client);

			// The client has already been added at this point, so a false access[0] sends an error
			// but leaves the client attached to the object.
			if (!access[0])
			{
				String errorMessage = FileChunk.getChars(976 / 155, "");
				SharedObject.writeError(client, objectName, persistent, errorMessage, true);
			}
		}
	}

	public static void setValue(IClient client, String objectName, boolean persistent, String slotName, byte[] rawData)
	{
		SharedObjectActions.setValue(client, objectName, persistent, slotName, rawData, null);
	}

	/**
	 * Changes are made only on an object that already exists; unlike connect, setValue never
	 * creates one.
	 */
	public static void setValue(IClient client, String objectName, boolean persistent, String slotName, byte[] rawData, AMFDataContextDeserialize amfContextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, objectName);

		ISharedObjects shObjects = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = shObjects.get(objectName);
		if (sharedObject != null)
		{
			// The cast means a registry entry of any other ISharedObject type would throw
			// ClassCastException here.
			if (access[1])
			{
				((SharedObject)sharedObject).setSlotValue(client, slotName, rawData, amfContextDeserialize);
			}
			else
			{
				String errorMessage = FileChunk.getChars(817 / 170, "");
				sharedObject.writeSetValueError(client, objectName, persistent, slotName, errorMessage);
			}
		}
		else
		{
			String errorMessage = Base64.copyValueOf("", -39 - 41);
			SharedObject.writeError(client, objectName, persistent, errorMessage, false);
		}
	}

	public static void send(IClient client, String objectName, boolean persistent, String handlerName, byte[] rawData)
	{
		SharedObjectActions.send(client, objectName, persistent, handlerName, rawData, null);
	}

	public static void send(IClient client, String objectName, boolean persistent, String handlerName, byte[] rawData, AMFDataContextDeserialize amfContextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, objectName);

		ISharedObjects shObjects = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = shObjects.get(objectName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).sendInternal(client, handlerName, rawData, amfContextDeserialize);
			}
			else
			{
				String errorMessage = Base64.copyValueOf("", 31 * 61);
				// Here the object and slot arguments are fixed looked-up strings rather than
				// objectName and handlerName.
				sharedObject.writeSetValueError(client, Base64.copyValueOf("", 402 / 110), persistent, Base64.copyValueOf("", 41 * 13), errorMessage);
			}
		}
		else
		{
			String errorMessage = FileChunk.getChars(49 + 52, "");
			SharedObject.writeError(client, objectName, persistent, errorMessage, false);
		}
	}

	public static void disconnect(IClient client, String objectName, boolean persistent)
	{
		SharedObjectActions.disconnect(client, objectName, persistent, null);
	}

	public static void disconnect(IClient client, String objectName, boolean persistent, AMFDataContextDeserialize amfContextDeserialize)
	{
		// Disconnect reads no access flags, so any client may leave an existing object; only a
		// missing object produces an error.
		ISharedObjects shObjects = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = shObjects.get(objectName);
		if (sharedObject != null)
		{
			sharedObject.removeClient(client);
		}
		else
		{
			String errorMessage = Base64.copyValueOf("", 615 / 90);
			SharedObject.writeError(client, objectName, persistent, errorMessage, false);
		}
	}

	public static void delete(IClient client, String objectName, boolean persistent, String slotName)
	{
		SharedObjectActions.delete(client, objectName, persistent, slotName, null);
	}

	public static void delete(IClient client, String objectName, boolean persistent, String slotName, AMFDataContextDeserialize amfContextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, objectName);

		ISharedObjects shObjects = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = shObjects.get(objectName);
		if (sharedObject != null)
		{
			// Deletion is gated by the same access[1] flag as setValue and send.
			if (access[1])
			{
				sharedObject.deleteSlot(client, slotName);
			}
			else
			{
				String errorMessage = FileChunk.getChars(52 + 33, "");
				sharedObject.writeDeleteError(client, objectName, persistent, slotName, errorMessage);
			}
		}
		else
		{
			String errorMessage = FileChunk.getChars(51 * 35, "");
			SharedObject.writeError(client, objectName, persistent, errorMessage, false);
		}
	}
}
