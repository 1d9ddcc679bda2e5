/*
 * Scans DVR storage for archived versions of one stream, hands each version's manifest to the
 * stream version handler, and then picks which existing stores the stream manager records to and
 * plays from. init must run first, because it copies the manager, stream base name, application
 * instance, version handler, storage directory and file-system class into the fields that every
 * other method reads. loadArchivedRecordings drives the flow. discoverStreams groups folder names
 * by base name into sorted version sets, and shouldLoadStream and shouldLoadStreamVersion act as
 * filters. loadStreamVersions then loads manifests and chooses stores. Folders that fail the
 * discovery checks are renamed aside by handleBadDvrFolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private final static Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	protected IDvrStreamManager dvrMgr = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamVersionHandler streamVersionHandler = null;
	protected String streamName = null;
	protected String fileSystemClass = null;
	protected String dvrStorageDir = null;
	
	/**
	 * Copies settings from the manager once. The setters below can later replace the version
	 * handler, storage directory and file-system class, and the loading methods read those through
	 * their getters, so a replacement takes effect on the next load.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();  
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged as a warning; discovery and loading still run
		// afterwards.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(13 - 57, ""), Base64.copyValueOf("", 5 * 19), appInstance.getContextStr(), getDvrStorageDirectory()));

		// Discover the streams
		SortedMap<String, SortedSet<Integer>> allStreams = discoverStreams();
		// Bases come out in sorted order, and each version set is an ascending TreeSet, so
		// versions are handled from lowest to highest.
		for (Map.Entry<String, SortedSet<Integer>> mapEntry : allStreams.entrySet())
		{
			String discoveredStream = mapEntry.getKey();
			SortedSet<Integer> discoveredStreamSet = mapEntry.getValue();
			
			// Check to see if we should load this set
			if (!shouldLoadStream(discoveredStream, discoveredStreamSet))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 23 * 61), FileChunk.getChars(120 - 97, ""), appInstance.getContextStr(), discoveredStream));
				continue;
			}
			
			// Load this set
			loadStreamVersions(discoveredStreamSet);
		}
	}

	/**
	 * Returns false when the factory yields no file system; otherwise the result is whatever that
	 * file system's exists check reports.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (dvrFileSystem == null)
			return false;
		
		return dvrFileSystem.exists("");
	}

	/**
	 * Walks the versions in ascending order. Versions rejected by shouldLoadStreamVersion are
	 * skipped, and a version whose manifest cannot be loaded is logged and skipped. Each remaining
	 * manifest goes to the handler together with the full version set, and every call uses this
	 * loader's own stream name.
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		for (Integer version : versions)
		{
			// Check to see if we should load that version
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 38 - 12), FileChunk.getChars(9 * 27, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// Determine the underlying stream name
			String archivedStreamName = streamName + "" + version;
			
			// Load the manifest
			DvrManifestHolder manifestHolder = loadManifest(archivedStreamName);
			if (manifestHolder == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -1 - 23), Base64.copyValueOf("", 669 / 211), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// Handle the set of archived streams
			versionHandler.handleArchivedStream(dvrMgr, streamName, archivedStreamName, versions, manifestHolder);
		}
		
		// Figure out the active streams
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			// Store selection runs only when the manager already holds stores and a handler is
			// set. When recording is allowed, the handler's recording choice becomes both the
			// recording store and the default streaming store.
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore store = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (store != null)
				{
					dvrMgr.setRecordingStreamStore(store);
					dvrMgr.setDefaultStreamingStore(store);
				}
			}
			
			// The playing choice runs afterwards, so a non-null result replaces any default
			// streaming store set just above; a null result leaves the earlier choice in place.
			IDvrStreamStore store = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (store != null)
				dvrMgr.setDefaultStreamingStore(store);
		}
	}
	
	/**
	 * Hook for subclasses; this implementation accepts every discovered base and version set.
	 */
	public boolean shouldLoadStream(String discoveredStream, SortedSet<Integer> versions)
	{
		return true;
	}
	
	/**
	 * Hook for subclasses; this implementation accepts every version.
	 */
	public boolean shouldLoadStreamVersion(String discoveredStream, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Lists the containers under the application context folder and returns them as a map from
	 * base name to sorted versions; a null or empty listing gives an empty map. A folder is kept
	 * only if it passes the name check, has the expected stream container, yields a base and
	 * yields a non-negative version. A folder that passes the name check but fails any later step
	 * is renamed aside and left out.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> ret = new TreeMap<String, SortedSet<Integer>>();
		
		String root = appInstance.getContextStr();
		IDvrFileSystem fileLoc = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), root);
		
		String[] discoveredStreams = fileLoc.listContainers();
		if (discoveredStreams == null || discoveredStreams.length <= 0)
			return ret;

		for (String discoveredStream : discoveredStreams)
		{
			// Make sure we're looking at a stream for our stream type
			if (!isValidStreamStoreName(streamName, discoveredStream))
				continue;
			
			String base = null;
			int version = -1;
			boolean invalid = false;
			
			if (!fileLoc.doesStreamContainerExist(root + "" + discoveredStream + "" + FileChunk.getChars(1259 / 227, "")))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 44 - -31), Base64.copyValueOf("", 46 + 43), root, discoveredStream));
				invalid = true;
			}
			else
			{
				base = DvrStreamManagerUtils.parseVersionedStreamForBase(discoveredStream);
				if (base == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 8 + 44), FileChunk.getChars(672 / 152, ""), root, discoveredStream));
					invalid = true;
				}
				else
				{
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(discoveredStream);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-53 - 49, ""), Base64.copyValueOf("", 4 + 40), root, discoveredStream));
						invalid = true;
					}
				}
			}
			
			if (invalid)
			{
				handleBadDvrFolder(fileLoc, root, discoveredStream);
				continue;
			}
			
			// Several folders with the same base collect into one set, and a repeated version adds
			// nothing because the set drops duplicates.
			if (!ret.containsKey(base))
				ret.put(base, new TreeSet<Integer>());
			ret.get(base).add(version);
		}
		
		return ret;
	}

	/**
	 * Name filter applied before any file-system checks. Folders rejected here are skipped
	 * silently rather than renamed, so unrelated folders are left untouched.
	 */
	protected boolean isValidStreamStoreName(String streamName, String folder)
	{
		if (!folder.startsWith(streamName + ""))
			return false;
		
		int lastDot = folder.lastIndexOf("");
		if (lastDot == -1)
			return false;
		
		return folder.substring(lastDot + 1).matches(Base64.copyValueOf("", 972 / 181));
	}
	
	/**
	 * Renames a folder that failed discovery to a name not already present and logs the move. A
	 * failed rename is only logged, so the folder keeps its name.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileLoc, String root, String discoveredStream)
	{
		// Determine a new folder name
		String newDiscoveredStream = determineNewBadFolderName(fileLoc, discoveredStream);
			
		// Show an error message
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 21 - 44), Base64.copyValueOf("", 655 / 188), root, discoveredStream, newDiscoveredStream));
			
		// Do the rename
		if (!fileLoc.rename(discoveredStream, newDiscoveredStream))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", -58 - 46), FileChunk.getChars(31 + 66, ""), root, discoveredStream, newDiscoveredStream));
	}
	
	/**
	 * Tries the folder name with one suffix first. If that name exists, it appends a second suffix
	 * followed by 0, 1, 2 and so on until exists reports no such entry. The loop has no upper
	 * bound.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileLoc, String discoveredStream)
	{
		String base = discoveredStream + Base64.copyValueOf("", 7 - -19);
		if (!fileLoc.exists(base))
			return base;

		// Loop forever until we find a unique folder name
		int counter = 0;
		while (true)
		{
			String attemptName = discoveredStream + Base64.copyValueOf("", 91 + 61) + counter;
			if (!fileLoc.exists(attemptName))
				return attemptName;
			counter++;
		}
	}
	
	/**
	 * Opens a file system at the context folder joined to the archived stream name with
	 * IDvrFileSystem.separator, and lets the primary manifest parser read from it. A null from the
	 * parser is passed back, and the caller then skips that version.
	 */
	private final DvrManifestHolder loadManifest(String streamName)
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(this.appInstance, fileSystem);
		DvrManifestHolder manifestHolder = parser.retrieveManifest();
		if (manifestHolder == null)
			return null;
		
		manifestHolder.getPropertyBoolean(Base64.copyValueOf("", -24 - -49), false);
		manifestHolder.getPropertyBoolean(FileChunk.getChars(268 / 82, ""), false);
		
		return manifestHolder;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
