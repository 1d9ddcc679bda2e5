/*
 * Keeps a named set of slots that connected clients share. Each set or delete bumps a version
 * counter, and the class builds the binary update messages that it queues on each client's
 * response list. A delete does not remove a slot: the slot keeps operation code 10 and a null
 * value, so getClientUpdates can tell older clients to drop it, and purge clears such slots later.
 * Slot state is guarded by rwLock. The client map and refCount use clientLock, which becomes the
 * parent's lock after setParent. A persistent object loads from an XML file when it is built and
 * writes the file back when refCount falls to zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array that getAccess returns.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	/**
	 * Maps slot name to slot, including deleted slots (operation code 10), which stay here until
	 * purge removes them.
	 */
	private Map slots = new HashMap();
	/**
	 * Bumped once for every slot set or delete, and compared with each client's stored version to
	 * decide what getClientUpdates sends.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Records only the closing version of each clear(); getClientUpdates reads the last entry to
	 * skip a client past everything that clear wiped.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Keyed by the Integer client id, so each client has at most one entry and adding it twice is
	 * ignored.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts clients plus acquire calls; reaching zero flushes a persistent object and detaches it
	 * from its parent.
	 */
	private int refCount = 0;
	/**
	 * Starts as rwLock and is switched to the parent's shared lock by setParent, so client maps
	 * across sibling objects can share one lock.
	 */
	private WMSReadWriteLock clientLock = null;

	public SharedObject(String name)
	{
		// Loading (when persistent) happens inside initialize under the write lock, before
		// clientLock is assigned.
		initialize(name, false, null);
		clientLock = rwLock;
	}
	
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir); 
		clientLock = rwLock;
	}
	
	private final void initialize(String name, boolean persistent, String storageDir)
	{
		// The write lock is held across load(), which takes the same lock again; this relies on
		// the lock being reentrant.
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch(Exception e)
		{
			// A failed load is only logged, so the object still comes up, empty, with version 0.
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-66 - -58, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}
	
	/**
	 * Counts live slots only (last operation 3), so deleted slots that are waiting for purge are
	 * not included.
	 */
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(38 + 51, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		return size;
	}
	
	/**
	 * Removes deleted slots whose soVersion is below purgeversion. For example, a slot deleted at
	 * version 4 goes with purge(5) but stays with purge(4). Live slots are never removed. Returns
	 * how many slots were dropped.
	 */
	public int purge(int purgeversion)
	{
		int count = 0;
		rwLock.writeLock().lock();
		try
		{
			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its key set would throw.
			List dellist = new ArrayList();
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < purgeversion && slot.getLastOperation() == 10)
				{
					dellist.add(key);
				}
			}
			if (dellist.size() > 0)
			{
				for(String key : (List<String>)dellist)
				{
					slots.remove(key);
					count++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(90 + 90, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
		
		return count;
	}

	/**
	 * Each live slot gets its own version bump and is marked deleted, then one more bump is stored
	 * in versionHistory. Starting at version 10 with two live slots, the slots get 11 and 12, and
	 * version ends at 13 with 13 recorded.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					// Listeners are called while the write lock is still held.
					notifySlotDelete(slot);
				}
			}
			
			version++;
			// This recorded version lets getClientUpdates send a single reset record instead of
			// one delete per slot to clients that are older than the clear.
			versionHistory.add(new Integer(version));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 51 * 53)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}
	
	/**
	 * Returns a new list holding only live slots; later changes to the list do not touch the map.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(98 + 34, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		return list;
	}

	public List<String> getSlotNames()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(key);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 59 - 39)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		return list;
	}

	/**
	 * Returns the slot even if it is deleted, so callers must check getLastOperation to tell a
	 * live slot from a deleted one.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;

		rwLock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(name);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(406 / 116, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();			
		}
		
		return slot;
	}

	/**
	 * Stores or replaces the entry directly, without a version bump or listener notification;
	 * setSlotValue relies on this for newly created slots.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(name, slot);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 72 - 15)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();			
		}
	}

	/**
	 * Takes a snapshot under clientLock, so callers can iterate it without holding the lock.
	 */
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
	
		WMSReadWriteLock clock = clientLock;
		clock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(45 + 33, "")+e.toString());
		}
		finally
		{
			clock.readLock().unlock();				
		}

		return list;
	}
	
	public boolean isClient(IClient client)
	{
		boolean ret = false;

		WMSReadWriteLock clock = clientLock;
		clock.readLock().lock();
		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 586 / 186)+e.toString());
		}
		finally
		{
			clock.readLock().unlock();				
		}

		return ret;
	}
	
	/**
	 * Registration with the client and the parent's connect notification run only when the id was
	 * new, and only after clientLock is released.
	 */
	public void addClient(IClient client)
	{
		boolean added = false; 
		
		WMSReadWriteLock clock = clientLock;
		clock.writeLock().lock();
		try
		{
			Integer clientid = new Integer(client.getClientId());
			if (!clients.containsKey(clientid))
			{
				clients.put(clientid, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 1469 / 247)+e.toString());
		}
		finally
		{
			clock.writeLock().unlock();
		}
		
		if (added)
			((Client)client).registerSharedObject(this);
		
		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);

	}
	
	/**
	 * Both flush and removeInternal run while clientLock is held. The destroy notification waits
	 * until after the disconnect notification and the unlock.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroy = false;
		WMSReadWriteLock clock = clientLock;
		clock.writeLock().lock();
		try
		{
			Integer clientid = new Integer(client.getClientId());
			if (clients.containsKey(clientid))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
				// A persistent object is written to disk before it is detached, so the last
				// client's changes are saved.
				if (refCount == 0 && persistent)
					flush();
				if (refCount == 0)
				{
					destroy = true;
					
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-31 - 53, "")+e.toString());
		}
		finally
		{
			clock.writeLock().unlock();
		}

		if (removed)
			((Client)client).unregisterSharedObject(this);
		
		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Raises refCount without adding a client, which keeps the object alive until a matching
	 * release.
	 */
	public void acquire()
	{
		WMSReadWriteLock clock = clientLock;
		clock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", -64 - -34)+e.toString());
		}
		finally
		{
			clock.writeLock().unlock();
		}
	}

	/**
	 * Has the same zero-count handling as removeClient, but unregisters no client. Calling it more
	 * times than acquire and addClient combined drives the count below zero, so the zero-count
	 * actions do not run.
	 */
	public void release()
	{
		boolean destroy = false;
		
		WMSReadWriteLock clock = clientLock;
		clock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0)
			{
				destroy = true;
				
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 521 / 90)+e.toString());
		}
		finally
		{
			clock.writeLock().unlock();
		}
		
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int ret = 0;
		
		WMSReadWriteLock clock = clientLock;
		clock.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1620 / 254, "")+e.toString());
		}
		finally
		{
			clock.readLock().unlock();				
		}
		
		return ret;
	}
	

	public boolean isPersistent()
	{
		boolean ret = false;
		
		rwLock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 1157 / 221)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		return ret;
	}

	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 37 - -26)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}

	public int getVersion()
	{
		int ret = 0;
		
		rwLock.readLock().lock();
		try
		{
			ret = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 8 + 52)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		return ret;
	}

	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 47 * 59)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}

	/**
	 * Deletes with client id 0 recorded as the last writer.
	 */
	public void deleteSlot(String slot)
	{
		deleteSlot(null, slot);
	}
	
	/**
	 * Reports only live slots, the same as containsSlot.
	 */
	public boolean containsProperty(String slot)
	{
		return containsSlot(slot);
	}
	
	public boolean containsSlot(String slot)
	{
		boolean ret = false;
		
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot sos = (ISharedObjectSlot)slots.get(slot);
			if (sos != null && sos.getLastOperation() == 3)
				ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 63 - -19)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		return ret;
	}
	
	/**
	 * A slot that does not exist is ignored and the version stays the same. A slot that is already
	 * deleted is marked again, which bumps both its version and the object version.
	 */
	public void deleteSlot(IClient client, String slotname)
	{
		rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread holds the write lock, which the
			// reentrant lock allows.
			ISharedObjectSlot slot = getSlot(slotname);
			if (slot != null)
			{
				version++;

				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				// Clearing the data makes getProperty return null for deleted slots.
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 837 / 207)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}

	/**
	 * Returns null both for unknown slots and for deleted ones, whose data was cleared.
	 */
	public AMFData getProperty(String slotname)
	{
		AMFData data = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotname);
			if (slot != null)
				data = slot.getData();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(13 * 39, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}		
		return data;		
	}
	
	/**
	 * Each typed overload wraps the value in an AMFDataItem and sets it as the server, with client
	 * id 0.
	 */
	public void setProperty(String slotname, boolean data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}

	public void setProperty(String slotname, Date data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}
	
	public void setProperty(String slotname, double data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}

	public void setProperty(String slotname, long data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}
	
	public void setProperty(String slotname, int data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}

	public void setProperty(String slotname, String data)
	{
		AMFDataItem amfItem = new AMFDataItem(data);
		setProperty(slotname, amfItem);
	}

	public void setProperty(String slotname, AMFData data)
	{
		setSlotValue(null, slotname, data);
	}
	
	public void setSlotValue(IClient client, String slotname, AMFData data)
	{
		setSlotValue(client, slotname, null, data, null);
	}
	
	public void setSlotValue(IClient client, String slotname, byte[] data)
	{
		setSlotValue(client, slotname, data, null, null);
	}
	
	public void setSlotValue(IClient client, String slotname, byte[] data, AMFDataContextDeserialize contextDes)
	{
		setSlotValue(client, slotname, data, null, contextDes);
	}
	
	public void setSlotValue(IClient client, String slotname, byte[] data, AMFData amfdata)
	{
		setSlotValue(client, slotname, data, amfdata, null);
	}
	
	/**
	 * Byte data wins when it is non-null and is deserialized through contextDes; otherwise amfdata
	 * is stored as given. A missing slot is created first, so setting a new name always yields a
	 * live slot at the next version.
	 */
	public void setSlotValue(IClient client, String slotname, byte[] data, AMFData amfdata, AMFDataContextDeserialize contextDes)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotname);			
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotname);
				// Reentrant write lock again: putSlot locks while this method already holds the
				// lock.
				putSlot(slotname, slot);
			}
			
			if (slot != null)
			{
				version++;

				slot.setLastOperation(3);
				// Storing the writer's id lets getClientUpdates send that client record type 5
				// instead of type 4 with the full value.
				slot.setLastClientId(client==null?0:client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (data != null)
					slot.setData(data, contextDes);
				else				
					slot.setData(amfdata);
				
				notifySlotSetValue(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1326 / 212, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();				
		}
	}

	/**
	 * Builds a one-off message for a single client and queues it without touching any shared
	 * object state, so it is static and takes no lock. The header flag adds 20 when persistent and
	 * 2 when writeAccess.
	 */
	public static void writeError(IClient client, String name, boolean writeAccess, String error, boolean persistent)
	{
		boolean isError = true;
		String data = Base64.copyValueOf("", 21 * 61);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		int objectEncoding = client.getObjectEncoding();

		try
		{
			// Clients with a non-zero object encoding get one leading zero byte before the header;
			// the same rule is used for every message here.
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(name);
			int version = 0;
			dos.writeInt(version);

			int flag = 0;
			if (persistent)
				flag += 20;
			if (writeAccess)
				flag += 2;
			
			dos.writeInt(flag);
			dos.writeInt(0);
			
			if (isError)
			{
				// Each writeUTF adds a two-byte length prefix, so the record length counts 2 plus
				// the string length for each of the two strings.
				int len = 2+error.length()+2+data.length();
				dos.writeByte(7);
				dos.writeInt(len);
				dos.writeUTF(error);
				dos.writeUTF(data);
				WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.copyValueOf("", 59 * 11)+error);
			}	

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 13 * 57)+e.toString());
		}
		
		byte[] message = baos.toByteArray();
		ResponseFunction cb = new ResponseFunction(client);
		cb.createSOMessage(message, objectEncoding);
		((Client)client).getRespFunctions().add(cb);
	}
	
	/**
	 * The message is a type 9 record naming the slot, followed by the type 7 error record; the
	 * read lock keeps version and persistent steady while the header is written.
	 */
	public void writeSetValueError(IClient client, String name, boolean writeAccess, String slotname, String error)
	{
		boolean isError = true;
		String data = Base64.copyValueOf("", 108 + 115);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);		
		int objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(name);
			dos.writeInt(version);		
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);

			int len = 2+slotname.length();
			dos.writeByte(9);
			dos.writeInt(len);
			dos.writeUTF(slotname);
			
			if (isError)
			{
				len = 2+data.length()+2+error.length();
				dos.writeByte(7);
				dos.writeInt(len);
				dos.writeUTF(error);
				dos.writeUTF(data);
				WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-40 - 16, "")+error);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-57 - -39, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		byte[] message = baos.toByteArray();
		ResponseFunction cb = new ResponseFunction(client);
		cb.createSOMessage(message, objectEncoding);
		((Client)client).getRespFunctions().add(cb);
	}

	/**
	 * When the slot exists, its current value is serialized into a type 4 record before the type 7
	 * error record; for an unknown slot only the error record is written.
	 */
	public void writeDeleteError(IClient client, String name, boolean writeAccess, String slotname, String error)
	{
		boolean isError = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);		
		String data = FileChunk.getChars(47 * 9, "");
		int objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			
			dos.writeUTF(name);
			dos.writeInt(version);		
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);

			// len stays 0 when the slot is missing, and is set again for the error record below.
			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotname);
			if (slot != null)
			{
				byte[] slotdata = null;
				AMFData amfdata = slot.getData();
				if (amfdata != null)
					slotdata = serializeData(amfdata, objectEncoding);
				len += 2+slotname.length();
				len += (slotdata != null?slotdata.length:0);
				dos.writeByte(4);
				dos.writeInt(len);
				dos.writeUTF(slotname);
				if (slotdata != null)
					dos.write(slotdata);
			}
			
			if (isError)
			{
				len = 2+data.length()+2+error.length();
				dos.writeByte(7);
				dos.writeInt(len);
				dos.writeUTF(error);
				dos.writeUTF(data);
				WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.copyValueOf("", 49 * 59)+error);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 702 / 156)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}
		
		byte[] message = baos.toByteArray();
		ResponseFunction cb = new ResponseFunction(client);
		cb.createSOMessage(message, objectEncoding);
		((Client)client).getRespFunctions().add(cb);		
	}
	
	/**
	 * Sends a client every change since its stored version. A client at version -1 counts as new:
	 * it gets an initial header and all live slots, but no deleted ones. Nothing is queued if read
	 * access is denied or the client is already current.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean writeheader = false;
		SharedObjectClient soclient = null;
		ByteArrayOutputStream baos = null;
		int objectEncoding = client.getObjectEncoding();
		// One serialization context is shared by every slot written into this message.
		AMFDataContextSerialize contextSer = AMFData.createContextSerialize(0);
		contextSer.setTargetEncoding(objectEncoding);
		WMSReadWriteLock clock = clientLock;
		clock.readLock().lock();
		try
		{
			// The client entry is fetched under clientLock and used later under rwLock; the two
			// locks are never held at the same time.
			soclient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(39 * 37, "")+e.toString());
		}
		finally
		{
			clock.readLock().unlock();				
		}
		rwLock.readLock().lock();
		try
		{
			if (!getAccess(client, name)[READACCESS])
				return;
			
			if (version == soclient.getVersion())
				return;
			
			int clientversion = soclient.getVersion();
			int clientid = client.getClientId();

			int maxversion = -1;
			int size = versionHistory.size();
			if (size > 0)
				maxversion = (Integer)versionHistory.get(size - 1);

			// For example, a client at version 5 with a last clear recorded at 7 jumps to 7: a
			// type 8 reset record is written, and only slots with soVersion above 7 follow.
			boolean isnew = (clientversion == -1);
			boolean writesetvalue = false;
			if (!isnew && maxversion > clientversion)
			{
				clientversion = maxversion;
				writesetvalue = true;
			}
			
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
				
			if (!writeheader)
			{
				if (objectEncoding > 0)
					dos.write(0);
				
				dos.writeUTF(name);
				dos.writeInt(version);		
				
				if (isnew)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(288 / 87, ""));
					// New clients get flags 32, plus 2 when persistent, then an empty type 11
					// record, and also an empty type 8 record when not persistent.
					int flags=32;
					if (persistent)
						flags += 2;
					dos.writeInt(flags);
					dos.writeInt(0);
					dos.writeByte(11);
					dos.writeInt(0);
					if (!persistent)
					{
						dos.writeByte(8);
						dos.writeInt(0);						
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(126 - 120, ""));
					if (persistent)
						dos.writeInt(2);
					else
						dos.writeInt(0);
					
					dos.writeInt(0);
				}
				writeheader = true;
			}
			
			if (writesetvalue)
			{
				dos.writeByte(8);
				dos.writeInt(0);
			}
			
			Set keys = slots.keySet();
			for(String key : (Set<String>)keys)
			{
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				// Slots the client has already seen, or that a later clear superseded, are
				// skipped.
				if (slot.getSoVersion() <= clientversion)
					continue;
								
				// Type 4 carries the serialized value. Type 5 goes to the client that last set the
				// slot and carries no value. Type 9 marks a deleted slot.
				int actionType = 4;
				
				switch(slot.getLastOperation())
				{
					case 3:
					{
						if (slot.getLastClientId()==clientid)
							actionType = 5;
						break;						
					}
					
					case 10:
					{
						actionType = 9;
						break;
					}
				}
				int len = 2+key.length();
				byte[] slotdata = null;
				if (actionType == 4)
				{
					AMFData data = slot.getData();
					if (data != null)
						slotdata = serializeData(data, objectEncoding, contextSer);
					len += (slotdata != null?slotdata.length:0);
				}
					
				// Deleted slots are left out for a new client, since it never saw them.
				if (!(isnew && actionType == 9))
				{
					dos.writeByte(actionType);
					dos.writeInt(len);
					dos.writeUTF(key);
					if (slotdata != null)
						dos.write(slotdata);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(35 + 12, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();				
		}

		// An early return (access denied or already current) leaves baos null, so nothing is
		// queued and the stored version stays the same.
		if (baos != null && writeheader)
		{
			if (soclient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					// Records the version that was current when this update was built, so the next
					// call sends only later changes.
					soclient.setVersion(version);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 109 - 55)+e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();				
				}
			}			
			byte[] message = baos.toByteArray();
			ResponseFunction cb = new ResponseFunction(client);
			cb.createSOMessage(message, objectEncoding);
			((Client)client).getRespFunctions().add(cb);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String name = null;
		
		rwLock.readLock().lock();
		try
		{
			name = this.name;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1248 / 211, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();			
		}
		
		return name;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(103 - 61, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and sent to every connected client.
	 */
	public void send(String handler, Object... arguments)
	{
		AMFData[] req = AMFUtils.convertParams(arguments);
		sendInternal(handler, req);
	}
	
	/**
	 * Sends a handler call with no argument data and object encoding 0.
	 */
	public void send(String handler)
	{
		sendMessage(handler, null, 0);
	}
	
	private final void sendMessage(String handler, byte[] data, int objectEncoding)
	{
		sendMessage(handler, data, objectEncoding, null);
	}
	
	/**
	 * One byte array is built and queued unchanged for every client, all with the same
	 * objectEncoding. The client list is copied under clientLock and the lock is released before
	 * any encoding starts.
	 */
	private final void sendMessage(String handler, byte[] data, int objectEncoding, AMFDataContextDeserialize contextDes)
	{
		// Only an initial size hint for the buffer; the stream grows if the header needs more
		// room.
		int hsize = 64+handler.length();
		int dsize = data==null?0:data.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(hsize + dsize);
		DataOutputStream dos = new DataOutputStream(baos);

		List clientsList = new ArrayList();
		WMSReadWriteLock clock = clientLock;
		clock.readLock().lock();
		try
		{
			clientsList.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(57 * 11, "")+e.toString());
		}
		finally
		{
			clock.readLock().unlock();				
		}

		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);		
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
			dos.writeByte(6);
			// Type 6 record: the length covers the type byte 2, the two-byte UTF prefix and the
			// handler name, plus any argument bytes.
			dos.writeInt(3 + (handler.length()) + (data==null?0:data.length));
			dos.writeByte(2);
			dos.writeUTF(handler);
			if (data != null)
				dos.write(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 53 * 39)+e.toString());
		}
		
		if (clientsList != null)
		{
			byte[] message = baos.toByteArray();
			for(SharedObjectClient son : (List<SharedObjectClient>)clientsList)
			{
				ResponseFunction cb = new ResponseFunction(son.getClient());
				cb.createSOMessage(message, objectEncoding);
				son.getClient().getRespFunctions().add(cb);
			}
		}
	}
	
	/**
	 * Picks the lowest encoding among current clients so one message suits all of them. For
	 * example, encodings 3 and 0 give 0, and no clients also gives 0.
	 */
	private final int getMinObjectEncoding()
	{
		int objectEncoding = -1;

		List clients = getClients();
		for(SharedObjectClient client : (List<SharedObjectClient>)clients)
		{
			int objEn = client.getClient().getObjectEncoding();
			if (objectEncoding == -1)
			{
				objectEncoding = objEn;
				continue;
			}
			
			if (objEn < objectEncoding)
				objectEncoding = objEn;
		}

		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	private final byte[] serializeData(AMFData amfdata, int objectEncoding)
	{
		return serializeData(amfdata, objectEncoding, null);
	}
	
	/**
	 * When the target encoding is above zero and the value needs it, a 0x11 marker byte is written
	 * and the context switches to encoding 3 for this value only. Returns null if serialization
	 * throws.
	 */
	private final byte[] serializeData(AMFData amfdata, int objectEncoding, AMFDataContextSerialize contextSer)
	{
		byte[] dataBytes = null;
		
		try
		{
			if (contextSer == null)
			{
				contextSer = AMFData.createContextSerialize(0);
				contextSer.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream dataos = new ByteArrayOutputStream();
			DataOutputStream ddos = new DataOutputStream(dataos);
            if (contextSer.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(amfdata))
            {
            	ddos.write(0x11);
            	contextSer.setObjectEncoding(3);
            }

            amfdata.serialize(ddos, contextSer);
            // Resetting to 0 keeps the switch from carrying over into the next value written with
            // a shared context.
            contextSer.setObjectEncoding(0);
			dataBytes = dataos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(120 + 94, "")+e.toString());
		}
		
		return dataBytes;
	}
	
	/**
	 * The arguments are packed into a single list, serialized at the lowest client encoding, and
	 * broadcast.
	 */
	public void sendInternal(String handler, AMFData[] params)
	{
		AMFDataList list = new AMFDataList();
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				list.add(params[i]);
		}
		
		int objectEncoding = getMinObjectEncoding();

		AMFDataContextSerialize contextSer = AMFData.createContextSerialize(0);
		contextSer.setTargetEncoding(objectEncoding);
		
		byte[] message = serializeData(list, objectEncoding, contextSer);

		sendMessage(handler, message, objectEncoding);
	}
		
	public void sendInternal(IClient client, String handler, byte[] message)
	{
		sendInternal(client, handler, message, null);
	}
	
	/**
	 * Uses the calling client's encoding for the whole broadcast, and the bytes are passed through
	 * without being serialized again.
	 */
	public void sendInternal(IClient client, String handler, byte[] message, AMFDataContextDeserialize contextDes)
	{
		sendMessage(handler, message, client.getObjectEncoding(), contextDes);
	}
	
	
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called on a copy of the list, so a listener can add or remove listeners during
	 * the callback without breaking the loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		
		for(ISharedObjectSlotNotify listener : (ArrayList<ISharedObjectSlotNotify>)listeners)
			listener.onSlotSetValue(this, slot);
		
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		
		for(ISharedObjectSlotNotify listener : (ArrayList<ISharedObjectSlotNotify>)listeners)
			listener.onSlotDelete(this, slot);
		
	}

	public String getStorageDir()
	{
		String dir = null;
		rwLock.readLock().lock();
		try
		{
			dir = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(17 + 42, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();			
		}
		
		return dir;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-4 - 34, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds the storage file path from the name and rejects, with IllegalArgumentException, any
	 * path or intermediate directory that resolves outside the base directory (storageDir, or the
	 * working directory when storageDir is null). When the name splits into several parts, each
	 * missing parent directory is created in turn, and a failed mkdir is ignored.
	 */
	private final String getFilePath()
	{
		String filename = getName().replace("", "");
		String filePath = storageDir==null?getName()+""+Base64.copyValueOf("", -59 - 47):storageDir+File.separatorChar+getName()+""+Base64.copyValueOf("", 51 * 45);
		File fileBase = storageDir==null?new File("."):new File(storageDir+File.separatorChar);
		if (!isWithinDir(fileBase, new File(filePath)))
			throw new IllegalArgumentException(getName());

		String[] dirparts = filename.split(Base64.copyValueOf("", 1461 / 211));
		if (dirparts.length > 1)
		{
			// create the intermediate directories for nested names
			String tempPath = storageDir==null?"":storageDir;
			File dirBase = new File(tempPath+File.separatorChar);
			for(int i=0; i<dirparts.length - 1; i++)
			{
				tempPath += File.separatorChar + dirparts[i];
				File tempDir = new File(tempPath);
				if (!isWithinDir(dirBase, tempDir))
					throw new IllegalArgumentException(getName());
				if (!tempDir.exists())
				{
					try{tempDir.mkdir();}catch(Exception e){};
				}
			}
		}
		
		return filePath;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Base "/data/so"
	 * accepts "/data/so" and "/data/so/room" but not "/data/so2/room", because the prefix checked
	 * is "/data/so/". An IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator)?base:base+File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Runs under the read lock because it only reads slots and version. Each slot writes its own
	 * section through SharedObjectSlot.flush. An error is logged and leaves whatever was written
	 * so far.
	 */
	public void flush()
	{
		rwLock.readLock().lock();		
		try
		{
			if (persistent)
			{
				PrintWriter writer = new PrintWriter(getFilePath());
				writer.println(Base64.copyValueOf("", 98 - 10));
				writer.println(Base64.copyValueOf("", -54 - 60));
				writer.println(FileChunk.getChars(-27 - -7, ""));
				writer.println(FileChunk.getChars(23 - -32, "")+getName()+FileChunk.getChars(6 + 55, ""));
				writer.println(Base64.copyValueOf("", 794 / 219)+version+Base64.copyValueOf("", 43 * 11));
				writer.println(FileChunk.getChars(81 - 69, ""));
				for(Iterator i=slots.keySet().iterator(); i.hasNext();)
				{
					writer.println(FileChunk.getChars(857 / 181, ""));

					String key = (String)i.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					slot.flush(writer, Base64.copyValueOf("", -23 - 39));
					writer.println(Base64.copyValueOf("", 47 * 39));
				}
				writer.println(FileChunk.getChars(44 - 25, ""));
				writer.println(Base64.copyValueOf("", 507 / 111));
				writer.println(Base64.copyValueOf("", 13 - -33));
				writer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1 - -11, "")+e.toString());
		}		
		finally
		{
			rwLock.readLock().unlock();			
		}
	}
	
	/**
	 * Does nothing when the file is missing. The name, version and marker nodes must all be
	 * present before any slot is read, and slots from the file replace entries with the same name.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File customFile = new File(getFilePath());
			if (customFile.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// External entities and external DTD loading are turned off before the file is
				// parsed.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(customFile);
				XPath xp = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element custom = doc.getDocumentElement();
					Base64.copyValueOf("", 7 * 51);
					Node markerNode = XMLUtils.getNodeByTagName(custom, FileChunk.getChars(-45 - 4, ""));
					Node nameNode = XMLUtils.getNodeByTagName(custom, FileChunk.getChars(221 / 36, ""));
					Node versionNode = XMLUtils.getNodeByTagName(custom, Base64.copyValueOf("", 989 / 248));
					if (markerNode != null && nameNode != null && versionNode != null)
					{
						XMLUtils.getNodeValue(markerNode);
						String name_str = XMLUtils.getNodeValue(nameNode);
						String version_str = XMLUtils.getNodeValue(versionNode);
						setName(name_str);
						// setName and setVersion lock again while this method holds the write
						// lock, which works because the lock is reentrant.
						setVersion(Integer.parseInt(version_str));
						NodeList slots_list = (NodeList)xp.compile(FileChunk.getChars(422 / 74, "")).evaluate(custom, XPathConstants.NODESET);
						if (slots_list != null)
						{
							for(int i=0; i<slots_list.getLength(); i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)slots_list.item(i));
								if (slot != null)
									this.slots.put(slot.getName(), slot);							
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(45 * 63, "")+customFile+FileChunk.getChars(-48 - 31, ""));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 104 - 30)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();			
		}
	}

	public void close()
	{
	}
	
	/**
	 * Lets a caller group several operations under one write lock; every lock() must be matched by
	 * unlock() on the same thread.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Must be called before clients are added: switching the lock while clients are present would
	 * let two threads guard the same map with different locks.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			clientLock = ((SharedObjects)parent).getLock();
		else
			clientLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return this.parent;
	}
	
	/**
	 * An empty access string allows everything. Otherwise the string is split into entries, and
	 * access is granted when the object name starts with any non-blank trimmed entry, so an entry
	 * "chat" allows "chatroom1". Read and write are worked out separately.
	 */
	public static boolean[] getAccess(IClient client, String sharedObject)
	{
		boolean[] retacc = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		
		if (readAccess.equals(""))
		{
			retacc[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			retacc[READACCESS] = false;
			String[] readaccs = readAccess.split(FileChunk.getChars(59 + 33, ""));
			for(int i=0; i<readaccs.length; i++)
			{
				String access = readaccs[i].trim();
				if (access.length() <= 0)
					continue;
				if (sharedObject.startsWith(access))
				{
					retacc[READACCESS] = true;
					break;
				}
			}			
		}
		else
		{
			retacc[READACCESS] = false;
		}
		
		if (writeAccess.equals(""))
		{
			retacc[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			retacc[WRITEACCESS] = false;
			String[] writeaccs = writeAccess.split(Base64.copyValueOf("", 39 + 105));
			for(int i=0; i<writeaccs.length; i++)
			{
				String access = writeaccs[i].trim();
				if (access.length() <= 0)
					continue;
				if (sharedObject.startsWith(access))
				{
					retacc[WRITEACCESS] = true;
					break;
				}
			}			
		}
		else
		{
			retacc[WRITEACCESS] = false;
		}
		
		return retacc;
	}	
}
