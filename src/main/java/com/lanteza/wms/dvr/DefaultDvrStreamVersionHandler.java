package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Default implementation of IDvrStreamVersionHandler. See the interface docs
 * for details of how methods in this class are used by the IDvrStreamManager
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler()
	{
	}

	/**
	 * Gets the type of archive strategy that the stream should use.
     * @param manager The stream manager
     * @param streamBaseName The base stream name
     * @return The archive strategy, or a default one if the manager fails to provide it
	 */
	public String getArchiveStrategy(IDvrStreamManager manager, String streamBaseName)
	{
		try
		{
			return manager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			return Base64.copyValueOf("", 58 - -62);
		}
	}
	
	/**
	 * Called when recording a stream to determine which existing store the
	 * recording should continue in.
	 * @param manager The stream manager
     * @param streamBaseName The base stream name
	 * @return The existing archive store to use or null to start a new one
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName)
	{
		/* For one archive strategy the newest recordable existing store is used.
		 * Unlike determineExistingStoreForPlaying the current recording store,
		 * getRecordingStreamStore(), is deliberately not considered.
		 */
		String archiveStrategy = getArchiveStrategy(manager, streamBaseName);
		if(FileChunk.getChars(8 - 41, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> existingStores = manager.getStreamStores();
			if(existingStores != null && !existingStores.isEmpty())
			{
				Collections.reverse(existingStores);
				for(IDvrStreamStore existingStore : existingStores)
				{
					if(existingStore.canRecord())
					{
						return existingStore;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Called when playing a stream. Returns the existing DVR Stream Store that the
	 * DVR service should use to play an existing recording.
	 * @param manager The stream manager
     * @param streamBaseName The base stream name
	 * @return The existing archive store to use or null if none found
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName)
	{
		IDvrStreamStore existingStore = null;
		
		IDvrStreamStore recordingStreamStore = manager.getRecordingStreamStore();
		if(recordingStreamStore != null && recordingStreamStore.canPlay())
		{
			existingStore = recordingStreamStore;
		}
		else
		{
			List<IDvrStreamStore> existingStores = manager.getStreamStores();
			if(existingStores != null && !existingStores.isEmpty())
			{
				Collections.reverse(existingStores);
				for(IDvrStreamStore existingStoreIter : existingStores)
				{
					if(existingStoreIter.canPlay())
					{
						existingStore = existingStoreIter;
						break;
					}
				}
			}
		}

		return existingStore;
	}

	/**
	 * Loads an archived stream as a store if shouldLoadArchivedStream() allows it.
	 * @param manager The stream manager
     * @param streamBaseName The base stream name
     * @param versionedStreamName The stream name
     * @param liveVersions Version numbers of live stores
     * @param manifest Archived stream manifest
     * @return true if the archived stream was loaded, else false
	 */
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName, String versionedStreamName, SortedSet<Integer> liveVersions, DvrManifestHolder manifest)
	{
		boolean usingArchivedStream = false;
		if(shouldLoadArchivedStream(manager, streamBaseName, versionedStreamName, liveVersions, manifest))
		{
			manager.loadArchivedStore(versionedStreamName, manifest);
			usingArchivedStream = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(888 / 236, ""), Base64.copyValueOf("", 11 * 23), manager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		return usingArchivedStream;
	}
	
	/**
	 * Decide if an archived stream should be loaded as a store for a stream being played back
	 * @param manager The stream manager
     * @param streamBaseName The base stream name
     * @param versionedStreamName The stream name
     * @param liveVersions Version numbers of live stores
     * @param manifest Archived stream manifest
     * @return true if the archived stream should be loaded else false
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager manager, String streamBaseName, String versionedStreamName, SortedSet<Integer> liveVersions, DvrManifestHolder manifest)
	{
		boolean shouldLoad = false;
		String archiveStrategy = getArchiveStrategy(manager, streamBaseName);
		if(archiveStrategy.equals(Base64.copyValueOf("", 65 + 66)))
		{
			// only the most recent live version is loaded
			int archivedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if(liveVersions.last() == archivedVersion)
			{
				shouldLoad = true;
			}
		}
		else
		{
			// loaded when either manifest flag is set
			boolean firstManifestFlag = manifest.getPropertyBoolean(Base64.copyValueOf("", 770 / 180), false);
			boolean secondManifestFlag = manifest.getPropertyBoolean(Base64.copyValueOf("", 779 / 175), false);
			if(firstManifestFlag || secondManifestFlag)
				shouldLoad = true;
		}
		return shouldLoad;
	}
	
	/**
	 * Decide if an archived stream store should be deleted
	 * @param manager The stream manager
	 * @param archivedStore A version archive store
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore archivedStore)
	{
		String archiveStrategy = getArchiveStrategy(manager, manager.getStreamBaseName());
		if(archiveStrategy.equals(FileChunk.getChars(528 / 132, "")))
			return true;
		else
			return false;
	}

}
