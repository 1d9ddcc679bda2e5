/*
 * Resolves where the server and its configuration live, then starts the server. Every lookup
 * rereads the system properties, so main sets the server home property from its first argument
 * before any path is resolved. The log4j set-up then reads log4j.properties from conf under the
 * config home, and only after that is the server started and waited on. The VHosts.xml location
 * comes from the config URL property when that is set, else from the conf folder.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

// where the server finds its home folder and configuration: system properties, else the current folder
public class Bootstrap
{
	public static final int HOME_SERVER = 1;
	public static final int HOME_CONFIG = 2;

	public static final String PROP_SERVER_HOME = "lanteza.server.home";
	public static final String PROP_CONFIG_HOME = "lanteza.config.home";
	public static final String PROP_CONFIG_URL = "lanteza.config.url";
	public static final String PROP_NATIVE_LIB_PATH = "lanteza.native.lib.path";

	public static final String CONF_FOLDER = "conf";
	public static final String VHOSTS_FILE = "VHosts.xml";

	// HOME_SERVER: the installed server; HOME_CONFIG: the folder that holds conf/ (the server home unless set apart)
	public static String getServerHome(int which)
	{
		String serverHome = System.getProperty(PROP_SERVER_HOME);
		if (serverHome == null || serverHome.length() == 0)
			serverHome = System.getProperty("user.dir");
		// Made absolute so later joins with conf and file names give full paths whatever form the
		// property had.
		serverHome = new File(serverHome).getAbsolutePath();

		switch (which)
		{
			case HOME_SERVER:
				return serverHome;
			case HOME_CONFIG:
			{
				String configHome = System.getProperty(PROP_CONFIG_HOME);
				if (configHome == null || configHome.length() == 0)
					return serverHome;
				return new File(configHome).getAbsolutePath();
			}
		}
		// Any value other than HOME_SERVER or HOME_CONFIG ends here with null.
		return null;
	}

	// configuration served from a URL instead of the conf folder
	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIG_URL);
		// An empty property counts as unset, so isServerURLConfig is false for it.
		if (url == null || url.length() == 0)
			return null;
		return url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		String configURL = getConfigURL();
		if (configURL != null)
			return configURL + (configURL.indexOf('?') >= 0 ? "&" : "?") + "file=" + VHOSTS_FILE;

		File vhostsFile = new File(getServerHome(HOME_CONFIG) + File.separator + CONF_FOLDER + File.separator + VHOSTS_FILE);
		// Null when the file is absent, the same result as when its URL cannot be formed.
		if (!vhostsFile.exists())
			return null;
		try
		{
			return vhostsFile.toURI().toURL().toString();
		}
		catch (java.net.MalformedURLException e)
		{
			return null;
		}
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVE_LIB_PATH);
		if (path == null || path.length() == 0)
			path = getServerHome(HOME_SERVER) + File.separator + "lib-native";
		return path;
	}

	// the server's start: java com.lanteza.wms.bootstrap.Bootstrap [home folder]; runs until the server is stopped
	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
			System.setProperty(PROP_SERVER_HOME, args[0]);

		File logConfig = new File(getServerHome(HOME_CONFIG) + File.separator + CONF_FOLDER + File.separator + "log4j.properties");
		// Falls back to log4j's basic console set-up when no properties file is found.
		if (logConfig.exists())
			PropertyConfigurator.configure(logConfig.getAbsolutePath());
		else
			BasicConfigurator.configure();

		Server server = Server.getInstance();
		server.startServer();
		server.waitForStop();
	}
}
