/*
 * Keeps one Server for the process, built lazily by getInstance, owning the settings, counters,
 * thread pools, UDP managers and the running virtual hosts. startServer loads Server.xml, notifies
 * listeners, starts each vhost and binds its ports, binds the command interface, then starts the
 * admin agent, a shutdown hook and the watchdog before onServerInit. doWatchdog sums IO counters
 * over the running vhosts. stopServer tells listeners, stops vhosts, unbinds ports and ends the
 * pools, then releases waitForStop. Both validators given to the counters always return false.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.net.InetSocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

// the server singleton: server wide settings, counters, pools and the running virtual hosts
public class Server implements IServer
{
	/**
	 * Length of the per licence type counter and tracker arrays; valid types run from 0 to 19.
	 */
	public static final int LICENSE_TYPES = 20;
	/**
	 * Length of the per connection type IO and connection counter arrays and of each usage row;
	 * getIoPerformanceCounter(int) and getConnectionCounter(int) throw
	 * ArrayIndexOutOfBoundsException outside 0 to 7, unlike the licence getters, which return
	 * null.
	 */
	public static final int CONNECTION_TYPES = 8;

	public static ILogNotify logNotifier = null;

	/**
	 * Set once by getInstance and never cleared, not even by stopServer.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private String[] userAgents = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	/**
	 * Read only when the matching pool is created, so changing a size does not resize a pool that
	 * already exists; a pool created again after stopServer uses the current value.
	 */
	private int coreHandlerPoolSize = 100;
	private int coreTransportPoolSize = 100;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	/**
	 * Created on first use by getUDPPortSharingManager, then shut down and dropped by stopServer.
	 */
	private UDPPortSharingManager udpPortSharingManager = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[CONNECTION_TYPES];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[CONNECTION_TYPES];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_TYPES];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSE_TYPES];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	/**
	 * Set up with the properties object in the constructor, before startServer loads Server.xml.
	 */
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private VHostList vhostList = new VHostList();
	/**
	 * Keyed by vhost name; onNewVHost adds, stopVHost removes, and every access holds this map's
	 * lock.
	 */
	private Map<String, VHost> runningVHosts = new HashMap<String, VHost>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();
	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * Fresh random UUIDs each time a Server is built, so they differ on every start of the
	 * process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	private List<SocketAcceptor> acceptors = new ArrayList<SocketAcceptor>();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private SubCL licenseClient = null;
	/**
	 * Count 1 until stopServer finishes; waitForStop blocks on it, and stopServer returns early
	 * once it is 0.
	 */
	private CountDownLatch stopped = new CountDownLatch(1);

	// counts of licensed sessions of one licence type since the last report
	public class LicenseSessionTracker
	{
		private int licenseType = 0;
		private long lastTotal = 0;

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		// current, newly counted since the last call; the token is left as it is: the server holds no key for it
		public synchronized long[] getAndClear(byte[] token)
		{
			// The type must lie in 0 to LICENSE_TYPES - 1, as the Server constructor gives it, or
			// getLicenseCounter returns null.
			LicenseCounter counter = getLicenseCounter(licenseType);
			long current = counter.getCurrent();
			long total = counter.getTotal();
			// For example, 5 current with a total of 42 after a last total of 30 gives {5, 12},
			// and the next call counts from 42.
			long[] stats = new long[] { current, total - lastTotal };
			lastTotal = total;
			return stats;
		}
	}

	// which protocols were used per licence type since the last report
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Indexed as [licence type][connection type].
		 */
		private boolean[][] usage = new boolean[LICENSE_TYPES][CONNECTION_TYPES];

		// the token is left as it is: the server holds no key for it
		public synchronized boolean[][] getAndClear(byte[] token)
		{
			// Hands back the filled array and puts a fresh all-false one in its place under the
			// lock, so the caller holds a snapshot that no later change touches.
			boolean[][] ret = usage;
			usage = new boolean[LICENSE_TYPES][CONNECTION_TYPES];
			return ret;
		}
	}

	// no licence is held: no connection passes the server check
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Connection refused: no server licence");
			return false;
		}
	}

	// no licence is held: no licensed session passes the server check
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Licensed feature refused: no server licence");
			return false;
		}
	}

	/**
	 * Synchronized so that two first callers can't each build their own Server.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Every per type slot gets its own counter here, before any getter can read one, so an
	 * in-range index never returns null; the total connection counter and each licence counter are
	 * given the refusing validators.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		for (int i = 0; i < connectionCounters.length; i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		clientIdGenerator.init(properties);
		connectionCounter.setConnectionValidator(connectionValidator);
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(i);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	// the pools start on first use, with the sizes the configuration has set by then
	public synchronized ThreadPool getHandlerThreadPool()
	{
		// Synchronized on this, which stopServer also holds while it ends and nulls the pools, so
		// a call during stop either gets the old pool before it ends or builds a new one
		// afterwards.
		if (handlerThreadPool == null)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler.");
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		return handlerThreadPool;
	}

	public synchronized ThreadPool getTransportThreadPool()
	{
		if (transportThreadPool == null)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport.");
			transportThreadPool.init(coreTransportPoolSize);
		}
		return transportThreadPool;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	/**
	 * Built and given this server on the first call; after stopServer drops it, the next call
	 * builds a new one.
	 */
	public synchronized UDPPortSharingManager getUDPPortSharingManager()
	{
		if (udpPortSharingManager == null)
		{
			udpPortSharingManager = new UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}
		return udpPortSharingManager;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// An out of range type gives null instead of throwing, so callers must check the result.
		if (licenseType >= 0 && licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType >= 0 && licenseType < licenseTrackers.length)
			return licenseTrackers[licenseType];
		return null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true when the log context was set up before; the first ask marks it as set up
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContextsLoaded)
		{
			// Set.add returns false when the name is already present, so the first call for a name
			// gives false and every later call gives true.
			return !dynamicLogContextsLoaded.add(contextName);
		}
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public void updateLoggingDuration()
	{
		// The timer reading is divided by 1000 as a double, so 1500 becomes 1.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double(runningTimer.getTime() / 1000D));
	}

	// server wide IO totals from the running virtual hosts, id recycling
	public void doWatchdog()
	{
		try
		{
			List<VHost> vhosts;
			synchronized (runningVHosts)
			{
				// Copied under the lock so the per vhost updates below run without blocking vhosts
				// from being added or removed.
				vhosts = new ArrayList<VHost>(runningVHosts.values());
			}
			// Sums go into fresh counters and are copied with doSet only after every vhost is
			// added, so an exception from any vhost leaves the previous totals in place.
			IOPerformanceCounter total = new IOPerformanceCounter();
			IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
			for (int i = 0; i < totals.length; i++)
				totals[i] = new IOPerformanceCounter();
			for (VHost vhost : vhosts)
			{
				total.add(vhost.updateIOPerformance());
				for (int i = 0; i < totals.length; i++)
					totals[i].add(vhost.updateIOPerformance(i));
			}
			ioPerformanceCounter.doSet(total);
			for (int i = 0; i < totals.length; i++)
				ioPerformanceCounters[i].doSet(totals[i]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: " + e.toString());
		}

		// Still reached when the IO summing failed, since that failure is caught above.
		if (licenseClient != null)
			licenseClient.pg();

		try
		{
			// Caught on its own, so a failure here is logged separately and the method still
			// returns normally.
			clientIdGenerator.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog[ids]: " + e.toString());
		}
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	/**
	 * Registered under the vhost's name; a second vhost with the same name replaces the first in
	 * the map.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		synchronized (runningVHosts)
		{
			runningVHosts.put(vhost.getName(), vhost);
		}
	}

	public boolean isVHostRunning(String vhostName)
	{
		synchronized (runningVHosts)
		{
			return runningVHosts.containsKey(vhostName);
		}
	}

	// creates and loads the virtual host from its configuration folder
	public void startVHost(String vhostName)
	{
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: unknown virtual host: " + vhostName);
			return;
		}
		// The singleton needs the server before the vhost is created and initialised from the
		// item's configuration folder; an unknown name has already been logged and skipped above.
		VHostSingleton.setServer(this);
		VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, item.getConfigDir());
	}

	/**
	 * The name leaves the running map before shutdown, so isVHostRunning already reports false
	 * while the vhost shuts down; a name that is not running still reaches
	 * VHostSingleton.shutdown.
	 */
	public void stopVHost(String vhostName)
	{
		synchronized (runningVHosts)
		{
			runningVHosts.remove(vhostName);
		}
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * Transcoders are kept in registration order, duplicates included.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	// the server's start: its configuration and virtual hosts with their ports, the server listeners, the command
	// interface, the JMX and admin agent, the shutdown hook, the watchdog and the licence client
	public void startServer()
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server starting in " + Bootstrap.getServerHome(Bootstrap.HOME_SERVER));
		// heap buffers: the adapters read message bodies through ByteBuffer.array()
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		String confDir = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separator + Bootstrap.CONF_FOLDER;
		// Loaded before any listener runs, so onServerConfigLoaded and onServerCreate both see the
		// configured values.
		ServerUtils.loadConfigFile(this, confDir + File.separator + "Server.xml");
		// For each listener, onServerConfigLoaded (IServerNotify2 only) comes right before its own
		// onServerCreate; listeners added during these calls miss this round, as the list is a
		// copy.
		for (IServerNotify listener : getServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
			listener.onServerCreate(this);
		}

		VHostSingleton.setServer(this);
		vhostList.loadConfig();
		// A vhost that fails to start or bind is logged and skipped, so the remaining vhosts still
		// start.
		for (String vhostName : vhostList.getVHostNames())
		{
			try
			{
				startVHost(vhostName);
				// The cast needs VHostSingleton.getInstance to return a VHost.
				startHostPorts((VHost)VHostSingleton.getInstance(vhostName));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startServer[" + vhostName + "]: " + e.toString());
			}
		}

		// Commands are loaded whether or not a command interface port is set.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort != null)
		{
			// A plain demultiplexing factory with the command interface decoder and encoder, in
			// place of the RTMP codec.
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			bind(commandInterfaceHostPort, codecFactory, new CommandInterface(this));
		}
		else
			WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: no command interface port is set");

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));
		// A daemon thread, so the watchdog alone never keeps the JVM running.
		watchdog = new ServerWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();
		// licenseClient is set only here, so doWatchdog skips it until startServer has got this
		// far.
		licenseClient = new SubCL();

		// onServerInit comes last, once ports, admin agent and watchdog are up.
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	// each RTMP host port of a virtual host gets a MINA acceptor with the RTMP codec and the server handler
	private void startHostPorts(VHost vhost)
	{
		for (HostPort hostPort : vhost.getHostPortsList())
		{
			// HTTP providers built on HTTProvider2Base hear of the binding before the port is
			// bound.
			if (hostPort.getHttpProviders() != null)
				for (IHTTPProvider provider : hostPort.getHttpProviders())
					if (provider instanceof HTTProvider2Base)
						((HTTProvider2Base)provider).onBind(vhost, hostPort);
			ServerHandler handler = new ServerHandler(vhost.getName(), false, hostPort, this);
			SocketAcceptor acceptor = bind(hostPort, new RtmpServerProtocolCodecFactory(), handler);
			// A port that failed to bind is left out of the vhost's acceptors; bind has already
			// logged it.
			if (acceptor != null)
				vhost.addAcceptor(hostPort, acceptor, handler);
		}
	}

	private SocketAcceptor bind(HostPort hostPort, org.apache.mina.filter.codec.ProtocolCodecFactory codecFactory, IoHandler handler)
	{
		try
		{
			// At least one IO processor even when the host port reports 0 or less; a count of 0
			// gives 1.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			// The codec goes last in the chain the host port configured, so the other filters see
			// incoming raw bytes first.
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			// Only acceptors that bound are recorded, so stopServer unbinds exactly these.
			synchronized (acceptors)
			{
				acceptors.add(acceptor);
			}
			WMSLoggerFactory.getLogger(Server.class).info("Server listening on " + hostPort);
			return acceptor;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bind[" + hostPort + "]: " + e.toString());
		}
		// Null on any failure; callers treat null as not bound.
		return null;
	}

	/**
	 * A copy, so listeners can be added while the copy is walked.
	 */
	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	// blocks until the server has stopped
	public void waitForStop() throws InterruptedException
	{
		stopped.await();
	}

	// stops what the server holds: virtual hosts, pools, then tells the listeners
	public void stopServer()
	{
		// Returns at once when a stop has already completed.
		if (stopped.getCount() == 0)
			return;
		List<IServerNotify> listeners;
		synchronized (serverListeners)
		{
			// Copied once, so the same listeners get both the start and the complete calls.
			listeners = new ArrayList<IServerNotify>(serverListeners);
		}
		for (IServerNotify listener : listeners)
		{
			// A failing listener is logged and the next one still runs.
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer[listener]: " + e.toString());
			}
		}

		List<String> vhostNames;
		synchronized (runningVHosts)
		{
			// Names are copied first because stopVHost removes from this same map.
			vhostNames = new ArrayList<String>(runningVHosts.keySet());
		}
		for (String vhostName : vhostNames)
		{
			try
			{
				stopVHost(vhostName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer[" + vhostName + "]: " + e.toString());
			}
		}

		// Ports are unbound after the vhosts stop and before the pools end.
		synchronized (acceptors)
		{
			for (SocketAcceptor acceptor : acceptors)
				acceptor.unbindAll();
			acceptors.clear();
		}
		if (watchdog != null)
			watchdog.halt();
		if (adminAgent != null)
			adminAgent.shutdown();

		// Under this object's lock, so the lazy getters can't hand out a pool that is being ended;
		// each field is nulled, so a later get builds a new one.
		synchronized (this)
		{
			if (handlerThreadPool != null)
				handlerThreadPool.terminate();
			handlerThreadPool = null;
			if (transportThreadPool != null)
				transportThreadPool.terminate();
			transportThreadPool = null;
			if (udpPortSharingManager != null)
				udpPortSharingManager.shutdown();
			udpPortSharingManager = null;
		}

		for (IServerNotify listener : listeners)
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer[listener]: " + e.toString());
			}
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
		// Counted down last, so waitForStop returns only after the listeners have been told of
		// completion.
		stopped.countDown();
	}

	// a licence key typed at the console: the server holds no key to check it against
	public static boolean decodeSS(String serial)
	{
		// Always false, whatever serial is passed.
		return false;
	}

	// licence information: the server holds no key to open it
	public static String fS(byte[] data, String key)
	{
		throw new LicensingException("No server licence");
	}

	public static String readXMLConfig(String fileName)
	{
		InputStream in = null;
		try
		{
			File file = new File(fileName);
			// Sized from the file length, then filled until full or end of file; if the file
			// shrinks meanwhile, only the bytes read are decoded.
			byte[] buf = new byte[(int) file.length()];
			in = new FileInputStream(file);
			int off = 0;
			while (off < buf.length)
			{
				int len = in.read(buf, off, buf.length - off);
				if (len < 0)
					break;
				off += len;
			}
			// Decoded as UTF-8; any failure above is logged and null is returned.
			return new String(buf, 0, off, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + fileName + "]: " + e.toString());
		}
		finally
		{
			// Close errors are ignored, as the content is already read or the method is already
			// failing.
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	public static boolean writeXMLConfig(String fileName, String content)
	{
		OutputStream out = null;
		try
		{
			// Overwrites the file or creates it; true once the write returns, and a later close
			// error is ignored without changing that.
			out = new FileOutputStream(fileName);
			out.write(content.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + fileName + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
}
