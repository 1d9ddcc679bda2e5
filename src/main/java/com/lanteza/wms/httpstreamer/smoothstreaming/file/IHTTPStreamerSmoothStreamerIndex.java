/*
 * Contract for a per-stream index that a Smooth Streaming session builds and caches by URL id. The
 * session shown calls init with the session, application context, stream name and timecode range,
 * then open and indexFile in that order, and only then reads fragments from it; close is called
 * when the session drops the index. Beyond fragments, an index exposes its PlayReady key info,
 * separate audio and video encryptors, and title and playlist strings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamName, String urlId, long startTimecode, long endTimecode);

	public void open();

	public void indexFile();

	public void close();

	public String getTitleStr();

	/**
	 * A fragment is selected by bitrate, fragment type and chunk id, with a flag asking for
	 * keyframes.
	 */
	public PacketFragmentList getFragment(int bitrate, int fragmentType, long chunkId, boolean keyframes);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

	public IHTTPStreamerApplicationContext getAppContext();

	public void setTitleStr(String titleStr);

	public List<String> getStreamNames();

	public String getPlaylistStr();
}
