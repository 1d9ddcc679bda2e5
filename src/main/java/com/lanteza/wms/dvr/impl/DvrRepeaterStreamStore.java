/*
 * A playback-only DVR stream store that keeps no storage of its own. The constructor fixes the
 * flags so the store can play but not record. Storage setup, purge control, chunk retrieval and
 * artifact removal are all empty, and the manifest is a DvrRepeaterManifest built over this store.
 * Each recording control logs a warning with the store context and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String wowzaStreamName) {
		super(dvrStreamManager, wowzaStreamName);
		
		// Starts as a non-recording, not-live player; of these flags, setIsLive is the only setter
		// this class offers.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
		
	}

	@Override
	public void init() {
		super.init();
	}
	
	protected void initializeStorageSystem() {
		// noop..no storage for repeater
	}
	
	protected void initPurgeController() {
	}
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		// Returns null for every entry, since this store holds no chunk data.
		return null;
	}
	
	public void createManifest() {
		// Replaces the base manifest with one bound to this store; initialize runs right after
		// construction, before the manifest is used.
		super.manifest =new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> purgeCandidates) {

	}

	public void setIsLive(boolean isLive) {
		this.isLive = isLive;
	}
	
	public boolean startRecording() {
		// Recording is refused: start, pause, resume and stop each log a warning and report
		// failure with false.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",22-14),FileChunk.getChars(116-59,""),getContextStr()));
		return false;
	}
	
	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",560/112),FileChunk.getChars(61*9,""),getContextStr()));
		return false;
	}
	
	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("",7*49),Base64.copyValueOf("",63+13),getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(371/95,""),Base64.copyValueOf("",20+56),getContextStr()));
		return false;
	}

}
