/*
 * Contract of a VOD index that turns a file or playlist into numbered chunks for HTTP streaming.
 * The session drives it in a fixed order: init, open, indexFile, and close when the session shuts
 * down or setup fails. Chunks are filled afterwards from the index items. Implementations share
 * state such as encryption info, stream mode and codec details between indexing and chunk filling.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * playStart and playDuration are part of the session's cache key, so each distinct pair gets
	 * its own index.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playbackPath, String streamExt, String streamName, long playStart, long playDuration);
	/**
	 * In the file index this throws when no usable reader opens, which makes the session drop the
	 * index.
	 */
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public WMSProperties getProperties();
	public String getStreamName();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public void setAudioCodec(int audioCodec);
	public void setAudioBitrate(int audioBitrate);
	public MediaCodecInfoAudio getCodecInfoAudio();
	public void setVideoBitrate(int videoBitrate);
	public MediaCodecInfoVideo getCodecInfoVideo();
	public void setDuration(double duration);
	public long getPlayStart();
	public long getPlayDuration();
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	public void setStreamMode(int streamMode);
	public IHTTPStreamerSession getHttpStreamerSession();
	public ID3Frames getID3FramesHeader();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public List<String> getStreamNamesRaw();
	public String getPlaylistStr(boolean useAudioOnly);
	public int getAudioBitrate();
	public int getVideoBitrate();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public int getID3Bitrate(boolean audioOnly);
	public String getStreamNameByBitrate(long targetByteRate);
	public CupertinoEncInfo getEncInfo();
	public LiveStreamPacketizerCupertinoChunk getChunk(String uri, boolean useAudioOnly);
}
