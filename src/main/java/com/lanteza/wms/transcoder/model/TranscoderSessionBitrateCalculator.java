/*
 * Adds up packet sizes per track from the first packet's timecode on. Once five seconds of
 * timecode have passed, it turns the sums into bitrates and stops calculating. init starts a new
 * measurement, but the last bitrates stay readable until a new window closes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

// measures the source stream's audio and video bitrates (bits per second) over its first seconds
public class TranscoderSessionBitrateCalculator
{
	/**
	 * Measurement window in timecode milliseconds. The first packet whose timecode is at least
	 * this far past the first one ends the measurement.
	 */
	private static final long WINDOW = 5000;

	private boolean calculating = true;
	private long firstTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;
	private long audioBitrate = 0;
	private long videoBitrate = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		firstTimecode = -1;
		audioBytes = 0;
		videoBytes = 0;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		if (firstTimecode < 0)
			firstTimecode = timecode;

		// FLV tag types: 8 audio, 9 video
		if (packet.getType() == 8)
			audioBytes += packet.getSize();
		else if (packet.getType() == 9)
			videoBytes += packet.getSize();

		// The packet that closes the window is counted in the byte sums as well.
		long duration = timecode - firstTimecode;
		if (duration >= WINDOW)
		{
			// Bytes times 8 give bits, and times 1000 over milliseconds give bits per second. For
			// example, 250,000 audio bytes over 5000 ms give 250000*8*1000/5000 = 400,000.
			audioBitrate = (audioBytes * 8 * 1000) / duration;
			videoBitrate = (videoBytes * 8 * 1000) / duration;
			calculating = false;
		}
	}

	public long getAudioBitrate()
	{
		return audioBitrate;
	}

	public long getVideoBitrate()
	{
		return videoBitrate;
	}
}
