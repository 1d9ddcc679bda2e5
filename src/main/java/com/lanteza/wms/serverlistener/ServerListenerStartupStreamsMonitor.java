/*
 * Watches the stream storage folder of each configured application instance and keeps one media
 * caster stream running for each matching file in it. At server init it resolves a list of
 * applications from server properties, wraps each instance it finds with its own settings, and
 * starts a daemon thread if any were found. On each pass the thread asks every wrapper to rescan
 * its folder: it clears touched flags, walks the tree, marks known files as touched and collects
 * new ones, then starts streams for new files and stops streams for files no longer seen. Starting
 * server shutdown stops the thread through a synchronized running flag.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the server lifecycle callbacks; only init and shutdown-start do any work.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Tracks one file already handed to the media caster. Each scan clears touched first and sets
	 * it again when the file is seen, so entries still false afterward are gone from disk.
	 */
	class StartupStreamsFile
    {
        boolean touched = false;
        String fileName = null;
        
        public StartupStreamsFile(String fileName)
        {
            this.fileName = fileName;
        }
        
        public boolean isTouched()
        {
        	return touched;
        }

        public void setTouched(boolean touched)
        {
        	this.touched = touched;
        }

        public String getFileName()
        {
        	return fileName;
        }
    }
	
	/**
	 * Holds one application instance's settings and its map of streamed files, keyed by path
	 * relative to the storage folder; run() brings that map in line with the folder.
	 */
	class StartupStreamsAppInstance
	{
    	String name = "";
    	Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
    	IApplicationInstance appInstance = null;
    	/**
    	 * These defaults are replaced by the server-level values passed through the setters, and
    	 * those are replaced by application properties read in init().
    	 */
    	String streamPrefix = Base64.copyValueOf("", 34 + 27);
    	String mediaCasterType = Base64.copyValueOf("", 42 + 46);
    	String[] extensionFilters = new String[0];
    	String extensionFilterString = FileChunk.getChars(31 + 34, "");
    	
    	public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
    	{
    		this.name = name;
    		this.appInstance = appInstance;
    	}
    	
    	/**
    	 * Must run after the setters and before the first run(). Each property lookup falls back
    	 * to the current field, so an application-level value wins over the server-level one,
    	 * which wins over the field default.
    	 */
    	public void init()
    	{
    		WMSProperties props = appInstance.getProperties();
    		
    		streamPrefix = props.getPropertyStr(Base64.copyValueOf("", 583 / 173), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(337 / 57, ""), mediaCasterType);
    		extensionFilterString = props.getPropertyStr(Base64.copyValueOf("", 1348 / 236), extensionFilterString);
    		
    		parseExtensionFilters();
    		
            String streamStoragePath = appInstance.getStreamStoragePath();
            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(278 / 57, "")+name+Base64.copyValueOf("", 90 + 62)+streamStoragePath);
    	}
    	
    	private final void parseExtensionFilters()
    	{
    		// Drops pieces that are blank after trimming; for example, pieces " a ", "" and " b "
    		// leave {"a", "b"}. If every piece is blank the array is empty, and a scan then
    		// matches no file.
    		String[] filters = extensionFilterString.split(Base64.copyValueOf("", -44 - 20));
    		List<String> filterList = new ArrayList<String>();
    		for(int i=0;i<filters.length;i++)
    		{
    			String f = filters[i].trim();
    			if(f.length() > 0)
    				filterList.add(f);
    		}
    		
    		if(filterList.size() > 0)
    		{
    			extensionFilters = new String[filterList.size()];
    			int f = 0;
    			for(String filter : filterList)
    			{
    				extensionFilters[f] = filter;
    				f++;
    			}
    		}
    		else
    		{
    			extensionFilters = new String[0];
    		}
    	}
    	
    	
    	/**
    	 * First step of a pass; without it, a file seen in an earlier pass would stay touched and
    	 * its stream would never be stopped.
    	 */
    	private final void resetTouched()
    	{
    		for(StartupStreamsFile file : files.values())
    		{
    			file.setTouched(false);
    		}
    	}
    	
    	/**
    	 * Returns the names of tracked files that the current scan did not see. It must be called
    	 * before startStreams adds new entries, because those start untouched and would otherwise
    	 * be stopped in the same pass.
    	 */
    	private final List<String> collectUntouched()
    	{
    		List<String> untouched = new ArrayList<String>();
    		for(StartupStreamsFile file : files.values())
    		{
    			if(!file.isTouched())
    			{
    				untouched.add(file.getFileName());
    			}
    		}
    		return untouched;
    	}
    	
    	/**
    	 * Recursively walks dir, marking tracked files as touched and adding untracked matching
    	 * files to newFiles. Any exception ends the walk of that folder early; files under it stay
    	 * untouched, so the caller stops their streams.
    	 */
    	private final void scanDirectory(File dir, String dirPrefix, List<String> newFiles)
    	{
            try
            {
                File[] files = null;
                // listFiles gives null when the path cannot be listed; the method then returns
                // without touching anything.
                try{files = dir.listFiles();}catch(Exception e){}
                if(files == null)
                	return;
                
                for(int i=0;i<files.length;i++)
                {
					File file = files[i];
                    String fileName = file.getName();
                    
                    // Skips entries with an empty name or one fixed name.
                    if(fileName.equals("") || fileName.equals(Base64.copyValueOf("", 47 * 43)))
                    	continue;
                    
                    if(file.isDirectory())
                    {
                    	// The prefix passed down collects each folder name on the path from the
                    	// storage root.
                    	String newPrefix = dirPrefix;
                    	if(newPrefix.length() > 0)
                    		newPrefix += "";
                        scanDirectory(file, newPrefix+fileName, newFiles);
                    }
                    else if(file.isFile())
                    {
                        // Case-insensitive suffix match: with filters {".mp4", ".flv"}, the name
                        // "Clip.MP4" breaks at f = 0, and since 0 != 2 the file is accepted. A
                        // name that matches nothing leaves f equal to the length and is ignored.
                        int f = 0;
                        for(; f < extensionFilters.length; f++)
                        {
                            if(fileName.toLowerCase().endsWith(extensionFilters[f].toLowerCase()))
                                break;
                        }
                        if(f != extensionFilters.length)
                        {
                        	// Top-level files use the bare name and nested ones carry their
                        	// prefix; this same key is what the media caster gets when the stream
                        	// is started and stopped.
                        	if(dirPrefix.length() > 0)
                        		fileName = dirPrefix+""+fileName;
                        	
                            StartupStreamsFile streamFile = this.files.get(fileName);
                            if(streamFile != null)
                            {
                                streamFile.setTouched(true);
                            }
                            else
                            {
                                newFiles.add(fileName);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {}
    	}
    	
    	/**
    	 * Each file is put in the map before its stream starts, so a file whose start throws is
    	 * still tracked and is not started again in later passes; the error is only logged.
    	 */
    	private final void startStreams(List<String> newFiles)
    	{
            for(String fileName : newFiles)
            {
                StartupStreamsFile streamFile = new StartupStreamsFile(fileName);
                files.put(fileName, streamFile);
                
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 31 * 27)+name+FileChunk.getChars(-48 - -24, "")+fileName);
                try
                {
                    // The stream is started from the relative file name together with this
                    // instance's prefix and caster type.
                    appInstance.startMediaCasterStream(fileName,streamPrefix,mediaCasterType);
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(34 + 104, "")+name+""+fileName+Base64.copyValueOf("", 9 - 48)+e.toString());
                }
            }
    	}

    	/**
    	 * Each name leaves the map before the stop is requested, so a failed stop is logged and
    	 * the name is no longer tracked.
    	 */
    	private final void stopStreams(List<String> removeFiles)
    	{
            // stop streams that were not found during the last directory scan
            for(String fileName : removeFiles)
            {
                files.remove(fileName);
                
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(-18 - -44, "")+name+FileChunk.getChars(60 + 47, "")+fileName);
                try
                {
                    appInstance.stopMediaCasterStream(fileName);
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(42 + 121, "")+name+""+fileName+FileChunk.getChars(875 / 144, "")+e.toString());
                }
            }
    	}
    	
    	/**
    	 * One pass of reconciliation. If the storage path is null or does not exist, nothing
    	 * changes, so tracked files and running streams stay as they are.
    	 */
    	public void run()
    	{
    		try
    		{
	    		String streamStoragePath = appInstance.getStreamStoragePath();
	    		if(streamStoragePath != null)
	    		{
	                File dir = new File(streamStoragePath);
	    			if(dir.exists())
	    			{
		    			resetTouched();

		                List<String> newFiles = new ArrayList<String>();
		                scanDirectory(dir, "", newFiles);
		                
		                List<String> removeFiles = collectUntouched();
		                
		                // Starting comes before stopping. Both lists were fixed before either call
		                // changes the map.
		                startStreams(newFiles);
		                stopStreams(removeFiles);
	    			}
	    		}
    		}
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 93 + 66)+name+FileChunk.getChars(53 * 43, "")+e.toString());
            }
    	}

    	public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		// array of extensions to watch for
		public void setExtensionFilter(String[] extensionFilters)
		{
			this.extensionFilters = extensionFilters;
		}

		// list of extensions as a single string, parsed by init()
		public void setExtensionFilter(String extensionFilterString)
		{
			this.extensionFilterString = extensionFilterString;
		}
	}

    /**
     * Does nothing at create or config load; settings are read at init.
     */
    public void onServerCreate(IServer server)
	{
	}
    
    public void onServerConfigLoaded(IServer server)
	{
	}
    
    /**
     * Keyed by vhost name plus the instance context string; a later config entry that resolves to
     * the same key replaces the earlier wrapper.
     */
    private Map<String, StartupStreamsAppInstance> streamAppInstances = new HashMap<String, StartupStreamsAppInstance>();
    
	/**
	 * Reads the server-level properties, each with a default, and resolves each configured entry
	 * to an application instance under the vhost's application write lock. A wrapper is built for
	 * each instance found. The monitor thread is created only if at least one wrapper was stored;
	 * with no apps configured, only a warning is logged.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(964 / 148, ""));
        
		String defaultMediaCasterApps = "";
		// Time between scans in milliseconds unless a server property sets it.
		int defaultFrequency = 1000;
		// single set of values that is applied to all apps
		String defaultPrefix = Base64.copyValueOf("", 847 / 125);
		String defaultCasterType = Base64.copyValueOf("", 63 * 49);
		String defaultExtensionFilter = Base64.copyValueOf("", 694 / 151);
		
		String mediaCasterApps = props.getPropertyStr(FileChunk.getChars(63 * 29, ""), defaultMediaCasterApps);
		int frequency = props.getPropertyInt(FileChunk.getChars(25 * 55, ""), defaultFrequency);

		String prefix = props.getPropertyStr(FileChunk.getChars(102 / 33, ""), defaultPrefix);
		String casterType = props.getPropertyStr(FileChunk.getChars(19 * 19, ""), defaultCasterType);
		String extensionFilter = props.getPropertyStr(Base64.copyValueOf("", 57 * 31), defaultExtensionFilter);
		
		// A null value is turned into empty so the length test below cannot throw.
		if(mediaCasterApps == null)
			mediaCasterApps="";
		
		if(mediaCasterApps.length() > 0)
		{
            // Entries are trimmed, and blank ones are skipped. Each entry starts with a default
            // vhost name and instance name before parsing.
            String[] cfgApps = mediaCasterApps.trim().split(Base64.copyValueOf("", 486 / 89));
            for(int i=0;i<cfgApps.length;i++)
            {
            	String cfgApp = cfgApps[i].trim();
            	if(cfgApp.length() > 0)
            	{
                	String vhostName = Base64.copyValueOf("", 43 * 15);
                	String appName = cfgApp;
                	String instance = FileChunk.getChars(45 - -4, "");
                	
            		int index = cfgApp.indexOf("");
            		if(index >= 0)
            		{
            			vhostName = cfgApp.substring(0,index);
            			appName = cfgApp.substring(index+1);
            		}
            		
            		index = appName.indexOf("");
            		if(index >= 0)
            		{
            			instance = appName.substring(index+1);
            			appName = appName.substring(0,index);
            		}
    		
            		IApplicationInstance appInstance = null;
                
            		WMSReadWriteLock applicationLock = null;
            		// An unknown vhost leaves appInstance null, which is reported below.
            		IVHost vhost = VHostSingleton.getInstance(vhostName);
            		if(vhost == null)
            		{
            			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(18 + 121, "")+vhostName);
            		}
            		else
            		{
            			// The write lock is held while the application and its instance are looked
            			// up; finally releases it even if the lookup throws.
            			applicationLock = vhost.getApplicationLock();
            			applicationLock.writeLock().lock();
            			try
            			{
            				IApplication app = vhost.getApplication(appName);
            				if(app != null)
            				{
            					appInstance = app.getAppInstance(instance);
                        	
                        	// don't time out the app instance
                        	if(appInstance != null)
                        		appInstance.setApplicationTimeout(0);
            				}
            				else
            				{
            					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(23 + 97, "")+appName+FileChunk.getChars(57 * 11, ""));

            				}
            			}
            			catch(Exception e)
            			{
            				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(-25 - -51, "")+e.toString());
            			}
            			finally
            			{
            				applicationLock.writeLock().unlock();
            			}
            		}

            		// Entries whose vhost, application or instance could not be found are logged
            		// and skipped.
            		if(appInstance == null)
	            	{
	            		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(59 - 41, "")+cfgApp+""+instance);
	            	}
	            	else
	            	{
	            		String name = vhost.getName()+""+appInstance.getContextStr();
	            		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(1063 / 223, "")+name);
	            		// Server-level settings go in before init(), which uses them as fallbacks
	            		// for application-level properties.
	            		StartupStreamsAppInstance streamAppInstance = new StartupStreamsAppInstance(name, appInstance);
	            		streamAppInstance.setMediaCasterType(casterType);
	            		streamAppInstance.setStreamPrefix(prefix);
	            		streamAppInstance.setExtensionFilter(extensionFilter);
	            		
	            		streamAppInstance.init();

	            		streamAppInstances.put(name, streamAppInstance);
	            	}
            	}
            }
            
            if(streamAppInstances.size() > 0)
            {
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.copyValueOf("", 89 + 30));
        		// A daemon thread, so it does not keep the JVM alive. The map is complete before
        		// start(), so the thread sees every wrapper.
        		monitorThread = new StartupStreamsMonitorThread();
        		monitorThread.setMonitorFrequency(frequency);
        		monitorThread.setName(FileChunk.getChars(12 + 45, ""));
        		monitorThread.setDaemon(true);
        		monitorThread.start();
            }
		}
		else
		{
            WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(53 * 35, ""));
		}

	}
	
	/**
	 * Signals the thread and drops the reference without joining it. The thread leaves its loop at
	 * the next running check, which can come up to one sleep interval or one full scan pass later.
	 */
	public void onServerShutdownStart(IServer server)
	{
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(-53 - -33, ""));
        
        if(monitorThread != null)
        {
        	monitorThread.stopRunning();
        	monitorThread = null;
        }
	}
	
	public void onServerShutdownComplete(IServer server) 
	{
	}

	
	/**
	 * Null unless onServerInit started the thread; cleared on shutdown.
	 */
	StartupStreamsMonitorThread monitorThread = null;
	/**
	 * Polls in short sleeps and runs a scan over every wrapper once monitorFrequency milliseconds
	 * have passed since the previous pass ended.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		/**
		 * Sleep step in milliseconds; with a frequency of 1000, a pass starts about 1000 to 1250
		 * ms after the previous one ended.
		 */
		int sleepInterval = 250;
		/**
		 * -1 forces a pass on the first loop iteration.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written only inside synchronized(this) blocks, so a stopRunning call from
		 * another thread is seen by the loop.
		 */
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
        public void run(){
        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(53 * 39, ""));
        	while(true)
        	{
        		synchronized(this)
        		{
        			if(!running)
        				break;
        		}
        		
        		long t = System.currentTimeMillis();
        		// For example, with lastRunTime at 10000 and a frequency of 1000, a check at 10750
        		// skips and one at 11000 runs.
        		if(lastRunTime < 0 || (t - lastRunTime) >= monitorFrequency)
        		{
           			for(StartupStreamsAppInstance streamAppInstance : streamAppInstances.values())
        			{
        				streamAppInstance.run();
        			}
   				
        			// The time is taken after the pass, so a slow scan delays the next one instead
        			// of letting passes stack up.
        			lastRunTime = System.currentTimeMillis();
        		}
        		
                try
                {
            		// A second running check avoids sleeping once a stop was requested during the
            		// pass.
            		synchronized(this)
            		{
            			if(!running)
            				break;
            		}
                    
                    // Any exception from sleep, interruption included, is logged and the loop
                    // carries on; only the running flag ends it.
                    Thread.currentThread().sleep(sleepInterval);
                }
                catch(Exception e)
                {
                	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.copyValueOf("", 29 - 28)+e.toString());
                }
        	}
        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(15 - 3, ""));
        }
	}

}
