/*
 * Playback engine attached to one parent stream, set up through init with that stream and a stream
 * map. One play form writes audio, video and data through separate AMF header objects to an
 * OutputStream, fills a stats array and returns an int; the other takes no arguments and returns a
 * boolean. Further calls reset, seek, pause, switch or stop names and shut the player down, while
 * length returns a double and size a long.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);

	public IMediaStream getParent();

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public boolean play();

	public void reset(boolean resetAll);

	public void resetNoLookup();

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void seek(int newTC);

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void setBufferTime(int newBufferTime);

	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater);

	public void shutdown();

	public void close();

	public void updateLoggingValues();

	public double length();

	public long size();
}
