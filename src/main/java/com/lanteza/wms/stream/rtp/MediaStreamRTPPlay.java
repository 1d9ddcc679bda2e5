/*
 * Adapts the stream play interface to RTP. init creates one RTPPlayer for the parent stream, and
 * the play, seek and naming calls mostly reset that player, so the next packet send starts from a
 * fresh position. The RTP session is fetched from the parent on every use, so it may appear or
 * vanish between calls. Pause, buffer time and the other empty callbacks change nothing here.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// play side of a stream played over RTSP/RTP: an RTPPlayer sends its packets to the RTP tracks
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected RTPPlayer internalPlayer = null;

	/**
	 * Must run before any other method, because every delegating method below dereferences
	 * internalPlayer.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.internalPlayer = new RTPPlayer(parent);
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return this.internalPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		this.internalPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		this.internalPlayer.setRTPTargetVideoPacketSeq(seq);
	}

	/**
	 * Only the output stream is used; the AMF objects and the stats array are ignored. The result
	 * is the sum the packetizers return.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return this.internalPlayer.play(out);
	}

	public boolean play()
	{
		// True only when the parent already has an RTP session to play from.
		return this.parent.getRTPStream() != null;
	}

	public void reset(boolean resetAll)
	{
		this.internalPlayer.reset();
	}

	public void resetNoLookup()
	{
		this.internalPlayer.reset();
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	/**
	 * The order matters: reset sets the clock start back to -1, so restarting the clock afterwards
	 * makes VOD pacing resume from newTC. Reversed, the seek would be wiped and play would restart
	 * at the session's start timecode.
	 */
	public void seek(int newTC)
	{
		this.internalPlayer.reset();
		this.internalPlayer.resetVODThrottling(newTC);
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void setBufferTime(int newBufferTime)
	{
	}

	/**
	 * A new name means new packets, so the player's live position and VOD queue are dropped.
	 */
	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		this.internalPlayer.reset();
	}

	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
	}

	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		this.internalPlayer.reset();
	}

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
	}

	public void shutdown()
	{
		this.internalPlayer.reset();
	}

	public void close()
	{
		this.internalPlayer.reset();
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		IMediaReader mediaReader = getMediaReader();
		// The reader's duration divided by 1000, e.g. 90500 gives 90.5. The result is 0 when there
		// is no session or no reader.
		return mediaReader == null ? 0 : (double)mediaReader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader mediaReader = getMediaReader();
		// 0 when there is no session or no reader.
		return mediaReader == null ? 0 : mediaReader.getLength();
	}

	/**
	 * Null when the parent has no RTP session, or when the session has no reader.
	 */
	private final IMediaReader getMediaReader()
	{
		RTPStream rtpStream = this.parent.getRTPStream();
		return rtpStream == null ? null : rtpStream.getMediaReader();
	}
}
