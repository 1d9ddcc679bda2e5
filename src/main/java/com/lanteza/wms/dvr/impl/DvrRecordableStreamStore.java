/*
 * Sets up a DVR file system and a manifest writer for the stream, then stores chunks and manifests
 * through them. The manifest writes the main manifest on every state change, and added entries are
 * written as records. Purged entries have their artifact files deleted and their emptied
 * containers dropped. Recording stops once the span of the main track reaches the maximum length,
 * and shutdown writes the main manifest once more.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

// a DVR store that records into storage: chunks, container manifests and the main manifest on the DVR file system
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = getAppInstance();
		// The group is the application context and the stream name joined by the file system
		// separator, for example context/streamName.
		String groupName = appInstance.getContextStr() + IDvrFileSystem.separator + this.streamName;
		this.fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrManager.getDvrFileSystemClass(), this.dvrManager.getDvrStorageDir(), groupName);
		// With no file system the writer is not created here.
		if (this.fileSystem == null)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no DVR file system");
			return;
		}
		// A failed create is only logged, and the writer is still created on that file system.
		if (!this.fileSystem.doesFileSystemExist() && !this.fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: cannot create " + this.fileSystem.getBasePath());

		this.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, this.manifestPersisterClass, this.fileSystem, this);
	}

	protected void initPurgeController()
	{
		this.purgeController = new DvrPurgeController(this);
	}

	/**
	 * The anonymous subclass rewrites the main manifest every time the manifest persists its
	 * state. After initialize, the main manifest is written without overwrite.
	 */
	public void createManifest()
	{
		this.manifest = new DvrManifestBase(this)
		{
			@Override
			protected void persistManifestState()
			{
				persistMainManifest(true);
			}
		};
		this.manifest.initialize();
		persistMainManifest(false);
	}

	private final void persistMainManifest(boolean overwrite)
	{
		// Only a DvrManifestPersister writes anything; other writer types make this a no-op.
		if (this.manifestWriter instanceof DvrManifestPersister)
			((DvrManifestPersister)this.manifestWriter).persistMainManifest(overwrite);
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> dvrManifestEntries)
	{
		// Entries go into the manifest first and are then written as one record.
		super.addManifestEntries(dvrManifestEntries);
		if (this.manifestWriter instanceof DvrManifestPersister)
			((DvrManifestPersister)this.manifestWriter).persistManifestRecord(dvrManifestEntries);
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		// Gives null when the entry has no artifact or the store has no file system.
		if (artifact == null || this.fileSystem == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.getPath());
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> purgeCandidates)
	{
		if (purgeCandidates == null || this.fileSystem == null)
			return;

		// A sorted set, so each container is handed over once however many of its artifacts were
		// deleted.
		TreeSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : purgeCandidates)
		{
			DvrChunkArtifact artifact = null;
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;

			// A failed delete is only warned about, and its container is still collected.
			if (!this.fileSystem.delete(artifact.getPath()))
				WMSLoggerFactory.getLogger(logClass).warn("DvrRecordableStreamStore.removeArtifacts[" + getContextStr() + "]: cannot delete " + artifact.getPath());
			containers.add(artifact.container);
		}

		// drop the containers that hold nothing but their manifest now
		if (!containers.isEmpty() && this.manifestWriter instanceof DvrManifestPersister)
			((DvrManifestPersister)this.manifestWriter).purgeIndividualManifests(containers);
	}

	@Override
	protected void stopIfMaximumRecordingReached()
	{
		if (this.maxRecordingLengthSeconds <= 0 || !isRecording() || this.manifest == null)
			return;

		// Video is measured when the stream has it, else audio.
		DvrManifestEntry first = this.manifest.getFirstEntry(hasVideo() ? 9 : 8);
		DvrManifestEntry last = this.manifest.getLastRecordedEntry(hasVideo() ? 9 : 8);
		if (first == null || last == null)
			return;

		// The span runs from the first entry's start to the last recorded entry's stop, in
		// milliseconds. With a 3600 s limit, a span of 3,600,000 ms or more stops recording.
		if (last.getStopTimecode() - first.getStartTimecode() >= this.maxRecordingLengthSeconds * 1000L)
		{
			WMSLoggerFactory.getLogger(logClass).info("DvrRecordableStreamStore.stopIfMaximumRecordingReached[" + getContextStr() + "]: maximum recording length reached (" + this.maxRecordingLengthSeconds + "s)");
			this.dvrManager.stopRecording();
		}
	}

	@Override
	public void shutdown()
	{
		// The main manifest is written before the base shutdown runs.
		persistMainManifest(true);
		super.shutdown();
	}
}
