/*
 * Stores the parent stream and the stream map, passes them to the player, and forwards every
 * IMediaStreamPlay call to that player unchanged, returning its results as they are. A subclass
 * must set player before init, as MediaStreamLivePlay does. init accepts a null player, but every
 * forwarding method dereferences it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// play side of a live stream: hands every call to the live player it holds
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Set by subclasses; all play, seek, pause, naming and lifecycle calls go to it.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// With no player yet, only parent and streams are stored, and this class does not
		// initialise a player later.
		if (this.player != null)
			this.player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		// the names are kept by the parent stream; a repeating subclass swaps the player here
	}

	/**
	 * The int forms return whatever the player reports; NullLivePlayer, for example, always
	 * returns 0.
	 */
	public int play(IMediaStream liveStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return this.player.play(liveStream, out, audioObj, videoObj, dataObj, stats);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return this.player.play(out, audioObj, videoObj, dataObj, stats);
	}

	/**
	 * The boolean forms report whether playback can start; with NullLivePlayer that means the
	 * parent stream is set and open.
	 */
	public boolean play(IMediaStream liveStream)
	{
		return this.player.play(liveStream);
	}

	public boolean play()
	{
		return this.player.play();
	}

	public void reset(boolean resetAll)
	{
		this.player.reset(resetAll);
	}

	public void resetNoLookup()
	{
		this.player.resetNoLookup();
	}

	public void interruptPlay()
	{
		this.player.interruptPlay();
	}

	public void startPlay()
	{
		this.player.startPlay();
	}

	public void switchPlay()
	{
		this.player.switchPlay();
	}

	public void seek(int newTC)
	{
		this.player.seek(newTC);
	}

	public void pause(int pause, long timecode)
	{
		this.player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		this.player.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int newBufferTime)
	{
		this.player.setBufferTime(newBufferTime);
	}

	/**
	 * The seven name arguments reach the player's switchName, stopName and setName in the same
	 * order.
	 */
	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		this.player.switchName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		this.player.stopName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		this.player.setName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	public void shutdown()
	{
		this.player.shutdown();
	}

	public void close()
	{
		this.player.close();
	}

	public void updateLoggingValues()
	{
		this.player.updateLoggingValues();
	}

	public double length()
	{
		return this.player.length();
	}

	public long size()
	{
		return this.player.size();
	}
}
