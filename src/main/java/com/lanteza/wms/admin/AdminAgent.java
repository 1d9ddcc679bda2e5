/*
 * Publishes a server's counters, thread pools and a notifier as JMX MBeans through the
 * commons-modeler registry, and can expose that MBean server remotely over RMI. A constructor that
 * receives a server registers each component under a name made of a shared prefix plus a
 * per-component suffix, then adds vhost listeners. start reads a JMXRemoteConfig to create an RMI
 * registry and a connector server, with optional SSL socket factories and password and access
 * files. shutdown unregisters the components and stops the connector and the registry, while
 * static helpers read single attributes from the same MBean server and fall back to a default when
 * anything fails.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Instances are meant to be constructed, started with a remote config, and later shut down;
 * registration happens in the constructor, while the remote connector only exists between start
 * and shutdown.
 */
public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Holds the config passed to start; it stays null until start is called.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;
    /**
     * Server whose components are published; when it is null, registerComponents and shutdown skip
     * all MBean work.
     */
    private IServer server = null;
    /**
     * Optional list that receives an item listener in registerComponents when it is non-null.
     */
    private VHostList vHostList = null;
    
	/**
	 * Set by startConnectorServer and cleared by stopConnectorServer, which makes a second stop
	 * call a no-op.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Registry created on the configured registry port; it is unexported and cleared in
	 * stopConnectorServer.
	 */
	private Registry rmiRegistry = null;
	
    /**
     * Shared by registerComponents and shutdown, so names are built from the same prefix on both
     * sides.
     */
    private final String getObjectNamePrefix()
    {
    	return FileChunk.getChars(96 + 31, "");
    }
    
    /**
     * With no server, only the vhost listener is added and no MBeans are registered.
     */
    public AdminAgent()
    {
    	registerComponents();
    }

    public AdminAgent(IServer server)
    {
    	this.server = server;
    	registerComponents();
    }

    /**
     * Supplying a vHostList also attaches an item listener to it.
     */
    public AdminAgent(IServer server, VHostList vHostList)
    {
    	this.server = server;
    	this.vHostList = vHostList;
    	registerComponents();
    }

	/**
	 * Returns the same modeler MBean server that components are registered into and that the
	 * connector server exposes.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Any failure, such as a malformed name, a missing MBean or a missing attribute, yields null,
	 * so callers cannot tell an absent attribute from one whose value is null.
	 */
	public static Object getMBeanValue(String nameString, String attrString)
	{
		Object value = null;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = null;
		}
		
		return value;
	}
	
	/**
	 * The cast means a non-String attribute is treated as a failure: an attribute holding Integer
	 * 5 returns defaultValue. A null attribute value returns null, not the default.
	 */
	public static String getMBeanValueStr(String nameString, String attrString, String defaultValue)
	{
		String value = defaultValue;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (String)mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Reports true when the modeler registry hands back a non-null MBean server, and false if
	 * obtaining it throws.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean status = false;
		
		try
		{
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			status = (mbeanServer!=null);
		}
		catch (Exception e)
		{
			status = false;
		}
		
		return status;
	}

	/**
	 * Casting to Long and then unboxing means an Integer attribute (ClassCastException) or a null
	 * value (NullPointerException) both return defaultValue; an Integer 7 gives defaultValue, not
	 * 7.
	 */
	public static long getMBeanValueLong(String nameString, String attrString, long defaultValue)
	{
		long value = defaultValue;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Long)mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Same pattern as getMBeanValueLong; a Long attribute fails the Integer cast and yields
	 * defaultValue.
	 */
	public static int getMBeanValueInteger(String nameString, String attrString, int defaultValue)
	{
		int value = defaultValue;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Integer)mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Only an attribute that is really a Double is returned; a Float or null value falls back to
	 * defaultValue.
	 */
	public static double getMBeanValueDouble(String nameString, String attrString, double defaultValue)
	{
		double value = defaultValue;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Double)mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * Only an attribute that is really a Float is returned; a Double or null value falls back to
	 * defaultValue.
	 */
	public static float getMBeanValueFloat(String nameString, String attrString, float defaultValue)
	{
		float value = defaultValue;
		
		try
		{
			ObjectName name = new ObjectName(nameString);
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Float)mbeanServer.getAttribute(name, attrString);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Every registration sits in one try block, so the first failure skips all remaining
	 * registrations. The vhost listeners below are still added, because they sit outside that
	 * block.
	 */
	private final void registerComponents()
    {
    	try
		{
			if (server != null)
			{
				// The prefix is computed once here and concatenated with a distinct suffix
				// expression for each component.
				String p = getObjectNamePrefix();
		        // registerComponent takes the object, its full name and a type string; the runtime
		        // class name is used as the type.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, p + FileChunk.getChars(41 * 43, ""), server.getClass().getName());
		        // The aggregate IO counter comes first, then the indexed counters in the order 0,
		        // 1, 2, 4, 3, each under its own suffix.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), p + FileChunk.getChars(40 - 38, ""), server.getIoPerformanceCounter().getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), p + FileChunk.getChars(9 * 15, ""), server.getIoPerformanceCounter(0).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), p + FileChunk.getChars(984 / 230, ""), server.getIoPerformanceCounter(1).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), p + FileChunk.getChars(26 - 8, ""), server.getIoPerformanceCounter(2).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), p + Base64.copyValueOf("", 58 - 23), server.getIoPerformanceCounter(4).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), p + FileChunk.getChars(108 - 19, ""), server.getIoPerformanceCounter(3).getClass().getName());
		        // Connection counters follow the same layout as the IO counters: the aggregate
		        // first, then indices 0, 1, 2, 4, 3.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), p + Base64.copyValueOf("", 31 * 25), server.getConnectionCounter().getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), p + Base64.copyValueOf("", 17 * 41), server.getConnectionCounter(0).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), p + FileChunk.getChars(412 / 95, ""), server.getConnectionCounter(1).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), p + FileChunk.getChars(36 - 9, ""), server.getConnectionCounter(2).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), p + FileChunk.getChars(199 / 50, ""), server.getConnectionCounter(4).getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), p + Base64.copyValueOf("", 1182 / 241), server.getConnectionCounter(3).getClass().getName());
		        // Thread pools are the last components registered through the modeler.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), p + FileChunk.getChars(33 * 59, ""), server.getHandlerThreadPool().getClass().getName());
		        org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), p + FileChunk.getChars(105 + 24, ""), server.getTransportThreadPool().getClass().getName());

		        // The notifier is a singleton registered directly on the MBean server with
		        // registerMBean, so shutdown removes it with unregisterMBean rather than
		        // unregisterComponent.
		        AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		        org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(notifier, new ObjectName(getObjectNamePrefix() + Base64.copyValueOf("", 9 * 13)));
			}
		}
		catch (Exception e)
		{
			// The error is only logged; construction continues and the listeners are still
			// attached.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(405 / 72, "")+e.toString());
		}

		//create and register a vhost listener to update the JMX tree when a VHost is created or destroyed. 
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		// Item listeners are attached only when a vhost list was supplied to the constructor.
		if (vHostList != null)
		{
			AdminVHostItemListener listener = new AdminVHostItemListener(this);
			vHostList.addVHostItemListener(listener);
		}
    }
		
    /**
     * A null config stores null and starts nothing; the connector is started only for a non-null
     * config.
     */
    public void start(JMXRemoteConfig theJmxRemoteConfig)
    {
		jmxRemoteConfig = theJmxRemoteConfig;
		if (jmxRemoteConfig!=null)
		{
			startConnectorServer(jmxRemoteConfig);
		}
    }

    /**
     * Reads every setting first and returns at once when remote access is disabled. Otherwise it
     * sets RMI system properties, creates the registry, adds optional SSL and authentication
     * entries to the environment, and starts the connector on the modeler MBean server.
     */
    private final void startConnectorServer(JMXRemoteConfig jmxRemoteConfig)
    {
    	boolean enabled = jmxRemoteConfig.isEnabled();
		int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean isSSL = jmxRemoteConfig.isSSL();
		boolean isAuthentication = jmxRemoteConfig.isAuthenticate();
		
		// Returning here happens before any system property is set or any registry is created.
		if (enabled==false)
			return;
		
		// The environment map is passed to newJMXConnectorServer and collects the SSL factories
		// and the password and access file entries.
		HashMap<String, Object> env = new HashMap<String, Object>();

		// System.setProperty changes JVM-wide state, so these values also affect any other RMI use
		// in the process.
		System.setProperty(FileChunk.getChars(995 / 239, ""), "");
		env.put(Base64.copyValueOf("", 39 + 69), "");

		System.setProperty(Base64.copyValueOf("", 61 - 15), "");
		env.put(FileChunk.getChars(-23 - -21, ""), "");

		// the configured RMI host name, if any, replaces the address shown in the log
		String localHost = ipAddress;
		// A non-empty host name is set both as a system property and in the environment, and it
		// replaces the address in the logged URL only.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.copyValueOf("", 17 + 102), rmiServerHostName);
			env.put(Base64.copyValueOf("", 88 + 11), rmiServerHostName);
			localHost = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", -3 - 46) + rmiServerHostName);
		}

		JMXServiceURL url = null;
		MBeanServer mbeanServer = null;
		
		// The URL actually used is built from ipAddress and both ports, while url1Log uses
		// localHost. When a host name is configured, the two strings can differ.
		String url1 = Base64.copyValueOf("", 5 * 25)+ipAddress+""+rmiConnectionPort+Base64.copyValueOf("", 750 / 149)+ipAddress+""+rmiRegistryPort+FileChunk.getChars(-32 - 59, "");
		String url1Log = Base64.copyValueOf("", -11 - 9)+localHost+""+rmiConnectionPort+Base64.copyValueOf("", 41 * 39)+localHost+""+rmiRegistryPort+Base64.copyValueOf("", 126 + 116);
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 7 * 63) + url1Log);
		
		//create the registry that contains our mbeanserver
		try
		{
			// If this fails, for example because the port is already in use, the failure is only
			// logged and the connector is still created below.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(630 / 173, "")+e.toString());
		}

		//create and start the connector server

		try
		{
			// Both the client and the server SSL socket factories are placed in the environment
			// when SSL is on.
			if (isSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 63 * 19));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(FileChunk.getChars(53 - 41, ""), csf);
				env.put(FileChunk.getChars(503 / 166, ""), ssf);
			}

			// With authentication on, a missing password file returns without starting the
			// connector, although the registry created above stays exported until
			// stopConnectorServer runs.
			if (isAuthentication)
			{
				try
				{
					if(new File(passwordFile).exists()==false)
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.copyValueOf("", 25 * 35)+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 29 * 17)+passwordFile.replace("", ""));
						env.put(FileChunk.getChars(-13 - -8, ""), passwordFile);
					}

					// The access file is optional: an empty path is skipped, and a missing file
					// only logs a warning, so the connector starts with the password file alone.
					if (accessFile.length() > 0)
					{
						if (new File(accessFile).exists() == false)
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.getChars(53 * 37, "") + accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(29 * 3, "") + accessFile.replace("", ""));
							env.put(FileChunk.getChars(657 / 181, ""), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					// Any exception while checking the files also returns before the connector is
					// created.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 45 * 23)+e.toString());
					return;
				}
			}

        // The connector serves the same modeler MBean server that registerComponents populated.
        mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			url = new JMXServiceURL(url1);
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
			// If start throws, connectorServer stays assigned even though it is not running, and
			// stopConnectorServer will still try to stop it.
			if (connectorServer != null)
				connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 1233 / 184));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", -53 - 3)+e.toString());
		}
		
    }

	/**
	 * Stops the connector before the registry, and clears each field even when its stop fails, so
	 * repeated calls do nothing.
	 */
	private final void stopConnectorServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.getChars(29 * 11, ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(777 / 116, "")+e.toString());
			}
			connectorServer=null;
		}

		if (rmiRegistry != null)
		{
			try
			{
				// The force flag true unexports the registry even if calls are in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(19 * 7, "")+e.toString());
			}
			rmiRegistry=null;
		}
	}

    /**
     * Unregisters fifteen component names built from the same prefix, then the notifier, and then
     * stops the connector. A failure during unregistration skips the rest of it, but stopping
     * still runs in its own try block.
     */
    public void shutdown()
    {
    	try
		{
			if(server != null)
			{
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 33 * 37));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 377 / 62));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 46 - 15));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(601 / 100, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(20 + 126, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(81 + 85, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 1294 / 185));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(51 * 17, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 29 - -29));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(21 - 56, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(3 * 9, ""));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 603 / 116));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", -37 - -56));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 152 / 40));
		        org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix() + FileChunk.getChars(31 * 9, ""));
		
		        // This mirrors the registerMBean call used for the notifier in registerComponents.
		        org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.copyValueOf("", 21 * 47)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(604 / 115, "")+e.toString());
		}

		try
		{
			stopConnectorServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 1039 / 198)+e.toString());
			// Unlike the other handlers, this one also prints the stack trace to standard error.
			e.printStackTrace();
		}
    }
}
