/*
 * Contract for a player that sends a live stream. It is bound to a stream and a stream map by
 * init, then named, switched or stopped by stream name, extension, groups, start, length and
 * transition. Play calls write packets to an output stream. Pause, seek, buffer time, reset,
 * interrupt and shutdown control the playback, while length and size report on it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap);

	/**
	 * The two output play methods differ only in whether a live source stream is passed in; both
	 * write to out, fill the stats array and return an int.
	 */
	public int play(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public boolean play(IMediaStream mediaStream);

	public boolean play();

	public void close();

	public void resetNoLookup();

	/**
	 * resetNoLookup and reset(boolean) are separate entry points; which state each clears depends
	 * on the implementation.
	 */
	public void reset(boolean resetAll);

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void seek(int newTC);

	public void setBufferTime(int newBufferTime);

	public void shutdown();

	public void startPlay();

	public void interruptPlay();

	public void setName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition);

	public void stopName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition);

	public void switchName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition);

	public void switchPlay();

	public void updateLoggingValues();

	public double length();

	public long size();
}
