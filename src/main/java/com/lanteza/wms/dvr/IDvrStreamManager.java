/*
 * Manages the set of DVR stores behind one stream base name. It tracks which store records, which
 * serves playback by default and which has the highest version. It drives the recording lifecycle
 * and exposes storage and encryption settings. It also feeds repeater items and relays
 * notifications. Several calls name a store by stream ID.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();
	public boolean isActive();
	public void resetStream();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public IApplicationInstance getApplicationInstance();
	public IDvrStreamStore getDefaultStreamingStore();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getRecordingStreamStore();
	public IDvrStreamStore getStreamStore(String streamID);
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manInfo);
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	/**
	 * The manager-level recording calls return an IDvrStreamStore, while the store-level ones
	 * return a boolean.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public List<IDvrStreamStore> getStreamStores();
	public String getArchiveStrategy();
	public String getDvrFileSystemClass();
	public String getDvrStorageDir();
	public String getEncryptionRepeaterSharedSecret();
	public String getStreamBaseName();
	public WMSProperties getProperties();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean storeOnMetadata(long ts, long ctm, AMFPacket amfPacket);
	public int getDvrStorageWindowSeconds();
	/**
	 * The arguments follow the order of IDvrStreamStore.storeChunks, as video, audio, then a third
	 * holder, each as a size and holder pair.
	 */
	public long storeChunks(int videoDataSize, DvrPacketHolder videoPacketHolder, int audioDataSize, DvrPacketHolder audioPacketHolder, int audioVideoDataSize, DvrPacketHolder audioVideoPacketHolder);
	public void addManifestEntries(String streamID, List<DvrManifestEntry> entryList);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public int getMinimumAvailableChunks();
	public void addRepeaterHeartBeatItem();
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> results);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> results, long lastProcessedSequence);
	/**
	 * The arguments match IDvrStoreListener.dvrStreamStorageDeleted.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrRootFileSystem, boolean success);
	/**
	 * The arguments match IDvrRecordingListener.timeReset, whose listeners are registered through
	 * addDvrRecordingListener.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStreamStorage, long timeCode, long newTimeCode, TimeMapRecord timeRec);
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public void setRecordingStreamStore(IDvrStreamStore store);
	/**
	 * Reports a new DvrStreamStoreState for the store with this stream ID.
	 */
	public void stateChange(String streamID, DvrStreamStoreState state);
}
