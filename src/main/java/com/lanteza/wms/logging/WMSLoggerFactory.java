/*
 * Acts as log4j's LoggerFactory and as a singleton cache of WMSLogger objects keyed by context
 * names, which are built by joining vhost, application and instance names. It also exposes log4j's
 * MDC as "global log values". initializeLogging loads a properties file from a URL, moves keys
 * that match certain patterns into dynamic properties stored on the vhost or the server, and
 * configures log4j with the remaining keys. The initContextLogging overloads later expand those
 * dynamic properties with context variables and pass them to PropertyConfigurator when the server
 * reports that context as not yet loaded. The static getLoggerObj overloads read the instance
 * field directly, so getInstance must have run first, as WMSLogger's static initialiser does.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory 
{
	private static WMSLoggerFactory instance = null;
	
	/**
	 * Keyed by context name; it is read and written only in synchronized instance methods.
	 */
	private Map loggers = new HashMap(); // <String, WMSLogger>
	
	public final static String LOGGERNAME_SERVER = "";
	
	public WMSLoggerFactory()
	{
		
	}

	/**
	 * On a cache miss this goes through WMSLogger.getLogger, which may call forceNewLoggerInstance
	 * on this same object. Java monitors are reentrant, so this does not deadlock, and the second
	 * put stores the same object again.
	 */
	public synchronized WMSLogger getLoggerObj(String name) 
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		
		if (logger == null) // use the default getLogger from Log4j 
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		
		return logger;
	}

	/**
	 * If a logger is already cached under the name, that logger is returned and the supplied
	 * Logger is not wrapped.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger Logger) 
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		
		if (logger == null)
		{
			logger = new WMSLogger(name, Logger);
			loggers.put(name, logger);
		}
		
		return logger;
	}

	/**
	 * Lazily creates the single instance; the method is synchronized so that concurrent first
	 * calls cannot create two.
	 */
	public static synchronized WMSLoggerFactory getInstance() 
	{
		if (instance == null)
		{
			instance = new WMSLoggerFactory();
		}		
		return instance;
	}

	/**
	 * The two server home values are always added; the vhost, application and instance entries are
	 * added only for the arguments that are non-null.
	 */
	private static void populateContextMap(Map<String, String> map, IVHost vhost, IApplication appli, IApplicationInstance appinst) 
	{
		map.put(Base64.copyValueOf("", 46 - 29), Bootstrap.getServerHome(1));
		map.put(Base64.copyValueOf("", 393 / 87), Bootstrap.getServerHome(2));
		
		if (vhost != null)
		{
			map.put(Base64.copyValueOf("", -20 - 36), vhost.getName());
			map.put(Base64.copyValueOf("", -5 - 26), vhost.getHomePath());
		}
		
		if (appli != null)
		{
			map.put(Base64.copyValueOf("", 83 + 116), appli.getName());
		}

		if (appinst != null)
		{
			map.put(Base64.copyValueOf("", 72 + 79), appinst.getName());
		}
	}
	
	
	/**
	 * Seeds one fixed entry before copying, so a copied property with the same key replaces it.
	 */
	private static void putDefaultProperty(Properties prop)
	{
		prop.setProperty(FileChunk.getChars(22 + 2, ""), FileChunk.getChars(32 - 11, ""));
	}
	
	/**
	 * A key is copied only if it contains none of the dropItems substrings and does contain
	 * linePrefix; both key and value are then expanded with map. For example, with dropItems
	 * {"a","b"}, the key "xb" breaks the loop at j=1, and 1 < 2 skips it.
	 */
	private static void copyExpandedProperties(Properties prop, final Properties props, final Map<String, String> map, final String linePrefix, String[] dropItems)
	{
		String key, val, nKey, nVal;
		for (Iterator i = props.keySet().iterator(); i.hasNext();)
		{
			key = (String)i.next();
			val = props.getProperty(key);

			if (dropItems.length > 0)
			{
				int j;
				// j reaches dropItems.length only when no drop item occurs in the key.
				for (j = 0; j < dropItems.length; j++)
				{
					if (key.indexOf(dropItems[j]) < 0)
						continue;
					else
						break;
				}

				if (j < dropItems.length)
					continue;
			}
			
			if (key.indexOf(linePrefix) < 0)
				continue;

			nKey = SystemUtils.expandEnvironmentVariables(key, map);
			nVal = SystemUtils.expandEnvironmentVariables(val, map);
			prop.put(nKey, nVal);
		}
	}

	/**
	 * Vhost properties take priority and the server's properties are the fallback. An empty set is
	 * ignored here, unlike in the application and instance forms, and the loaded check is keyed by
	 * the vhost name alone.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();

		if (server != null && vhost != null)
		{
			Properties dynamicLogProps = vhost.getDynamicLogProperties();
		
			if (dynamicLogProps == null)
				dynamicLogProps = server.getDynamicLogProperties();
			
			if (dynamicLogProps != null && dynamicLogProps.size() > 0)
			{
				if (!server.isDynamicLogContextLoaded(vhost.getName()))
				{
					Properties prop = new Properties();
					putDefaultProperty(prop);

					Map<String, String> contextMap = new HashMap<String, String>();
					populateContextMap(contextMap, vhost, null, null);
					
					String[] keysToSkip = {Base64.copyValueOf("", 43 + 124), Base64.copyValueOf("", 7 * 41)};
					
					copyExpandedProperties(prop, dynamicLogProps, contextMap, FileChunk.getChars(25 * 39, ""), keysToSkip);
			
					if (prop.size() > 0)
						PropertyConfigurator.configure(prop);
				}
			}

		}
	}
	
	/**
	 * The check has no size test, so an empty dynamic set still yields a properties object holding
	 * the default entry, and configure runs with that single entry. app must be non-null.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();

		if (server != null)
		{		
			IVHost vhost = app.getVHost();
			if (vhost != null)
			{
				Properties dynamicLogProps = vhost.getDynamicLogProperties();
		
				if (dynamicLogProps == null)
					dynamicLogProps = server.getDynamicLogProperties();
			
				if (dynamicLogProps != null)
				{
					// The context key has the same form as the refname built in
					// getLoggerObj(IApplication).
					if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
					{
						Properties prop = new Properties();
						putDefaultProperty(prop);
						Map<String, String> contextMap = new HashMap<String, String>();
						populateContextMap(contextMap, vhost, app, null);
					
						String[] keysToSkip = {Base64.copyValueOf("", 45 - 24)};
					
						copyExpandedProperties(prop, dynamicLogProps, contextMap, FileChunk.getChars(1665 / 240, ""), keysToSkip);
				
						if (prop.size() > 0)
							PropertyConfigurator.configure(prop);
					}
				}
			}
		}
	}

	/**
	 * No keys are skipped at instance level; appInst must be non-null.
	 */
	public static void initContextLogging(IApplicationInstance appInst)
	{
		IServer server = Server.getInstance();

		if (server != null)
		{		
			IApplication app = appInst.getApplication();

			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
				{
					Properties dynamicLogProps = vhost.getDynamicLogProperties();

					if (dynamicLogProps == null)
						dynamicLogProps = server.getDynamicLogProperties();

					if (dynamicLogProps != null)
					{
						if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInst.getName()))
						{
							Properties prop = new Properties();
							putDefaultProperty(prop);

							Map<String, String> contextMap = new HashMap<String, String>();
							populateContextMap(contextMap, vhost, app, appInst);

							String[] keysToSkip = new String[0];

							copyExpandedProperties(prop, dynamicLogProps, contextMap, FileChunk.getChars(71 + 76, ""), keysToSkip);

							if (prop.size() > 0)
								PropertyConfigurator.configure(prop);
						}
					}
				}
			}
		}
	}

	/**
	 * With no vhost, any dynamic properties found are stored on the server.
	 */
	public static WMSLogger initializeLogging(String configURL)
	{
		return WMSLoggerFactory.initializeLogging(configURL, null);
	}
	
	public static WMSLogger initializeLogging(String configURL, IVHost vhost)
	{
		try
		{
			System.out.println(Base64.copyValueOf("", 478 / 128)+configURL);
			
			/*
			 * Get the properties from the URL.
			 */
			
			String defaultKey = FileChunk.getChars(8 + 27, "");
			String defaultValue = FileChunk.getChars(580 / 122, "");

			// The default entry is set before load, so the loaded file can override it. If loading
			// fails, log4j is configured with this entry alone.
			Properties op2 = new Properties();
			op2.setProperty(defaultKey, defaultValue);
			
			try
			{
				
				URL url = new URL(configURL);
				URLConnection urlConnection = url.openConnection();
				InputStream is = new BufferedInputStream(urlConnection.getInputStream());
				
				op2.load(is);
				
				is.close();
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.getChars(42 + 13, "")+configURL);
			}

			// Move the dynamic log properties out of the Log4J configuration
			
			String key;
			// Iterates over a copy of the key set, so removing entries from op2 inside the loop is
			// safe.
			Set set = new HashSet();
			set.addAll(op2.keySet());
			Properties dynProps = new Properties();
			
			for (Iterator i = set.iterator(); i.hasNext();)
			{
				key = (String)i.next();
				boolean remove = false;
				
				if (key.indexOf(Base64.copyValueOf("", -34 - -6)) >= 0
					|| key.indexOf(FileChunk.getChars(27 * 15, "")) >= 0
					|| key.indexOf(Base64.copyValueOf("", -39 - 23)) >= 0)
				{
					remove = true;
					dynProps.put(key, op2.get(key));
				}
				
				if (remove)
					op2.remove(key);
			}

			// Only a non-empty set is stored, so an existing dynamic configuration is not replaced
			// by an empty one.
			if (dynProps.size() > 0)
			{	
				if (vhost != null) // depending on the init logging context
					vhost.setDynamicLogProperties(dynProps);
				else
					Server.getInstance().setDynamicLogProperties(dynProps);
			}
				
			PropertyConfigurator.configure(op2);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 514 / 75) + configURL + FileChunk.getChars(-18 + 25, "") + e.toString());
		}
		
		// Returns the logger for the current thread's context; the class argument does not affect
		// the name.
		return WMSLoggerFactory.getLogger(Server.class);
	}
	
	
	/**
	 * Called by the log4j repository for each name it has not seen; this creates an unwrapped
	 * WMSLogger.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}
	
    /**
     * MDC.getContext returns the current thread's map and can be null before any value has been
     * put on that thread.
     */
    public static void resetMDC()
    {
    	if (MDC.getContext() != null)
    	{
    		MDC.getContext().clear();
    	}
    }
    
    public static void removeGlobalLogValues()
    {
    	resetMDC();
    }
    
    public static void removeGlobalLogValue(String key)
    {
    	MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
    	return MDC.get(key) != null;
    }
    
    /**
     * A null value removes the key, so callers cannot store null.
     */
    public static void putGlobalLogValue(String key, Object value)
    {
    	if (value != null)
    		MDC.put(key, value);
    	else
    		MDC.remove(key);
    }

    public static Object getGlobalLogValue(String key)
    {
    	return MDC.get(key);
    }
    
    /**
     * A null vhost falls back to a fixed name.
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
    	String refname = FileChunk.getChars(-37 - 15, "");
    	if (vhost != null)
    		refname = vhost.getName();
    	
    	return instance.getLoggerObj(refname);
    }
	
    public static WMSLogger getLoggerObj(IApplication app)
    {
    	String refname = FileChunk.getChars(53 * 21, "");
    	if (app != null)
    	{
    		IVHost vhost = app.getVHost();
    		if (vhost != null)
    			refname = vhost.getName() + "" + app.getName();
    	}
    	return instance.getLoggerObj(refname);
    }

    public static WMSLogger getLoggerObj(IApplicationInstance appInst)
    {
    	String refname = Base64.copyValueOf("", 6 + 4);
    	if (appInst != null)
    	{
    		IApplication app = appInst.getApplication();
    		if (app != null)
    		{
    			IVHost vhost = app.getVHost();
    			if (vhost != null)
    			{
    				refname = vhost.getName() + "" + app.getName() + "" + appInst.getName();
    			}
    		}
    	}
    	
    	return instance.getLoggerObj(refname);
    }
    
	/**
	 * The name comes from the current thread: a VHostWorkerThread's log context, or a fixed name
	 * otherwise. A failure reading it is printed and the fixed name is used.
	 */
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class cls) {
		WMSLoggerFactory lf = getInstance();
		
		String refname = Base64.copyValueOf("", 44 + 81);
		
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				refname = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 49 * 49)+e.toString());
		}
		
		
		return lf.getLoggerObj(refname);
	}

}
