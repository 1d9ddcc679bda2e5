/*
 * Declares what a virtual host offers the rest of the server. Its lifecycle covers init with a
 * home path, shutdown of the whole host or of one application, and starting an application
 * instance. It also covers its clients, looked up by unique id, and its tuning values as getter
 * and setter pairs. It hands out the shared per-host objects: thread pools, I/O scheduler and
 * counters, stream, media caster, RTP, DVR and HTTP streamer state, and the IdleWorkersUtil that
 * serves idle clients. Listener registration covers application, acceptor and idle worker events.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public void init(String homePath);

	public void shutdown();

	public void shutdownApplication(String applicationName);

	public boolean startApplicationInstance(String applicationName, String applicationInstance);

	public List getApplicationFolderNames();

	public List getApplicationNames();

	/**
	 * The StreamList is keyed by stream type name; its getStreamDef gives null for a name it does
	 * not hold.
	 */
	public StreamList getStreamTypes();

	public int getClientTimeout();

	public IClient getClient(int uniqueId, boolean create);

	public IClient getClient(int uniqueId);

	public void killClient(int clientID);

	public void removeClient(int clientID);

	public boolean isApplicationLoaded(String name);

	public IApplication getApplication(String name);

	public String getHomePath();

	public WMSProperties getProperties();

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int size);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int size);

	public void setClientTimeout(int timeout);

	/**
	 * HostPortList adds nothing to ArrayList, so it keeps insertion order and allows duplicates.
	 */
	public HostPortList getHostPortsList();

	public ThreadPool getThreadPool();

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public String getName();

	public void setAdminInterfaceHostPort(HostPort hostPort);

	/**
	 * The listener type is the one IdleWorkersUtil calls once per worker on start and halt, and
	 * once per running worker when a listener is added late.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener);

	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public int getFileIOPoolSize();

	public void setFileIOPoolSize(int fileIOPoolSize);

	public int getNetConnectionProcessorCount();

	public void setNetConnectionProcessorCount(int val);

	public void addApplicationListener(IApplicationNotify listener);

	public void removeApplicationListener(IApplicationNotify listener);

	/**
	 * IAcceptorNotify listeners receive each HostPort together with its connector properties map.
	 */
	public void addAcceptorListener(IAcceptorNotify listener);

	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int index);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public double getTimeRunningSeconds();

	public int getConnectionLimit();

	public MediaReaderList getMediaReaders();

	public void updateLoggingDuration();

	public int getApplicationTimeout();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);

	public int getMaximumPendingWriteBytes();

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumSetBufferTime();

	public void setMaximumSetBufferTime(int val);

	public WMSReadWriteLock getApplicationLock();

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public int getIdleCheckFrequency();

	public void setIdleCheckFrequency(int idleCheckFrequency);

	/**
	 * For its part, IdleWorkersUtil turns any worker count below one into a single worker when it
	 * starts.
	 */
	public int getIdleWorkerCount();

	public void setIdleWorkerCount(int idleWorkerCount);

	public int getKeepAliveTimeout();

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();

	public MediaCasterList getMediaCasterList();

	public int getNetConnectionIdleFrequency();

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();

	public int getIdleMinimumWaitTime();

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	/**
	 * The IdleWorkersUtil reads its worker count, poll frequency and minimum wait time only when
	 * start() builds its workers, so values set on it later apply only after halt() and start().
	 */
	public IdleWorkersUtil getIdleWorkers();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * Adapters are stored and fetched by the same adapterName key.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName);

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter);

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public void addStartupStream(StartupStream startupStream);

	public boolean isStartStarupStreams();

	public void setStartStarupStreams(boolean startStartupStreams);

	public int getMediaReaderContentType(String mediaType);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int size);

	public int getNextNetConnectionId();

	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();
}
