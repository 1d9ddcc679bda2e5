/*
 * Index of a file stream: init binds it to an application context, session, stream name and play
 * window, while open and indexFile build it. It then answers with bitrates, rendition names,
 * playlist text, per-bitrate bootstrap data and chunks by bitrate and timecode, until close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void close();
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String streamParam1, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public List<Long> getBitrates();
	public List<String> getStreamNames();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String bitrateStr);
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode);
}
