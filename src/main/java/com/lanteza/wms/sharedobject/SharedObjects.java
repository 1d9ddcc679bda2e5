/*
 * Keeps the registry of shared objects for one persistence mode, mapping names to ISharedObject
 * under a reentrant read/write lock and keeping listeners in a separately synchronized list.
 * Lookups take the read lock and changes take the write lock; exceptions inside are logged and the
 * method returns its default value. Create and destroy notifications and the per-object broadcasts
 * run after the lock is released, on snapshot copies of the map values or the listener list. For a
 * persistent registry, load walks storageDir and registers an object for each matching file not
 * already present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject; every access to it in this class goes through lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
    /**
     * Must be set before load, since load and FileProcessor both build File objects from it.
     */
    private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
		super();
	}

	public SharedObjects(boolean persistent)
	{
		super();
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("", 28 - 21) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return size;
	}

	public ISharedObject get(String name)
	{
		ISharedObject so = null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(15 - -60, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return so;
	}

	/**
	 * The lookup and insert share one write-lock section, so concurrent callers for the same name
	 * get the same instance. The create notification fires only for the caller that made the
	 * object, after unlock, so listeners run with no registry lock held.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so = null;
		boolean created = false;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			if (so == null)
			{

				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject)so).setParent(this);
				created = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(626 / 180, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (created)
			notifySharedObjectCreate(so);
		return so;
	}

	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			names.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(1224 / 193, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}

	/**
	 * Replaces any object already under the name without a destroy notification, and fires a
	 * create notification every time, even for a replacement; setParent runs outside the lock.
	 */
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("", 24 - 53) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}

	/**
	 * Returns the removed object, or null if the name was absent, without notifying anyone; remove
	 * adds the destroy notification.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(804 / 200, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}

	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);

		if (so != null)
		{
			notifySharedObjectDestroy(so);
		}
	}

	public boolean exists(String name)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.copyValueOf("", 17 * 53) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return exists;
	}

	/**
	 * containsValue scans every entry, so this check takes time linear in the registry size.
	 */
	public boolean exists(ISharedObject so)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(57 * 55, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return exists;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Copies the values under the read lock so the loops below call into each object with no
	 * registry lock held; objects added or removed during a loop are not visited.
	 */
	private final List<ISharedObject> getObjectList()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(100 + 109, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	public void removeClient(IClient client)
	{
		for (ISharedObject so : getObjectList())
		{
			so.removeClient(client);
		}
	}

	public void flush()
	{
		for (ISharedObject so : getObjectList())
		{
			so.flush();
		}
	}

	public void getClientUpdates(IClient client)
	{
		// The unchecked cast means every entry must be a SharedObject, or the loop throws
		// ClassCastException.
		for (SharedObject so : (List<SharedObject>)(List)getObjectList())
		{
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject sharedObject : getObjectList())
		{
			sharedObject.disconnect(client);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
	{
		synchronized (listeners)
		{
			listeners.add(sharedObjectNotify);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
	{
		synchronized (listeners)
		{
			listeners.remove(sharedObjectNotify);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> notifyListeners = null;
		// The list is copied under its monitor and listeners are called outside it. A listener may
		// therefore add or remove listeners without a ConcurrentModificationException, and such
		// changes apply from the next notification.
		synchronized (listeners)
		{
			notifyListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}

		for (ISharedObjectNotify listener : notifyListeners)
		{
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> notifyListeners = null;
		synchronized (listeners)
		{
			notifyListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}

		for (ISharedObjectNotify listener : notifyListeners)
		{
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> notifyListeners = null;
		synchronized (listeners)
		{
			notifyListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}

		for (ISharedObjectNotify listener : notifyListeners)
		{
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> notifyListeners = null;
		synchronized (listeners)
		{
			notifyListeners = new ArrayList<ISharedObjectNotify>(listeners);
		}

		for (ISharedObjectNotify listener : notifyListeners)
		{
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void load()
	{
		// Non-persistent registries have nothing on disk, so load returns at once.
		if (!persistent)
			return;

		FileProcessor fileProcess = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProcess);
	}

	/**
	 * Receives each entry found by FileUtils.traverseDirectory and turns matching files into
	 * registry objects. basePath comes from File.getPath, so its length lines up with the paths of
	 * the files beneath it.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects sharedObjects = null;
		String basePath = "";
		int basePathLength = 0;

		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;
			this.basePath = new File(this.sharedObjects.getStorageDir()).getPath();
			this.basePathLength = basePath.length();
		}

		public void onFile(File f)
		{
			if (f.isFile())
			{
				String filePath = f.getPath();
				if (filePath.endsWith(FileChunk.getChars(61 + 18, "")))
				{
					try
					{
						// Skipping basePathLength + 1 characters removes the directory and its
						// separator; for basePath /data/so (length 8), substring(9) starts just
						// after that slash. Files in subdirectories keep their relative path, and
						// the next line drops the last four characters to form the object name.
						String fileName = filePath.substring(basePathLength + 1).replace("", "");
						String objName = fileName.substring(0, fileName.length() - 4);
						// Names already registered are skipped, so running load again does not
						// replace live objects.
						if (!sharedObjects.exists(objName))
						{
							try
							{
								// put fires the create notification. Any failure here or in the
								// name handling is logged, so onFile does not throw for one bad
								// file.
								ISharedObject so = new SharedObject(objName, sharedObjects.persistent, sharedObjects.getStorageDir());
								sharedObjects.put(objName, so);
								((SharedObject)so).setParent(sharedObjects);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.copyValueOf("", 491 / 116) + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(11 + 28, "") + e.toString());
					}
				}
			}
		}
	}
}
