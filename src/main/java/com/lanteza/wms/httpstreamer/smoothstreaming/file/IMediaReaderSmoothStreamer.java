/*
 * Extends the media reader contract with what a Smooth Streaming reader must supply. It is handed
 * index entries to fill and returns audio or video fragments for an entry and a target duration.
 * It also carries a major and minor media version, smooth audio and video flags, and the owning
 * HTTP streamer session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	/**
	 * Being an interface constant, this one suffix value is shared by every implementation.
	 */
	public final static String MEDIAREADER_POSTFIX = "smooth";

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long targetDuration);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long targetDuration);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);
	
	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothVideo);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);	
}
