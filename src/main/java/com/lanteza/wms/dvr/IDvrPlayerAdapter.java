/*
 * Connects DVR stores to playlist handling. It picks a stream version for a name and reports
 * whether a playlist is ready. It also estimates a track bitrate up to a record time and builds a
 * playlist request from extra parameters. It supplies the alignment for a streaming session.
 * Readiness and request building come in single-store and store-list forms.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dsm, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest request);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request);
	public int calcBitrate(IDvrStreamStore dvrStore, int trackType, long maxRecordTime);
	/**
	 * A request built here may use packet or UTC time; DvrTimeScaleUtils turns such requests into
	 * DVR time.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore sourceStore, Map<String, String> additionalParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> sourceStores, Map<String, String> additionalParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
