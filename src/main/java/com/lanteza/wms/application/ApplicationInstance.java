package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to represent a Wowza application instance
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	private String streamType = FileChunk.getChars(11 * 35, "");

	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	private boolean acceptConnection = true;

	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	private List<IClient> clients = new ArrayList<IClient>();
	
	private int clientCountTotal = 0;
	
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[ioPerformanceCounters.length];

	private ConnectionCounter connectionCounter = new ConnectionCounter(); 
	
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer runningTimer = new ElapsedTimer();
	private long clientRemoveTime = 0;
	
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;

	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	
	private String[] allowDomains = null;
	
	// -1 means no idle frequency is set at application instance level
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private String defaultAuthenticationMethod = FileChunk.getChars(29+50, "");

	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;

	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = new ArrayList[6];
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByProtocolAndName[] = new HashMap[6];
	
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
    private int maxStorageDirDepth = 25;

	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();

	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.getChars(41 * 7, "");
	private String rtspConnectionAddressType = Base64.copyValueOf("", -33 - -50);
	private String rtspOriginIpAddress = Base64.copyValueOf("", 27*59);
	private String rtspOriginAddressType = Base64.copyValueOf("", 149/36);
	
	private boolean validateFMLEConnections = false;
	
	protected WMSProperties dvrProperties = new WMSProperties();

	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	private String dvrRecorderList = null;
	private List<String> dvrRecorders = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();

	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	
	private int mediacasterRtpTransportMode = 2;

	private boolean debugAppTimeout = false;
	
	/**
	 * Creates an application instance
	 *
	 * @param appName the application instance name
	 * @param application the application
	 */
	ApplicationInstance(String appName, IApplication application)
	{
		this.name = ApplicationInstance.fixName(appName);
		this.application = application;
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
		{
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		
		for(int i=0;i<this.ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		loadConfig();
		
		connectionCounter.setConnectionValidator(connectionValidator);
		
		debugAppTimeout = properties.getPropertyBoolean(FileChunk.getChars(120-107, ""), debugAppTimeout);
		
		if (liveStreamPacketizers.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem sitem = getVHost().getStreamTypes().getStreamDef(streamType);
			if (sitem != null)
			{
				WMSProperties streamTypeProperties = sitem.getProperties();
				boolean allowPacketizers = streamTypeProperties.getPropertyBoolean(Base64.copyValueOf("", 99 + 39), false);
				if (!allowPacketizers)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 61 * 13) + getContextStr() + FileChunk.getChars(687/ 206, "") + streamType + Base64.copyValueOf("", -44 - -60) + liveStreamPacketizerList + FileChunk.getChars(119+16, ""));
				}
			}
		}
	}

	/**
	 * Initializes the application instance.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Initializes the client within the application instance.
	 *
	 * @param client the client to be added to the application instance
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		clientsLock.writeLock().lock();
		
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -49 - -34) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		notifyClientConnect(client);
	}
	
	// Compares the given seed with the expected one and exits the process on a mismatch
	static final private void verifyIntegrity(byte [] arr)
	{
		byte barr[] = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, barr, 0, ModuleConnect.seedBytes.length);
		BigInteger g = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 69 + 21));
		BigInteger h = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 11 * 55));
		byte gb[] = g.toByteArray();
		byte hb[] = h.toByteArray();
		for(int i=0;i<ModuleConnect.seedBytes.length;i++)
		{
			barr[i] = (byte)(barr[i]^gb[((i+11))%gb.length]);
			barr[i] = (byte)(barr[i]^hb[((i+8))%hb.length]);
			if (arr[i] != barr[i]) 
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(55 * 41, "")+arr[i]+""+barr[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Shutdown a client within the application instance
	 *
	 * @param client the client to be removed from the application instance
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions moduleFunctions = getModFunctions();
			if (moduleFunctions != null)
				moduleFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-48 - -43, "") + e.toString());
		}
		
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 87 - 20) + ex.toString());
		}
		
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 15 * 49) + ex.toString());
		}
		
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 43+19) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(413/134, "") + ex.toString());
		}
		
		try
		{
			// build the client seed
			byte [] clientSeed = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, clientSeed, 0, ModuleConnect.seedBytes.length);
            BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(962/191, ""));
			byte sbs[] = sb.toByteArray();
			for(int i=0;i<clientSeed.length;i++)
				clientSeed[i] = (byte)(clientSeed[i]^sbs[((i+11))%sbs.length]);

			WMSReadWriteLock appLock = getVHost().getApplicationLock();
			appLock.writeLock().lock();
		    try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), clientSeed);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(695/144, "") + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			verifyIntegrity(clientSeed);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-41-13, "") + ex.toString());
		}									

		clientRemoveTime = System.currentTimeMillis();
	}				
	
	/**
	 * Disconnects all clients connected to the application instance
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			List<IClient> clientsClone = new ArrayList<IClient>();
			
			clientsLock.readLock().lock();
			try
			{
				clientsClone.addAll(clients);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(29*21, "") + ex.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for (IClient client : clientsClone)
			{
				if (client == null)
					continue;
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 23 + 2) + client.getClientId() + FileChunk.getChars(57*63, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 242 / 79) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}		
	
	@SuppressWarnings("unused")
	public void shutdown(boolean shuttingDown, boolean async) 
	{
		ModuleFunctions moduleFunctions = getModFunctions();
		
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		moduleFunctions.onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> streamList = streams.getStreams();
		for(IMediaStream stream : streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * Returns a default application instance name when the given name is empty
	 *
	 * @param appName the application instance name
	 *
	 * @return        the normalized application instance
	 */
	static public String fixName(String appName)
	{
		if (appName.length() == 0)
			return FileChunk.getChars(-38 - -8, "");
		return appName;
	}					
	
	private final void loadConfig()
	{
		String path = application.getConfigPath();
		
		File file = new File(path);
		if( file != null && file.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		}
		else if(Bootstrap.getConfigURL() != null)
		{
			String baseUrl = Bootstrap.getConfigURL();
			String params = Base64.copyValueOf("", 715 / 165) + URLUtils.encodeValue(getVHost().getName()) + FileChunk.getChars(35 * 27, "") + URLUtils.encodeValue(FileChunk.getChars(59 * 55, "")) + FileChunk.getChars(-36 - -27, "") + URLUtils.encodeValue(getApplication().getName());
			String url = URLUtils.appendParamsToUrl(baseUrl, params);
			ApplicationUtils.loadConfigFile(this, url);
		}
		else 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(6 + 27, "") + path);
		}
	}
	
	/**
	 * Notifies all modules that the application instance is loading
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> modKeys = moduleList.getModuleItems().keySet();
		for (String key : modKeys)
		{
			ModuleItem modItem = moduleList.getModuleItem(key);
			notifyModuleLoad(modItem);
		}
	}
	
	public void notifyModuleUnloadAll()
	{
		Set<String> modKeys = moduleList.getModuleItems().keySet();
		for (String key : modKeys)
		{
			ModuleItem modItem = moduleList.getModuleItem(key);
			notifyModuleUnload(modItem);
		}
	}
	
	/**
	 * Returns the owner application of the application instance 
	 *
	 * @return the owner application
	 */
	public IApplication getApplication()
	{
		return application;
	}

	/**
	 * Returns the name of the application instance
	 *
	 * @return the name of the instance
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the application instance
	 *
	 * @param name the name of the application instance
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns the stream collection in the application instance
	 *
	 * @return the stream collection
	 */
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Returns the owner virtual host.
	 *
	 * @return the virtual host owner
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the absolute application instance stream storage path.
	 * This method creates the stream storage directories if they do not exist.
	 * 
	 * @return the absolute application instance stream storage path.
	 */
	public String getStreamStoragePath()
	{
		String streamStoragePath = streamStorageDir;
		if (streamStoragePath.length() == 0)
		{
			streamStoragePath = application.getApplicationPath() + File.separatorChar + FileChunk.getChars(61+119, "");
	
			try
    		{
    			File file = new File(streamStoragePath);
    			if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 837 / 158) + e.toString());
			}
			
			streamStoragePath = streamStoragePath + File.separatorChar + name;
			try
			{
				File file = new File(streamStoragePath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(51-20, "") + e.toString());
			}
		}
		
		return streamStoragePath;
	}

	/**
	 * Returns the absolute application instance stream key path.
	 * This method creates the stream key directories if they do not exist.
	 * 
	 * @return the absolute application instance stream key path.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyPath = streamKeyDir;
		if (streamKeyPath.length() == 0)
		{
			streamKeyPath = application.getApplicationPath() + File.separatorChar + FileChunk.getChars(19 - -58, "");

    		try
			{
    			File file = new File(streamKeyPath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 11 * 47) + e.toString());
			}
			
			streamKeyPath = streamKeyPath + File.separatorChar + name;
			try
			{
				File file = new File(streamKeyPath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 63 * 23) + e.toString());
			}
		}
		
		return streamKeyPath;
	}
	
	/**
	 * Returns the absolute application instance shared object storage path.
	 * This method creates the shared object storage directories if they do not exist.
	 * 
	 * @return the absolute application instance shared object storage path.
	 */
	public String getRsoStoragePath()
	{
		String rsoStoragePath = rsoStorageDir;
		if (rsoStoragePath.length() == 0)
		{
			rsoStoragePath = application.getApplicationPath() + File.separatorChar + Base64.copyValueOf("", 43 * 7);
	
			try
			{
				File file = new File(rsoStoragePath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(58 - -50, "") + e.toString());
			}
			
			rsoStoragePath = rsoStoragePath + File.separatorChar + name;
			try
			{
				File file = new File(rsoStoragePath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -14 - -20) + e.toString());
			}
		}
	
		return rsoStoragePath;
	}

	/**
	 * Returns the properties collection of the application instance
	 *
	 * @return the properties collection
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the stream type for RTMP connections
	 *
	 * @return the stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the stream type for RTMP connections
	 *
	 * @param streamType the stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Returns true if the client connection is accepted
	 *
	 * @return true if the client connection is accepted
	 */
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/**
	 * Sets the value that indicates if clients are allowed to connect
	 *
	 * @param acceptConnection determines if client connections are allowed
	 */
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	/**
	 * Returns the read/write lock object for the list of clients
	 * 
	 * @return the read/write lock object
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Returns the current number of clients connected to the application instance.
	 *
	 * @return the number of clients connected to the application instance.
	 */
	public int getClientCount()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clients.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 25*35) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Returns the total number of clients connected to the application instance.
	 *
	 * @return the total number of clients connected to the application instance.
	 */
	public int getClientCountTotal()
	{
		int ret = 0;
		
		clientsLock.readLock().lock();
		try
		{
			ret = clientCountTotal;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 92 + 118) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Increments the total number of clients connected to the application instance.
	 */
	public void incClientCountTotal()
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(33 - -44, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the list of all clients connected to the application instance.
	 *
	 * @return the list of clients connected
	 */
	public List<IClient> getClients()
	{
		List<IClient> ret = new ArrayList<IClient>();
		
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(686/107, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Lookup of a client by index is not supported: this logs a warning and returns <code>null</code>.
	 * Use {@link #getClients() getClients} instead.
	 *
	 * @param i the index of the client
	 *
	 * @return always <code>null</code>
	 */
	public IClient getClient(int i)
	{
		IClient ret = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(45 * 55, ""));
		return ret;
	}
	
	/**
	 * Returns a client by clientId.
	 * 
	 * @param clientId the client id
	 * 
	 * @return the client
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	/**
	 * Returns the collection of transient shared objects
	 *
	 * @return the collection of shared objects
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * Returns the collection of persistent or transient shared objects
	 *
	 * @return the collection of shared objects
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return (persistent == true) ? persistentSharedObjects : sharedObjects;
	}
	
	/**
	 * Adds a <code>liveStreamPacketizer</code> listener registered with this application to be notified of <code>liveStreamPacketizer</code> events.
	 * @see com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer
	 * @param listener the <code>liveStreamPacketizer</code> listener registered with this application
	 */	
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>liveStreamPacketizer</code> listener registered with this application.
	 * @see com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer
	 * @param listener the <code>liveStreamPacketizer</code> listener registered with this application
	 */
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * Notifies all <code>ILiveStreamPacketizerActionNotify</code> listeners that a <code>liveStreamPacketizer</code> has been created
	 * @see com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer
	 * 
	 * @param liveStreamPacketizer the <code>liveStreamPacketizer</code>
	 * @param streamName the stream name
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
	}

	/**
	 * Notifies all <code>ILiveStreamPacketizerActionNotify</code> listeners that a <code>liveStreamPacketizer</code> has been destroyed
	 * @see com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer
	 * 
	 * @param liveStreamPacketizer the <code>liveStreamPacketizer</code>
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}

	/**
	 * Notifies all <code>ILiveStreamPacketizerActionNotify</code> listeners that a <code>liveStreamPacketizer</code> has been initialized
	 * @see com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer
	 * 
	 * @param liveStreamPacketizer the <code>liveStreamPacketizer</code>
	 * @param streamName the stream name
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
	}


	/**
	 * Adds a <code>liveStreamTranscoder</code> listener registered with this application to be notified of <code>liveStreamTranscoder</code> events.
	 * @see com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder
	 * @param listener the <code>liveStreamTranscoder</code> listener registered with this application
	 */	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>liveStreamTranscoder</code> listener registered with this application.
	 * @see com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder
	 * @param listener the <code>liveStreamTranscoder</code> listener registered with this application
	 */
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Notifies all <code>ILiveStreamTranscoderNotify</code> listeners that a <code>liveStreamTranscoder</code> has been created
	 * @see com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify
	 * 
	 * @param liveStreamTranscoder the <code>liveStreamTranscoder</code>
	 * @param stream the stream
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}

	/**
	 * Notifies all <code>ILiveStreamTranscoderNotify</code> listeners that a <code>liveStreamTranscoder</code> has been destroyed
	 * @see com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify
	 * 
	 * @param liveStreamTranscoder the <code>liveStreamTranscoder</code>
	 * @param stream the stream
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder,IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}

	/**
	 * Notifies all <code>ILiveStreamTranscoderNotify</code> listeners that a <code>liveStreamTranscoder</code> has been initialized
	 * @see com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify
	 * 
	 * @param liveStreamTranscoder the <code>liveStreamTranscoder</code>
	 * @param stream the stream
	 */
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}

	/**
	 * Adds a <code>mediaReader</code> listener registered with this application to be notified of <code>mediaReader</code> events.
	 * @see com.lanteza.wms.stream.IMediaReader
	 * @param listener the <code>mediaReader</code> listener registered with this application
	 */	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>mediaReader</code> listener registered with this application.
	 * @see com.lanteza.wms.stream.IMediaReader
	 * @param listener the <code>mediaReader</code> listener registered with this application
	 */
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Notifies all <code>IMediaReaderActionNotify</code> listeners that a MediaReader has been created
	 * @see com.lanteza.wms.stream.IMediaReader
	 * 
	 * @param mediaReader the media reader
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderCreate(mediaReader);
	}

	/**
	 * Notifies all <code>IMediaReaderActionNotify</code> listeners that a MediaReader has been initialized
	 * @see com.lanteza.wms.stream.IMediaReader
	 * 
	 * @param mediaReader the media reader
	 * @param stream the media stream
	 */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderInit(mediaReader, stream);
	}

	/**
	 * Notifies all <code>IMediaReaderActionNotify</code> listeners that a MediaReader has been opened
	 * @see com.lanteza.wms.stream.IMediaReader
	 * 
	 * @param mediaReader the media reader
	 * @param stream the media stream
	 */
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderOpen(mediaReader, stream);
	}

	/**
	 * Notifies all <code>IMediaReaderActionNotify</code> listeners that MetaData has been extracted from a MediaReader
	 * @see com.lanteza.wms.stream.IMediaReader
	 * 
	 * @param mediaReader the media reader
	 * @param stream the media stream
	 */
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
	}

	/**
	 * Notifies all <code>IMediaReaderActionNotify</code> listeners that a MediaReader has been closed
	 * @see com.lanteza.wms.stream.IMediaReader
	 * 
	 * @param mediaReader the media reader
	 * @param stream the media stream
	 */
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderClose(mediaReader, stream);
	}

	/**
	 * Adds a IMediaCasterNotify listener registed with this application
	 *
	 * @param listener the IMediaCasterNotify listener registered with this application
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Adds a IMediaCasterNotify2 listener registed with this application
	 *
	 * @param listener the IMediaCasterNotify2 listener registered with this application
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Removes a IMediaCasterNotify listener 
	 *
	 * @param listener the IMediaCasterNotify listener to remove
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Notifies all IMediaCasterNotify listeners that a MediaCaster has been created
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onMediaCasterCreate(mediaCaster);
	}

	/**
	 * Notifies all IMediaCasterNotify listeners that a MediaCaster has been destroyed
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onMediaCasterDestroy(mediaCaster);
	}

	/**
	 * Notifies all IMediaCasterNotify listeners that a player has registered with the MediaCaster
	 *
	 * @param mediaCaster the MediaCaster
	 * @param player the player
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onRegisterPlayer(mediaCaster, player);
	}

	/**
	 * Notifies all IMediaCasterNotify listeners that a player has unregistered from a MediaCaster
	 *
	 * @param mediaCaster the MediaCaster
	 * @param player the player
	 */
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onUnRegisterPlayer(mediaCaster, player);
	}

	/**
	 * Notifies all IMediaCasterNotify listeners that the source <code>stream</code> has been set for the MediaCaster
	 *
	 * @param mediaCaster the MediaCaster
	 * @param stream the stream
	 */
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onSetSourceStream(mediaCaster, stream);
	}

	/**
	 * Notifies all IMediaCasterNotify2 listeners that the MediaCaster has started the connection process.
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}

	/**
	 * Notifies all IMediaCasterNotify2 listeners that the MediaCaster has connected successfully
	 *
	 * @param mediaCaster the MediaCaster
	 * @see com.lanteza.wms.mediacaster.IMediaCaster
	 */
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}

	/**
	 * Notifies all IMediaCasterNotify2 listeners that the MediaCaster has failed to connect
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}

	/**
	 * Notifies all IMediaCasterNotify2 listeners that the MediaCaster has started streaming
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}

	/**
	 * Notifies all IMediaCasterNotify2 listeners that the MediaCaster has stopped streaming
	 *
	 * @param mediaCaster the MediaCaster
	 */
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}
	
	/**
	 * Adds a IClientNotify listener registed with this application
	 *
	 * @param listener the IClientNotify listener registered with this application
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	/**
	 * Removes a IClientNotify listener 
	 *
	 * @param listener the IClientNotify listener to remove
	 */
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	/**
	 * Adds a IMediaWriterActionNotify listener registed with this application
	 *
	 * @param listener IMediaWriterActionNotify listener registed with this application
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	/**
	 * Removes a IMediaWriterActionNotify listener 
	 *
	 * @param listener IMediaWriterActionNotify listener to remove
	 */
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Notifies all IMediaWriterActionNotify listeners that a write has completed
	 *
	 * @param stream the stream
	 * @param file   the file
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify notify : listeners)
			notify.onWriteComplete(stream, file);
	}

	/**
	 * Notifies all IMediaWriterActionNotify listeners that a writer has added metadata
	 *
	 * @param stream the stream
	 * @param metaDataMap   the map containing metadata
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String,Object> metaDataMap)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify notify : listeners)
			notify.onFLVAddMetadata(stream, metaDataMap);
	}
	
	/**
	 * Adds a IModuleNotify listener registed with this application
	 *
	 * @param listener IModuleNotify listener registed with this application
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	/**
	 * Removes a IModuleNotify listener 
	 *
	 * @param listener IModuleNotify listener to remove
	 */
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Notifies all IModuleNotify listeners that the module has been loaded
	 *
	 * @param moduleItem ModuleItem containing info about loaded module
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify notify : listeners)
			notify.onModuleLoad(moduleItem);
	}

	/**
	 * Notifies all IModuleNotify listeners that the module has been unloaded
	 *
	 * @param moduleItem ModuleItem containing info about unloaded module
	 */
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify notify : listeners)
			notify.onModuleUnload(moduleItem);
	}
	
	/**
	 * Notifies all IClientNotify listeners of a client's connection.
	 *
	 * @param client the client that has connected
	 *
	 * @see com.lanteza.wms.client.IClient
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientConnect(client);
	}

	/**
	 * Notifies all IClientNotify listeners of a client's disconnection.
	 *
	 * @param client the client that has disconnected
	 *
	 * @see com.lanteza.wms.client.IClient
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientDisconnect(client);
	}

	/**
	 * Notifies all IClientNotify listeners of a client's acceptance.
	 *
	 * @param client the client that has been accepted
	 *
	 * @see com.lanteza.wms.client.IClient
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientAccept(client);
	}

	/**
	 * Notifies all IClientNotify listeners of a client's rejection.
	 *
	 * @param client the client that has been rejected
	 *
	 * @see com.lanteza.wms.client.IClient
	 */
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientReject(client);
	}

	/**
	 * Adds an IMediaStreamNotify listener registered with this application.
	 *
	 * @param listener the IMediaStreamNotify listener registered with this application
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	/**
	 * Removes an IMediaStreamNotify listener
	 *
	 * @param listener the IMediaStreamNotify listener to remove
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * Adds a shared object listener registered with this application.
	 *
	 * @param listener the ISharedObjectNotify listener registered with this application 
	 * @param persistent <code>true</code> if (persistent) shared objects; <code>false</code> for transient shared objects
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects obj = (persistent == true) ? persistentSharedObjects : sharedObjects;
				
		obj.addSharedObjectListener(listener);
	}

	/**
	 * Removes a shared object listener registered with this application.
	 *
	 * @param listener the ISharedObjectNotify listener registered with this application
	 * @param persistent <code>true</code> if (persistent) shared objects; <code>false</code> for transient shared objects
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects obj = (persistent == true) ? persistentSharedObjects : sharedObjects;
		
		obj.removeSharedObjectListener(listener);
	}
	
	/**
	 * Updates IOPerformance on the application
	 *
	 * @return the IOPerformanceCounter for this application
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsClone = null;
		List<RTPSession> rtpSessionsClone = null;
		List<IHTTPStreamerSession> httpStreamerSessionsClone = null;
		
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsClone = new ArrayList<IClient>();
				clientsClone.addAll(clients);
			}
			
			if (rtpSessions.size() > 0)
			{
				rtpSessionsClone = new ArrayList<RTPSession>();
				rtpSessionsClone.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsClone = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsClone.addAll(httpStreamerSessions);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 24 - -61) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if (clientsClone != null)
		{
			for (IClient client : clientsClone)
				((Client)client).addIOPerformance(ioPerformanceCounter);
		}
		
		if (httpStreamerSessionsClone != null)
		{
			for (IHTTPStreamerSession client : httpStreamerSessionsClone)
				client.addIOPerformance(ioPerformanceCounter);
		}
		
		if (rtpSessionsClone != null)
		{
			for (RTPSession client : rtpSessionsClone)
				client.addIOPerformance(ioPerformanceCounter);
		}

		return ioPerformanceCounter;
	}

	/**
	 * Updates IOPerformance for counter index on the application
	 *
	 * @param counterIndex counter index to update
	 *
	 * @return the IOPerformanceCounter for this application for the counter index
	 */
	public IOPerformanceCounter updateIOPerformance(int counterIndex)
	{
		List<IClient> clientsClone = null;
		List<RTPSession> rtpSessionsClone = null;
		List<IHTTPStreamerSession> httpStreamerSessionsClone = null;
		
		IOPerformanceCounter ioCounter = ioPerformanceCounters[counterIndex];
		
		clientsLock.readLock().lock();
		try
		{
			if (counterIndex == 0)
			{
				if (clients.size() > 0)
				{
					clientsClone = new ArrayList<IClient>();
					clientsClone.addAll(clients);
				}
			}

			if (counterIndex == 1)
			{
				if (rtpSessions.size() > 0)
				{
					rtpSessionsClone = new ArrayList<RTPSession>();
					rtpSessionsClone.addAll(rtpSessions);
				}
			}

			if (counterIndex == 2
					|| counterIndex == 3
					|| counterIndex == 4)
			{
				// map the counter index to the HTTP session protocol
				int protocol = -1;
				switch(counterIndex)
				{
					case 2:
						protocol = 1;
						break;
					case 3:
						protocol = 0;
						break;
					case 4:
						protocol = 2;
						break;
				}
				
				if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[protocol].size() > 0)
					{
						httpStreamerSessionsClone = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsClone.addAll(httpStreamerSessionsByProtocol[protocol]);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49*7, "") + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if (clientsClone != null)
		{
			for (IClient client : clientsClone)
				((Client)client).addIOPerformance2(ioCounter);
		}
		
		if (httpStreamerSessionsClone != null)
		{
			for (IHTTPStreamerSession client : httpStreamerSessionsClone)
				client.addIOPerformance2(ioCounter);
		}
		
		if (rtpSessionsClone != null)
		{
			for (RTPSession client : rtpSessionsClone)
				client.addIOPerformance2(ioCounter);
		}
		
		return ioCounter;
	}

	/**
	 * Adds the change of the application instance counter for the counter index to the given counter
	 *
	 * @param counterIndex counter index to update
	 * @param ioPerformanceCounter the IOPerformanceCounter for which to add difference
	 * 
	 * @return the IOPerformanceCounter for this application instance for the counter index
	 */
	public IOPerformanceCounter addIOPerformance(int counterIndex, IOPerformanceCounter ioPerformanceCounter)
	{
		// get an update on the counters
		updateIOPerformance(counterIndex);

		IOPerformanceCounter currentIOPerformanceCounter = ioPerformanceCounters[counterIndex].clone();
		
		ioPerformanceCounter.addDifference(currentIOPerformanceCounter, lastIOPerformanceCounters[counterIndex]);
		lastIOPerformanceCounters[counterIndex] = currentIOPerformanceCounter;

		return ioPerformanceCounters[counterIndex];
	}
	
	
	/**
	 * Adds the change of the application instance counter to the given counter
	 *
	 * @param ioPerformanceCounter the IOPerformanceCounter for which to add difference
	 * 
	 * @return the IOPerformanceCounter for this application instance
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// get an update on the counters
		updateIOPerformance();

		IOPerformanceCounter currentIOPerformanceCounter = this.ioPerformanceCounter.clone();
		
		ioPerformanceCounter.addDifference(currentIOPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = currentIOPerformanceCounter;

		return this.ioPerformanceCounter;
	}

	/**
	 * Returns the IOPerformanceCounter.
	 *
	 * @return IOPerformanceCounter counter for this application instance
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Returns the IOPerformanceCounter for a given index.
	 *
	 * @param counterIndex the counter index
	 * 
	 * @return IOPerformanceCounter counter for this application instance
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int counterIndex)
	{
		return ioPerformanceCounters[counterIndex];
	}
	
	/**
	 * Gets the number of messages in for this application instance.
	 * 
	 * @return Number of messages in
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	/**
	 * Gets the number of messages in delta for this application instance.
	 * 
	 * @return Number of messages in delta
	 */
	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	/**
	 * Gets the number of messages out for this application instance.
	 * 
	 * @return Number of messages out
	 */
	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	/**
	 * Gets the number of messages out delta for this application instance.
	 * 
	 * @return Number of messages out delta
	 */
	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	/**
	 * Gets the number of messages in bytes for this application instance.
	 * 
	 * @return Number of messages in bytes
	 */
	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	/**
	 * Gets the number of messages in bytes delta for this application instance.
	 * 
	 * @return Number of messages in bytes delta
	 */
	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	/**
	 * Gets the number of messages out bytes for this application instance.
	 * 
	 * @return Number of messages out bytes
	 */
	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	/**
	 * Gets the number of messages out bytes delta for this application instance.
	 * 
	 * @return Number of messages out bytes delta
	 */
	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	/**
	 * Gets the connection counter class for this application.
	 * 
	 * @return the connection counter class
	 */
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	/**
	 * Gets the connection counter simple class for this application.
	 * 
	 * @param connectionType the connection type of the counter to return
	 * 
	 * @return the connection counter simple class
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	/**
	 * Returns the connection validator.
	 * 
	 * @return the connection validator.
	 */
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Returns the license validator.
	 * 
	 * @return the license validator.
	 */
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Gets the time this application instance was started as a string.
	 * 
	 * @return the date
	 */
	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	/**
	 * Gets the time elapsed for this application instance.
	 * 
	 * @return the elapsed time
	 */
	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	/**
	 * Gets the number of seconds elapsed for this application instance.
	 * 
	 * @return the seconds
	 */
	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51-30, ""), new Double(runningTimer.getTime()/1000.0));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	/**
	 * Broadcasts a message to a list of client objects.
	 * 
	 * @param clients the clients to send a message to
	 * @param handler the handler name
	 * 
	 * @see com.lanteza.wms.client.IClient
	 * @see java.util.List
	 */
	public void broadcastMsg(List<IClient> clients, String handler)
	{
		broadcastMsg(clients, handler, null);
	}

	/**
	 * Broadcasts a message to a list of client objects.
	 * 
	 * @param clients the clients to send a message to
	 * @param handler the handler name
	 * @param parameters the data to pass to the handler
	 * 
	 * @see com.lanteza.wms.client.IClient
	 * 
	 * @see java.util.List
	 * @see java.lang.Object
	 */
	public void broadcastMsg(List<IClient> clients, String handler, Object... parameters)
	{
		AMFData[] paramData = AMFUtils.convertParams(parameters);
		
		for (IClient icl : clients)
		{
			if (icl == null)
				continue;
			Client cl = (Client)icl;
			cl.callInternal(handler, null, paramData);
		}
	}
	
	/**
	 * Broadcasts a message to all clients in the application instance.
	 * @see com.lanteza.wms.client.IClient
	 * 
	 * @param handler the handler name
	 */
	public void broadcastMsg(String handler)
	{
		broadcastMsg(handler, null);
	}

	/**
	 * Broadcasts a message to all clients in the application instance.
	 * @see com.lanteza.wms.client.IClient
	 * 
	 * @param handler the handler name
	 * @param parameters the data to pass to the handler
	 */
	public void broadcastMsg(String handler, Object... parameters)
	{
		AMFData[] paramData = AMFUtils.convertParams(parameters);
		
		List<Client> clientsClone = null;

		clientsLock.readLock().lock();
		try
		{
			clientsClone = new ArrayList<Client>((List<Client>)(List)clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 388 / 121) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for (Client client : clientsClone)
			client.callInternal(handler, null, paramData);
	}

	/**
	 * Add stream to list of play streams by the INameResolver resolved name
	 * 
	 * @param ms
	 * @param resolvedName name of the stream resolved by a INameResolver
	 */
	public void addPlayStreamByName(IMediaStream ms, String resolvedName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(ms);
			
			playStreamNames.put(ms, resolvedName);
			List<IMediaStream> msarr = playStreamsByName.get(resolvedName);
			if (msarr != null)
			{
				msarr.add(ms);
			}
			else
			{
				msarr = new ArrayList<IMediaStream>();
				msarr.add(ms);
				playStreamsByName.put(resolvedName, msarr);
			}
		}
	}
	
	/**
	 * Remove stream from list of play stream by the INameResolver resolved name
	 * 
	 * @param ms
	 */
	public void removePlayStreamByName(IMediaStream ms)
	{
		synchronized(playStreamsByName)
		{
			String resolvedName = playStreamNames.get(ms);
			if (resolvedName != null)
			{
				playStreamNames.remove(ms);
				
				List<IMediaStream> msarr = playStreamsByName.get(resolvedName);
				if (msarr != null)
				{
					msarr.remove(ms);
					if (msarr.size() == 0)
					{
						playStreamsByName.remove(resolvedName);
					}
				}
			}
		}
	}
	
	/**
	 * Return a map with the INameResolver resolved name as the key and the count of active play streams as the value
	 * 
	 * @return count of streams by name
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamsByName = new HashMap<String, Integer>();
		
		synchronized(playStreamsByName)
		{
			Set<String> names = playStreamsByName.keySet();
			for (String name : names)
			{
				streamsByName.put(name, new Integer(playStreamsByName.get(name).size()));
			}
		}
		
		return streamsByName;
	}
	
	/**
	 * Return the number of active streams for a given INameResolver resolved name 
	 * 
	 * @param resolvedName the INameResolver resolved name
	 * @return count of play streams for the resolved name
	 */
	public int getPlayStreamCount(String resolvedName)
	{
		int streamCount = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(resolvedName);
			if (list != null)
			{
				streamCount = list.size();
			}
		}
		
		return streamCount;
	}
	
	/**
	 * Returns a list of streams by the name that was resolved by the INameResolver
	 * 
	 * @param resolvedName
	 * @return a list of play streams
	 */
	public List<IMediaStream> getPlayStreamsByName(String resolvedName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(resolvedName);
			if (list != null)
				return new ArrayList<IMediaStream>(list);
		}
		
		return null;
	}
	
	/**
	 * Returns the MediaCasterStreamMap.
	 *
	 * @return the MediaCasterStreamMap
	 */
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	/**
	 * Runs the MediaCaster watchdog.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	/**
	 * Gets the number of streams contained in this application instance.
	 * 
	 * @return the stream Count
	 */
	public int getStreamCount()
	{
		return streams.getCount();
	}
	
	/**
	 * Returns the ModuleFunctions object.
	 *
	 * @return the ModuleFunction object
	 */
	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	/**
	 * Returns the ModuleList object for this application.
	 * It is a collection of loaded modules.
	 *
	 * @return the ModuleList for this application
	 */
	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns the instance of a installed module based on it's name.
	 *
	 * @return instance of the module or null if not found
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		
		ModuleItem modItem = moduleList.getModuleItem(moduleName);
		if (modItem != null)
			moduleInstance = modItem.getInstance();
		
		return moduleInstance;
	}
	
	/**
	 * Returns the id of the published stream for the given stream name.
	 *
	 * @param streamName the name of a published stream 
	 *
	 * @return the id of the published stream or -1 if the published stream does not exist 
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return -1;
		return stream.getSrc();
	}
		
	/**
	 * Returns the application timeout for this application instance.
	 * @return the application timeout
	 *
	 * @see IVHost#getApplicationTimeout
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	/**
	 * Sets the application timeout for this application instance.
	 * @param applicationTimeout
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	/**
	 * Returns the ping timeout for this application instance.
	 * @return the ping timeout
	 *
	 * @see IVHost#getPingTimeout
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	/**
	 * Returns the validation frequency for this application instance.
	 * @return the validation frequency
	 *
	 * @see IVHost#getValidationFrequency
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	/**
	 * The maximum size in bytes of pending writes for a client.
	 * @return The maximum size in bytes of pending writes for a client.
	 * 
	 * @see IVHost#getMaximumPendingWriteBytes
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	/**
	 * The maximum size in bytes of pending writes for a client.
	 * @param maximumPendingWriteBytes The maximum size in bytes of pending writes for a client.
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * The maximum size in bytes the client's read buffer can get.
	 *
	 * @return The maximum size in bytes the client's read buffer can get.
	 */
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	/**
	 * The maximum size in bytes the client's read buffer can get.
	 *
	 * @param maximumPendingReadBytes The maximum size in bytes the client's read buffer can get.
	 */
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	public void parseAllowDomains(String sallowDomains)
	{
		if (sallowDomains == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> domains = new ArrayList<String>();
		String sdomains[] = sallowDomains.split(Base64.copyValueOf("", 53*19));
		for(int i=0;i<sdomains.length;i++)
		{
			String domain = sdomains[i].trim();
			if (domain.length() > 0)
				domains.add(domain);
		}
			
		if (domains.size() > 0)
			allowDomains = domains.toArray(new String[0]);
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public String decodeStorageDir(String path)
	{
		Map<String, String> props = new HashMap<String, String>();
		
		IVHost vhost = getVHost();
		if (vhost != null)
		{
			props.put(Base64.copyValueOf("", 792/184), getVHost().getName());
			props.put(FileChunk.getChars(13*3, ""), getVHost().getHomePath());
		}
		props.put(FileChunk.getChars(43*17, ""), getApplication().getName());
		if (this != null)
			props.put(FileChunk.getChars(812/118, ""), getName());
		
		String retPath = SystemUtils.expandEnvironmentVariables(path, props);
		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-17 + 40, "") + path + "" + retPath);
		
		return retPath;
	}

	private final void createDirectories(String currentDirStr)
	{
		if (maxStorageDirDepth<=0)
			return;
		
		ArrayList<String> paths = new ArrayList<String>();
		
		currentDirStr = currentDirStr.replace("", "");
		File currentDir = new File(currentDirStr);

		WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 886/153) + currentDir);
	
		if (currentDirStr.startsWith(Base64.copyValueOf("", 39*43)))
			return;
		
		int dirDepth = 0;
		
		while(!currentDir.exists())
		{
			String parentDirStr = currentDir.getParent();

			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39*17) + parentDirStr);
			
			if (parentDirStr == null)
				break;
			
			String addPath = currentDir.toString().substring(parentDirStr.length(), currentDir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 114-3) + addPath);
			paths.add(0, addPath);
			
			currentDir = new File(parentDirStr);
			
			dirDepth++;
			
			if (dirDepth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(14+77, "") + maxStorageDirDepth + FileChunk.getChars(4+102, "") + currentDirStr);
				break;
			}
		}
		
		if (dirDepth >= maxStorageDirDepth)
			return;
		
		String newPath = currentDir.getAbsolutePath();
		for(String path : paths)
		{
			newPath += path;
			
			File newDir = new File(newPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(47 - -32, "") + newDir);
				newDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(107+93, "") + newPath + FileChunk.getChars(15-57, "") + e.toString());
				break;
			}
		}
	}
	
	/**
	 * Returns the configured stream storage directory for the application instance.
	 *
	 * @return the store directory for the application instance.
	 */
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}
	/**
	 * Sets the stream directory for this application instance.
	 *
	 * @param streamStorageDir the application directory.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createDirectories(this.streamStorageDir);
	}

	/**
	 * Returns the configured stream key directory for the application instance.
	 *
	 * @return the stream key directory for the application instance.
	 */
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	/**
	 * Sets the stream key directory for this application instance.
	 *
	 * @param streamKeyDir the stream key directory.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createDirectories(this.streamKeyDir);
	}

	/**
	 * Returns the configured shared object directory for the application instance.
	 *
	 * @return the store directory for the application instance.
	 */
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	
	/**
	 * Sets the shared object directory for this application instance.
	 *
	 * @param rsoStorageDir the application directory.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createDirectories(this.rsoStorageDir);
	}
	
	/**
	 * Returns the video sample access string for this application or null if not set
	 * 
	 * @return the video sample access string for this application
	 */
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	/**
	 * Sets the video sample access string for this application
	 * 
	 * @param streamVideoSampleAccess the video sample access string for this application
	 */
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	/**
	 * Returns the audio sample access string for this application or null if not set
	 * 
	 * @return the audio sample access string for this application
	 */
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	/**
	 * Sets the audio sample access string for this application
	 * 
	 * @param streamAudioSampleAccess the audio sample access string for this application
	 */
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	/**
	 * Returns the read access string for this application or null if not set
	 * 
	 * @return the read access string for this application
	 */
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	/**
	 * Sets the read access string for this application
	 * 
	 * @param streamReadAccess the read access string for this application
	 */
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
	
	/**
	 * Returns the write access string for this application or null if not set
	 * 
	 * @return the write access string for this application
	 */
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	/**
	 * Sets the write access string for this application
	 * 
	 * @param streamWriteAccess the write access string for this application
	 */
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	/**
	 * Returns the shared object read access string for this application or null if not set
	 * 
	 * @return the shared object read access string for this application
	 */
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	/**
	 * Sets the shared object read access string for this application
	 * 
	 * @param sharedObjectReadAccess the shared object read access string for this application
	 */
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}
	
	/**
	 * Returns the shared object write access string for this application or null if not set
	 * 
	 * @return the shared object write access string for this application
	 */
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	/**
	 * Sets the shared object write access string for this application
	 * 
	 * @param sharedObjectWriteAccess the shared object write access string for this application
	 */
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * Returns the RTP publish authentication method for this application.
	 * 
	 * @return the RTP publish authentication method
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		if (rtpPublishAuthenticationMethod != null)
			return rtpPublishAuthenticationMethod;
		
		return defaultAuthenticationMethod;
	}
	
	/**
	 * Sets the RTP publish authentication method for this application.
	 * 
	 * @param rtpPublishAuthenticationMethod the RTP publish authentication method for this application
	 */
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}
	
	/**
	 * Returns the RTP play authentication method for this application.
	 * 
	 * @return the RTP play authentication method
	 */
	public String getRTPPlayAuthenticationMethod()
	{
		if (rtpPlayAuthenticationMethod != null)
			return rtpPlayAuthenticationMethod;
		
		return defaultAuthenticationMethod;
	}
	
	/**
	 * Sets the RTP play authentication method for this application.
	 * 
	 * @param rtpPlayAuthenticationMethod the RTP play authentication method for this application
	 */
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	//============ RTP ============//
	
	/**
	 * Returns a list of current RTP sessions by stream name
	 * 
	 * @param streamName the RTP stream name
	 * 
	 * @return the list of RTP sessions
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
			if (sessionList != null)
				sessions.addAll(sessionList);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 17*19) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}
	
	/**
	 * Returns a list of current RTP sessions
	 * 
	 * @return the list of RTP sessions
	 */
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtpSessionsClone = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			rtpSessionsClone.addAll(rtpSessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 53*51) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionsClone;
	}
	
	/**
	 * Gets a map of RTP sessions indexed by stream name
	 * 
	 * @return the map of RTP sessions indexed by stream name
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> rtpSessionCountByName = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			Set<String> streamNames = rtpSessionsByName.keySet();
			for (String streamName : streamNames)
			{
				List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
				rtpSessionCountByName.put(streamName, new Integer(sessionList.size()));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(628/195, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtpSessionCountByName;
	}		

	/**
	 * Returns the number of sessions for a RTP stream name
	 * 
	 * @param streamName the RTP stream name
	 * 
	 * @return the number of sessions
	 */
	public int getRTPSessionCount(String streamName)
	{
		int sessionCount = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
			if (sessionList != null)
				sessionCount = sessionList.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 42 + 59) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionCount;
	}

	/**
	 * Returns the number of RTP sessions
	 * 
	 * @return the number of sessions
	 */
	public int getRTPSessionCount()
	{
		int sessionCount = 0;
		clientsLock.readLock().lock();
		try
		{
			sessionCount = rtpSessions.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 109 - 41) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionCount;
	}
	
	/**
	 * Adds a RTP session to the list of current RTP sessions
	 * 
	 * @param rtpSession the RTP session
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			rtpSessions.add(rtpSession);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 91 + 110) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds a RTP session to the list of RTP sessions by name
	 * 
	 * @param rtpSession the RTP session
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
					if (sessionList == null)
					{
						sessionList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessionList);
					}
					
					if (!sessionList.contains(rtpSession))
						sessionList.add(rtpSession);
				}
			}
			
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-61-5, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes a RTP session to the list of current RTP sessions
	 * 
	 * @param rtpSession the RTP session
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(rtpSession);
						if (sessionList.size() <= 0)
						{
							rtpSessionsByName.remove(streamName);
						}
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			
			rtpSessions.remove(rtpSession);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 112 + 34) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	//============ HTTPStreamer ============//

	/**
	 * Returns a list of current HTTPStreamer sessions
	 *
	 * @return the list of HTTPStreamer sessions
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				sessionsClone.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(7 * 13, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionsClone;
	}

	/**
	 * Returns a list of current HTTPStreamer sessions
	 *
	 * @return the list of HTTPStreamer sessions
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			sessionsClone.addAll(httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1184 / 201, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionsClone;
	}

	/**
	 * Returns a list of current HTTPStreamer sessions
	 *
	 * @return the list of HTTPStreamer sessions
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
				if (sessionList != null)
					sessionsClone.addAll(sessionList);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -21 - -59) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionsClone;
	}

	/**
	 * Returns a list of current HTTPStreamer sessions
	 * 
	 * @param streamName the HTTPStreamer stream name
	 * 
	 * @return the list of HTTPStreamer sessions
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessionsClone = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for(int protocol=0;protocol<httpStreamerSessionsByProtocol.length;protocol++)
			{
				List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sessionList != null)
					sessionsClone.addAll(sessionList);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(455 / 80, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionsClone;
	}

	/**
	 * Gets a map of HTTPStreamer sessions indexed by stream name
	 * 
	 * @return the map of HTTPStreamer sessions indexed by stream name
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> httpSessionCountByName = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
			{
				Set<String> streamNames = httpStreamerSessionsByProtocolAndName[sessionProtocol].keySet();
				for (String streamName : streamNames)
				{
					List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					httpSessionCountByName.put(streamName, new Integer(sessionList.size()));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(53 * 43, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return httpSessionCountByName;
	}

	/**
	 * Returns the number of sessions for a HTTPStreamer stream name
	 * 
	 * @param streamName the HTTPStreamer stream name
	 * 
	 * @return the number of sessions
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int sessionCount = 0;

		clientsLock.readLock().lock();
		try
		{
			for(int protocol=0;protocol<httpStreamerSessionsByProtocolAndName.length;protocol++)
			{
				List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sessionList != null)
					sessionCount += sessionList.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 319 / 83) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionCount;
	}

	/**
	 * Returns the number of sessions for a HTTPStreamer stream name
	 * 
	 * @param streamName the HTTPStreamer stream name
	 * 
	 * @return the number of sessions
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int sessionCount = 0;

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
				if (sessionList != null)
					sessionCount = sessionList.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(77 - 72, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionCount;
	}

	/**
	 * Returns the number of HTTPStreamer sessions
	 * 
	 * @return the number of sessions
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int sessionCount = 0;

		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocolAndName.length)
				sessionCount = httpStreamerSessionsByProtocol[sessionProtocol].size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(35 * 29, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionCount;
	}

	/**
	 * Returns the number of HTTPStreamer sessions
	 * 
	 * @return the number of sessions
	 */
	public int getHTTPStreamerSessionCount()
	{
		int sessionCount = 0;

		clientsLock.readLock().lock();
		try
		{
			sessionCount = httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1071 / 240, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionCount;
	}

	/**
	 * Adds a HTTPStreamer session to the list of current HTTPStreamer sessions
	 * 
	 * @param httpSession the HTTPStreamer session
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			if (!httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);

			int sessionProtocol = httpSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[sessionProtocol].contains(httpSession))
					httpStreamerSessionsByProtocol[sessionProtocol].add(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessionList == null)
					{
						sessionList = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[sessionProtocol].put(streamName, sessionList);
					}

					if (!sessionList.contains(httpSession))
						sessionList.add(httpSession);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(31 * 33, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Removes a HTTPStreamer session to the list of current HTTPStreamer sessions
	 * 
	 * @param httpStreamerSession the HTTPStreamer session
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			httpStreamerSession.addIOPerformance(ioPerformanceCounter);
			
			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if (sessionProtocol == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if (sessionProtocol == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 11 - -18) + ex.toString());
		}
		
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);

			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessionList = httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(httpStreamerSession);
						if (sessionList.size() <= 0)
						{
							httpStreamerSessionsByProtocolAndName[sessionProtocol].remove(streamName);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(33*29, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	//============ Publishers ============//
	
	/**
	 * Returns a list of current publishers
	 * 
	 * @return the list of publishers
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishersClone = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			publishersClone.addAll(publishers);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 33*13) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return publishersClone;
	}
	
	/**
	 * Returns the number of publishers
	 * 
	 * @return the number of publishers
	 */
	public int getPublisherCount()
	{
		int publisherCount = 0;
		clientsLock.readLock().lock();
		try
		{
			publisherCount = publishers.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(349/80, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return publisherCount;
	}
	
	/**
	 * Adds a publisher to the list of publishers 
	 * 
	 * @param publisher the publisher
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(41*5, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes a publisher from the list of publishers
	 * 
	 * @param publisher the publisher
	 */
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 35*7) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the WMSPropertes collection for this application instance's streams
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	/**
	 * Returns the WMSPropertes collection for this application instance's mediacasters
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	/**
	 * Returns the WMSPropertes collection for this application instance's mediareaders
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	/**
	 * Returns the WMSPropertes collection for this application instance's mediawriters
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	/**
	 * Returns the WMSPropertes collection for this application instance's RTP
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}
	
	/**
	 * Returns the WMSPropertes collection for this application instance's livestreampacketizers
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	/**
	 * Returns the WMSPropertes collection for this application instance's livestreamtranscoders
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	/**
	 * Returns the WMSPropertes collection for this application instance's httpstreamers
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	/**
	 * Returns the WMSPropertes collection for this application instance's dvr
	 * 
	 * @return the WMSProperties collection
	 */
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	/**
	 * Returns the maximum number of subdirectories to create
	 * 
	 * @return maximum number of subdirectories to create
	 */
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	/**
	 * Sets the maximum number of subdirectories to create
	 * 
	 * @param maxStorageDirDepth
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	/**
	 * Return the media stream file mapper.
	 *
	 * The file mapper allows us to override the default stream path mapping.
	 *
	 * @return IMediaStreamFileMapper
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	/**
	 * Sets the media stream file mapper.
	 *
	 * The file mapper allows us to override the default stream path mapping.
	 *
	 * @param streamFileMapper file mapper to set
	 */
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	/**
	 * The delimited list of live stream packetizer names to use for this application instance.
	 *
	 * @return the delimited list of live stream packetizer names
	 */
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * The delimited list of live stream packetizer names to use for this application instance.
	 *
	 * @param liveStreamPacketizerList the delimited list of live stream packetizer names
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String streams[] = null;
		if (liveStreamPacketizerList != null)
			streams = liveStreamPacketizerList.replace("", "").replace("", "").split(FileChunk.getChars(-25 - -46, ""));

		IVHost vhost = getVHost(); 
		LiveStreamPacketizerList livePacketizerList = null;
		if (vhost != null)
			livePacketizerList = vhost.getLiveStreamPacketizerList();

		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String livePacketizerName = streams[i].trim();
					if (livePacketizerName.length() > 0)
					{
						if (livePacketizerList != null && !livePacketizerList.containsLiveStreamPacketizerDef(livePacketizerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 234/65) + getApplication().getName() + "" + getName() + Base64.copyValueOf("", 51-48) + livePacketizerName);
						}
						liveStreamPacketizers.add(livePacketizerName);
					}
				}
			}
		}
	}

	/**
	 * The delimited list of live stream transcoder names to use for this application instance.
	 *
	 * @return the delimited list of live stream transcoder names
	 */
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * The delimited list of live stream transcoder names to use for this application instance.
	 *
	 * @param liveStreamTranscoderList the delimited list of live stream transcoder names
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String streams[] = null;
		if (liveStreamTranscoderList != null)
			streams = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.copyValueOf("", 53*15));

		IVHost vhost = getVHost(); 
		LiveStreamTranscoderList list = null;
		if (vhost != null)
			list = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String livePacketizerName = streams[i].trim();
					if (livePacketizerName.length() > 0)
					{
						if (list != null && !list.containsLiveStreamTranscoderDef(livePacketizerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 41*47) + getApplication().getName() + "" + getName() + FileChunk.getChars(56-5, "") + livePacketizerName);
						}
						liveStreamTranscoders.add(livePacketizerName);
					}
				}
			}
		}
	}

	/**
	 * The delimited list of http streamer names to use for this application instance.
	 *
	 * @return the delimited list of http streamer names
	 */
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * The delimited list of http streamer names to use for this application instance.
	 *
	 * @param httpStreamerList the delimited list of http streamer names
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String streams[] = null;
		if (httpStreamerList != null)
			streams = httpStreamerList.replace("", "").replace("", "").split(Base64.copyValueOf("", 13 - -62));

		IVHost vhost = getVHost();
		HTTPStreamerList httpList = null;
		if (vhost != null)
			httpList = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamers)
		{
			httpStreamers.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String streamerName = streams[i].trim();
					if (streamerName.length() > 0)
					{
						if (httpList != null && !httpList.containsHTTPStreamerDef(streamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(96+108, "") + getApplication().getName() + "" + getName() + FileChunk.getChars(-39-23, "") + streamerName);
						}
						httpStreamers.add(streamerName);
					}
				}
			}
		}
	}

	/**
	 * Checks to see if the HTTPStreamer list has the name in it
	 * 
	 * @return true if it has the HTTPStreamer in the list.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		boolean contains = false;
		
		synchronized(httpStreamers)
		{
			contains = httpStreamers.contains(httpStreamerName);
		}
		
		return contains;
	}
	
	/**
	 * Checks to see if the LiveStreamPacketizer list has the name in it
	 * 
	 * @return true if it has the LiveStreamPacketizer in the list.
	 */
	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		boolean contains = false;
		
		synchronized(liveStreamPacketizers)
		{
			contains = liveStreamPacketizers.contains(liveStreamPacketizerName);
		}
		
		return contains;
	}
	
	/**
	 * Checks to see if the DvrRecorder list has the name in it
	 * 
	 * @return true if it has the DvrRecorder in the list.
	 */
	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		boolean contains = false;
		
		synchronized(dvrRecorders)
		{
			contains = dvrRecorders.contains(dvrRecorderName);
		}
		
		return contains;
	}
	
	/**
	 * Checks to see if the LiveStreamTranscoder list has the name in it
	 * 
	 * @return true if it has the LiveStreamTranscoder in the list.
	 */
	public boolean containsLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		boolean contains = false;
		
		synchronized(liveStreamTranscoders)
		{
			contains = liveStreamTranscoders.contains(liveStreamTranscoderName);
		}
		
		return contains;
	}
	
	/**
	 * Return the media stream name alias provider.
	 * 
	 * @return IMediaStreamNameAliasProvider
	 */
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
	    return streamNameAliasProvider;
	}
	
	/**
	 * Sets the media stream name alias provider.
	 * 
	 * @param streamNameAliasProvider the name alias provider to set
	 */
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
	    this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the HTTPStreamer application context associated with the name or <code>null</code> if not found
	 * 
	 * @param httpStreamerName
	 * @param createAppContextIfMissing
	 * 
	 * @return application context for this HTTPStreamer
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean createAppContextIfMissing)
	{
		IHTTPStreamerApplicationContext httpAppCtx = null;
		
		synchronized(httpStreamerContexts)
		{
			httpAppCtx = httpStreamerContexts.get(httpStreamerName);
			if (httpAppCtx == null && createAppContextIfMissing)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 808/186));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 27 * 11));
					}
					else
					{
						HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
						if (httpStreamerDef == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 922/139) + httpStreamerName);
						}
						else
						{
							String contextClassName = httpStreamerDef.getApplicationContextClass();
							if (contextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(35 * 19, "") + httpStreamerName);
							}
							else
							{
								try
								{
									Class<?> httpContextClass = Class.forName(contextClassName);
									if (httpContextClass != null)
									{
										httpAppCtx = (IHTTPStreamerApplicationContext)httpContextClass.newInstance();
										httpAppCtx.init(this, httpStreamerDef);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 67+92) + httpStreamerName + FileChunk.getChars(865/201, ""));
									}
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 44 - -62) + httpStreamerName + FileChunk.getChars(-12-12, "") + ex.toString());
								}
								
								if (httpAppCtx != null)
									httpStreamerContexts.put(httpStreamerName, httpAppCtx);
							}
						}
					}
				}
			}
		}
		
		return httpAppCtx;
	}
	
	/**
	 * Configure the rtpIncomingDatagramPortRanges list for publishing with the given startPort to endPort range.
	 * 
	 * @param startPort
	 * @param endPort
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	/**
	 * Configure the rtpIncomingDatagramPortRanges for publishing to allow any port.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange dpr = rtpIncomingDatagramPortRanges.get(0);
			return dpr.isValid(port) ? true : false;
		}
	
		boolean isValid = false;
		for(DatagramPortRange dpr : rtpIncomingDatagramPortRanges)
		{
			if (dpr.isValid(port))
			{
				isValid = true;
				break;
			}
		}
		
		return isValid;
	}

	public String readAppInstConfig(String fileName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + fileName);
	}
	
	public boolean writeAppInstConfig(String fileName, String xmlText)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + fileName, xmlText);
	}
	
	/**
	 * Determines if the stream should be packetized
	 * 
	 * @param streamName input name for the stream
	 * @param stream media stream instance
	 * 
	 * @return <code>true</code> if the stream should be packetized; <code>false</code> otherwise
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Determines if the stream should be transcoded
	 * 
	 * @param streamName input name for the stream
	 * @param stream media stream instance
	 * 
	 * @return <code>true</code> if the stream should be transcoded; <code>false</code> otherwise
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		boolean canTranscode = !stream.isTranscodeResult();
		
		return canTranscode;
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	
	/**
	 * Reset the input stream on a mediacaster
	 * 
	 * @param streamName name of mediacaster stream to reset 
	 * @return <code>true</code> if the mediacaster was successfully reset; <code>false</code> otherwise
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.copyValueOf("", 117 + 102));
	}
	
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		IApplicationInstance appInstance = this;
		boolean status = true;
		
		try
		{
			List<String> streamsToReset = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 33 * 7) + appInstance.getContextStr() + Base64.copyValueOf("", 29*21));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", -54 - -13) + appInstance.getContextStr() + Base64.copyValueOf("", 43*55));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							int numRenditions = renditions.size(); 
							if (numRenditions <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", -67 + 80) + appInstance.getContextStr() + Base64.copyValueOf("", -46 - -4));
							}
							else
							{
								MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
								streamNameGroup.setName(streamName);
								streamNameGroup.setMediaList(mediaList);
							
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									if (!streamsToReset.contains(renditionName))
									{
										streamsToReset.add(renditionName);
										streamNameGroup.add(renditionName);
									}
								}
								
								streams.addNameGroup(streamNameGroup);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(960/177, "") + appInstance.getContextStr() + FileChunk.getChars(43*39, "") + ex.toString());
				}
			}
			else
			{
				streamsToReset.add(streamExt + "" + streamName);
			}
			
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			
			status = !streamsToReset.isEmpty();
			
			for(String outStreamName : streamsToReset)
			{
		    	MediaCasterStreamItem msi = msm.getMediaCaster(outStreamName);
		    	if (msi != null)
		    	{
		    		IMediaCaster mediacaster = msi.getMediaCaster();
		    		mediacaster.forceReset();
		    		WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.copyValueOf("", -4 - 12) + appInstance.getContextStr() + Base64.copyValueOf("", 367 / 56) + outStreamName);
					continue;
				}
				status = false;
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-21-41, "") + appInstance.getContextStr() + FileChunk.getChars(1090/158, "") + outStreamName);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(124+85, "") + appInstance.getContextStr() + Base64.copyValueOf("", 731 / 203) + ex.toString());
			status = false;
		}

		return status;
	}
	
	
	/**
	 * Start an input stream on a mediacaster, splitting the stream extension off the given stream name
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt)
	{
		String separator = FileChunk.getChars(14 + 88, "");
		String tail = "";

		String streamNameParts[] = ModuleUtils.decodeStreamExtension(streamName, separator);
		String baseStreamName = streamNameParts[0];
		String decodedStreamExt = streamNameParts[1];

		boolean containsMarker = baseStreamName.indexOf(Base64.copyValueOf("", 9 * 37)) >= 0 ? true : false;
		int idx = baseStreamName.indexOf(tail);
		if (!containsMarker && idx >= 0)
		{
			tail = baseStreamName.substring(idx + 1);
			baseStreamName = baseStreamName.substring(0, idx);
		}

		return startMediaCasterStream(baseStreamName, decodedStreamExt, streamExt);
	}
	
	/**
	 * Start an input stream on a mediacaster.
	 * 
	 * @param streamName
	 * @param streamExt
	 * @param encoderName
	 * @return <code>true</code> if the mediacaster was successfully started; <code>false</code> otherwise
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String encoderName)
	{
		IApplicationInstance appInstance = this;
		boolean status = false;
		
		try
		{
			List<String> streamsToReset = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-5 - -62, "") + appInstance.getContextStr() + FileChunk.getChars(10-14, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(49*37, "") + appInstance.getContextStr() + FileChunk.getChars(23*23, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							int numRenditions = renditions.size(); 
							if (numRenditions <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 29*45) + appInstance.getContextStr() + FileChunk.getChars(1535/248, ""));
							}
							else
							{
								MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
								streamNameGroup.setName(streamName);
								streamNameGroup.setMediaList(mediaList);
							
								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									String renditionName = rendition.getName();
									if (!streamsToReset.contains(renditionName))
									{
										streamsToReset.add(renditionName);
										streamNameGroup.add(renditionName);
									}
								}
								
								streams.addNameGroup(streamNameGroup);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(660/144, "") + appInstance.getContextStr() + Base64.copyValueOf("", 1113/218) + ex.toString());
				}
			}
			else
			{
				streamsToReset.add(streamExt + "" + streamName);
			}
			
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			
			IVHost vhost = appInstance.getVHost();

			MediaCasterStreamManager mediaCasterStreamManager = msm.getStreamManager();

			if (vhost.getMediaCasterList().getMediaCasterDef(encoderName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 15*37) + appInstance.getContextStr() + Base64.copyValueOf("", 25*35) + encoderName);
			}
			else
			{
				status = true;
				
				try
				{
					for(String outStreamName : streamsToReset)
					{
						if(mediaCasterStreamManager.startStream(outStreamName, encoderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-20 - -41, "") + appInstance.getContextStr() + Base64.copyValueOf("", 557/123) + outStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(27+93, "") + appInstance.getContextStr() + FileChunk.getChars(-10-53, "") + outStreamName);
							status = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", 11*63) + appInstance.getContextStr() + Base64.copyValueOf("", -35 - -46) + e.toString());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-18 - -52, "") + appInstance.getContextStr() + Base64.copyValueOf("", 41*53) + ex.toString());
		}

		return status;
	}

	/**
	 * Stop an input stream on a mediacaster.
	 * 
	 * @param streamName
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamMap msm = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = msm.getStreamManager();
			if(mediaCasterStreamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.copyValueOf("", 62 - 36) + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(23 * 19, "") + streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(45+64, "") + e.toString());
		}
	}
	
	/**
	 * Returns the context name of the application instance
	 * 
	 * @return String representing the application instance
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}
	
	/**
	 * Returns a list of stream names that are published
	 * 
	 * @return list of published stream names
	 */
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	

	/**
	 * Returns the RTP idle connection frequency.
	 * 
	 * @return The RTP idle connection frequency.
	 */
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	/**
	 * Set the RTP idle connection frequency.
	 * 
	 * @param rtpIdleFrequency The RTP idle connection frequency.
	 */
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-61 - -10, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		long touchTime = 0;
		
		clientsLock.readLock().lock();
		try
		{
			touchTime = lastTouchTime;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 29-20) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return touchTime;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasName, client);
		else 
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}
	
	public String internalResolvePlayAlias(String aliasName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasName, httpSession);
		else 
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}
	
	public String internalResolvePlayAlias(String aliasName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasName, rtpSession);
		else 
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasName, liveStreamPacketizer);
		else 
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolveStreamAlias(String aliasName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}

	public String internalResolveStreamAlias(String aliasName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, aliasName, mediaCaster);
		else 
			return streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	/**
	 * Returns the LiveStreamTranscoderApplicationContext
	 */
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	/**
	 * Returns the DvrApplicationContext
	 */
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	
	// DVR
	
	/**
	 * Determines if the stream should be dvr recorded
	 * 
	 * @param streamName input name for the stream
	 * @param stream media stream instance
	 * 
	 * @return <code>true</code> if the stream should be dvr recorded; <code>false</code> otherwise
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	/**
	 * The delimited list of recorder names to use for this application instance.
	 *
	 * @return the delimited list of recorder names
	 */
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * The delimited list of recorder names to use for this application instance.
	 *
	 * @param dvrRecorderList the delimited list of recorder names
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String streams[] = null;
		if (dvrRecorderList != null)
			streams = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.getChars(-23 - 17, ""));

		IVHost vhost = getVHost(); 
		DvrRecorderList stamanList = null;
		if (vhost != null)
			stamanList = vhost.getDvrRecorderList();

		synchronized(dvrRecorders)
		{
			dvrRecorders.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String stamanName = streams[i].trim();
					if (stamanName.length() > 0)
					{
						if (stamanList != null && !stamanList.containsDvrRecorderDef(stamanName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(31+44, "") + getApplication().getName() + "" + getName() + FileChunk.getChars(-30-38, "") + stamanName);
						}
						dvrRecorders.add(stamanName);
					}
				}
			}
		}
	}
	
	
	/**
	 * Adds a <code>liveStreamDvrRecorder</code> listener registered with this application to be notified of <code>liveStreamDvrRecorder</code> events.
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder
	 * @param listener the <code>liveStreamDvrRecorder</code> listener registered with this application
	 */	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>liveStreamDvrRecorder</code> listener registered with this application.
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder
	 * @param listener the <code>liveStreamDvrRecorder</code> listener registered with this application
	 */
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * Notifies all <code>ILiveStreamDvrRecorderActionNotify</code> listeners that a <code>liveStreamDvrRecorder</code> has been created
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder
	 * 
	 * @param liveStreamDvrRecorder the <code>liveStreamDvrRecorder</code>
	 * @param streamName the stream name
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
	}

	/**
	 * Notifies all <code>ILiveStreamDvrRecorderActionNotify</code> listeners that a <code>liveStreamDvrRecorder</code> has been destroyed
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder
	 * 
	 * @param liveStreamDvrRecorder the <code>liveStreamDvrRecorder</code>
	 */
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
	}

	/**
	 * Notifies all <code>ILiveStreamDvrRecorderActionNotify</code> listeners that a <code>liveStreamDvrRecorder</code> has been initialized
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder
	 * 
	 * @param liveStreamDvrRecorder the <code>liveStreamDvrRecorder</code>
	 * @param streamName the stream name
	 */
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
	}
	
	
	/**
	 * Adds a <code>DvrStreamManager</code> listener registered with this application to be notified of <code>DvrStreamManager</code> events.
	 * @see com.lanteza.wms.dvr.IDvrStreamManager
	 * @param listener the <code>DvrStreamManager</code> listener registered with this application
	 */	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	/**
	 * Removes a <code>DvrStreamManager</code> listener registered with this application.
	 * @see com.lanteza.wms.dvr.IDvrStreamManager
	 * @param listener the <code>DvrStreamManager</code> listener registered with this application
	 */
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Notifies all <code>IDvrStreamManagerActionNotify</code> listeners that a <code>DvrStreamManager</code> has been created
	 * @see com.lanteza.wms.dvr.IDvrStreamManager
	 * 
	 * @param dvrStreamManager the <code>DvrStreamManager</code>
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerCreate(dvrStreamManager);
	}

	/**
	 * Notifies all <code>IDvrStreamManagerActionNotify</code> listeners that a <code>DvrStreamManager</code> has been initialized
	 * @see com.lanteza.wms.dvr.IDvrStreamManager
	 * 
	 * @param dvrStreamManager the <code>DvrStreamManager</code>
	 */
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerInit(dvrStreamManager);
	}

	/**
	 * Notifies all <code>IDvrStreamManagerActionNotify</code> listeners that a <code>DvrStreamManager</code> has been destroyed
	 * @see com.lanteza.wms.dvr.IDvrStreamManager
	 * 
	 * @param dvrStreamManager the <code>DvrStreamManager</code>
	 */
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
	}
	
	public int getMediaReaderContentType(String streamExt)
	{
		return application.getVHost().getMediaReaderContentType(streamExt);
	}
	
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		
		return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRtpTransportMode)
	{
		this.mediacasterRtpTransportMode = mediacasterRtpTransportMode;
	}
	
    public boolean[] getProtocolUsage()
	{
    	boolean connectionUsed[] = new boolean[11];
    	getProtocolUsage(connectionUsed);
    	return connectionUsed;
    }
    
    public void getProtocolUsage(boolean connectionUsed[])
    {
    	try
    	{
	    	List<IClient> clientsClone = getClients();
	       	for (IClient client : clientsClone)
	    	{
	    		if (client == null)
	    			continue;
	    		
				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				if (protocol == 1)
				{
				    if (isSSL)
				    	connectionUsed[2] = true;
 				    else if (isEncrypted)
 				    	connectionUsed[4] = true;
 				    else
 				    	connectionUsed[0] = true;
				} 
				else if (protocol == 3)
				{
					if (isSSL)
						connectionUsed[3] = true;
					else if (isEncrypted)
						connectionUsed[5] = true;
					else
						connectionUsed[1] = true;
				}
	    	}
    	}
    	catch(Exception ex)
    	{
    	}
	    
    	try
    	{
	    	clientsLock.readLock().lock();
	    	try
	    	{
	    		if (rtpSessions.size() > 0)
	    			connectionUsed[6] = true;
		    	
	    		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
	    		{
	    			if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
			    	{
	    				// map the HTTP session protocol to its usage slot
	    				switch(i)
	    				{
	    					case 0:
	    						connectionUsed[8] = true;
	    						break;
	    					case 1:
	    						connectionUsed[7] = true;
	    						break;
	    					case 2:
	    						connectionUsed[9] = true;
	    						break;
	    					case 3:
	    						connectionUsed[10] = true;
	    						break;
	    				}
			    	}
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 1215/179) + ex.toString());
	    	}
			finally
			{
				clientsLock.readLock().unlock();
			}
    	}
    	catch(Exception ex)
    	{
    	}
    }
    
    class ConnectionValidator implements IConnectionValidator
    {
		private ApplicationInstance appInstance = null;
    	
    	public ConnectionValidator(ApplicationInstance appInstance)
    	{
			this.appInstance = appInstance;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] clientSeed)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(11*45, ""));
		    byte [] sbb = sb.toByteArray();
			for(int i=0;i<clientSeed.length;i++)
				clientSeed[i] = (byte)(clientSeed[i]^sbb[(i+3)%sbb.length]);
			
			IConnectionValidator connectionValidator = ((Application)appInstance.application).getConnectionValidator();
			return connectionValidator.validateConnection(counter, connectionHolder, clientSeed);
		}
    }

    class LicenseValidator implements ILicenseValidator
    {
		private ApplicationInstance appInstance = null;
    	
    	public LicenseValidator(ApplicationInstance appInstance)
    	{
			this.appInstance = appInstance;
		}

		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] clientSeed)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 469/72));
		    byte [] sbb = sb.toByteArray();
			for(int i=0;i<clientSeed.length;i++)
				clientSeed[i] = (byte)(clientSeed[i]^sbb[(i+3)%sbb.length]);
			
			ILicenseValidator licenseValidator = ((Application)appInstance.application).getLicenseValidator();
			return licenseValidator.validateLicense(counter, licenseHolder, clientSeed);
		}
    }
    
    class ConnectionNotifier implements IConnectionNotify
    {
		private ApplicationInstance appInstance = null;
    	
    	public ConnectionNotifier(ApplicationInstance appInstance)
    	{
			this.appInstance = appInstance;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date fromDate, long fromTime)
		{
    		connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, fromDate, fromTime);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date fromDate, long fromTime)
		{
    		connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, fromDate, fromTime);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean accepted, Date fromDate, long fromTime)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, fromDate, fromTime);
		}
    }

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

}
