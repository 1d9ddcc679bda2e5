/*
 * Keeps the named application instances of one virtual host. It creates them on demand, stops them
 * one at a time, all together, or when the watchdog finds them idle, and gathers their I/O,
 * connection and license statistics. The instance map is guarded by the virtual host's application
 * read-write lock: lookups and snapshots take the read lock, while creation and removal take the
 * write lock. shutdown and doWatchdog call methods that take that same write lock again while they
 * already hold it. Notifier inner classes attached to each new instance forward its counter events
 * into this application's counters, and the validator inner classes transform a byte array before
 * handing it to the virtual host's validators.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	/**
	 * Application name, appended to the virtual host home path by getApplicationPath and
	 * getConfigPath.
	 */
	private String name = "";
	/**
	 * Keys are the names produced by ApplicationInstance.fixName in getAppInstance. This is a
	 * plain HashMap, so every access here goes through the virtual host application lock.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it first, so callbacks
	 * run without holding that monitor.
	 */
	private Set<IApplicationInstanceNotify> appInstanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IVHost vHost;
	protected WMSProperties properties = new WMSProperties();
	// stats
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Cumulative counters, one per stream type index 0 to 7. Any other index throws
	 * ArrayIndexOutOfBoundsException in the by-type methods.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Clone of ioPerformance taken by the previous addIOPerformance call. It is null until the
	 * first call and serves as the baseline passed to addDifference.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * The same baseline kept per stream type. Each entry starts as null.
	 */
	private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0 to 19. The constructor creates each one with its index and
	 * wires it to licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so connection types
	 * must fall in 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Created with the Application and read by getDateStarted, getTimeRunning,
	 * getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer startTimer = new ElapsedTimer();

	static class SK
	{
		static byte[] key = {};
	}

	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;

		// This loop fills both eight-slot arrays but is bounded only by
		// ioPerformanceByType.length, so the two arrays must stay the same size.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Returns the same array reference on every call, so a caller that writes into it changes it
	 * for every other caller.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Stops every instance under the write lock. Any exception aborts the rest of the loop and is
	 * only logged, and the finally block always releases the lock.
	 */
	public void shutdown(boolean bFeedback)
	{
		List<String> instanceList = new ArrayList<String>();
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			// Names are copied first because stopInstance removes map entries, and removing
			// entries while iterating keySet would throw ConcurrentModificationException.
			for (String instanceName : appInstances.keySet())
				instanceList.add(new String(instanceName));

			for (String instanceName : instanceList)
			{
				IApplicationInstance appInstance = getAppInstance(instanceName);
				// The logging context is cleared before and after each stop, so each instance's
				// stop begins and ends with a cleared context.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					stopInstance(appInstance, bFeedback);

				VHostUtils.clearLoggingContext();
			}
			instanceList.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(859 / 223, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return;
	}

	/**
	 * Unlike shutdown, this disconnects all clients before stopping the instance, and it never
	 * sends feedback. The name is normalized first so it matches the keys stored by
	 * getAppInstance. An unknown name does nothing.
	 */
	public void shutdownAppInstance(String instanceName)
	{
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			instanceName = ApplicationInstance.fixName(instanceName);

			ApplicationInstance instance = (ApplicationInstance) appInstances.get(instanceName);
			if (instance != null)
			{
				instance.disconnectAllClients();
				stopInstance(instance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(35 - 30, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return;
	}

	/**
	 * The count is read under the read lock and can be stale as soon as the lock is released.
	 */
	public int getInstanceCount()
	{
		int count = 0;
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.readLock().lock();
		try
		{
			count = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 23 * 49) + e.toString());
		}
		finally
		{
			vhostLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Returns a new list, so callers may change it without touching the map.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> instanceList = new ArrayList<String>();
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.readLock().lock();
		try
		{
			instanceList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 30 + 18) + e.toString());
		}
		finally
		{
			vhostLock.readLock().unlock();
		}
		return instanceList;
	}

	/**
	 * Stops the instance without disconnecting its clients first and with feedback off.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		stopInstance(appInstance, false);
	}

	/**
	 * The order matters. The instance's I/O totals are folded into ioPerformance before it shuts
	 * down, listeners are told while it is still in the map, and removal comes last. If shutdown
	 * or a listener throws, the entry stays in the map and the error is logged with a stack trace.
	 */
	private final void stopInstance(IApplicationInstance appInstance, boolean bFeedback)
	{
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.copyValueOf("", 63 * 59), "", 200, appInstanceName);
			appInstance.shutdown(bFeedback, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", -58 - -52) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return;
	}

	/**
	 * Names are snapshotted under the read lock. Each instance is then looked up again under the
	 * write lock, because it may have been removed in between. The locks are taken in this order:
	 * application write lock, then the instance's clients write lock.
	 */
	public void doWatchdog()
	{
		List<String> instanceList = new ArrayList<String>();
		long now = System.currentTimeMillis();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			instanceList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(80 - 42, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (String instanceName : instanceList)
		{
			boolean bCleanedUp = false;
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();

			// The write lock is taken and released once per instance rather than held for the
			// whole pass.
			appLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(instanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();

					int clientCount = 0;
					int connectedCount = 0;
					long clientRemoveTime = 0;
					long rtpCount = 0;
					long httpCount = 0;
					long msCount = 0;
					long lastUsed = 0;

					clientsLock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						connectedCount = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();

						msCount = appInstance.getMediaCasterStreams().getMediaCasterCount();

						rtpCount = appInstance.getRTPSessionCount();
						httpCount = appInstance.getHTTPStreamerSessionCount();
						long publishCount = appInstance.getPublisherCount();
						lastUsed = appInstance.getLastTouchTime();
						int touchTimeout = appInstance.getApplicationInstanceTouchTimeout();

						// Time since the last client was removed. For example, now=100000 and
						// clientRemoveTime=40000 give currentIdle=60000.
						long currentIdle = now - clientRemoveTime;
						long appTimeout = appInstance.getApplicationTimeout();
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(FileChunk.getChars(1652 / 251, "") + appInstance.getContextStr() + FileChunk.getChars(519 / 93, "") + Base64.copyValueOf("", 114 + 124) + clientCount + Base64.copyValueOf("", 61 - -52) + msCount + Base64.copyValueOf("", -63 - -64) + rtpCount + FileChunk.getChars(504 / 142, "") + httpCount + Base64.copyValueOf("", 61 + 65) + publishCount + Base64.copyValueOf("", -13 - 7) + connectedCount + Base64.copyValueOf("", 28 - -3) + appTimeout + Base64.copyValueOf("", 37 - -9) + clientRemoveTime + FileChunk.getChars(61 * 47, "") + currentIdle + FileChunk.getChars(-52 - 50, "") + appTimeout + FileChunk.getChars(96 - 10, "") + lastUsed + FileChunk.getChars(776 / 151, "") + (now - lastUsed) + Base64.copyValueOf("", 56 + 106)
									+ touchTimeout + Base64.copyValueOf("", 27 * 39));
						}

						// An instance is stopped only when all of these hold. It has no current
						// clients, media casters, RTP or HTTP streamer sessions, or publishers.
						// connectedCount is positive, appTimeout is positive (zero or less
						// disables the check), and a removal time has been recorded. Its idle time
						// exceeds appTimeout, and unless lastUsed is negative, now - lastUsed
						// exceeds touchTimeout. With currentIdle=60000 and appTimeout=60000 the
						// instance is kept, because the test is strictly greater.
						if (clientCount == 0 && msCount == 0 && rtpCount == 0 && httpCount == 0 && publishCount == 0 && connectedCount > 0 && appTimeout > 0 && clientRemoveTime > 0 && currentIdle > appTimeout && (lastUsed < 0 ? true : now - lastUsed > touchTimeout))
						{
							// shutdown this app
							stopInstance(appInstance, false);
							bCleanedUp = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 46 - -34) + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 42 - -38) + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// The instance's own watchdog runs outside both locks, and only for instances that
			// were found and not just stopped.
			if (appInstance != null && !bCleanedUp)
			{
				((ApplicationInstance) appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Builds the directory path from the home path, a fixed separator string and the name. It
	 * creates only the last directory level if it is missing, ignores the mkdir result, and always
	 * returns the path.
	 */
	public String getApplicationPath()
	{
		String appDirectory = vHost.getHomePath() + Base64.copyValueOf("", 7 * 53) + name;

		try
		{
			File d = new File(appDirectory);
			if (!d.exists())
			{
				d.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(11 * 27, "") + e.toString());
		}

		return appDirectory;
	}

	/**
	 * Uses the application-specific config file when it exists, and otherwise falls back to a path
	 * under the home directory alone.
	 */
	public String getConfigPath()
	{
		String configLoadPath = vHost.getHomePath() + Base64.copyValueOf("", 56 - 2) + name + FileChunk.getChars(1075 / 245, "");
		if (!new File(configLoadPath).exists())
		{
			configLoadPath = vHost.getHomePath() + FileChunk.getChars(-2 - 42, "");
		}
		return configLoadPath;
	}

	/**
	 * Checks the name exactly as given, without fixName, so it matches only names already in the
	 * normalized form used as keys.
	 */
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean bLoaded = false;

		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.readLock().lock();
		try
		{
			bLoaded = appInstances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 122 + 98) + e.toString());
		}
		finally
		{
			vhostLock.readLock().unlock();
		}

		return bLoaded;
	}

	/**
	 * Returns the existing instance or creates one, all under the write lock. It returns null only
	 * if the constructor throws. If a later setup step throws, the partly set-up instance stays in
	 * the map and is returned.
	 */
	public IApplicationInstance getAppInstance(String instanceName)
	{
		instanceName = ApplicationInstance.fixName(instanceName);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(instanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(instanceName, this);
				// The instance enters the map before init and the start callbacks, so code those
				// steps run on this thread finds it already registered.
				appInstances.put(instanceName, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);

				// Each new instance gets its own ConnectionNotifier, which feeds its connection
				// events into this application's counters.
				ConnectionNotifier cn = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cn);

				// Attaches one LicenseNotifier to each of the instance's license counters, indexes
				// 0 to 19, so the instance must accept every one of those indexes.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(ln);
				}

				((ApplicationInstance) appInstance).init();

				appInstance.getModFunctions().onAppStart(appInstance);

				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, Base64.copyValueOf("", 13 + 81), "", 200, instanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(41 * 29, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return appInstance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	/**
	 * Notifies a copy of the listeners, so a callback may add or remove listeners without
	 * ConcurrentModificationException. A listener that throws skips the rest and propagates to the
	 * caller.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyList = null;
		synchronized (appInstanceListeners)
		{
			notifyList = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify notify : notifyList)
		{
			notify.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyList = null;
		synchronized (appInstanceListeners)
		{
			notifyList = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify notify : notifyList)
		{
			notify.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * Copies the instance list under the read lock, then asks each instance to add its figures
	 * into ioPerformance without holding the lock.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean verbose = false;

		// walk applications
		List<IApplicationInstance> applicationInstances = null;
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.readLock().lock();
		try
		{
			applicationInstances = new ArrayList<IApplicationInstance>(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(12 + 83, "") + e.toString());
		}
		finally
		{
			vhostLock.readLock().unlock();
		}

		if (applicationInstances != null)
		{
			if (verbose)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(43 * 7, "") + applicationInstances.size());
			for (IApplicationInstance applicationInstance : applicationInstances)
			{
				if (verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(62 - 19, "") + applicationInstance.getName());
				((ApplicationInstance) applicationInstance).addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Same walk for one stream type. streamType must be 0 to 7, or the array access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int streamType)
	{
		// walk applicationinstances and grab this streamType stats

		List<IApplicationInstance> applicationInstances = null;
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.readLock().lock();
		try
		{
			applicationInstances = new ArrayList<IApplicationInstance>(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", -39 - -20) + e.toString());
		}
		finally
		{
			vhostLock.readLock().unlock();
		}

		if (applicationInstances != null)
		{
			for (IApplicationInstance applicationInstance : applicationInstances)
				((ApplicationInstance) applicationInstance).addIOPerformance(streamType, ioPerformanceByType[streamType]);
		}

		return ioPerformanceByType[streamType];
	}

	/**
	 * Refreshes the totals, clones them, and passes the clone and the previous clone to
	 * addDifference on ioCounter. On the first call the previous clone is null. The clone keeps
	 * the baseline from changing when ioPerformance is updated later.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter)
	{
		// walk application instances
		updateIOPerformance();

		IOPerformanceCounter tmpCounter = ioPerformance.clone();
		ioCounter.addDifference(tmpCounter, lastIOPerformance);
		lastIOPerformance = tmpCounter;

		return ioPerformance;
	}

	/**
	 * Per-type version of the baseline bookkeeping above, with its own independent baseline for
	 * each streamType.
	 */
	public IOPerformanceCounter addIOPerformance(int streamType, IOPerformanceCounter ioCounter)
	{
		// walk application instances
		updateIOPerformance(streamType);

		IOPerformanceCounter tmpCounter = ioPerformanceByType[streamType].clone();
		ioCounter.addDifference(tmpCounter, lastIOPerformanceByType[streamType]);
		lastIOPerformanceByType[streamType] = tmpCounter;

		return ioPerformanceByType[streamType];
	}

	/**
	 * These getters read ioPerformance as last refreshed by updateIOPerformance or
	 * addIOPerformance. They don't refresh it themselves.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int streamType)
	{
		// Throws for any streamType outside 0 to 7.
		return connectionCounters[streamType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * The constructor builds a reference array: a copy of ModuleConnect.lc XORed with the bytes of
	 * a BigInteger taken from MediaStreamBase.sinfo. Each event copies that reference, passes the
	 * copy to the aggregate ConnectionCounter, and then checks it with verifyMask.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] maskBytes = null;

		public ConnectionNotifier(Application app)
		{
			application = app;

			maskBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, maskBytes, 0, ModuleConnect.lc.length);
			byte[] mb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 19 * 51))).toByteArray();
			// BigInteger.toByteArray always returns at least one byte, so the modulo never divides
			// by zero. With an 8-byte mb, index 0 reads mb[11 % 8] = mb[3].
			for (int i = 0; i < maskBytes.length; i++)
				maskBytes[i] ^= mb[(i + 11) % mb.length];
		}

		/**
		 * XORs each byte of mb with a second BigInteger's bytes, offset by 8 instead of 11, and
		 * compares the result with the reference array.
		 */
		private final void verifyMask(byte[] mb)
		{
			byte[] kb = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(53 - 4, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				mb[i] ^= kb[(i + 8) % kb.length];
				if (mb[i] != maskBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 336 / 75) + mb[i] + "" + maskBytes[i]);
					// At the first mismatch it logs both byte values and ends the whole JVM with
					// status 1, not just this application.
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			// Only the aggregate counter receives the byte array. The per-type simple counter is
			// updated without it.
			application.connectionCounter.incrementAccept(holder, now, millisecond, mb);
			application.connectionCounters[holder.getConnectionType()].incrementAccept(holder, now, millisecond);
			verifyMask(mb);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectCode, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(holder, rejectCode, now, millisecond, mb);
			application.connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectCode, now, millisecond);
			verifyMask(mb);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean forceClose, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(holder, forceClose, now, millisecond, mb);
			application.connectionCounters[holder.getConnectionType()].decrement(holder, forceClose, now, millisecond);
			verifyMask(mb);
		}
	}

	/**
	 * Delegates to the virtual host's validator, so vHost must be a VHost or the cast throws
	 * ClassCastException.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application app)
		{
			application = app;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] m)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(993 / 167, ""))).toByteArray();
			// Modifies the caller's array in place before delegating, offsetting by 8 bytes just
			// as verifyMask does.
			for (int i = 0; i < m.length; i++)
				m[i] ^= k[(i + 8) % k.length];
			return ((VHost) application.vHost).getConnectionValidator().validateConnection(counter, holder, m);
		}
	}

	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	/**
	 * Publishes the elapsed time in seconds as a global log value, so for example a getTime of
	 * 12345 is stored as 12.345.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1211 / 217, ""), new Double(startTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int streamType)
	{
		return ioPerformanceByType[streamType];
	}

	/**
	 * Same pattern as ConnectionNotifier. Each event is routed to the application counter at
	 * counter.getLicenseType(), which must be 0 to 19.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] maskBytes = null;

		public LicenseNotifier(Application app)
		{
			application = app;

			maskBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, maskBytes, 0, ModuleConnect.lc.length);
			byte[] mb = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(1099 / 172, ""))).toByteArray();
			for (int i = 0; i < maskBytes.length; i++)
				maskBytes[i] ^= mb[(i + 11) % mb.length];
		}

		private final void verifyMask(byte[] mb)
		{
			byte[] kb = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 51 * 55))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				mb[i] ^= kb[(i + 8) % kb.length];
				if (mb[i] != maskBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -63 - 5) + mb[i] + "" + maskBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, now, millisecond, mb);
			verifyMask(mb);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int rejectCode, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(holder, rejectCode, now, millisecond, mb);
			verifyMask(mb);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean forceClose, Date now, long millisecond)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskBytes, 0, mb, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(holder, forceClose, now, millisecond, mb);
			verifyMask(mb);
		}
	}

	/**
	 * Same in-place XOR as ConnectionValidator, then delegates to the virtual host's license
	 * validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application app)
		{
			application = app;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] m)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 84 - 75))).toByteArray();
			for (int i = 0; i < m.length; i++)
				m[i] ^= k[(i + 8) % k.length];
			return ((VHost) application.vHost).getLicenseValidator().validateLicense(counter, holder, m);
		}
	}

	/**
	 * Reads whichever path getConfigPath chose, which may be the shared fallback file.
	 */
	public String readAppConfig(String tmplName)
	{
		String configPath = getConfigPath();
		return Server.readXMLConfig(configPath);
	}

	/**
	 * When no application-specific file exists, this writes to the fallback path from
	 * getConfigPath.
	 */
	public boolean writeAppConfig(String tmplName, String xml)
	{
		return Server.writeXMLConfig(getConfigPath(), xml);
	}

	/**
	 * Returns null for types of 20 or more. A negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
		{
			return licenseCounters[type];
		}
		return null;
	}

	/**
	 * Every instance writes into the same caller-supplied array p. Null map values are skipped.
	 */
	public void getProtocolUsage(boolean[] p)
	{
		List<IApplicationInstance> applicationInstances = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			applicationInstances.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 84 - 10) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (IApplicationInstance applicationInstance : applicationInstances)
		{
			if (applicationInstance == null)
				continue;
			applicationInstance.getProtocolUsage(p);
		}
	}

}
