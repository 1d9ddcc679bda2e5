/*
 * One DVR recording of a stream. It reads chunks and manifest entries by content type and index or
 * DVR time. It stores incoming chunks, metadata and manifest entries, and purges entry ranges. It
 * carries play, record and encryption flags and gives access to its manifest, chunker, file system
 * and purge controller.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public DvrChunk getDvrChunkByIndex(int contentType, int index);
	public DvrChunk getDvrChunkNearTime(int contentType, long dvrTime, long timeDeltaMS);
	public DvrManifestEntry getRecordedEntryByIndex(int contentType, int index);
	public DvrManifestEntry getRecordedEntryByTime(int contentType, long dvrTime);
	public IApplicationInstance getAppInstance();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	/**
	 * This may return null; DvrTimeScaleUtils checks for that and leaves requests unchanged.
	 */
	public IDvrManifest getManifest();
	public IDvrPurgeController getPurgeController();
	public IDvrStreamManager getDvrManager();
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int contentType, long dvrTime, int maxChunks);
	public String getContextStr();
	public String getStreamName();
	public WMSProperties getProperties();
	public boolean canPlay();
	public boolean canRecord();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasEncryption();
	public boolean hasVideo();
	public boolean isLive();
	public boolean isLoaded();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean startRecording();
	public boolean stopRecording();
	/**
	 * Takes the packet time and the UTC time of the onMetadata packet.
	 */
	public boolean storeOnMetadata(long packetTime, long packetUtcTime, AMFPacket onMetaDataPacket);
	public int getDvrStorageWindowSeconds();
	public long getClosestStartTime(int contentType, long startDvrTime);
	/**
	 * Each track comes as a duration with its packet holder, in the order video, audio, data.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);
	public void addManifestEntries(List<DvrManifestEntry> dvrManifestEntries);
	public void init();
	/**
	 * Takes a range group of the kind IDvrManifest.getEntriesToPurge builds.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup manifestEntryRangeGroup);
	public void reset();
	public void setCanPlay(boolean canPlay);
	public void setCanRecord(boolean canRecord);
	public void setHasEncryption(boolean hasEncryption);
	public void shutdown();
}
