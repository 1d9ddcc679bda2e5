/*
 * Implements ILivePlayer with no output. The int play calls write nothing and return 0, length and
 * size return 0, and every control call does nothing. Only init keeps state, the parent stream and
 * the stream map, and the boolean play calls use the parent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// a live player that sends nothing; repeater players extend it with their own delivery
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		this.parent = stream;
		this.streams = mediaStreamMap;
	}

	public int play(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		// Returns 0 whatever stream or stats are given, and nothing is written to out.
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return 0;
	}

	public boolean play(IMediaStream mediaStream)
	{
		// The argument is ignored. The result is true only when init has set a parent and that
		// parent reports it is open, so it is false before init.
		return this.parent != null && this.parent.isOpen();
	}

	public boolean play()
	{
		return this.parent != null && this.parent.isOpen();
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean resetAll)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int newTC)
	{
	}

	public void setBufferTime(int newBufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void setName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String extension, String group, String srcGroup, double playStart, double playLen, int playTransition)
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
