/*
 * Incoming packets are queued here for the decoder. Each decoded frame takes a decoder frame
 * number, and the frame is released once the scaler moves it on. The scaler then takes a free
 * encoder frame number and registers how many encoders receive that frame. Each encoder marks it
 * done, and slots are released in number order. The session also collects the distinct output
 * frame sizes and the named encode sessions. The frame-size and peek methods lock internally,
 * while the counter and queue methods rely on the caller already holding getLock().
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// the video state one transcoding session shares between its decoder, scaler and encoders: the packet queue,
// the decoder's frame ring (a frame is free again once the scaler moved it on) and the encoders' frame ring
// (a frame is free again once every encoder it went to marked it done); callers hold getLock()
public class TranscoderSessionVideo
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	private int decoderFilter = 0;

	/**
	 * Size of the decoder ring. With 1, only one decoded frame may be out before the scaler moves
	 * it on.
	 */
	private int decoderTotalFrames = 1;
	/**
	 * decoderSentFrames counts frames handed out and decoderCurrentFrame the ones freed again.
	 * Their difference is the number of ring slots in use.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Size of the encoder ring. With the default 2, a third frame waits until the oldest one is
	 * released.
	 */
	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	/**
	 * Maps each encoder frame number to how many encoders still hold it. A frame missing from the
	 * map counts as free.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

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
		return packets.isEmpty() ? null : packets.removeFirst();
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isDecoderWorkWaiting()
	{
		// Decoder work waits when a packet is queued or one is mid-decode, and the decoder ring
		// also has a free slot.
		return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
	}

	public long getDecoderNextFrame()
	{
		// Returns the frame number to use next, or -1 when the ring is full. For example, with 1
		// slot, 3 sent and 2 freed, 3-2 = 1 is not below 1, so the result is -1.
		return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Never moves past the sent count, so extra calls cannot make the ring look emptier than
		// it is.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		scalerDecodedFrames.add(decodedFrame);
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.removeFirst();
	}

	public boolean isScalerWorkWaiting()
	{
		return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
	}

	public long getEncoderNextFrame()
	{
		// Frees finished frames first, so a call after markEncoderFrameDone sees the released
		// slots. For example, with 2 slots, 5 sent and current at 3, the ring stays full until
		// frame 3's counter is gone.
		releaseEncoderFrames();
		return (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames ? encoderSentFrames : -1;
	}

	// the scaler counts the encoders of a sent frame right after it, under the same lock
	public void incEncoderSentFrames()
	{
		encoderSentFrames++;
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		// The count is how many encoders the frame goes to. Calling again for the same frame
		// replaces the count.
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	public void markEncoderFrameDone(long frame)
	{
		Integer count = encoderFrameCounters.get(new Long(frame));
		// Unknown frames are ignored, so a repeated done for a frame already freed changes
		// nothing.
		if (count == null)
			return;
		// The last done removes the entry, which is what lets releaseEncoderFrames move past the
		// frame.
		if (count.intValue() <= 1)
			encoderFrameCounters.remove(new Long(frame));
		else
			encoderFrameCounters.put(new Long(frame), new Integer(count.intValue() - 1));
		releaseEncoderFrames();
	}

	// frames are freed in order: the oldest frame that no encoder still holds goes back to the ring
	private void releaseEncoderFrames()
	{
		// Stops at the first frame still held, even if later frames are done, so slots free in
		// sending order. For example, with frames 3 and 4 out and only 4 done, nothing is freed
		// until 3 is.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		// Drops every counter and sets both current counts to the sent counts, so both rings read
		// as empty. Frame numbers then continue from the sent counts.
		encoderFrameCounters.clear();
		encoderCurrentFrame = encoderSentFrames;
		decoderCurrentFrame = decoderSentFrames;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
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

	// encoders that want the same frame size share one holder
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The lookup and the add run under one lock, so two encoders asking for the same size
			// cannot both add a holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	/**
	 * Matches with equals, so crop, source rectangle, fourcc and rounding must all agree as well
	 * as the dimensions. Returns null when no holder matches.
	 */
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
				if (holder.getVideoFrameSize().equals(frameSize))
					return holder;
		}
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without the lock while sizes are being added.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		// Encode sessions keep insertion order. Reusing a name replaces the session but keeps the
		// name's original place in that order.
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		return encodes.get(name);
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		// Returns a new list in insertion order; changing it does not touch the session map.
		return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * The three overloads store different codec config types in one Object field, and the last
	 * call wins.
	 */
	public void setDecoderConfigInfo(H264CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	// hooks around each decoded and scaled frame; this program registers no frame listeners
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
