/*
 * Maps IMediaStreamPlay calls for a file stream onto a PlaylistPlayer. setName builds a new
 * one-node Playlist and a player for it; every other call forwards to the current player, or does
 * nothing or returns 0 when there is none. The buffer time is remembered so that players created
 * later receive it. init must run first, because setName passes the parent stream to the player
 * and switchName reads the storage path through the stream map.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// play side of a file (video on demand) stream: the named file becomes a one item playlist
// that a PlaylistPlayer reads and sends
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	/**
	 * Property read in init; when it is missing, throttling stays at its default of true.
	 */
	public static final String PROP_THROTTLED = "fileThrottled";

	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = null;
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = true;
	protected int bufferTime = 0;

	/**
	 * Must be called before setName or switchName. A null property set leaves throttled at true.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		WMSProperties props = parent.getProperties();
		if (props != null)
			this.throttled = props.getPropertyBoolean(PROP_THROTTLED, this.throttled);
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}

	public boolean isThrottled()
	{
		return this.throttled;
	}

	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		Playlist newPlaylist = new Playlist();
		newPlaylist.add(new PlaylistNode(sname, ext, queryStr, play_start, play_len, transition));

		// Each call replaces the playlist. The previous player is shut down only after the new one
		// has been installed.
		PlaylistPlayer oldPlayer = this.playlistPlayer;
		this.playlist = newPlaylist;
		this.playlistPlayer = new PlaylistPlayer(newPlaylist, this.parent);
		// Only a positive stored buffer time is passed on; 0 means none has been set, so the new
		// player keeps its own value.
		if (this.bufferTime > 0)
			this.playlistPlayer.setBufferTime(this.bufferTime);
		if (oldPlayer != null)
			oldPlayer.shutdown();
	}

	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		// With no player there is nothing to switch from, so the name is set as a fresh playlist.
		if (this.playlistPlayer == null)
		{
			setName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
			return;
		}
		// The switch uses the application instance's storage path. The player takes queryStr
		// before ext, the reverse of this method's parameter order.
		String mediaPath = this.streams.getAppInstance().getStreamStoragePath();
		this.playlistPlayer.switchName(sname, queryStr, ext, mediaPath, play_start, play_len, transition);
	}

	/**
	 * Only interrupts the current play; the player and playlist are kept.
	 */
	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.interruptPlay();
	}

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		// files are not repeated
	}

	/**
	 * Returns 0 until a name has been set, and again after close.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		if (this.playlistPlayer == null)
			return 0;
		return this.playlistPlayer.play(this.parent, out, audioObj, videoObj, dataObj, stats);
	}

	public boolean play()
	{
		if (this.playlistPlayer == null)
			return false;
		return this.playlistPlayer.play();
	}

	public void reset(boolean resetAll)
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.reset(resetAll);
	}

	/**
	 * Same as a full reset.
	 */
	public void resetNoLookup()
	{
		reset(true);
	}

	public void interruptPlay()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.switchPlay();
	}

	public void seek(int newTC)
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.seek(newTC);
	}

	public void pause(int pause, long timecode)
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.pauseRaw(pause, timecode);
	}

	/**
	 * Stored even when there is no player, so setName can apply it to the next player it creates.
	 */
	public void setBufferTime(int newBufferTime)
	{
		this.bufferTime = newBufferTime;
		if (this.playlistPlayer != null)
			this.playlistPlayer.setBufferTime(newBufferTime);
	}

	public void shutdown()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.shutdown();
	}

	/**
	 * Unlike shutdown, this also drops the player and playlist. Later calls do nothing until
	 * setName runs again.
	 */
	public void close()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.shutdown();
		this.playlistPlayer = null;
		this.playlist = null;
	}

	public void updateLoggingValues()
	{
		if (this.playlistPlayer != null)
			this.playlistPlayer.updateLoggingValues();
	}

	/**
	 * Both report 0 before a name is set and after close.
	 */
	public double length()
	{
		return this.playlistPlayer == null ? 0 : this.playlistPlayer.length();
	}

	public long size()
	{
		return this.playlistPlayer == null ? 0 : this.playlistPlayer.size();
	}
}
