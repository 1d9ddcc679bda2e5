/*
 * The decoder takes packets from the front of the queue. It may fill a new frame only while fewer
 * than decoderTotalFrames sent frames are still held. Each sent frame records how many encoders
 * use it, and the current frame advances past the oldest frames whose counts are gone. Encode
 * settings are kept per encoder name, in insertion order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

// the audio state one transcoding session shares between its decoder and encoders: the packet queue and the
// decoder's frame ring (a frame is free again once every encoder it went to marked it done); callers hold getLock()
public class TranscoderSessionAudio
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	/**
	 * The ring size, 1 until set, so by default only one frame can be outstanding.
	 */
	private int decoderTotalFrames = 1;
	/**
	 * Sent minus current gives the number of frames in use; current is the oldest frame not yet
	 * freed.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Maps a frame number to the number of encoders that have not finished it. A frame with no
	 * entry counts as free.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		packets.add(packetHolder);
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		// Null when the queue is empty.
		return packets.isEmpty() ? null : packets.removeFirst();
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		// Work is waiting only when a packet is queued and a frame is free.
		return packets.size() > 0 && getDecoderNextFrame() >= 0;
	}

	public long getDecoderNextFrame()
	{
		releaseFrames();
		// E.g. total 3, sent 7, current 4: three frames are in use, so the result is -1. Once
		// frame 4 is done, current becomes 5 and 7 is returned as the next frame to fill.
		return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
	}

	// the decoder counts the encoders of a sent frame right after it, under the same lock
	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Never moves past the sent count.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		// A later put for the same frame replaces its count. A count of 0 still holds the frame
		// until one markEncoderFrameDone call.
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	public void markEncoderFrameDone(long frame)
	{
		Integer count = encoderFrameCounters.get(new Long(frame));
		// A frame with no counter, for example one already freed, is ignored.
		if (count == null)
			return;
		// E.g. a count of 3 needs three calls; the third call removes the entry.
		if (count.intValue() <= 1)
			encoderFrameCounters.remove(new Long(frame));
		else
			encoderFrameCounters.put(new Long(frame), new Integer(count.intValue() - 1));
		releaseFrames();
	}

	// frames are freed in order: the oldest frame that no encoder still holds goes back to the ring
	private void releaseFrames()
	{
		// Stops at the first frame still held, even if later frames are done. E.g. with frame 4
		// held and frame 5 done, current stays at 4.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		// Drops every counter and frees all sent frames at once.
		encoderFrameCounters.clear();
		decoderCurrentFrame = decoderSentFrames;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		// The new size takes effect at the next getDecoderNextFrame call.
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	/**
	 * A second call with the same name replaces the earlier encode session under that name.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		// Null for an unknown name.
		return encodes.get(name);
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}
}
