/*
 * Holds per-session DVR state: the DVR manager id, an optional playlist request and alignment id,
 * a first chunk index, and a map from stream base names to stream version names.
 * getStreamVersionName reads that map. When asked, it fills a missing entry from the default
 * streaming store of the stream's DVR manager, which findStreamStore looks up. All constructors
 * chain to the five-argument form, so every instance starts with its own copied mapping, which is
 * empty when none is given.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {
	protected IApplicationInstance appInstance = null;
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();

	private String dvrManagerId;
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String alignmentId)
	{
		this.playlistAlignmentId= alignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> _baseToVersionMapping) {
		this(appInstance, dvrManagerId, _baseToVersionMapping, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> _baseToVersionMapping, DvrPlaylistRequest playlistRequest, String alignmentId) {
		this.appInstance=appInstance;
		this.dvrManagerId = dvrManagerId;
		if (_baseToVersionMapping != null) {
			// putAll copies the entries into this session's own map, so later puts here never
			// change the caller's map.
			baseToVersionMapping.putAll(_baseToVersionMapping);
		}
		this.playlistRequest=playlistRequest;
		this.playlistAlignmentId=alignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * This searches the values, not the keys, so it walks every mapping.
	 */
	public boolean hasStreamVersion(String streamVersion) {
		return baseToVersionMapping.containsValue(streamVersion);
	}

	public String getDvrManagerId() {
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String streamBaseName, String streamVersionName) {
		baseToVersionMapping.put(streamBaseName, streamVersionName);
	}
	
	public String getStreamVersionName(String streamBaseName, boolean createMapping) {
		String streamVersionName = baseToVersionMapping.get(streamBaseName);
		// The store lookup runs only when the caller asks for it and no entry exists. If no store
		// is found, null is returned and nothing is cached, so the next call tries again.
		if(createMapping && streamVersionName==null)
		{
			IDvrStreamStore dvrStreamStore = findStreamStore(streamBaseName);
			if(dvrStreamStore!=null)
			{
				streamVersionName = dvrStreamStore.getStreamName();
				putStreamVersionMapping(streamBaseName, streamVersionName);
			}
		}
		return streamVersionName;
	}

	private final IDvrStreamStore findStreamStore(String streamName)
	{
		IDvrStreamManager dvrStreamManager=DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		// There is no DVR manager for this manager id and stream name, so there is no store
		// either.
		if(dvrStreamManager==null)
			return null;
		return dvrStreamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long chunkIndex) {
		this.firstChunkIndex = chunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	
	@Override
	public String toString() {
		// The format arguments are, in order: manager id, playlist request, alignment id, the
		// version mapping and the first chunk index.
		return String.format(FileChunk.getChars(620 / 116, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}


}
