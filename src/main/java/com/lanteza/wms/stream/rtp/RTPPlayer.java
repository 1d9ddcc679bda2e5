/*
 * Every state change runs under a single lock, and setLock can swap in a lock shared with other
 * objects. play picks the live or VOD path from the session. The live path remembers the last
 * sequence number it sent. The VOD path keeps a read cursor, a queue of packets read ahead, and a
 * wall-clock start point that paces sending. reset returns everything to the unstarted state, so
 * the next play call chooses a new start.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// sends the packets of a stream to the RTP tracks of its RTP session: live packets as the
// live stream holds them, file packets read from the media reader and paced by the clock
public class RTPPlayer
{
	/**
	 * Media time sent ahead of the wall clock. E.g. 5000 ms after starting at timecode 0, packets
	 * up to 6000 are sent.
	 */
	public static final int VOD_READAHEAD = 1000;

	protected IMediaStream parent = null;
	/**
	 * Each method synchronizes on whatever object this field holds at call time.
	 */
	protected Object lock = new Object();

	// live
	protected long lastSeq = -1;
	/**
	 * Sequence numbers requested for the start, -1 when none. The live start uses the smaller of
	 * the ones that are set.
	 */
	protected long targetAudioPacketSeq = -1;
	protected long targetVideoPacketSeq = -1;

	// video on demand
	protected PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Packets already read but not yet due, in reader order. play sends from the front until it
	 * meets one past the send window.
	 */
	protected List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	/**
	 * The wall-clock time and the media timecode that correspond to each other. Both are -1 until
	 * the first VOD play or a seek sets them.
	 */
	protected long vodStartTime = -1;
	protected long vodStartTC = -1;
	/**
	 * The highest timecode the reader has been asked for, so the same window is never read twice.
	 */
	protected long vodReadTC = -1;
	/**
	 * Set once the reader reports the end; after that no more reads happen until reset.
	 */
	protected boolean vodEnd = false;

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized (this.lock)
		{
			this.targetAudioPacketSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized (this.lock)
		{
			this.targetVideoPacketSeq = seq;
		}
	}

	public void reset()
	{
		synchronized (this.lock)
		{
			this.lastSeq = -1;
			this.targetAudioPacketSeq = -1;
			this.targetVideoPacketSeq = -1;
			this.pendingPackets.clear();
			this.vodStartTime = -1;
			this.vodStartTC = -1;
			this.vodReadTC = -1;
			this.vodEnd = false;
			// A fresh cursor, so no read position survives the reset.
			this.cursor = new PlaylistCursor();
		}
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = this.parent.getRTPStream();
		// Returns 1 without a session, the same value getNextSequence returns when the track has
		// no RTPPacketizerBase.
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = this.parent.getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	private final int getNextSequence(RTPTrack track)
	{
		if (track != null && track.getRTPPacketizer() instanceof RTPPacketizerBase)
			return ((RTPPacketizerBase)track.getRTPPacketizer()).getNextSequence();
		return 1;
	}

	public int play(OutputStream out)
	{
		int sent = 0;
		// The lock is held for the whole send, so the setters and reset wait until it ends.
		synchronized (this.lock)
		{
			RTPStream rtpStream = this.parent.getRTPStream();
			// Nothing is sent until the parent has an RTP session.
			if (rtpStream == null)
				return 0;

			// If an exception is thrown, it is logged and play returns 0, even if some packets
			// already went out in this call.
			try
			{
				if (rtpStream.isLive())
					sent = playLive(out, rtpStream);
				else
					sent = playVOD(out, rtpStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play[" + this.parent.getContextStr() + "]: " + e.toString());
			}
		}
		return sent;
	}

	private final int playLive(OutputStream out, RTPStream rtpStream)
	{
		// Looks up the stream of the same name in the parent's stream map and sends that stream's
		// packets.
		IMediaStream liveStream = this.parent.getStreams().getStream(this.parent.getName());
		if (liveStream == null)
			return 0;
		List<AMFPacket> packets = liveStream.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		// First call after a reset: start one below the chosen sequence, so the chosen packet
		// itself is sent.
		if (this.lastSeq < 0)
			this.lastSeq = findStartSeq(packets) - 1;

		int sent = 0;
		for (AMFPacket packet : packets)
		{
			// Skips packets already sent. E.g. with lastSeq 41 and held packets 40 to 45, only 42
			// to 45 go out, and lastSeq ends at 45.
			if (packet.getSeq() <= this.lastSeq)
				continue;
			sent += sendPacket(out, rtpStream, packet);
			this.lastSeq = packet.getSeq();
		}
		return sent;
	}

	// playing starts at the packet the RTP-Info header named, else at the newest key frame
	private final long findStartSeq(List<AMFPacket> packets)
	{
		long startSeq = -1;
		if (this.targetAudioPacketSeq >= 0)
			startSeq = this.targetAudioPacketSeq;
		// E.g. an audio target of 120 and a video target of 118 give 118, the earlier of the two.
		if (this.targetVideoPacketSeq >= 0 && (startSeq < 0 || this.targetVideoPacketSeq < startSeq))
			startSeq = this.targetVideoPacketSeq;
		if (startSeq >= 0)
			return startSeq;

		// Without targets, walks back from the newest held packet to the latest video key frame,
		// so play starts on a key frame.
		for (int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			if (FLVUtils.isVideoKeyFrame(packet))
				return packet.getSeq();
		}
		// No key frame is held, so play starts at the newest packet.
		return packets.get(packets.size() - 1).getSeq();
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream)
	{
		long now = System.currentTimeMillis();
		// First call after a reset: start the clock at the session's start timecode, clamped to at
		// least 0.
		if (this.vodStartTime < 0)
			resetVODThrottling(Math.max(0, rtpStream.getVODStartTimeTC()));

		// The send window. E.g. a start at timecode 10000, 3000 ms ago, gives 10000 + 3000 + 1000
		// = 14000.
		long maxTC = this.vodStartTC + (now - this.vodStartTime) + VOD_READAHEAD;
		long playLen = rtpStream.getVODPlayLen();
		// A positive play length caps the window at start plus length. E.g. start 10000 and length
		// 5000 stop at 15000, however long play runs.
		if (playLen > 0)
			maxTC = Math.min(maxTC, rtpStream.getVODStartTimeTC() + playLen);

		readVODPackets(rtpStream, maxTC);

		int sent = 0;
		long lastTC = -1;
		// Sends in queue order and stops at the first packet past the window; that packet and all
		// after it stay queued.
		while (this.pendingPackets.size() > 0)
		{
			AMFPacket packet = this.pendingPackets.get(0);
			if (packet.getAbsTimecode() > maxTC)
				break;
			this.pendingPackets.remove(0);
			sent += sendPacket(out, rtpStream, packet);
			lastTC = packet.getAbsTimecode();
		}
		// The last sent timecode is reported to the session only when at least one packet went
		// out.
		if (lastTC >= 0)
			rtpStream.setVODLastTimeTC(lastTC);
		return sent;
	}

	private final void readVODPackets(RTPStream rtpStream, long maxTC)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		// Returns early when there is no reader, when the end was reached, or when the window has
		// not grown since the last read.
		if (mediaReader == null || this.vodEnd || maxTC <= this.vodReadTC)
			return;

		PlaylistWriteControl writeControl = this.cursor.getWriteControl();
		PlaylistReaderWriteResults results = this.cursor.getWriteResults();
		// Bounds this read at maxTC. pendingPackets is passed as the target list, together with
		// the cursor that persists across calls.
		writeControl.setMaxTC(maxTC);
		long[] streamSelection = new long[8];
		mediaReader.writePackets(this.pendingPackets, this.cursor, writeControl, results, streamSelection, null);
		// Recorded even when few packets came back, because a window read once is never requested
		// again.
		this.vodReadTC = maxTC;
		if (results.isHitEnd())
			this.vodEnd = true;
	}

	// reads ahead without sending: the packets stay queued for play
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		synchronized (this.lock)
		{
			// Reads from the playing start timecode once play has begun, and otherwise from the
			// session's start clamped to 0. E.g. duration 5000 from start 0 reads up to 5000.
			long startTC = this.vodStartTC >= 0 ? this.vodStartTC : Math.max(0, rtpStream.getVODStartTimeTC());
			readVODPackets(rtpStream, startTC + duration);
			// Returns a new list, so the caller cannot change what play will send.
			return new ArrayList<AMFPacket>(this.pendingPackets);
		}
	}

	public void resetVODThrottling(long timecode)
	{
		synchronized (this.lock)
		{
			// Ties the given timecode to the current time, so the send window grows from there at
			// wall-clock speed.
			this.vodStartTime = System.currentTimeMillis();
			this.vodStartTC = timecode;
		}
	}

	private final int sendPacket(OutputStream out, RTPStream rtpStream, AMFPacket packet)
	{
		// If the session has a stream track, it takes every packet. Only without one is the track
		// chosen by FLV tag type: 8 for audio, 9 for video.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
		{
			int type = packet.getType();
			if (type == 8)
				track = rtpStream.getAudioTrack();
			else if (type == 9)
				track = rtpStream.getVideoTrack();
		}
		// Any other type, and any missing track or packetizer, sends nothing and counts 0.
		if (track == null)
			return 0;

		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// The value handleAMFPacket returns becomes this packet's share of the count play returns.
		return packetizer.handleAMFPacket(out, this.parent, track, packet, packet.getAbsTimecode());
	}
}
