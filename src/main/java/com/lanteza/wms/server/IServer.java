/*
 * The server as other parts see it: configuration properties, the user agent list, the command
 * interface handler and port, server listeners, the handler and transport thread pools with their
 * core sizes, the UDP port manager, and IO and connection counters, both in total and per index or
 * connection type. In Server the core sizes are plain settings that take effect only when a pool
 * is next created, and isDynamicLogContextLoaded marks the context as loaded when it is asked.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public void addServerListener(IServerNotify listener);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public List<String> getAdminInterfaceObjectList();

	public UDPPortManager getUDPPortManager();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int index);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String contextName);
}
