/*
 * Runs one virtual host of the media server. It loads the host's XML configuration, starts the
 * host's worker threads and pools, and owns the maps of connected clients and loaded applications.
 * Both maps are guarded by one reentrant read/write lock. Applications are created lazily by
 * getApplication when their folder or remote entry exists, and are unloaded by the periodic
 * doWatchdog once they have no instances. The expected call order is constructor, setServer, init,
 * then shutdown, which kills clients and unloads applications before it stops threads. Inner
 * classes feed the connection and license counters and check new connections and licenses against
 * host and server limits.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Within this class, clients and applications are read and written only while applicationLock is
 * held. The listener sets, the acceptor map and the adapter map use their own synchronized blocks
 * instead.
 */
public class VHost
	implements IVHost
{
	private String name;
	private IServer server;
	private HostPortList hostPorts;
	private HostPort adminInterfaceHostPort;
	/**
	 * Keyed by HostPort. Each value is a two-entry map holding the IoAcceptor and its handler
	 * under keys from FileChunk.getChars and Base64.copyValueOf. Only addAcceptor, removeAcceptor
	 * and getAcceptors synchronize on it.
	 */
	private Map acceptors;
	private Set<IApplicationNotify> applicationListeners;
	private Set<IAcceptorNotify> acceptorListeners;
	/**
	 * Client id to client. Entries are added by getClient(-1, true) and reparentClient and removed
	 * by removeClient, always under applicationLock here.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	private ClientID clientIds = new ClientID(100);
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private StreamList streamTypes;
	private MediaReaderList mediaReaders;
	private MediaWriterList mediaWriters;
	/**
	 * Application name to Application. It is filled only by getApplication and emptied only by
	 * unloadApplication, both under the write lock.
	 */
	private Map applications = new HashMap();

	/**
	 * Compared in checkClientTimeout against a difference of System.currentTimeMillis values, so
	 * it counts milliseconds: 90000 is ninety seconds without a touch.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 0x80000 is 524288.
	 */
	private int maximumPendingReadBytes = 0x80000;
	private int maximumSetBufferTime = 0;
	/**
	 * These three values are copied into idleWorkers once in init. Setter calls made after init do
	 * not reach the running workers through this class.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * Read by init. A size of zero or less means the host creates no pool of its own, and the pool
	 * getters fall back to the server's pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchDogThread = null;

	/**
	 * Filled by VHostUtils.loadMP3TagMap during config loading. The field is public, and
	 * getMp3TagMap returns this same map.
	 */
	public Map mp3TagMap;
	private String homePath;
	/**
	 * Besides what callers put in it, this also holds the module instance and class stored by
	 * loadWinMediaModule.
	 */
	protected WMSProperties properties;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);
	private ConnectionCounter connectionCounter;
	private ConnectionCounterSimple[] connectionCounters;
	private ConnectionValidator connectionValidator;
	private AuthenticationList authenticationList = new AuthenticationList();
	private ElapsedTimer runningTimer = new ElapsedTimer();
	private int connectionLimit = 0;

	/**
	 * Reentrant, so a thread holding the write lock can take the read lock or the write lock
	 * again. shutdown, unloadIdleApplications and startStartupStreams rely on this when they call
	 * getApplication or unloadApplication while already holding the write lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private IOScheduler ioScheduler;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-index counters. updateIOPerformance(int) and getIoPerformanceCounter(int) index
	 * the array directly, so valid indexes run from 0 to 7.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Tracks transport sessions for this host. killClient and killRTSPSession scan its list to
	 * find the sessions to close.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);

	//inbound 
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	//outbound
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	/**
	 * Guarded by synchronized only in addStartupStream. startStartupStreams and stopStartupStreams
	 * iterate it without locking.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Builds every collection and counter first and calls loadWinMediaModule last, because that
	 * call hands this out and writes into properties. licenseValidator is created before the loop,
	 * so each of the twenty license counters gets its own index as license type plus the shared
	 * validator. The client id generator comes from the Server singleton, so a server must already
	 * exist when a host is built.
	 */
	public VHost(String name)
	{
		mp3TagMap = new HashMap();
		applicationListeners = new HashSet();
		acceptors = new HashMap();
		acceptorListeners = new HashSet();
		ioScheduler = new IOScheduler();
		connectionCounter = new ConnectionCounter();
		connectionCounters = new ConnectionCounterSimple[8];
		licenseCounters = new LicenseCounter[20];
		licenseValidator = new com.lanteza.wms.vhost.VHost.LicenseValidator(this);
		connectionValidator = new com.lanteza.wms.vhost.VHost.ConnectionValidator(this);
		homePath = null;
		properties = new WMSProperties();
		this.name = name;
		hostPorts = new HostPortList();
		streamTypes = new StreamList();
		mediaReaders = new MediaReaderList();
		mediaWriters = new MediaWriterList();
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// Resolves the output stream class at once. If the class cannot be loaded, getOutputStream
		// returns null until a later setter call succeeds.
		setByteArrayOutputStreamBaseClassPath(FileChunk.getChars(745 / 156, ""));
		for (int ii = 0; ii < ioPerformanceCounters.length; ii++)
			ioPerformanceCounters[ii] = new IOPerformanceCounter();

		for (int ii = 0; ii < connectionCounters.length; ii++)
			connectionCounters[ii] = new ConnectionCounterSimple();

		for (int ii = 0; ii < licenseCounters.length; ii++)
		{
			licenseCounters[ii] = new LicenseCounter(ii);
			licenseCounters[ii].setLicenseValidator(licenseValidator);
		}

		loadWinMediaModule();
	}

	
	/**
	 * Loads an optional class by name through reflection and creates an instance with its
	 * no-argument constructor. It then calls the instance's one-argument method with this host and
	 * stores both the instance and the class in properties for invokeWinMediaMethod. Every
	 * failure, including a missing class, is swallowed, so the host runs without the module and
	 * the later init, start and stop calls do nothing.
	 */
	private final void loadWinMediaModule()
	{
		try
		{
			Class winMediaClass = Class.forName(FileChunk.getChars(30 - -36, ""));
			if (winMediaClass != null)
			{
				Object winMediaObject = winMediaClass.newInstance();
				if (winMediaObject != null)
				{
					Method method = winMediaClass.getMethod(Base64.copyValueOf("", 619 / 115), new Class[]
					{ IVHost.class });
					if (method != null)
					{
						method.invoke(winMediaObject, new Object[]
						{ this });
						properties.put(Base64.copyValueOf("", 43 * 53), winMediaObject);
						properties.put(FileChunk.getChars(63 * 23, ""), winMediaClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads back the class and instance stored by loadWinMediaModule and calls the named
	 * no-argument method on the instance. A missing entry, a missing method or an exception from
	 * the call leaves the method doing nothing.
	 */
	private final void invokeWinMediaMethod(String name)
	{
		try
		{
			Class winMediaClass = (Class) properties.get(FileChunk.getChars(34 + 23, ""));
			if (winMediaClass != null)
			{
				Object winMediaObject = properties.get(FileChunk.getChars(-66 - -40, ""));
				if (winMediaObject != null)
				{
					Method method = winMediaClass.getMethod(name);
					if (method != null)
						method.invoke(winMediaObject);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Runs as the last step of init, after the pools, idle workers and contexts exist.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.getChars(33 * 45, ""));
	}

	public void startWinMedia()
	{
		invokeWinMediaMethod(FileChunk.getChars(37 + 24, ""));
	}

	public void stopWinMedia()
	{
		invokeWinMediaMethod(Base64.copyValueOf("", 19 - 39));
	}

	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Config files are loaded first because they can set pool sizes, idle worker settings and
	 * other fields read further down. Logging is set up next, so the later steps log under the
	 * host's own configuration. The watchdog is marked as a daemon before it starts, so that
	 * thread alone cannot keep the JVM running.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizeHomePath(homePath);
		loadConfigFiles();
		initLogging();
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(FileChunk.getChars(53 * 15, ""));
		watchDogThread.setDaemon(true);
		watchDogThread.start();
		ioScheduler.init(fileIOPoolSize);
		// A size of zero or less skips the host pool. getTransportThreadPool and
		// getHandlerThreadPool then hand out the server's pools instead.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.copyValueOf("", 29 - 31) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.copyValueOf("", 9 * 15) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		// Count, poll frequency and minimum wait must be set before start. They are taken from the
		// fields as they stand after config loading.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();
		initWinMedia();
	}

	/**
	 * Returns false whenever the server reads its configuration from a URL. Otherwise it compares
	 * the home path with the server home through File.equals, which compares abstract pathnames
	 * rather than canonical paths.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String appPath = Bootstrap.getServerHome(1);
		return (new File(homePath)).equals(new File(appPath));
	}

	/**
	 * Host-specific logging is set up only when the host has a home of its own. A local config
	 * directory wins. Failing that, a config URL is extended with the encoded host name and a
	 * second encoded parameter. With neither, logging stays as it was.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String configDir = homePath + File.separatorChar + FileChunk.getChars(44 - -58, "") + File.separatorChar + FileChunk.getChars(-51 - 14, "");
			if ((new File(configDir)).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configDir), this);
			}
			else
			{
				if (Bootstrap.getConfigURL() != null)
				{
					String completeURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.getChars(41 * 39, "") + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", -31 - -40) + URLUtils.encodeValue(FileChunk.getChars(233 / 62, "")));
					WMSLoggerFactory.initializeLogging(completeURL, this);
				}
			}
		}
	}

	/**
	 * Stops the RTP and HTTP streamer contexts and the idle workers first. Then, under the write
	 * lock, it kills every client and unloads every application immediately. The watchdog, the
	 * pools and the I/O scheduler are stopped only after that, so those threads outlive the
	 * unloading work.
	 */
	public void shutdown()
	{
		List applicationNames = new ArrayList();
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		idleWorkers.halt();
		applicationLock.writeLock().lock();
		try
		{
			// The ids are copied first because killClient ends in removeClient, which removes
			// entries from clients and would break an iterator over the live key set.
			applicationNames.addAll(clients.keySet());
			for (Iterator it = applicationNames.iterator(); it.hasNext();)
			{
				Integer i = (Integer) it.next();
				killClient(i);
			}

			applicationNames.clear();
			// The names are copied for the same reason: unloadApplication removes each application
			// from the map during the loop.
			for (String name : (Set<String>) applications.keySet())
				applicationNames.add(new String(name));

			for (String name : (List<String>) applicationNames)
			{
				IApplication app = getApplication(name);
				VHostUtils.clearLoggingContext();
				if (app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}

			applicationNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 9 + 23) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		watchDogThread.halt();
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		if (ioScheduler != null)
			ioScheduler.terminate();
		// Set to null, so getIOScheduler returns null after shutdown.
		ioScheduler = null;
	}

	/**
	 * Shuts down each instance by name, then unloads the application with immediate false. An
	 * unknown name does nothing. Errors are logged, and the write lock is released in every case.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application) applications.get(applicationName);
			if (app != null)
			{
				List<String> appInstances = app.getAppInstanceNames();
				Iterator it = appInstances.iterator();

				while (it.hasNext()) 
				{
					String instName = (String)it.next();
					app.shutdownAppInstance(instName);
				}
				unloadApplication(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(110 - 39, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Null names are replaced with default strings from Base64.copyValueOf. getApplication may
	 * create and register the application while the write lock is held here. The result is true
	 * only when getAppInstance returns an instance.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstance)
	{
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.copyValueOf("", 30 + 53);

			if (applicationInstance == null)
				applicationInstance = Base64.copyValueOf("", -34 - 4);

			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance inst = app.getAppInstance(applicationInstance);
				if (inst != null)
					result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 80 + 47) + e.toString());

		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}

	/**
	 * Uses the same lookup as startApplicationInstance and then calls touch on the instance. It
	 * returns false when either lookup yields null or throws.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstance)
	{
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.copyValueOf("", 905 / 151);

			if (applicationInstance == null)
				applicationInstance = Base64.copyValueOf("", -32 - 56);

			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance inst = app.getAppInstance(applicationInstance);
				if (inst != null)
				{
					inst.touch();
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(209 / 68, "") + e.toString());

		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}

	/**
	 * Combines directory names under the local applications folder with names from the remote
	 * config URL when one is set. addAll does not remove duplicates, so a name found in both
	 * places appears twice. createApplication and removeApplication use this list to decide
	 * whether a name exists.
	 */
	public List getApplicationFolderNames()
	{
		List result = new ArrayList();
		String applicationsPath = getHomePath() + Base64.copyValueOf("", 24 - -11);
		File rootFolder = new File(applicationsPath);
		if (rootFolder.exists())
		{
			File folders[] = rootFolder.listFiles();
			for (int i = 0; i < folders.length; i++)
			{
				File tmpFolder = folders[i];
				if (!tmpFolder.getName().startsWith(""))
					if (tmpFolder.exists() && tmpFolder.isDirectory())
						result.add(tmpFolder.getName());
			}

		}
		String vHostURLStr = Bootstrap.getConfigURL();
		if (vHostURLStr != null)
		{
			vHostURLStr = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(11 * 35, "") + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 26 + 77) + URLUtils.encodeValue(FileChunk.getChars(380 / 94, "")));
			result.addAll(VHostUtils.getApplicationFolders(vHostURLStr));
		}
		return result;
	}

	/**
	 * Returns a snapshot of the loaded names, copied under the read lock, so callers can iterate
	 * it while applications load or unload.
	 */
	public List getApplicationNames()
	{
		List applicationNames = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			applicationNames.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(62 - -18, "") + e.toString());

		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return applicationNames;
	}

	/**
	 * Adds the application's I/O figures into the host total before shutdown, so they are kept
	 * after the application leaves the map. It then removes the entry under the write lock, which
	 * is reentrant for callers that already hold it. Listeners are told last, after this method's
	 * own unlock.
	 */
	private final void unloadApplication(IApplication app, boolean immediate)
	{
		((com.lanteza.wms.application.Application)app).addIOPerformance(ioPerformanceCounter);
		app.shutdown(immediate);
		applicationLock.writeLock().lock();
		try
		{
			String tmp = app.getName();
			applications.remove(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(126 - 61, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String path)
	{
		return path;
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Each block follows one rule. It uses the file under the home path if it exists. Otherwise it
	 * builds a URL from the config URL with the encoded host name and a per-file parameter. With
	 * no config URL it logs an error naming the local path it tried. Values loaded here set fields
	 * that init reads afterwards.
	 */
	private final void loadConfigFiles()
	{
		String appPath = null;
		String vHostURLStr = Bootstrap.getConfigURL();
		String vHostXmlPath = null;
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(1196 / 202, "") + File.separatorChar + FileChunk.getChars(127 - 66, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			StreamUtils.loadConfigFile(streamTypes, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 20 + 27) + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 43 * 51) + URLUtils.encodeValue(Base64.copyValueOf("", 799 / 160)));
				StreamUtils.loadConfigFile(streamTypes, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 7 - -13) + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", 106 + 51) + File.separatorChar + Base64.copyValueOf("", 14 - -56);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			MediaReaderUtils.loadConfigFile(mediaReaders, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 528 / 155) + URLUtils.encodeValue(getName()) + FileChunk.getChars(2 + 54, "") + URLUtils.encodeValue(Base64.copyValueOf("", 23 + 123)));
				MediaReaderUtils.loadConfigFile(mediaReaders, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(28 + 59, "") + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(5 - 11, "") + File.separatorChar + FileChunk.getChars(89 - 14, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			MediaWriterUtils.loadConfigFile(mediaWriters, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(-43 - 62, "") + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 42 - 35) + URLUtils.encodeValue(Base64.copyValueOf("", 1098 / 218)));
				MediaWriterUtils.loadConfigFile(mediaWriters, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(88 + 101, "") + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", -6 - -42) + File.separatorChar + Base64.copyValueOf("", 516 / 165);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			VHostUtils.loadMP3TagMap(mp3TagMap, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 23 * 33) + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 55 - -2) + URLUtils.encodeValue(Base64.copyValueOf("", 563 / 117)));
				VHostUtils.loadMP3TagMap(mp3TagMap, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 41 - 1) + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(14 - 57, "") + File.separatorChar + FileChunk.getChars(29 + 102, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			HTTPStreamerUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(434 / 69, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(78 + 19, "") + URLUtils.encodeValue(Base64.copyValueOf("", 249 / 42)));
				HTTPStreamerUtils.loadConfigFile(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(57 * 51, "") + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(96 + 66, "") + File.separatorChar + FileChunk.getChars(163 / 51, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			LiveStreamPacketizerUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(54 - -54, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(56 - 18, "") + URLUtils.encodeValue(FileChunk.getChars(7 * 37, "")));
				LiveStreamPacketizerUtils.loadConfigFile(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 21 * 37) + vHostXmlPath);
			}
		}
		// This block and the next have no error branch, so a missing file with no config URL is
		// silent.
		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", 462 / 78) + File.separatorChar + Base64.copyValueOf("", 42 - 61);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			LiveStreamTranscoderUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(370 / 60, "") + URLUtils.encodeValue(getName()) + FileChunk.getChars(5 * 23, "") + URLUtils.encodeValue(FileChunk.getChars(61 - 1, "")));
				LiveStreamTranscoderUtils.loadConfigFile(this, appPath);
			}
		}
		
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(61 - 60, "") + File.separatorChar + Base64.copyValueOf("", 730 / 174);
		
		if ((new File(vHostXmlPath)).exists()) 
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			DvrUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 85 + 124) + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 61 * 43) + URLUtils.encodeValue(FileChunk.getChars(52 + 93, "")));
				DvrUtils.loadConfigFile(this, appPath);
			}
		}
		
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(43 * 43, "") + File.separatorChar + FileChunk.getChars(60 - 17, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			VHostUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 1068 / 225) + URLUtils.encodeValue(getName()) + FileChunk.getChars(47 - -25, "") + URLUtils.encodeValue(Base64.copyValueOf("", 703 / 194)));
				VHostUtils.loadConfigFile(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 46 + 37) + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + FileChunk.getChars(124 + 6, "") + File.separatorChar + Base64.copyValueOf("", 602 / 112);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			MediaCasterUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 126 - 119) + URLUtils.encodeValue(getName()) + FileChunk.getChars(423 / 89, "") + URLUtils.encodeValue(Base64.copyValueOf("", 7 * 15)));
				MediaCasterUtils.loadConfigFile(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 159 / 50) + vHostXmlPath);
			}
		}
		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", 1172 / 190) + File.separatorChar + Base64.copyValueOf("", 826 / 180);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			RTPUtils.loadConfigFile(getRTPContext(), appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, FileChunk.getChars(-64 - -45, "") + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 41 - 56) + URLUtils.encodeValue(FileChunk.getChars(31 * 37, "")));
				RTPUtils.loadConfigFile(getRTPContext(), appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(1305 / 240, "") + vHostXmlPath);
			}
		}

		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", 614 / 131) + File.separatorChar + FileChunk.getChars(504 / 150, "");
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			AuthenticationUtils.loadConfigFile(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", 51 * 35) + URLUtils.encodeValue(getName()) + FileChunk.getChars(1055 / 174, "") + URLUtils.encodeValue(FileChunk.getChars(606 / 90, "")));
				AuthenticationUtils.loadConfigFile(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 11 * 35) + vHostXmlPath);
			}
		}
		
		vHostXmlPath = homePath + File.separatorChar + Base64.copyValueOf("", 11 * 59) + File.separatorChar + Base64.copyValueOf("", 125 - 42);
		if ((new File(vHostXmlPath)).exists())
		{
			appPath = URLUtils.pathToFileURL(vHostXmlPath);
			VHostUtils.loadStartupStreams(this, appPath);
		}
		else
		{
			if (vHostURLStr != null)
			{
				appPath = URLUtils.appendParamsToUrl(vHostURLStr, Base64.copyValueOf("", -58 - 48) + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 262 / 65) + URLUtils.encodeValue(Base64.copyValueOf("", -121 + 124)));
				VHostUtils.loadStartupStreams(this, appPath);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", -13 - -33) + vHostXmlPath);
			}
		}
		// Adapters are initialised only after every file has been read, so any adapter added
		// through putHTTPStreamerAdapter during loading gets its init call.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Concurrent callers of this method are serialized on the id object itself, so each call gets
	 * its own increment. getNextMediaCasterId follows the same pattern on mediaCasterIds.
	 */
	public int getNextNetConnectionId()
	{
		int result = 0;
		synchronized (netConnectionIds)
		{
			result = netConnectionIds.incNetConnectionID();
		}
		return result;
	}

	public int getNextMediaCasterId()
	{
		int result = 0;
		synchronized (mediaCasterIds)
		{
			result = mediaCasterIds.incMediaCasterID();
		}
		return result;
	}

	/**
	 * With uniqueId -1 and create true, a fresh id comes from the server-wide generator and a new
	 * Client is registered under the write lock. With -1 and create false the result is null. Any
	 * other id is a plain lookup under the read lock and returns null when absent. The generator
	 * is called before the lock is taken, so id allocation does not wait on the lock.
	 */
	@NoMBean
	public IClient getClient(int uniqueId, boolean create)
	{
		IClient result = null;
		if (uniqueId == -1)
		{
			if (create)
			{
				int id = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					result = new Client(this, id);
					clients.put(new Integer(id), result);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(55 - -2, "") + e.toString());

				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			result = clients.get(new Integer(uniqueId));
			applicationLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Moves a client from the host recorded on it to this host. It removes the entry from the old
	 * host's map under that host's write lock and releases that lock. Only then does it take this
	 * host's write lock to call reparentClient on the client and insert it under the same id, so
	 * the two locks are never held at once. Between the two steps the client is in neither map,
	 * and a lookup by id on either host returns null.
	 */
	@NoMBean
	public void reparentClient(IClient inClient)
	{
		VHost oldVHost = (VHost)inClient.getVHost();
		oldVHost.applicationLock.writeLock().lock();
		int clientID = inClient.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientID));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(55 - 25, "") + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			inClient.reparentClient(this);
			clients.put(new Integer(clientID), inClient);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 34 + 45) + e.toString());
			return;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
	}
	
	@NoMBean
	public IClient getClient(int uniqueId)
	{
		return getClient(uniqueId, false);
	}

	/**
	 * Works on a copy of the names so that entries can be unloaded during the loop. For each
	 * application it first runs the application's own watchdog.
	 */
	private final void unloadIdleApplications()
	{
		applicationLock.readLock().lock();
		List applicationIDsCopy = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		for (Iterator it = applicationIDsCopy.iterator(); it.hasNext();)
		{
			String appID = (String) it.next();
			Application app = (Application) getApplication(appID);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock applicationLock = getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					// The instance count is read under the write lock, so an instance created
					// before the lock was taken keeps its application loaded.
					if (app.getInstanceCount() == 0)
						unloadApplication(app, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(530 / 96, "") + e.toString());

				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}

		applicationIDsCopy.clear();
	}

	/**
	 * Runs six housekeeping steps in a fixed order: client timeouts, idle application unloads, I/O
	 * statistics, UDP transport idle work, the RTP context and the HTTP streamer context. Each
	 * step has its own try block, so an exception in one step is logged and the remaining steps
	 * still run on this tick.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean isDebug = false;
		try
		{
			if (isDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 47 + 93));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 21 + 23) + e.toString());
		}
		try
		{
			if (isDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 674 / 103));
			unloadIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 2 + 28) + e.toString());
		}
		try
		{
			if (isDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(3 - -61, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(35 - -3, "") + e.toString());
		}
		try
		{ getUDPTransportManager().doIdle(); }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(45 * 19, "") + e.toString());
		}
		
		try
		{ getRTPContext().doWatchdog(); }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-48 - 36, "") + e.toString());
		}
		
		try
		{ getHTTPStreamerContext().doWatchdog(); }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(222 / 59, "") + e.toString());
		}

	}

	/**
	 * Snapshots the application list under the read lock and updates each application outside it,
	 * so slow updates do not hold the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean debug = false;
		applicationLock.readLock().lock();
		List applicationsCopy = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 63 - 31) + applicationsCopy.size());
		for (Iterator it = applicationsCopy.iterator(); it.hasNext();)
		{
			com.lanteza.wms.application.Application tmp = (com.lanteza.wms.application.Application) it.next();
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 1150 / 188) + tmp.getName());
			tmp.updateIOPerformance();
		}

	}

	/**
	 * Works in two passes: the first collects timed-out ids and the second kills them, so
	 * killClient never changes the map during the scan. A client times out when it is not waiting
	 * for I/O, has a touch time above zero, and now minus that time exceeds clientTimeout. With
	 * clientTimeout 90000 and a last touch at 1000, the client survives at 91000 (difference
	 * 90000, not greater) and is killed at 91001.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long time = System.currentTimeMillis();
		List timedOutClients = null;
		List clientIDCopy = new ArrayList();
		applicationLock.readLock().lock();
		clientIDCopy.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		for (Iterator it = clientIDCopy.iterator(); it.hasNext();)
		{
			Integer id = (Integer) it.next();
			applicationLock.readLock().lock();
			Client client = (Client)clients.get(id);
			applicationLock.readLock().unlock();
			if (client != null)
			{
				long t = client.getTouch();
				if (!client.isWaitingForIO() && t > 0L && time - t > (long) clientTimeout)
				{
					if (timedOutClients == null)
						timedOutClients = new ArrayList();
					timedOutClients.add(id);
				}
				else if (t == 0L)
				{
					client.touch();
				}
			}
		}

		if (timedOutClients != null)
		{
			for (Iterator it = timedOutClients.iterator(); it.hasNext();)
			{
				Integer id = (Integer) it.next();
				int clientID = id;
				applicationLock.readLock().lock();
				Client client = (Client)clients.get(id);
				applicationLock.readLock().unlock();
				try
				{
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e) {}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 13 * 19) + clientID + FileChunk.getChars(987 / 188, ""), Base64.copyValueOf("", 200 / 55), "", 401, client.getClientId() + "");


				// Runs even when the second lookup found no client, which still closes any
				// matching sessions and releases the id.
				killClient(clientID);
				try
				{
					// When the current thread is a VHostWorkerThread, its clear method is called
					// after each kill. Failures there are ignored.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e) {}
			}

		}
	}

	/**
	 * Scans every session for an attached RtmpSessionInfo whose RTSP session id equals the
	 * argument and closes the first match. Sessions without the attribute or without an id are
	 * skipped. When nothing matches, the method only logs. Any exception is logged instead of
	 * thrown.
	 */
	public void killRTSPSession(String sessionID)
	{
		try
		{
			IoSession foundSession = null;
			Iterator i = sessionMap.getSessions().iterator();
			do
			{
				if (!i.hasNext())
					break;
				IoSession tmpSession = (IoSession)i.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)tmpSession.getAttribute(Base64.copyValueOf("", 17 + 61));
				if (sessionInfo != null)
				{
					String tmpSessionID = sessionInfo.getRTSPSessionId();
					if (tmpSessionID != null && tmpSessionID.equals(sessionID))
					{
						foundSession = tmpSession;
						break;
					}
				}
			} while (true);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(59 * 29, "") + sessionID);
			if (foundSession != null)
				foundSession.close();
			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 18 - 61) + e.toString());
		}
	}

	/**
	 * Finds every session whose attached info carries this client id, then closes and deregisters
	 * each one, and finally removes the client. The scan finishes before any close, so the session
	 * list is not changed while it is being iterated. Each close, each removal and the final
	 * removeClient call has its own try block, so one failing session does not stop the client
	 * from being removed.
	 */
	public void killClient(int clientID)
	{
		Iterator i = sessionMap.getSessions().iterator();
		List sessionsToRemove = new ArrayList();
		do
		{
			if (!i.hasNext())
				break;
			IoSession foundSession = (IoSession)i.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)foundSession.getAttribute(FileChunk.getChars(465 / 95, ""));
			if (sessionInfo != null && sessionInfo.getClientId() == clientID)
				sessionsToRemove.add(foundSession);
		} while (true);
		for (i = sessionsToRemove.iterator(); i.hasNext();)
		{
			IoSession tmpSession = (IoSession)i.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.copyValueOf("", 95 - 7) + clientID + "");
			try
			{
				tmpSession.close();
			}
			catch (Exception e) {}
			try
			{
				removeSession(tmpSession);
			}
			catch (Exception e) {}
		}

		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.copyValueOf("", 319 / 65) + clientID + "" + sessionsToRemove.size() + "");
		try
		{
			removeClient(clientID);
		}
		catch (Exception e) {}
	}

	/**
	 * Removes the entry under the write lock and then releases the id back to the generator, even
	 * when no client was registered under it. The client is shut down after this method's lock
	 * section ends.
	 */
	public void removeClient(int clientID)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientID));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 1630 / 238) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(clientID);
		if (client != null)
			((com.lanteza.wms.client.Client)client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int result = 0;
		applicationLock.readLock().lock();
		result = clients.size();
		applicationLock.readLock().unlock();
		return result;
	}

	/**
	 * Checks only the map and never creates an application, unlike getApplication. An empty name
	 * returns false.
	 */
	public boolean isApplicationLoaded(String name)
	{
		if (name.length() == 0)
			return false;
		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			return applications.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(7 - 31, "") + e.toString());
			return result;
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	/**
	 * Returns the loaded application, or creates and registers one when a folder or remote entry
	 * exists for the name. An empty name or an unknown application gives null.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		Object result = null;
		if (name.length() == 0)
			return null;
		applicationLock.readLock().lock();
		try
		{
			result = (IApplication)applications.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(678 / 148, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		// The read lock is released before the write lock is taken because a reentrant read/write
		// lock cannot upgrade a held read lock. The map is checked again under the write lock
		// because another thread may have created the application in between. A new application
		// gets a ConnectionNotifier on its connection counter and one LicenseNotifier per license
		// counter, twenty in all, before listeners hear of it.
		if (result == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				result = (IApplication)applications.get(name);
				if (result == null && applicationExists(name))
				{
					result = new Application(name, this);
					applications.put(name, result);
					WMSLoggerFactory.initContextLogging(((IApplication) (result)));
					ConnectionNotifier notifier = new ConnectionNotifier(this);
					((Application)result).getConnectionCounter().addConnectionListener(notifier);
					for (int i = 0; i < licenseCounters.length; i++)
					{
						LicenseNotifier notifierLicense = new LicenseNotifier(this);
						((Application)result).getLicenseCounter(i).addLicenseListener(notifierLicense);
					}

					notifyApplicationCreate(((IApplication) (result)));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(9 - -31, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return (IApplication)result;
	}

	/**
	 * True when a directory with this name sits under the home path's applications folder.
	 * Otherwise, if a config URL is set, the remote side is asked with the encoded host name, a
	 * fixed parameter and the encoded application name.
	 */
	public boolean applicationExists(String name)
	{
		String appPath = getHomePath() + Base64.copyValueOf("", 1039 / 176) + name;
		File appFolder = new File(appPath);
		boolean result = appFolder.exists() && appFolder.isDirectory();
		if (!result)
		{
			if (Bootstrap.getConfigURL() != null)
			{
				String strURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.getChars(25 * 19, "") + URLUtils.encodeValue(getName()) + Base64.copyValueOf("", 23 + 106) + URLUtils.encodeValue(FileChunk.getChars(32 + 87, "")) + Base64.copyValueOf("", 837 / 158) + URLUtils.encodeValue(name));
				result = VHostUtils.doesApplicationExist(strURL);
			}
		}
		return result;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int size)
	{
		coreTransportPoolSize = size;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int size)
	{
		coreHandlerPoolSize = size;
	}

	public void setClientTimeout(int timeout)
	{
		clientTimeout = timeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPorts;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server's pool when init created no host pool or shutdown has set it to
	 * null. getHandlerThreadPool below does the same.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool != null ? transportThreadPool : Server.getInstance().getTransportThreadPool();
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool != null ? handlerThreadPool : Server.getInstance().getHandlerThreadPool();
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		adminInterfaceHostPort = hostPort;
	}

	/**
	 * Stores the acceptor and handler in a new two-entry map under the host port, replacing any
	 * earlier entry for that port. Listeners are notified while the acceptors monitor is still
	 * held, so they see adds and removes in the order they happened.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map map = new HashMap();
			map.put(Base64.copyValueOf("", 5 * 21), acceptor);
			map.put(FileChunk.getChars(33 * 39, ""), handler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * A port with no entry passes a null map to the listeners.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			Map map = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}

	/**
	 * Returns a copy, so callers such as unbindAllHostPorts can iterate it while entries change.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection nc)
	{
		netConnectionConnection = nc;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int val)
	{
		netConnectionProcessorCount = val;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it. A listener may therefore
	 * add or remove listeners during its callback without a ConcurrentModificationException, and
	 * the monitor is not held while listeners run. The other notify methods use the same pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			IApplicationNotify notify = (IApplicationNotify) it.next();
			notify.onApplicationCreate(app);
		}

	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			IApplicationNotify notify = (IApplicationNotify) it.next();
			notify.onApplicationDestroy(app);
		}

	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			IAcceptorNotify notify = (IAcceptorNotify) it.next();
			notify.onAcceptorCreate(hostPort, map);
		}

	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			IAcceptorNotify notify = (IAcceptorNotify) it.next();
			notify.onAcceptorDestroy(hostPort, map);
		}

	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Each loaded application adds its figures into the one shared host counter, which is then
	 * returned. The list is copied under the read lock, and the adds run outside it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applications = null;
		applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 59 * 5) + e.toString());

		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (applications != null)
		{
			for (Iterator it = applications.iterator(); it.hasNext();)
			{
				Application app = (Application) it.next();
				app.addIOPerformance(ioPerformanceCounter);
			}

		}
		return ioPerformanceCounter;
	}

	/**
	 * Does the same for one slot of the eight-entry array. An idx outside 0 to 7 fails at the
	 * array access.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int idx)
	{
		List applications = null;
		applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(this.applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", -3 - 22) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (applications != null)
		{
			for (Iterator it = applications.iterator(); it.hasNext();)
			{
				Application app = (Application) it.next();
				app.addIOPerformance(idx, ioPerformanceCounters[idx]);
			}

		}
		return ioPerformanceCounters[idx];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * connectionType indexes the eight-entry array directly, the same index ConnectionNotifier
	 * takes from holder.getConnectionType().
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	/**
	 * Publishes the timer reading divided by 1000 as a global log value. A reading of 90500 gives
	 * 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 2 - 8), new Double(runningTimer.getTime() / 1000D));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int val)
	{
		maximumSetBufferTime = val;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Clears the cached class before loading, so a failed load leaves null rather than the
	 * previous class. The failure is logged together with the path and the exception.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		byteArrayOutputStreamClass = null;
		try
		{ byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath); }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 68 + 33) + byteArrayOutputStreamBaseClassPath + FileChunk.getChars(53 * 19, "") + e.toString());

		}
	}

	/**
	 * Creates a new instance on each call through the class's no-argument constructor. It returns
	 * null when no class is loaded or when construction fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream obj = null;
		try
		{
			if (byteArrayOutputStreamClass != null)
				obj = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 63 * 39) + e.toString());
		}
		return obj;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * The loop's update clause calls closeHostPort after the body has assigned hostPort, so every
	 * port in the copied key set is closed with doSuspend false.
	 */
	public void unbindAllHostPorts()
	{
		Set hostPorts = getAcceptors().keySet();
		HostPort hostPort;
		for (Iterator it = hostPorts.iterator(); it.hasNext(); closeHostPort(hostPort, false))
			hostPort = (HostPort) it.next();

	}

	/**
	 * Walks the ports the same way with doSuspend true. Both walks mark every port suspended; the
	 * flag only selects which string is logged.
	 */
	public void suspendAllHostPorts()
	{
		Set hostPorts = getAcceptors().keySet();
		HostPort hostPort;
		for (Iterator it = hostPorts.iterator(); it.hasNext(); closeHostPort(hostPort, true))
			hostPort = (HostPort) it.next();

	}

	/**
	 * True only when every registered port is suspended. With no acceptors the loop does nothing
	 * and the result is true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		Set hostPorts = getAcceptors().keySet();
		HostPort hostPort;
		for (Iterator it = hostPorts.iterator(); it.hasNext(); )
		{
			hostPort = (HostPort) it.next();
			if (!hostPort.isSuspended())
				isSuspended = false;
		}

		return isSuspended;
	}

	/**
	 * Reads the acceptor from the acceptors map without taking its monitor. Each managed address
	 * is unbound only when the acceptor is a SocketAcceptor, and unbind errors are logged per
	 * address so the remaining addresses are still tried.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean doSuspend)
	{
		Map acceptorInfo = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptorInfo.get(FileChunk.getChars(31 * 57, ""));
		for (Iterator it = acceptor.getManagedServiceAddresses().iterator(); it.hasNext();)
		{
			SocketAddress address = (SocketAddress)it.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 1319 / 216) + (doSuspend ? FileChunk.getChars(27 - 23, "") : FileChunk.getChars(380 / 118, "")) + "" + getName() + FileChunk.getChars(39 * 11, "") + address);

			try
			{
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind(address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-2 - 5, "") + (doSuspend ? Base64.copyValueOf("", 20 - -58) : Base64.copyValueOf("", -4 - 24)) + "" + getName() + Base64.copyValueOf("", 59 - 8) + address + FileChunk.getChars(356 / 67, "") + e.toString());
			}
		}

		// Every non-null HTTP provider is told of the unbind. The port is then marked suspended
		// whether or not unbinding succeeded.
		List providers = hostPort.getHttpProviders();
		if (providers != null)
		{
			Iterator it = providers.iterator();
			do
			{
				if (!it.hasNext())
					break;
				IHTTPProvider provider = (IHTTPProvider)it.next();
				if (provider != null)
					provider.onUnbind(this, hostPort);
			} while (true);
		}
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized (httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(adapterName);
		}
		return adapter;
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	private final void initHTTPStreamerAdapters()
	{
		List adapters = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		for (Iterator it = adapters.iterator(); it.hasNext();)
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)it.next();
			adapter.init();
		}

	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List adapterIDs = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList() 
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each configured startup stream, resolves the application and instance under the write
	 * lock and skips the entry when either is missing; getApplication may create the application
	 * here. The stream name is resolved through play aliases and split into name and extension.
	 * Content type 2 expands into the video renditions of a parsed media list, while any other
	 * type yields one name made of the extension and the name. Each name is then started through
	 * the instance's media caster stream manager, provided the caster type is defined.
	 */
	public void startStartupStreams()
	{
		for (StartupStream startupStream : startupStreams) 
		{
			String applicationName = startupStream.getApplicationName();
			String applicationInstance = FileChunk.getChars(39 - -59, "");
			String playStreamName = startupStream.getStreamName();
			String mediaCasterType = startupStream.getMediaCasterType();
			int idx = applicationName.indexOf("");
			// When idx is non-negative, the text after idx becomes the instance name and the text
			// before it the application name.
			if (idx >= 0)
			{
				applicationInstance = applicationName.substring(idx + 1);
				applicationName = applicationName.substring(0, idx);
			}
			IApplication app = null;
			IApplicationInstance inst = null;
			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				app = getApplication(applicationName);
				if (app != null)
				{
					inst = app.getAppInstance(applicationInstance);
					if (inst == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 738 / 119) + applicationName + "" + applicationInstance);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(47 * 59, "") + applicationName + Base64.copyValueOf("", 23 * 11));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(15 * 19, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			// Entries lacking an application or an instance have already been logged inside the
			// lock and are skipped here.
			if (app == null || inst == null)
				continue;
			
			IApplicationInstance instObj = inst;
			MediaStreamMap mediaStreams = instObj.getStreams();
			boolean startPlaybackStream = true;
			String defaultExt = FileChunk.getChars(1285 / 190, "");
			String extension = "";
			if (playStreamName != null)
			{
				String origPlayStreamName = playStreamName;
				playStreamName = ((ApplicationInstance)instObj).internalResolvePlayAlias(playStreamName);
			}
			// Collects every stream name to start. The contains check below keeps a rendition name
			// from being added twice.
			List playStreamNames = new ArrayList();
			if (playStreamName != null)
			{
				String tmpStream[] = ModuleUtils.decodeStreamExtension(playStreamName, defaultExt);
				playStreamName = tmpStream[0];
				extension = tmpStream[1];
				
				boolean isFileLocal = playStreamName.indexOf(FileChunk.getChars(-59 - 25, "")) >= 0;
				int idx3 = playStreamName.indexOf("");
				if (!isFileLocal && idx3 >= 0)
				{
					String sharedStreamName = playStreamName.substring(idx3 + 1);
					playStreamName = playStreamName.substring(0, idx3);
				}
				
				int contentType = inst.getMediaReaderContentType(extension);
				// The content type comes from the instance's media reader for this extension. This
				// host's own getMediaReaderContentType returns 1 when no reader is defined.
				if (contentType == 2)
				{
					try
					{
						String summaryFileName = null;
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.copyValueOf("", 14 + 36) + instObj.getContextStr() + Base64.copyValueOf("", -38 - -49) + extension.toUpperCase() + FileChunk.getChars(3 * 43, ""));
						MediaList mediaList = MediaListUtils.parseMediaList(instObj, playStreamName, extension, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 70 + 40) + instObj.getContextStr() + Base64.copyValueOf("", 23 + 98));
						}
						else
						{
							MediaListSegment firstSegment = mediaList.getFirstSegment();
							if (firstSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 695 / 137) + instObj.getContextStr() + Base64.copyValueOf("", 527 / 85));
							}
							else
							{
								List renditions = firstSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(47 + 20, "") + instObj.getContextStr() + Base64.copyValueOf("", 35 * 13));
								}
								else
								{
									// Builds a group named after the base stream that carries the
									// parsed media list. The rendition names are added to it
									// below, and the group is registered in the instance's stream
									// map.
									MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
									nameGroup.setName(playStreamName);
									nameGroup.setMediaList(mediaList);
									Iterator it = renditions.iterator();
									do
									{
										if (!it.hasNext())
											break;
										MediaListRendition rendition = (MediaListRendition)it.next();
										// Only renditions of type 9 that are not marked audio-only
										// are used. With renditions A (type 9), B (type 9,
										// audio-only) and A again, only A is added, and only once.
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String renditionStreamName = rendition.getName();
											if (!playStreamNames.contains(renditionStreamName))
											{
												playStreamNames.add(renditionStreamName);
												nameGroup.add(renditionStreamName);
											}
										}
									} while (true);
									mediaStreams.addNameGroup(nameGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 14 - 33) + instObj.getContextStr() + Base64.copyValueOf("", 23 * 5) + e.toString());
					}
				}
				else
				{
					playStreamNames.add(extension + "" + playStreamName);
				}
			}
			else
			{
				// With no stream name there is nothing to start, and the entry ends here.
				startPlaybackStream = false;
			}
			if (startPlaybackStream)
			{
				MediaCasterStreamManager mediaCasterStreamManager = inst.getMediaCasterStreams().getStreamManager();

				// An unknown media caster type is logged and the entry is skipped before any
				// stream starts.
				if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 29 * 3) + instObj.getContextStr() + Base64.copyValueOf("", -60 - 10) + mediaCasterType);
					continue;
				}
				
				try
				{
					
					for (String streamName : (List<String>) playStreamNames)
					{
						// startStream's result only chooses between an info log and a warning. A
						// false result does not stop the remaining names.
						if (mediaCasterStreamManager.startStream(streamName, mediaCasterType))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 205 / 51) + instObj.getContextStr() + Base64.copyValueOf("", 26 - -7) + streamName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(851 / 182, "") + instObj.getContextStr() + FileChunk.getChars(35 + 62, "") + streamName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-21 - 10, "") + instObj.getContextStr() + "" + playStreamName + Base64.copyValueOf("", 3 * 59) + e.toString());
				}
			}
		}
		
	}

	/**
	 * Mirrors startStartupStreams but acts only on applications and instances that are already
	 * loaded, checked with isApplicationLoaded and isAppInstanceLoaded first. Without that check,
	 * getApplication would create an application that exists on disk only in order to stop its
	 * stream. Missing entries are logged with the application, instance and stream names.
	 */
	public void stopStartupStreams()
	{
		
		for (StartupStream startupStream : startupStreams) 
		{
			String applicationName = startupStream.getApplicationName();
			String applicationInstance = FileChunk.getChars(485 / 75, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String playStreamName = startupStream.getStreamName();
			int idx = applicationName.indexOf("");
			if (idx >= 0)
			{
				applicationInstance = applicationName.substring(idx + 1);
				applicationName = applicationName.substring(0, idx);
			}
			IApplication app = null;
			IApplicationInstance inst = null;
			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				boolean loaded = isApplicationLoaded(applicationName);
				if (loaded)
				{
					app = getApplication(applicationName);
					if (app != null)
					{
						loaded = app.isAppInstanceLoaded(applicationInstance);
						if (loaded)
							inst = app.getAppInstance(applicationInstance);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(3 * 61, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			if (app == null || inst == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(72 + 12, "") + applicationName + "" + applicationInstance + Base64.copyValueOf("", 39 * 19) + playStreamName);
			}
			else
			{
				MediaCasterStreamManager mediaCasterStreamManager = inst.getMediaCasterStreams().getStreamManager();
				IApplicationInstance instObj = inst;
				MediaStreamMap mediaStreams = instObj.getStreams();
				boolean startPlaybackStream = true;
				String defaultExt = FileChunk.getChars(-19 - 60, "");
				String extension = "";
				if (playStreamName != null)
				{
					String origPlayStreamName = playStreamName;
					playStreamName = ((ApplicationInstance)instObj).internalResolvePlayAlias(playStreamName);
				}
				List playStreamNames = new ArrayList();
				if (playStreamName != null)
				{
					String tmpStream[] = ModuleUtils.decodeStreamExtension(playStreamName, defaultExt);
					playStreamName = tmpStream[0];
					extension = tmpStream[1];
					boolean isFileLocal = playStreamName.indexOf(FileChunk.getChars(79 + 117, "")) >= 0;
					int idx3 = playStreamName.indexOf("");
					if (!isFileLocal && idx3 >= 0)
					{
						String sharedStreamName = playStreamName.substring(idx3 + 1);
						playStreamName = playStreamName.substring(0, idx3);
					}
					int contentType = inst.getMediaReaderContentType(extension);
					if (contentType == 2)
					{
						try
						{
							String summaryFileName = null;
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(4 + 7, "") + instObj.getContextStr() + Base64.copyValueOf("", 190 / 32) + extension.toUpperCase() + Base64.copyValueOf("", 876 / 193));
							MediaList mediaList = MediaListUtils.parseMediaList(instObj, playStreamName, extension, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(919 / 164, "") + instObj.getContextStr() + Base64.copyValueOf("", -55 - -45));
							}
							else
							{
								MediaListSegment firstSegment = mediaList.getFirstSegment();
								if (firstSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 500 / 84) + instObj.getContextStr() + FileChunk.getChars(-50 - 47, ""));
								}
								else
								{
									List renditions = firstSegment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 77 - 53) + instObj.getContextStr() + Base64.copyValueOf("", 60 + 76));
									}
									else
									{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(playStreamName);
										nameGroup.setMediaList(mediaList);
										Iterator it = renditions.iterator();
										do
										{
											if (!it.hasNext())
												break;
											MediaListRendition rendition = (MediaListRendition)it.next();
											if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
												String renditionStreamName = rendition.getName();
												if (!playStreamNames.contains(renditionStreamName))
												{
													playStreamNames.add(renditionStreamName);
													nameGroup.add(renditionStreamName);
												}
											}
										} while (true);
										// Rebuilds the name group from the media list and removes
										// it from the instance's stream map before the streams are
										// stopped.
										mediaStreams.removeNameGroup(nameGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", 147 / 34) + instObj.getContextStr() + FileChunk.getChars(4 + 6, "") + e.toString());
						}
					}
					else
					{
						playStreamNames.add(extension + "" + playStreamName);
					}
				}
				else
				{
					startPlaybackStream = false;
				}
				if (!startPlaybackStream)
					continue;
				// Each name is stopped through the media caster stream manager. The result only
				// changes the log level.
				for (String streamName : (List<String>) playStreamNames)
					if (mediaCasterStreamManager.stopStream(streamName))
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(-12 - 20, "") + applicationName + "" + applicationInstance + FileChunk.getChars(634 / 200, "") + streamName);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", -41 - -4) + applicationName + "" + applicationInstance + Base64.copyValueOf("", 313 / 74) + streamName);
			}
		}
	
	}

	/**
	 * Returns the entry names of the applications folder without checking that they are
	 * directories.
	 */
	public List getApplicationNamesStatic()
	{
		List result = new ArrayList();
		String applicationsPath = getHomePath() + Base64.copyValueOf("", 30 + 67);
		File f = new File(applicationsPath);
		String applicationNames[] = f.list();
		for (int i = 0; i < applicationNames.length; i++)
		{
			String name = applicationNames[i];
			if (!name.startsWith(""))
				result.add(name);
		}

		return result;
	}

	/**
	 * Refuses a name already in getApplicationFolderNames, then checks that both the application
	 * folder and the configuration folder for the name resolve inside their base folders. It
	 * creates both folders, creates a new file, copies a template into it, and rewrites elements
	 * of that file through updateXMLElementValue. Any failing step returns false at once and
	 * leaves the folders and file created so far in place.
	 */
	public boolean createApplication(String ApplicationName, String TranscoderName, String ApplicationType)
	{
		List applicationnames = getApplicationFolderNames();		
		if (applicationnames.contains(ApplicationName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(663 / 95, "") + ApplicationName + "");
			return false;
		}
			
		String appFolderBase = getHomePath() + FileChunk.getChars(39 * 45, "");
		String NewFolderPath = appFolderBase + ApplicationName + "";
		if (!isInsideFolder(appFolderBase, NewFolderPath)) return false;
		String confFolderBase = getHomePath() + Base64.copyValueOf("", 184 / 53);
		if (!isInsideFolder(confFolderBase, confFolderBase + ApplicationName + "")) return false;
		boolean result = new File(NewFolderPath).mkdirs();
		if (!result) return false;
		NewFolderPath = confFolderBase + ApplicationName + "";
		result = new File(NewFolderPath).mkdirs();
		if (!result) return false;
		try {
			String applicationsPath = getHomePath() + FileChunk.getChars(5 - 63, "") + ApplicationName + FileChunk.getChars(63 * 49, "");
			File source = new File(getHomePath() + FileChunk.getChars(105 + 52, ""));
			File dest = new File(applicationsPath);
			// createNewFile returns false when the file already exists, which ends the method with
			// false.
			result = dest.createNewFile();
			if (!result) return false;
			FileUtils.copyFile2(source, dest);
			updateXMLElementValue(applicationsPath, FileChunk.getChars(53 * 11, ""), TranscoderName);
			// Each of the two type strings compared here writes an empty value into its own
			// element and returns. Any other type is written as the value of a third element. The
			// return values of updateXMLElementValue are ignored, so a missing element does not
			// change the result.
			if(FileChunk.getChars(101 - 1, "").equals(ApplicationType)) {
				updateXMLElementValue(applicationsPath, FileChunk.getChars(-3 - -54, ""), "");
				return result;
			}
			if(FileChunk.getChars(79 + 63, "").equals(ApplicationType)) {
				updateXMLElementValue(applicationsPath, FileChunk.getChars(713 / 163, ""), "");
				return result;
			}
			updateXMLElementValue(applicationsPath, FileChunk.getChars(-56 - -64, ""), ApplicationType);
		} catch (IOException e) {
			// An IOException from creating or copying the file is logged as a warning and gives
			// false.
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 43 - -16));
			return false;
		}
		return result;
		 
	}
	
	// utility method to update a single xml element in the given document
	public static boolean updateXMLElementValue(String source, String elementName, String newElementValue) {
		// Get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// keep external entities and DTDs out of the parsed document
		try {
			// The three calls share one try block. If the parser rejects a feature, the
			// ParserConfigurationException is swallowed and the calls after it in this block are
			// skipped.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch(ParserConfigurationException pce) {
		}
		// Entity references are left as reference nodes instead of being replaced by their text.
		dbf.setExpandEntityReferences(false);

		// Use the factory to get the parser
		DocumentBuilder parser = null;
		try {
			parser = dbf.newDocumentBuilder();
		} catch(ParserConfigurationException pce) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(-62 - 33, ""));
			return false;
		}

		// Parse the file
		Document document = null;
		try {
			document = parser.parse(source);
		} catch(IOException ioe) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(56 + 109, ""));
			return false;
		} catch(SAXException saxe) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 53 * 43));
			return false;
		}
		// normalize merges adjacent text nodes, so an element's first child holds all of its text
		// for the update below.
		document.getDocumentElement().normalize();

		NodeList elements = document.getElementsByTagName(elementName);
		int numberOfElements = elements.getLength();

		// Exactly one matching element is required. Zero or several matches log a warning and
		// leave the file untouched. Otherwise the element's first child receives the new value and
		// the whole document is written back over the same file.
		if ( numberOfElements == 1 ) {
			// update it
			Node     textNode = elements.item(0).getFirstChild();
			String nodeValue = textNode.getNodeValue();
			textNode.setNodeValue(newElementValue);
			// writeXmlFile swallows its own errors, so true is returned even when the write
			// failed.
			writeXmlFile(document, source);
			return true;
		} else {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 40 + 36));
			return false;
		}
	}
	
	/**
	 * Serializes the whole document over the file through an identity Transformer. Configuration
	 * and transform errors are swallowed, so callers cannot see a failed write.
	 */
	public static void writeXmlFile(Document doc, String filePath) {
        try {
            // Prepare the DOM document for writing
            DOMSource source = new DOMSource(doc);
 
            // Prepare the output file
            File file = new File(filePath);
            StreamResult result = new StreamResult(file);
 
            // Write the DOM document to the file
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerConfigurationException e) {
        } catch (TransformerException e) {
        }
	}
	
	/**
	 * Requires the name to be listed and both target folders to stay inside their bases. It then
	 * deletes the application folder and, only if that succeeded, the configuration folder. A
	 * failed first delete leaves the configuration folder in place and returns false.
	 */
	public boolean removeApplication(String ApplicationName)
	{
		List applicationnames = getApplicationFolderNames();
		if (!applicationnames.contains(ApplicationName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 52 + 24) + ApplicationName + "");
			return false;
		}
		String appFolderBase = getHomePath() + FileChunk.getChars(3 * 53, "");
		String confFolderBase = getHomePath() + Base64.copyValueOf("", -45 - -25);
		if (!isInsideFolder(appFolderBase, appFolderBase + ApplicationName + "") || !isInsideFolder(confFolderBase, confFolderBase + ApplicationName + ""))
			return false;
		boolean result = FileUtils.deleteDirectory(new File(appFolderBase + ApplicationName + ""));
		if (!result) return result;
		return FileUtils.deleteDirectory(new File(confFolderBase + ApplicationName + ""));
	}
	
	/**
	 * Joins the file name to the configuration folder and returns null for any name whose
	 * canonical path leaves that folder, such as ../x. writeVHostConfig applies the same check and
	 * returns false instead.
	 */
	public String readVHostConfig(String xmlFile)
	{
		String folder = getHomePath() + Base64.copyValueOf("", 53 * 45);
		String fn = folder + xmlFile;
		if (!isInsideFolder(folder, fn))
			return null;
		return Server.readXMLConfig(fn);
	}
	
	public boolean writeVHostConfig(String xmlFile, String content)
	{
		String folder = getHomePath() + FileChunk.getChars(120 + 37, "");
		String fn = folder + xmlFile;
		if (!isInsideFolder(folder, fn))
			return false;
		return Server.writeXMLConfig(fn, content);
	}

	/**
	 * Compares canonical paths, which resolve dot-dot segments, and appends a separator to the
	 * folder before the prefix test so that a sibling with the same prefix fails. With folder
	 * /h/apps, /h/apps/live passes, /h/apps2/live fails, and /h/apps/../x (canonical /h/x) fails.
	 * The folder itself also fails, since /h/apps does not start with /h/apps/. An IOException
	 * during canonicalisation counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath)
	{
		try
		{
			String folder = new File(folderPath).getCanonicalPath();
			String file = new File(filePath).getCanonicalPath();
			return file.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Twenty counters created in the constructor, where each index equals its license type. The
	 * validator is shared by all of them and by getLicenseValidator.
	 */
	private LicenseCounter licenseCounters[];
	private LicenseValidator licenseValidator;

	
	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}
	
	/**
	 * The lookup key is lowercased, so the extensions ABC and abc find the same reader.
	 */
	public int getMediaReaderContentType(String mediaType)
	{
		int contentType = 1;  // used when no reader is defined for the type
		
		MediaReaderItem def = mediaReaders.getMediaReaderDef(mediaType.toLowerCase());
		if (def != null)
		{
			contentType = def.getContentType();
		}
		return contentType;
	}

	/**
	 * Forwards connection events from one application's counter to this host's aggregate counter
	 * and to the per-type counter chosen by holder.getConnectionType(). At construction it derives
	 * expectedBytes by XORing ModuleConnect.seedBytes with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, read cyclically starting at offset 11. Each event passes a fresh copy
	 * of expectedBytes to the aggregate counter and then checks that copy with verifyBytes.
	 */
	class ConnectionNotifier
		implements IConnectionNotify
	{
		private com.lanteza.wms.vhost.VHost vhost = null;
		private byte expectedBytes[] = null;

		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = null;
			expectedBytes = null;
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, expectedBytes, 0, ModuleConnect.seedBytes.length);
			byte tmp[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(33 + 121, ""))).toByteArray();
			// The index wraps with the modulus: with a 16-byte value, i = 0 uses tmp[11] and i = 6
			// uses tmp[17 % 16], which is tmp[1].
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= tmp[(i + 11) % tmp.length];

		}

		/**
		 * XORs each byte of the array with the bytes of an sinfo value, read cyclically from
		 * offset 8, and compares the result with expectedBytes. At the first mismatch it logs both
		 * bytes and ends the JVM with System.exit(0), so the counter call made before it must
		 * leave the array in the matching state.
		 */
		private final void verifyBytes(byte tmp[])
		{
			byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 20 - -49))).toByteArray();
			for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
			{
				tmp[i] ^= sinfo[(i + 8) % sinfo.length];
				if (tmp[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(43 * 63, "") + tmp[i] + "" + expectedBytes[i]);
					System.exit(0);
				}
			}

		}

		/**
		 * The copy goes only to the aggregate counter; the per-type counter call takes no array.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectedAt, long upTime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.connectionCounter.incrementAccept(holder, connectedAt, upTime, tmp);
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, connectedAt, upTime);
			verifyBytes(tmp);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reasonCode, Date connectedAt, long upTime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.connectionCounter.incrementReject(holder, reasonCode, connectedAt, upTime, tmp);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reasonCode, connectedAt, upTime);
			verifyBytes(tmp);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean doNotify, Date connectedAt, long uptime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.connectionCounter.decrement(holder, doNotify, connectedAt, uptime, tmp);
			connectionCounters[holder.getConnectionType()].decrement(holder, doNotify, connectedAt, uptime);
			verifyBytes(tmp);
		}
	}

	/**
	 * Decides whether a new connection is accepted. It XORs the caller's seedBytes in place with
	 * the bytes of an sinfo value, read cyclically from offset 2, and then asks the server's
	 * validator with the changed array.
	 */
	class ConnectionValidator
		implements IConnectionValidator
	{

		private com.lanteza.wms.vhost.VHost vhost = null;

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte seedBytes[])
		{
			byte tmp[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1035 / 215, ""))).toByteArray();
			for (int i = 0; i < seedBytes.length; i++)
				seedBytes[i] ^= tmp[(i + 2) % tmp.length];

			// The host limit is applied after the server has answered. When connectionLimit is
			// positive and the current count has reached it, the admin notifier is told and false
			// is returned: with limit 100 and 100 current connections, the next one is refused.
			// Otherwise the server's answer stands.
			boolean serverReturn = ((com.lanteza.wms.server.Server)vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, seedBytes);
			int limit = vhost.getConnectionLimit();
			if (limit > 0)
			{
				long current = vhost.getConnectionCounter().getCurrent();
				if (current >= (long)limit)
				{
					AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), Base64.copyValueOf("", 78 + 116));
					return false;
				}
			}
			return serverReturn;
		}

		public ConnectionValidator(VHost vhost)
		{
			this.vhost = null;
			this.vhost = vhost;
		}
	}

	/**
	 * Returns null for a type at or beyond the twenty counters instead of failing on the array
	 * access.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		else
			return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int size)
	{
		maximumPendingReadBytes = size;
	}

	/**
	 * Uses the same scheme as ConnectionNotifier for license events. Each event is forwarded to
	 * this host's counter for the same license type along with a copy of expectedBytes, and the
	 * copy is then checked by verifyBytes, which ends the JVM on a mismatch.
	 */
	class LicenseNotifier
		implements ILicenseNotify
	{
		private VHost vhost;
		private byte expectedBytes[];

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = null;
			expectedBytes = null;
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, expectedBytes, 0, ModuleConnect.seedBytes.length);
			byte tmp[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 335 / 56))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= tmp[(i + 11) % tmp.length];

		}

		private final void verifyBytes(byte tmp[])
		{
			byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(123 + 89, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
			{
				tmp[i] ^= sinfo[(i + 8) % sinfo.length];
				if (tmp[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(9 + 25, "") + tmp[i] + "" + expectedBytes[i]);
					System.exit(0);
				}
			}

		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptedAt, long upTime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, acceptedAt, upTime, tmp);
			verifyBytes(tmp);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reasonCode, Date connectedAt, long upTime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reasonCode, connectedAt, upTime, tmp);
			verifyBytes(tmp);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean doNotify, Date connectedAt, long upTime)
		{
			byte tmp[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(expectedBytes, 0, tmp, 0, ModuleConnect.seedBytes.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, doNotify, connectedAt, upTime, tmp);
			verifyBytes(tmp);
		}
	}

	/**
	 * XORs seedBytes in place as ConnectionValidator does, then applies a host rule for license
	 * type 1 only. The server validator is always consulted. The four-way if chain returns true
	 * only when both the server and the host rule pass.
	 */
	class LicenseValidator
		implements ILicenseValidator
	{

		VHost vhost;

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte seedBytes[])
		{
			byte tmp[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-56 - -48, ""))).toByteArray();
			for (int i = 0; i < seedBytes.length; i++)
				seedBytes[i] ^= tmp[(i + 2) % tmp.length];

			int licenseType = licenseCounter.getLicenseType();
			long currentLicense = vhost.getLicenseCounter(licenseType).getCurrent();
			boolean test = true;
			switch (licenseType)
			{
			// With a positive transcode maximum, a current count at or above it fails the host
			// rule. With a maximum of 4 and 4 current, the answer is false even when the server
			// says true. A maximum of zero or less disables the rule.
			case 1:
				int opc = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
				if (opc > 0 && currentLicense >= (long)opc)
					test = false;
				break;
			}
			boolean returnTest = true;
			returnTest = ((com.lanteza.wms.server.Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, seedBytes);
			if (returnTest && test)
				return true;
			if (returnTest && !test)
				return false;
			if (!returnTest && test)
				return false;
			if (!returnTest && !test)
				return false;
			else
				return true;
		}

		public LicenseValidator(VHost vhost)
		{
			this.vhost = null;
			this.vhost = vhost;
		}
	}

	
	/**
	 * Each loaded application marks its protocols in the caller's appUse array, and the method
	 * itself returns nothing. The list is copied under the read lock, and the applications are
	 * asked outside it.
	 */
	public void getProtocolUsage(boolean appUse[])
	{
		List applications = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			applications.addAll(this.applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(37 - 62, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		for (Iterator it = applications.iterator(); it.hasNext();)
		{
			IApplication app = (IApplication) it.next();
			if (app != null)
				app.getProtocolUsage(appUse);
		}

	}

}
