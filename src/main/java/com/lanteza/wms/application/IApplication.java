/*
 * Declares what an application offers its callers: its instances looked up, checked and shut down
 * by name, its paths, properties and virtual host, instance listeners, and run time with
 * connection and I/O counters, both overall and per int stream type. It holds no code, so each
 * behaviour comes from the implementing class.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean bFeedback);

	public void shutdownAppInstance(String instanceName);

	public List<String> getAppInstanceNames();

	public String getApplicationPath();

	public String getConfigPath();

	public boolean isAppInstanceLoaded(String instanceName);

	public IApplicationInstance getAppInstance(String instanceName);

	public String getName();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int streamType);

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int streamType);

	public void getProtocolUsage(boolean[] p);
}
