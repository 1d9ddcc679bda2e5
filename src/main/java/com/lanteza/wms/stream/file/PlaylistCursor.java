/*
 * Holds the changing state of one playlist playback: the current node, the interrupt flags for the
 * read loop, the seek request and its result, timecode tracking, packet counts and the codec
 * configs sent last. It owns one write control and one results object, and both are reused across
 * passes. A reader pass should be bracketed by enterReader and leaveReader. reset clears only the
 * state tied to one opened reader. Setting the last audio or video timecode also advances the
 * overall and adjusted play positions, and those positions only move forward.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * Owned by the cursor and reset with it. Its chunk size survives its own reset; its filters
	 * and maxTC do not.
	 */
	protected PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * A single reused object. getWriteResults clears it every time it is handed out, so results
	 * must be read before the next pass starts.
	 */
	protected PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	protected PlaylistNode node = null;
	protected FastPlaySettings fastPlaySettings = null;

	// play loop control: an interrupt only breaks a reader pass that is running
	protected boolean inReader = false;
	/**
	 * volatile so that a value set by one thread is seen by a loop that polls isBreakLoop in
	 * another.
	 */
	protected volatile boolean breakLoop = false;
	protected boolean seeking = false;

	protected boolean firstStream = false;
	protected boolean playlistReset = false;
	protected boolean startPlaying = false;
	protected boolean fillBuffer = false;
	protected boolean delayedFillBuffer = false;
	protected boolean waitForKeyFrame = false;

	protected int seekTarget = 1;
	protected int seekVideoTarget = 1;
	protected int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	protected List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * Both locations start at -1, the value for nothing requested or resolved.
	 */
	protected long seekReqLocation = -1;
	protected long seekResLocation = -1;
	protected IMediaReaderStreamPosition seekStartStreamPos = null;
	protected IMediaReaderStreamPosition seekVideoStreamPos = null;

	protected boolean sendAbsAudioTC = true;
	protected boolean sendAbsVideoTC = true;
	protected boolean sendAbsBroadcastTC = true;

	protected long startTC = 0;
	protected long startTCOffset = 0;
	/**
	 * -1 is the starting value, meaning no end timecode has been set.
	 */
	protected long endTC = -1;
	protected long lastTC = 0;
	protected long lastAudioTC = 0;
	protected long lastVideoTC = 0;
	protected long lastBroadcastTC = 0;
	protected long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset returns it to -1.
	 */
	protected long forceVideoTC = -1;
	/**
	 * Tracks the furthest timecode reached, including data packets. setStartTC seeds it with the
	 * start and calcTCAdj moves it forward.
	 */
	protected long lastTCAdj = 0;
	protected long realStartTC = 0;
	protected long realStartTime = 0;

	protected int sendSeqCount = 0;
	protected int lastSendBufferTime = 0;

	protected int audioPacketCount = 0;
	protected int videoPacketCount = 0;
	protected int dataPacketCount = 0;
	protected boolean lastAudioWasZero = false;

	/**
	 * -1 until a sample description is recorded; reset and resetSampleDesc both return it to -1.
	 */
	protected long audioSampleDesc = -1;
	protected long videoSampleDesc = -1;
	protected byte[] lastAudioCodecConfig = null;
	protected byte[] lastVideoCodecConfig = null;
	protected boolean videoCanDFrame = true;
	protected boolean videoCanPFrame = true;

	// clears the state that belongs to one opened reader
	public void reset()
	{
		// Start, end and last timecodes, seek targets, seek types, the send sequence and the flags
		// all survive this reset, so the play position carries across readers.
		this.audioPacketCount = 0;
		this.videoPacketCount = 0;
		this.dataPacketCount = 0;
		this.audioSampleDesc = -1;
		this.videoSampleDesc = -1;
		// With both configs cleared, the next codec config compares as new and is reported as not
		// yet sent.
		this.lastAudioCodecConfig = null;
		this.lastVideoCodecConfig = null;
		this.videoCanDFrame = true;
		this.videoCanPFrame = true;
		this.forceVideoTC = -1;
		this.seeking = false;
		this.seekStartStreamPos = null;
		this.seekVideoStreamPos = null;
		// Clears maxTC and the audio and video filters of the write control, but keeps its chunk
		// size.
		this.writeControl.reset();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return this.writeControl;
	}

	// every write pass starts with empty results
	public PlaylistReaderWriteResults getWriteResults()
	{
		this.writeResults.reset();
		return this.writeResults;
	}

	public PlaylistNode getNode()
	{
		return this.node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Clears any break request left over, so a new pass never starts already interrupted.
	 */
	public void enterReader()
	{
		this.inReader = true;
		this.breakLoop = false;
	}

	public void leaveReader()
	{
		// breakLoop is cleared on exit, so an interrupt that arrives between passes cannot stop
		// the next pass.
		this.inReader = false;
		this.breakLoop = false;
	}

	public void setInterruptPlay()
	{
		// Outside a reader pass the request is dropped, not saved for later.
		if (this.inReader)
			this.breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return this.breakLoop;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isFirstStream()
	{
		return this.firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return this.playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return this.startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return this.fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return this.delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return this.waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public int getSeekTarget()
	{
		return this.seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return this.seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return this.seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return this.seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are kept; the list grows until clearSeekTypes runs, and reset does not clear
		// it.
		this.seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		this.seekTypes.clear();
	}

	public long getSeekReqLocation()
	{
		return this.seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return this.seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return this.seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return this.seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public boolean isSendAbsAudioTC()
	{
		return this.sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return this.sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return this.sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		// lastTCAdj is also set to the start, even if that is earlier, so the adjusted position
		// restarts here; lastTC is not changed.
		this.startTC = startTC;
		this.lastTCAdj = startTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return this.endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	// the newest audio or video timecode sent is the play position
	private void calcLastTC(long timecode)
	{
		// Example: with lastTC at 5000, a video timecode of 4800 leaves it at 5000, so a track
		// that lags never moves the position back.
		if (timecode > this.lastTC)
			this.lastTC = timecode;
		if (timecode > this.lastTCAdj)
			this.lastTCAdj = timecode;
	}

	public long getLastAudioTC()
	{
		return this.lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		// The per-track value is stored exactly as given, even if it is smaller than before; only
		// the combined positions keep the maximum.
		this.lastAudioTC = lastAudioTC;
		calcLastTC(lastAudioTC);
	}

	public long getLastVideoTC()
	{
		return this.lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		calcLastTC(lastVideoTC);
	}

	public long getLastBroadcastTC()
	{
		return this.lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return this.lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	/**
	 * Adds delta to the fast-play video timecode, for example 4000 plus 40 gives 4040; a negative
	 * delta moves it back.
	 */
	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return this.forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	// a data packet with an absolute timecode moves the adjusted play position
	public long calcTCAdj(long timecode)
	{
		if (timecode > this.lastTCAdj)
			this.lastTCAdj = timecode;
		// Returns the input unchanged. Only lastTCAdj can move forward here; lastTC stays as it
		// was.
		return timecode;
	}

	public long getLastTCAdj()
	{
		return this.lastTCAdj;
	}

	/**
	 * Stored here; no getter for it appears in this class.
	 */
	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return this.realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getSendSeqCount()
	{
		return this.sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		this.sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return this.lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	/**
	 * Unlike reset, this leaves codec configs, sample descriptions and seek state untouched.
	 */
	public void resetPacketCounts()
	{
		this.audioPacketCount = 0;
		this.videoPacketCount = 0;
		this.dataPacketCount = 0;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public long getAudioSampleDesc()
	{
		return this.audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return this.videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		this.audioSampleDesc = -1;
		this.videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// true when the config is the one sent last (no need to send it again); else it is kept as the new one
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// A null stored config never matches, so the first config after reset is reported as new.
		// Example: stored {1,2} and new {1,2} returns true and keeps the stored array; a new {1,3}
		// returns false and is stored in its place.
		if (this.lastAudioCodecConfig != null && Arrays.equals(this.lastAudioCodecConfig, codecConfig))
			return true;
		this.lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio version, tracked separately.
		if (this.lastVideoCodecConfig != null && Arrays.equals(this.lastVideoCodecConfig, codecConfig))
			return true;
		this.lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}
}
