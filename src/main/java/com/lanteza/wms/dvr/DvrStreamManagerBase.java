/*
 * Manages the DVR stores of one live stream: it keeps them in a map keyed by the version number
 * parsed from each store's name, and tracks a recording store and a default store for playback.
 * Incoming chunks and metadata go through storeChunks and storeOnMetadata. These start recording
 * on demand, attach the current encryption infos and hand the data to the recording store.
 * Listeners are told about store and recording events from copies of their lists, outside the
 * locks. A sequence-numbered queue of repeater holders records manifest, entry, purge and state
 * changes for downstream repeaters to pull. init must run first, because it loads the properties,
 * encryption and storage that the other calls read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply the concrete store through constructStreamStore. Four monitors are in play:
 * this guards the version map and store changes, lock guards the repeater queue and store resets,
 * encLock guards the Cupertino encryption info, and each listener list guards itself.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	/**
	 * Both instance debug flags are read again from the merged properties in initProperties, so
	 * until then they keep these initial values.
	 */
	protected boolean debugMethods = false;
    protected boolean debugRepeater = false;
    
    /**
     * These static flags are shared by every manager in the process and are only read in this
     * class.
     */
    protected static boolean debugStoreNotifications = false;
    protected static boolean debugRecordingNotifications = false;
    
	/**
	 * Only a recorder may hold a recording store; setRecordingStreamStore refuses the store
	 * otherwise. startRecording sets it, and stopRecording or the removal of the matching store
	 * clears it.
	 */
	protected IDvrStreamStore recordingStore = null;
    /**
     * The store handed out for playback. startRecording points it at the new recording store,
     * initialManifest gives it the first store when none is set, and removeStreamStore clears it
     * when its store goes away.
     */
    protected IDvrStreamStore streamingStore = null;
    /**
     * A TreeMap keyed by version, so lastKey is always the highest version and
     * createVersionedStreamName can derive the next name from it.
     */
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
    /**
     * Both listener lists are changed only under their own monitor, and notifications iterate over
     * copies of them.
     */
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

    /**
     * Replaced in init by the expanded storage path, and later handed to every file system this
     * manager creates.
     */
    protected String dvrStorageDirectory = Base64.copyValueOf("", 71 + 111);
	protected String archiveStrategy = Base64.copyValueOf("", 63 * 53);
	/**
	 * Taken first from the application DVR context and then overridden by the property, if one is
	 * present.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties never lets this fall below 3; a smaller configured value is logged and raised
	 * back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * The class-name fields below are all overwritten in initProperties, with an empty string when
	 * the property is absent.
	 */
	protected String chunkReaderClass = FileChunk.getChars(57 * 35, "");
	protected String chunkWriterClass = Base64.copyValueOf("", 758 / 226);
    protected String dvrFileSystemClass = FileChunk.getChars(16 + 38, "");
	protected String manifestPersisterClass = FileChunk.getChars(1335 / 193, "");
	protected String manifestWriterClass = Base64.copyValueOf("", 121 + 66);
	protected String manifestReaderClass = Base64.copyValueOf("", 53 - 29);
	protected String chunkMemoryCacheClass = FileChunk.getChars(422 / 84, "");
	protected String dvrRecordingsLoaderClass = FileChunk.getChars(-45 - -46, "");
	/**
	 * Decides which existing store recording reuses and which older stores are deleted when a new
	 * recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	/**
	 * In this class it appears only in toString.
	 */
	protected int nextVersion = 0;

	/**
	 * Guards repeaterHolders and repeaterSequence, and serializes resetStream's store reset with
	 * the repeater methods.
	 */
	protected Object lock = new Object();
	/**
	 * The sequence number the next queued holder gets. It is read and incremented under lock right
	 * after each holder is built, so queued holders carry consecutive ascending numbers.
	 */
	private long repeaterSequence = 0;
	/**
	 * Nothing in this class removes entries, so index 0 holds the lowest sequence and
	 * getRepeaterItemsDvr can turn a sequence into a list index by subtraction.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	/**
	 * Set in init when the application instance reports a non-empty recorder list; every recording
	 * operation checks it first.
	 */
	protected boolean isRecorder;
    /**
     * Null when no store name is configured or the named definition is missing; initStorage then
     * reports no storage.
     */
    protected DvrStoreItem dvrStoreItem;
    protected LiveStreamPacketizerItem packItem;
    
    protected String storeItemName;
	protected boolean hasStorage;
	
	// encryption stuff
	protected Object encLock = new Object();
	/**
	 * Incremented before each storeChunks hand-off, so the first stored chunk group gets id 1; the
	 * id drives key rotation.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
    protected String cupertinoEncryptionBaseURL = null;
    protected boolean cupertinoEncryptionAPIBased = false;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * The default delegate stays in place unless initProperties names a delegate class to build
     * through the factory.
     */
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

    /**
     * The timeouts are compared in checkTimeout against elapsed system time: 300000 once updates
     * have arrived, and 60000 while waiting for the first one.
     */
    public DvrStreamManagerBase()
    {
    	streamTimeout = 300000;
    	streamStartupTimeout = 60000;
    }
    
    /**
     * Setup order matters. The DVR properties are merged before super.init so that base and
     * property lookups see them. The store item and recorder flag come before initProperties,
     * which merges the store item's properties. initProperties sets the file system class that
     * initStorage needs. initEncryption reads the encryption settings initProperties just loaded.
     */
    @Override
    public void init(String streamBaseName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(127 / 35, ""), FileChunk.getChars(61 * 33, ""), getContextStr(), streamBaseName, packetizerName, appInstance, packItem));

    	// need to fill in DVRProperties and the getPropertyStr below will pick that up
    	properties.putAll(appInstance.getDvrProperties());
    	
    	super.init(streamBaseName, packetizerName, appInstance, packItem);
		IVHost vhost = appInstance.getVHost();
    	DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();

        Map<String, String> environmentMap = buildEnvironmentMap();
        
        String storageDir = dvrAppCtx.getStorageDir();
        // The configured path, defaulting to the context's storage dir, has its variables
        // substituted from the vhost and application names and home path built by
        // buildEnvironmentMap.
        String dirPath = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.copyValueOf("", -29 - 6), storageDir), environmentMap);
        dvrStorageDirectory = dirPath;
        
        if(debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(61 + 37, ""), Base64.copyValueOf("", -52 - 49), getContextStr(), dirPath));
        
        storeItemName = dvrAppCtx.getStoreName();
        // The lookup only runs for a non-empty name. A missing definition is only logged, which
        // leaves dvrStoreItem null and later makes hasStorage false.
        if(!StringUtils.isEmpty(storeItemName))
        {
	        DvrStoreList dvrStoreList = vhost.getDvrStoreList();
	        if (storeItemName != null)
	        {
	            dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
	            if (dvrStoreItem == null)
	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(4 - 60, ""), FileChunk.getChars(19 * 49, ""), getContextStr(), storeItemName));
	        }
        }
        
        // Any non-empty recorder list makes this manager a recorder.
        isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		archiveStrategy = dvrAppCtx.getArchiveStrategy();
		// The property, when present, overrides the context value; the same pattern follows for
		// the window length.
		archiveStrategy = properties.getPropertyStr(FileChunk.getChars(30 + 66, ""), archiveStrategy);		

		dvrWindowSeconds = dvrAppCtx.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.getChars(33 * 9, ""), dvrWindowSeconds);

        // The packetizer definition is looked up by name from the vhost list rather than taken
        // from the argument, and may be null; initProperties checks for that.
        this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        initProperties();
        initEncryption();
        initStorage();
    }
    
    /**
     * Works out hasStorage. Without a store item there is none. A recorder creates a missing file
     * system and counts success as storage. A non-recorder only checks that the file system
     * exists. The outcome is always logged at info.
     */
    protected void initStorage()
    {
    	// is the storage present and ok? 
		hasStorage = false;
		if(dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String vhostApplicationInstanceName = appInstance.getContextStr();

			// The test file system is rooted at the storage directory with the application
			// instance's context string as its path, which is the same root deleteArchivedStore
			// uses.
			IDvrFileSystem testFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, vhostApplicationInstanceName);
			if(isRecorder)
			{
				if(testFileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// A false result from createFileSystem leaves the recorder without storage, so
					// loadArchivedStore will refuse to load.
					hasStorage = testFileSystem.createFileSystem();
					if(!hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(25 * 13, ""), FileChunk.getChars(11 + 68, ""), getContextStr(), testFileSystem.getBasePath()));
				}
			}
			else
			{
				hasStorage = testFileSystem.doesFileSystemExist();
				if(!hasStorage)
				{
                                        WMSLoggerFactory.getLogger(logClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(Base64.copyValueOf("", 62 - -12), FileChunk.getChars(11 - 27, ""), getContextStr(), testFileSystem.getBasePath(), dvrStoreItem.getName()));
				}
			}
			
		}
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1419 / 219, ""), FileChunk.getChars(115 + 27, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
    }
    
    /**
     * Later putAll calls overwrite earlier keys, so application DVR properties beat store-item
     * properties, which beat packetizer properties. Each setting is then read from the merged set.
     */
    protected void initProperties()
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        
    	if (packItem != null)
        	properties.putAll(packItem.getProperties());
    	
    	if(dvrStoreItem != null)
    		properties.putAll(dvrStoreItem.getProperties());
    	
    	properties.putAll(appInstance.getDvrProperties());

        logger.info(String.format(FileChunk.getChars(42 + 34, ""), FileChunk.getChars(-27 + 64, ""), getContextStr(), properties));
        
        // Example: a configured value of 2 logs a warning and becomes 3; a value of 5 is kept.
        dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.copyValueOf("", 586 / 125), 3);
        if(dvrMinimumAvailableChunks < 3)
        {
        	logger.warn(String.format(FileChunk.getChars(33 - 56, ""), FileChunk.getChars(332 / 76, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
        	dvrMinimumAvailableChunks = 3;
        }

    	// The delegate is replaced only when a class name is configured; an empty name keeps the
    	// default instance.
    	String encryptionDelegateClass = properties.getPropertyStr(FileChunk.getChars(-9 - -50, ""), "");
    	if(!StringUtils.isEmpty(encryptionDelegateClass))
    		encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
    	
    	// These three reads fall back to the field's current value, so an absent property leaves
    	// the earlier setting untouched.
    	dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.getChars(45 - 14, ""), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.copyValueOf("", 60 - 12), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(29 - 5, ""), cupertinoEncryptionAPIBased);
        chunkReaderClass = properties.getPropertyStr(FileChunk.getChars(83 + 59, ""), "");
        chunkWriterClass = properties.getPropertyStr(Base64.copyValueOf("", 12 + 104), "");
        
        dvrFileSystemClass = properties.getPropertyStr(FileChunk.getChars(67 + 54, ""), "");
        manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(3 * 53, ""), "");
        
        manifestWriterClass = properties.getPropertyStr(FileChunk.getChars(52 - -11, ""), "");
        manifestReaderClass = properties.getPropertyStr(FileChunk.getChars(65 + 5, ""), "");

        chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.getChars(822 / 224, ""), "");
        dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.copyValueOf("", 898 / 133), "");
        
        // debugMethods falls back to false rather than to its current value, so the property alone
        // decides it from here on.
        debugMethods = properties.getPropertyBoolean(Base64.copyValueOf("", 14 + 39), false);
        debugRepeater = properties.getPropertyBoolean(FileChunk.getChars(1155 / 182, ""), debugRepeater);
    }
    
    /**
     * Supplies the substitution values for the storage path: the vhost name and home path, and the
     * application and instance names.
     */
    private final Map<String, String> buildEnvironmentMap()
    {
        IVHost vhost = appInstance.getVHost();

        Map<String, String> map = new HashMap<String, String>();
        
        map.put(Base64.copyValueOf("", 19 - 14), vhost.getName());
        map.put(FileChunk.getChars(33 + 54, ""), vhost.getHomePath());
        map.put(FileChunk.getChars(73 + 4, ""), appInstance.getApplication().getName());
        map.put(FileChunk.getChars(32 + 41, ""), appInstance.getName());
        
        return map;
    }
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
    public IDvrStreamStore getRecordingStreamStore()
    {
        return recordingStore;
    }
    
    /**
     * Non-recorders never get a recording store: the call only logs a warning, so recordingStore
     * stays null for them.
     */
    public void setRecordingStreamStore(IDvrStreamStore store)
    {
        if(isRecorder)
        	this.recordingStore = store;
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 34 - -48), Base64.copyValueOf("", 32 - -20), getContextStr()));
    }

    /**
     * No checks: null clears the default playback store.
     */
    public void setDefaultStreamingStore(IDvrStreamStore store)
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 847 / 170), Base64.copyValueOf("", 27 * 33), getContextStr(), store));
		
    	this.streamingStore = store;
    }
    
    public IDvrStreamStore getDefaultStreamingStore()
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 935 / 199), FileChunk.getChars(338 / 76, ""), getContextStr(), streamingStore));
    	return streamingStore;
    }
    
    /**
     * Registers a store under the version parsed from its name. A negative version is rejected
     * with a warning. A version already present is also rejected, so the first store registered
     * under a version stays.
     */
    protected void addStreamStore(IDvrStreamStore store)
    {
    	if (store == null)
            return;

        String streamID = store.getStreamName();

        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamID);
        if(version < 0)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -63 - 37), Base64.copyValueOf("", -57 - 8), getContextStr(), version, streamID));
        	return;
        }
        
        if (streams.containsKey(version))
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(400 / 129, ""), Base64.copyValueOf("", 14 + 11), getContextStr(), streamID));
            return;
        }
        
        synchronized (streams)
        {
            streams.put(version, store);
        }
    }
    
    /**
     * Removes the store by its parsed version and, when its name matches, also clears the
     * recording and default streaming store. A version not in the map is only logged, and the name
     * checks still run.
     */
    protected void removeStreamStore(IDvrStreamStore store)
    {
    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 5 + 56), Base64.copyValueOf("", 452 / 83), getContextStr(), store));
		if (store == null)
			return;
        
        String streamID = store.getStreamName();
        
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamID);
        
        synchronized (this)
        {
            if (streams.containsKey(version))
            {
            	streams.remove(version);
            }
            else
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 6 - -61), Base64.copyValueOf("", 868 / 194), getContextStr(), streamID));
            }
            
            if(getRecordingStreamStore() != null)
            {
            	if(streamID.equals(getRecordingStreamStore().getStreamName()))
            		setRecordingStreamStore(null);
            }
            
            if(getDefaultStreamingStore() != null)
            {
            	if(streamID.equals(getDefaultStreamingStore().getStreamName()))
            		setDefaultStreamingStore(null);
            }
        }
    }

	/**
	 * Returns a snapshot so callers can iterate or remove from it without holding the monitor or
	 * changing the map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
    {
		return new ArrayList<IDvrStreamStore>(streams.values());
    }
	
	/**
	 * Because the map is sorted by version, lastKey gives the newest store; null when the map is
	 * empty.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
            return null;
		
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when empty, so the first versioned name created gets version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams != null && !streams.isEmpty())
			return streams.lastKey();
		return -1;
	}
	
    /**
     * Also counts as stream activity through touch. Only the version parsed from the ID is used as
     * key, so the rest of the ID does not take part in the lookup; an ID that parses to a version
     * not in the map yields null.
     */
    public IDvrStreamStore getStreamStore(String streamID)
    {
        if (streamID == null)
            return null;

        synchronized (this)
        {
            touch();

            if (streams == null)
                return null;

        	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamID);
            return streams.get(version);
        }
    }
    
    /**
     * Returns the store now recording, or null when this is not a recorder, is already recording,
     * no store can be made or the store refuses to start. The choice of store happens under this
     * monitor; listeners are told only after it is released.
     */
    public IDvrStreamStore startRecording()
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 11 * 27), FileChunk.getChars(903 / 192, ""), getContextStr(), this));
    	
		if(!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -21 - 2), Base64.copyValueOf("", 20 + 18), getContextStr()));
			return null;
		}
		
		if(isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(581 / 114, ""), Base64.copyValueOf("", 160 / 32), getContextStr()));
			return null;
		}
		
		IDvrStreamStore rStreamStore = null;
    	
        synchronized (this)
        {
        	// Preference order: the current recording store, then one the version handler picks,
        	// then a new store named with the next version.
        	rStreamStore = getRecordingStreamStore();
        	if(rStreamStore == null)
        		rStreamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
        	
            if (rStreamStore == null)
            {
            	String versionedStreamName = createVersionedStreamName();
            	rStreamStore = createStreamStore(versionedStreamName);
                
                if (rStreamStore == null)
                {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -53 + 111), Base64.copyValueOf("", 24 - -23), getContextStr(), versionedStreamName));
                    return null;
                }
            }
            
            // A store that refuses to start is not made the recording store, though a newly
            // created one stays registered in the map.
            if (!rStreamStore.startRecording())
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 31 * 15), Base64.copyValueOf("", 2 + 21), getContextStr(), rStreamStore.getStreamName()));
            	return null;
            }

            setRecordingStreamStore(rStreamStore);
            // Playback is pointed at the same store, so viewers get the stream being recorded.
            setDefaultStreamingStore(rStreamStore); // if someone plays while recording they will get the latest stream
            
			// Encryption is on for the store when Cupertino or PlayReady encryption is configured
			// for this manager.
			rStreamStore.setHasEncryption(hasEncryption());
            
            if(streamVersionHandler != null)
            {
            	// getStreamStores returns a copy, so removing the recording store from it leaves
            	// the map intact; only the other stores are offered for deletion.
            	List<IDvrStreamStore> list = getStreamStores();
            	list.remove(rStreamStore);
    			
    			removeStoresOnRecord(list);
            }
        }
        
        notifyRecordingStarted(rStreamStore);

        return rStreamStore;
    }
    
	/**
	 * Each store the version handler approves is deleted through deleteArchivedStore, which
	 * removes it from the map and deletes its folder in the background.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> list)
	{
		if(streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore store : list)
		{
			String streamName = store.getStreamName();
			if(streamVersionHandler.shouldDeleteArchivedStream(this, store))
				deleteArchivedStore(streamName);
		}
	}
	
    /**
     * Example: with versions 0 and 2 registered, getHighestVersion gives 2 and the name is built
     * with version 3; with none registered it uses 0.
     */
    private final String createVersionedStreamName()
    {
    	int version = getHighestVersion();
    	return String.format(Base64.copyValueOf("", -60 - 39), streamName, version+1);
    }
	
    /**
     * The default streaming store is left pointing at the stopped store, so playback of it goes on
     * after recording ends. The stop notification is sent outside the monitor.
     */
    public IDvrStreamStore stopRecording()
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 1124 / 233), Base64.copyValueOf("", 29 + 96), getContextStr(), this));
    	
		IDvrStreamStore rStreamStore = null;
    	if(!isRecorder)
    	{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(41 * 21, ""), Base64.copyValueOf("", 113 + 74), getContextStr()));
    		return null;
    	}

    	synchronized (this)
        {
			rStreamStore = getRecordingStreamStore();
			if(rStreamStore == null)
				return null;

			if(!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(904 / 240, ""), FileChunk.getChars(-25 - -13, ""), getContextStr()));
				return null;
			}
			
			if(!rStreamStore.stopRecording())
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(127 - 35, ""), FileChunk.getChars(-45 - 37, ""), getContextStr(), rStreamStore.getStreamName()));
	        	return null;
	        }

            setRecordingStreamStore(null);
        }
    	
    	notifyRecordingStopped(rStreamStore);

        return rStreamStore;
    }
    
    /**
     * Unlike stopRecording, this does not check isRecording first; the store's pauseRecording
     * result decides, and a refusal returns null without notifying.
     */
    public IDvrStreamStore pauseRecording()
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 33 * 7), Base64.copyValueOf("", 53 * 5), getContextStr(), this));

    	IDvrStreamStore rStreamStore = null;
		if(!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(90 - 83, ""), Base64.copyValueOf("", -2 - -38), getContextStr()));
    		return null;
		}
		
    	synchronized (this)
        {
			rStreamStore = getRecordingStreamStore();
			if(rStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1731 / 254), FileChunk.getChars(51 - 19, ""), getContextStr()));
				return null;
			}
			
			if(!rStreamStore.pauseRecording())
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-57 - 55, ""), Base64.copyValueOf("", 43 * 27), getContextStr(), rStreamStore.getStreamName()));
	        	return null;
	        }
        }
        
    	notifyRecordingPaused(rStreamStore);
    	return rStreamStore;
    }

    /**
     * Mirrors pauseRecording: it needs a recording store, relies on the store's resume result and
     * notifies only on success.
     */
    public IDvrStreamStore resumeRecording()
    {
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(123 + 62, ""), Base64.copyValueOf("", -47 - 4), getContextStr(), this));

    	IDvrStreamStore rStreamStore = null;
    	if(!isRecorder)
    	{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 52 - -27), FileChunk.getChars(37 * 13, ""), getContextStr()));
    		return null;
    	}

    	synchronized (this)
        {
			rStreamStore = getRecordingStreamStore();
			if(rStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1019 / 196), FileChunk.getChars(480 / 118, ""), getContextStr()));
				return null;
			}
			
			if(!rStreamStore.resumeRecording())
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(3 * 33, ""), FileChunk.getChars(64 + 25, ""), getContextStr(), rStreamStore.getStreamName()));
	        	return null;
	        }
        }
        
    	notifyRecordingResumed(rStreamStore);
    	return rStreamStore;
    }
    
	/**
	 * Rebuilds a store from storage. The can-record, can-play and encryption flags come from the
	 * given holder, and the manifest is read from the store's own file system. Manifest refresh is
	 * switched off while the loaded manifest is imported and switched back on afterwards. The
	 * loaded notification fires outside the monitor, and only for a non-null store.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manInfo)
	{
		if(!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(56 - 23, ""), Base64.copyValueOf("", 20 + 76), getContextStr()));
			return null;
		}

		boolean canRecord = manInfo.getPropertyBoolean(Base64.copyValueOf("", 769 / 145), false);
		boolean canPlay = manInfo.getPropertyBoolean(Base64.copyValueOf("", 15 + 107), false);
		boolean hasEncryption = manInfo.getPropertyBoolean(Base64.copyValueOf("", 84 - 55), false);

		IDvrStreamStore streamStore = null;
		
        synchronized (this)
        {
            // createStreamStore registers the store and sends the create and init notifications
            // before the manifest is loaded.
            streamStore = createStreamStore(streamName);
            
            if(streamStore != null)
            {
            	IDvrManifest storeManifest = streamStore.getManifest();
		        if(storeManifest instanceof DvrManifestBase)
		        	((DvrManifestBase)storeManifest).disableManifestRefresh(true);

            	IDvrFileSystem storeFileSystem = streamStore.getFileSystem();
        		DvrManifestReader manifestReader = new DvrManifestReader(storeFileSystem, appInstance);
        		// If loading fails, the store keeps the manifest it started with, but the flags
        		// below are still applied.
        		if(manifestReader.loadManifestFromFileSystem())
        		{
        			IDvrManifest loadedManifest = manifestReader.getManifest();
        			DvrManifestHolder mainManifestInfo = manifestReader.getMainManifestInfo();
        			
        			storeManifest.importManifest(loadedManifest, false);
        			
        			// take over the chunk group duration of the loaded manifest, if it has one
        			int chunkGroupDuration = mainManifestInfo.getPropertyInt(FileChunk.getChars(432 / 134, ""), 0);
        			// A duration of 0 or less, or no such property, keeps the chunker's current
        			// group duration.
        			if(chunkGroupDuration > 0)
        				streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
        		}

                streamStore.setCanRecord(canRecord);
                streamStore.setCanPlay(canPlay);

                streamStore.setHasEncryption(hasEncryption);

		        if(storeManifest != null)
		        {
		        	if(storeManifest instanceof DvrManifestBase)
		        		((DvrManifestBase)storeManifest).disableManifestRefresh(false);
		        }
            }
        }

        if(streamStore != null)
            notifyDvrStreamStoreLoaded(streamStore);
        
		return streamStore;
	}      
	
	/**
	 * First drops the store from the map. It then renames the stream folder to an unused name,
	 * falling back to the original name when the rename fails, and deletes that folder on the
	 * vhost handler thread pool. Any exception in that step is only logged.
	 */
	public void deleteArchivedStore(String streamID)
	{
		if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(36 + 124, ""), Base64.copyValueOf("", 7 * 27), getContextStr(), streamID));
		IDvrStreamStore streamStore = getStreamStore(streamID);
		if(streamStore != null)
			removeStreamStore(streamStore);

		try
		{
			String vhostApplicationInstanceName = appInstance.getContextStr();
			IDvrFileSystem baseFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), vhostApplicationInstanceName);
			String deleteStreamID = determineUniqueDeleteFolderName(baseFileSystem, streamID);
			if(baseFileSystem.rename(streamID, deleteStreamID))
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-38 - 42, ""), Base64.copyValueOf("", 74 + 74), getContextStr(), streamID, deleteStreamID));
			else
				deleteStreamID = streamID;

			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), vhostApplicationInstanceName+IDvrFileSystem.separator+deleteStreamID);
			DeleteArchivedStreamStoreRunnable deleteRunner = new DeleteArchivedStreamStoreRunnable(this, streamStore, dvrFileSystem);
			appInstance.getVHost().getHandlerThreadPool().execute(deleteRunner);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 913 / 196), FileChunk.getChars(41 + 19, ""), getContextStr()));
		}
	}
	
	/**
	 * Tries the name with a suffix first, then the name, a counter from 0 upward and the suffix,
	 * until the file system reports the name free. Example: if the first two candidates exist, the
	 * one with counter 1 is returned. The loop has no upper bound.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem baseFileSystem, String baseFileName)
	{
		String attemptDir = baseFileName+FileChunk.getChars(-9 - -6, "");
		if(!baseFileSystem.exists(attemptDir))
			return attemptDir;
		
		int idx = 0;
		while(true)
		{
			attemptDir = baseFileName+""+idx+FileChunk.getChars(-22 - 23, "");
			if(!baseFileSystem.exists(attemptDir))
				return attemptDir;
			idx++;
		}
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(41 * 17, ""), FileChunk.getChars(88 + 87, ""), getContextStr(), stream));
		
		super.resetStream(stream); 
	}

	/**
	 * The stream argument is ignored: the reset always applies to the current recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(17 * 63, "")+getContextStr()+"");
		resetStream();
	}

	// resets the current recording store and notifies the recording listeners
	public void resetStream()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(61 - 59, ""), Base64.copyValueOf("", 187 / 51), getContextStr()));

		// The store reset runs under lock so it cannot overlap a repeater update. Listeners are
		// notified even when there is no recording store, and then receive null.
		IDvrStreamStore resetStore = getRecordingStreamStore();
		if(resetStore != null)
		{
	        synchronized (lock)
	        {
	        	resetStore.reset();
	        }
		}
		
		notifyRecordingReset(resetStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		if(!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if(store == null)
			return false;
		
		return store.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if(!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if(store == null)
			return false;
		
		return store.isRecordingPaused();
	}
	
	/**
	 * Construction and registration happen under this monitor, and an exception is logged and
	 * turned into a null result. The create notification, the store's init and the init
	 * notification then run in that order outside the monitor, so create listeners see a store
	 * that is not yet initialised.
	 */
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		IDvrStreamStore newStore = null;
    	synchronized (this)
    	{
    		try
    		{
    			newStore = constructStreamStore(storeName);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-31 - 44, ""), FileChunk.getChars(2 - 13, ""), getContextStr(), streamName, e.toString()));
    		}
    		
    		if(newStore != null)
    			addStreamStore(newStore);
        }
        
        if(newStore != null)
        {
        	notifyDvrStreamStoreCreate(newStore);
        	newStore.init();
        	notifyDvrStreamStoreInit(newStore);
        	if(debugMethods)
        		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(53 - 24, ""), Base64.copyValueOf("", 65 - 36), getContextStr(), newStore));
        }
        
        return newStore;
	}
	
	/**
	 * Subclasses build the concrete store for the given versioned name; exceptions thrown here are
	 * caught by createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String storeName);
		
	/**
	 * The recording store is shut down first. The others come from a snapshot, because
	 * shutdownStore removes each store from the map while the loop runs.
	 */
	@Override
	public void shutdown()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1369 / 220, ""), Base64.copyValueOf("", 21 * 41), getContextStr()));
		super.shutdown();
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
        if(recordingStore != null)
        	shutdownStore(recordingStore);
        
        List<IDvrStreamStore> list = getStreamStores();
        if (list.isEmpty())
            return;
        
        
        for(IDvrStreamStore streamStore : list)
        {
        	if(streamStore != recordingStore)
        		shutdownStore(streamStore);
        }
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Before any update, the first check records
	 * a start time. Example: if the first check is at t, a check at t+60001 exceeds the 60000
	 * startup limit. After updates have arrived, the limit is streamTimeout since the last one. On
	 * timeout the recorder is dropped first, if there is a recording store, and then the
	 * packetizer.
	 */
	@Override
	protected void checkTimeout(long systemTime)
    {
        boolean timeout = false;

        if (isRepeater)
            return;

        if (isRepeaterEdge)
            return;
        
        synchronized (timeoutLock)
        {
            if (lastStreamUpdate == -1)
            {
                if (lastStreamStartTime == -1)
                    lastStreamStartTime = systemTime;
                else if (systemTime - lastStreamStartTime > streamStartupTimeout)
                    timeout = true;

            }
            else if (systemTime - lastStreamUpdate > streamTimeout)
                timeout = true;
        }

        if (timeout)
        {
            if (recordingStore != null)
            {
            	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(25 * 21, ""), FileChunk.getChars(127 + 26, ""), getContextStr()));
            	appInstance.getStreams().removeDvrRecorder(streamName);
            }
            
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(53 * 17, ""), FileChunk.getChars(-35 - 39, ""), getContextStr()));
            appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        }
    }
	
	/**
	 * Order: the store shuts down, leaves the map, and only then are destroy listeners told.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}
	
	/**
	 * Returns -1 when recording is paused, cannot be started or has no store; otherwise it returns
	 * the store's result. The first data after a stop or at startup starts recording
	 * automatically. Encryption keys rotate before the current infos are attached, so each chunk
	 * group carries the keys for its own id.
	 */
	public long storeChunks(int videoDataSize, DvrPacketHolder videoPacketHolder, int audioDataSize, DvrPacketHolder audioPacketHolder, int audioVideoDataSize, DvrPacketHolder audioVideoPacketHolder)
	{
		touch();
		
		if(isRecordingPaused())
			return -1;

		if(!isRecording())
			startRecording();
		
		if(!isRecording())
			return -1;
		
		IDvrStreamStore rStreamStore = getRecordingStreamStore();
		if(rStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 9 * 23), Base64.copyValueOf("", 808 / 199), getContextStr()));
		    return -1;
		}
		
		nextChunkId++;
		
		rotateEncryptionKeys(nextChunkId);

		List<IDvrEncryptionInfo> encryptionInfos = getCurrentEncryptions();
		
		// Only the separate audio and video holders get the encryption infos; the combined holder
		// is passed on without them.
		if(audioPacketHolder != null)
			audioPacketHolder.addEncryptions(encryptionInfos);
		
		if(videoPacketHolder != null)
			videoPacketHolder.addEncryptions(encryptionInfos);

		long recordingCC = rStreamStore.storeChunks(videoDataSize, videoPacketHolder, audioDataSize, audioPacketHolder, audioVideoDataSize, audioVideoPacketHolder);

		return recordingCC;
	}
	
	/**
	 * Same flow as storeChunks, but a null packet is rejected before recording would be started on
	 * its behalf, and failures return false.
	 */
	public boolean storeOnMetadata(long ts, long ctm, AMFPacket amfPacket)
	{
		touch();
		
		if(isRecordingPaused())
    		return false;

		if(amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(892 / 133, ""), FileChunk.getChars(13 - 10, ""), FileChunk.getChars(-50 - 45, ""), getContextStr()));
			return false;
		}
		
		if(!isRecording())
			startRecording();
		
		if(!isRecording())
			return false;
		
		IDvrStreamStore rStreamStore = getRecordingStreamStore();
		if(rStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-35 - 17, ""), FileChunk.getChars(9 + 108, ""), Base64.copyValueOf("", -47 - 53), getContextStr()));
            return false;
        }
		
		return rStreamStore.storeOnMetadata(ts, ctm, amfPacket);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copies under the lock so notifications run without it, and listeners may add or remove
	 * themselves during a callback without disturbing the loop.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
        synchronized (dvrRecordingListeners)
        {
            return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
        }
	}
	
	/**
	 * Each recording notification iterates a fresh copy of the listeners and calls them in
	 * registration order on the caller's thread; an exception from one listener stops the rest.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStorage)
	{
		if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -13 - 7), getContextStr(), dvrStreamStorage));

        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.recordingStarted(dvrStreamStorage);
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStorage)
	{
		if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -45 + 67), getContextStr(), dvrStreamStorage));

        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.recordingPaused(dvrStreamStorage);
	}

	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStorage)
	{
		if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 49 - 60), getContextStr(), dvrStreamStorage));

        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.recordingResumed(dvrStreamStorage);
	}

	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStorage)
	{
		if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 37 * 59), getContextStr(), dvrStreamStorage));

        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.recordingReset(dvrStreamStorage);
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStorage)
	{
		if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 54 - -47), getContextStr(), dvrStreamStorage));
        
        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.recordingStopped(dvrStreamStorage);
	}
	
    /**
     * Unlike the other recording notifications, this one is public, so stores or other callers can
     * report a timecode reset through the manager.
     */
    public void notifyTimeReset(IDvrStreamStore dvrStreamStorage, long timeCode, long newTimeCode, TimeMapRecord timeRec)
    {
    	if (debugRecordingNotifications)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(7 * 51, ""), getContextStr(), newTimeCode, timeCode, timeRec));

        List<IDvrRecordingListener> listenerList = copyRecordingListeners();
        for(IDvrRecordingListener listener : listenerList)
			listener.timeReset(dvrStreamStorage, timeCode, newTimeCode, timeRec);
    }
    
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * Sent from createStreamStore before the store's init runs; dvrStreamStoreInit follows once
	 * init has finished.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 708 / 129)+store);
        
        List<IDvrStoreListener> listenerList = copyStoreListeners();
        for(IDvrStoreListener listener : listenerList)
			listener.dvrStreamStoreCreate(store);
    }

	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 39 * 9)+store);
        
        List<IDvrStoreListener> listenerList = copyStoreListeners();
        for(IDvrStoreListener listener : listenerList)
			listener.dvrStreamStoreInit(store);
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(26 - 16, "")+store);

        List<IDvrStoreListener> listenerList = copyStoreListeners();
        for(IDvrStoreListener listener : listenerList)
			listener.dvrStreamStoreDestroy(store);
    }
	
    /**
     * Unlike the other store notifications, listeners also receive this manager with the loaded
     * store.
     */
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(29 * 59, "")+store);

        List<IDvrStoreListener> listenerList = copyStoreListeners();
        for(IDvrStoreListener listener : listenerList)
			listener.dvrStreamStorageLoaded(this, store);
    }
    
    /**
     * Carries the success flag and the deleted folder's file system, so listeners can tell a
     * failed background delete from a completed one.
     */
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrRootFileSystem, boolean success)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 85 - 24)+success+FileChunk.getChars(47 * 57, "")+store+FileChunk.getChars(63 * 43, "")+dvrRootFileSystem);

        List<IDvrStoreListener> listenerList = copyStoreListeners();
        for(IDvrStoreListener listener : listenerList)
        	listener.dvrStreamStorageDeleted(store, dvrRootFileSystem, success);
    }
    
    private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
        synchronized (dvrStoreListeners)
        {
            return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
    }
	
    ////////////////////////////////////////////
    
    @Override
    public IApplicationInstance getApplicationInstance()
    {
    	return appInstance;
    }
    
    @Override
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public int getDvrStorageWindowSeconds()
    {
    	return dvrWindowSeconds;
    }
    
    /**
     * After initProperties this is at least 3.
     */
    public int getMinimumAvailableChunks()
    {
    	return dvrMinimumAvailableChunks;
    }
    
    public String getArchiveStrategy()
    {
    	return archiveStrategy;
    }
    
    public String getDvrStorageDir()
    {
    	return dvrStorageDirectory;
    }

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	/**
	 * Passing null makes removeStoresOnRecord return at once, and startRecording then skips
	 * deleting older stores.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
    public String getChunkReaderClass()
    {
    	return chunkReaderClass;
    }
    
    public String getChunkWriterClass()
    {
    	return chunkWriterClass;
    }
    
    public String getDvrFileSystemClass()
    {
    	return dvrFileSystemClass;
    }
	
	/////////////////////////////////////////////
	// RepeatHolder items
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Packets arriving through the base packetizer path are ignored; media reaches this class
	 * through storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -51 - -5), Base64.copyValueOf("", 103 - 53), getContextStr(), stream.getName()));
	}

	/**
	 * Only refreshes the activity time, which keeps checkTimeout from removing the stream while
	 * packets flow.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}

	/**
	 * Returns the sequence of the newest queued holder, which is one less than repeaterSequence,
	 * or -1 when nothing has been queued yet.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long rSequence = -1;
		
		synchronized(lock)
		{
			int len = repeaterHolders.size();
			if(len > 0)
			{
				DvrRepeaterHolder holder = repeaterHolders.get(len-1);
				rSequence = holder.getSequence();
			}
		}
		
		return rSequence;
	}
	
	/**
	 * Queues a heartbeat message with the next sequence, so repeaters see progress even when no
	 * manifest changes arrive.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.copyValueOf("", 530 / 114));
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(114 + 97, ""), FileChunk.getChars(752 / 125, ""), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * A null state or ID is rejected before anything is queued. When the store is a repeater
	 * store, its live flag follows the state. The state holder is queued even when no store
	 * matches the ID, so repeaters still receive it.
	 */
	public void stateChange(String streamID, DvrStreamStoreState state)
	{
		touch();
		
		if(debugRepeater)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(53 * 51, ""), Base64.copyValueOf("", 120 + 109), getContextStr(), streamID, state));

		if(state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(841 / 140, ""), Base64.copyValueOf("", 38 + 15), getContextStr()));
			return;
		}

		if(streamID == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(299 / 49, ""), FileChunk.getChars(20 - 6, ""), getContextStr(), streamID));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamID);
			
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(88 + 44, ""), Base64.copyValueOf("", 16 - 2), getContextStr(), streamID));
			}
			else if(streamStore != null)
			{
				if(state != null)
				{
					if(streamStore instanceof DvrRepeaterStreamStore)
					{
						((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
					}
				}
			}
			
			// Uses the same kind code that getInitialRepeaterItems uses for its state message.
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence, streamID, state);
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(259 / 69, ""), Base64.copyValueOf("", 102 - 69), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Called when a manifest starts for a stream ID. A missing store is created with playback on
	 * and recording allowed only for recorders, and the first such store becomes the default
	 * playback store. An existing store is reset instead. A manifest holder is queued in either
	 * case.
	 */
	public void initialManifest(String streamID, IDvrManifest manifest)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 329 / 66), FileChunk.getChars(40 + 47, ""), getContextStr(), isRepeater));
		
		touch();
		
		synchronized(lock)
		{
			// make sure the streamStore and the streamManager have a matching streamStore for this streamID
			IDvrStreamStore streamStore = getStreamStore(streamID);
			if(streamStore == null)
			{
				streamStore = createStreamStore(streamID);
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				
				if(getDefaultStreamingStore() == null) // the first store becomes the default streaming store
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, repeaterSequence, streamID, manifest);
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(580 / 108, ""), Base64.copyValueOf("", 443 / 119), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
    /**
     * Marks the store's manifest as loaded, when it is a DvrStreamStoreBase, and queues the
     * matching end holder.
     */
    public void initialManifestEnd(String streamID)
    {
		if(debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(13 * 15, ""), Base64.copyValueOf("", -43 - -35), getContextStr(), isRepeater));
		
        touch();
        
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamID);
    		if(streamStore instanceof DvrStreamStoreBase)
    		{
    			((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
    		}
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, repeaterSequence, streamID);
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -10 - 58), Base64.copyValueOf("", 13 + 98), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
    }
	
	/**
	 * Builds a catch-up snapshot for a new repeater from the default streaming store: a manifest
	 * message, the recorded entries grouped by record state in a fixed order, a state message and
	 * an end message. None of these are queued, and all carry the last queued sequence instead of
	 * new numbers.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> results)
	{
        IDvrStreamStore streamStore = getDefaultStreamingStore();
        if(streamStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-52 - -11, ""), Base64.copyValueOf("", -16 - -11), getContextStr(), streamStore));
        	return;
        }
        
        IDvrManifest manifest = streamStore.getManifest();
        long lastSequence = getRepeaterLastSeqence();
        
        if(debugRepeater)
        {
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(253 / 41, ""), FileChunk.getChars(15 * 3, ""), getContextStr()));
        	DvrManifestDebugUtils.dumpManifest(String.format(Base64.copyValueOf("", 648 / 179), getContextStr()), manifest);
        }
        
        // Because the snapshot reuses the last queued sequence, passing that number to
        // getRepeaterItemsDvr returns the queue from that same holder onward, which includes that
        // holder again.
        String streamID = streamStore.getStreamName();
        
        // add manifest message
    	results.add(new DvrRepeaterHolder(4, lastSequence, streamID, manifest));
    	
    	// add the manifest entries of each record state
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(999));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(0));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(998));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(8));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(9));
    	DvrRepeaterHolder.addEntriesToRepeaterHolders(streamID, lastSequence, results, manifest.getRecordedEntries(18));
    	
    	// add stream state
    	DvrStreamStoreState streamStoreState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
    	// add state message
    	results.add(new DvrRepeaterHolder(7, lastSequence, streamID, streamStoreState));
    	
    	// add stream end
    	results.add(new DvrRepeaterHolder(8, lastSequence, streamID));
	}
	
	
    // purges entries from the stream store and queues the purge for the repeater
	public void purgeManifestEntries(String streamID, DvrManifestEntryRangeGroup entryGroup)
	{
		// The purge is applied to the store when one matches, and queued for repeaters even when
		// none does. An empty group or null ID returns before anything is queued.
		touch();
		
		if(debugRepeater)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(885 / 229, ""), FileChunk.getChars(35 + 118, ""), getContextStr(), streamID));

        if(entryGroup == null || entryGroup.isEmpty())
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(46 - -39, ""), FileChunk.getChars(27 * 31, ""), getContextStr()));
        	return;
        }
        
        if(streamID == null)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(67 + 126, ""), FileChunk.getChars(579 / 131, ""), getContextStr(), streamID));
        	return;
        }

        synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamID);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -66 - 46), Base64.copyValueOf("", 33 - -58), getContextStr(), streamID));
			}
			else
				streamStore.purgeEntries(entryGroup);
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence, streamID, entryGroup);
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(272 / 50, ""), FileChunk.getChars(1464 / 253, ""), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	// adds a group of entries to the stream store and queues them for the repeater
	public void addManifestEntries(String streamID, List<DvrManifestEntry> entryList)
	{
		// Same pattern as purgeManifestEntries: the entries go into the matching store if there is
		// one, and the list itself is queued for repeaters.
		touch();
		
		if(debugRepeater)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(63 - -59, ""), FileChunk.getChars(7 * 15, ""), getContextStr(), streamID, entryList));

		if(entryList == null || entryList.isEmpty())
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(426 / 112, ""), Base64.copyValueOf("", 106 - 49), getContextStr()));
        	return;
        }
        
        if(streamID == null)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 707 / 107), Base64.copyValueOf("", 235 / 60), getContextStr(), streamID));
        	return;
        }

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamID);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 612 / 153), Base64.copyValueOf("", 11 - 33), getContextStr(), streamID));
			}
			else
				streamStore.addManifestEntries(entryList);
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence, streamID, entryList);
	    	repeaterSequence++;

			if(debugRepeater)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 54 - -11), Base64.copyValueOf("", 41 * 13), getContextStr(), holder));

			repeaterHolders.add(holder);
		}
	}
	
	// gets the items from lastProcessedSequence on; all items if it is negative
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> results, long lastProcessedSequence)
	{
		// A negative sequence returns the whole queue. Otherwise the index is the sequence minus
		// the first holder's sequence, and items are returned from that index inclusive. Example:
		// queued sequences 10 to 14 and an argument of 12 give offset 2, returning 12, 13 and 14.
		// An argument below the first sequence gives a negative offset and returns nothing, as
		// does one past the end.
		synchronized(lock)
		{
			if(lastProcessedSequence < 0)
			{
				if(debugRepeater)
				{
					for(DvrRepeaterHolder holder : repeaterHolders)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(27 * 57, ""), getContextStr(), holder));
				}
				
				results.addAll(repeaterHolders);
			}
			else
			{
				long nextSequence = lastProcessedSequence;
				int len = repeaterHolders.size();
				if(len > 0)
				{
					DvrRepeaterHolder firstHolder = repeaterHolders.get(0);
					long repeaterSequence = firstHolder.getSequence();
					int offset = (int)(nextSequence-repeaterSequence);
					if(offset >= 0)
					{
						for(int i=offset; i<len; i++)
						{
							DvrRepeaterHolder holder = repeaterHolders.get(i);

							if(debugRepeater)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 110 + 99), getContextStr(), holder));
								
							results.add(holder);
						}
					}
				}
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// touch notification methods 
	
	protected void touch()
    {	
		// Stamps activity with the current wall-clock time in milliseconds.
		touch(System.currentTimeMillis());
    }
	
	/////////////////////////////////////////////////////////////////////////////
	// stream encryption methods 

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a fresh list on each call: the Cupertino info first, then the PlayReady info, each
	 * only when set; an empty list means no encryption.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		if(cupertinoEncInfo != null)
			list.add(cupertinoEncInfo);
		
		if(playReadyKeyInfo != null)
			list.add(playReadyKeyInfo);
		
		return list;
	}
	
    /**
     * Both are set up once at init; only the Cupertino key is rotated later.
     */
    protected void initEncryption()
    {
    	initCupertinoEncryption();
    	initPlayReadyEncryption();
    }
    
	protected void rotateEncryptionKeys(long nextChunkId)
	{
		rotateCupertinoEncryptionKey(nextChunkId);
	}
	
    protected boolean hasEncryption()
    {
    	return hasCupertinoEncryption() || hasPlayReadyEncryption();
    }
    
    /////////////////////////////////////////
    // Cupertino Encryption methods
    
    protected boolean hasCupertinoEncryption()
    {
		// Any one of the API flag, a base URL or an existing info counts as Cupertino encryption,
		// even if setting up the key produced no info.
		if(!cupertinoEncryptionAPIBased && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null )
			return false;
		
		return true;
    }
    
	/**
	 * Picks one of three sources in order. In API mode a module callback fills a new info, passing
	 * -1 as the chunk id, and the info is kept only if valid. With a base URL the key comes from
	 * the HTTP streamer context, modules are told of it, and the key URL is built from the base
	 * plus the application, instance and URL-encoded stream names. Otherwise the packetizer
	 * utilities supply the info. The stored info is then read back under encLock for logging.
	 */
	private final void initCupertinoEncryption()
    {
        if (cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo cei = new CupertinoEncInfo();
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, -1, 1);
            
            synchronized(encLock)
            {
	            if (cei.isValid())
	            {
	                cei.setEncMethodIfNotSet();
	                cupertinoEncInfo = cei;
	            }
            }
        }
        else if (cupertinoEncryptionBaseURL != null)
        {
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (encKey != null)
            {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

                String encUrl = cupertinoEncryptionBaseURL;
                if(!encUrl.endsWith(""))
                	encUrl += "";
                
                encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.copyValueOf("", 28 - -59);
                
                synchronized(encLock)
                {
	                cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
	                cupertinoEncInfo.setInternal(true);
                }
            }
        }
        else
        {
        	
            CupertinoEncInfo cei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            if(cei != null)
            {
                synchronized(encLock)
                {
                	cupertinoEncInfo = cei;
                }
            }
        }
        
        CupertinoEncInfo cei = null;
        synchronized(encLock)
        {
        	cei = cupertinoEncInfo;
        }

        if (cei != null)
        {
            if (cei.getEncKey() != null)
            	WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(1149 / 245, "") +getContextStr() + FileChunk.getChars(670 / 209, "")+cei.getEncKey().substring(28));

            if (cei.getEncUrl() != null)
            	WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(611 / 98, "") +getContextStr() + Base64.copyValueOf("", 17 * 15)+cei.getEncUrl());
        }
    }

    /**
     * Only API mode rotates. The current info is cloned, or a new one is made, under encLock. The
     * module callback then runs outside the lock with the chunk id, and the result replaces the
     * current info only when it is valid and differs from it.
     */
    private final void rotateCupertinoEncryptionKey(long nextChunkId)
    {
    	if (cupertinoEncryptionAPIBased)
        {
    		CupertinoEncInfo cei = null;
            synchronized(encLock)
            {
	            if(this.cupertinoEncInfo == null)
	            	cei = new CupertinoEncInfo();
	            else
	            	cei = this.cupertinoEncInfo.clone();
            }
        	
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, nextChunkId, 3);
        	
            synchronized(encLock)
            {
                if (cei.isValid())
                {
                    cei.setEncMethodIfNotSet();
                    if(!cei.equals(this.cupertinoEncInfo))
                    	this.cupertinoEncInfo = cei;
                }
            }
        }
    }
    
	/////////////////////////////////////////
    // playready encryption methods
    
    private final void initPlayReadyEncryption()
    {
        // Starts from the smooth-streaming key info, or an empty one, and lets modules fill it. An
        // incomplete result is discarded, so playReadyKeyInfo stays null and
        // hasPlayReadyEncryption reports false.
        PlayReadyKeyInfo drmKI = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (drmKI == null)
            drmKI = new PlayReadyKeyInfo();

        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, drmKI);
        if (!drmKI.isComplete())
            drmKI = null;

        if (drmKI != null)
        {
            this.playReadyKeyInfo = drmKI;
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 21 + 111) +getContextStr() + Base64.copyValueOf("", 127 - 75)+PlayReadyUtils.algorithmIdToString(drmKI.getAlgorithmId())+FileChunk.getChars(-61 - -7, "")+drmKI.getKeyIdAsString());
        }
    }

    protected boolean hasPlayReadyEncryption()
    {
    	if(playReadyKeyInfo == null)
    		return false;
    	
    	return true;
    }
	
	@Override
	public String toString()
    {
		return String.format(FileChunk.getChars(98 + 14, ""), FileChunk.getChars(58 + 27, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
    }
}
