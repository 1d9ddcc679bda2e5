/*
 * Reassembles MPEG audio frames carried in RTP packets that have a four-byte audio-specific
 * header, and writes each complete frame to the track once RTCP time sync is available.
 * handleRTPPacket strips padding and extensions and reads the fragment offset. At offset zero it
 * starts a new pending packet and takes the expected byte count from the frame header. Later
 * fragments are appended only while sequence numbers stay contiguous. The pending packet, the
 * expected size and the resync flag carry state from one call to the next, and the RTCP handler's
 * sync state decides both when frames are written and what getAdjTimecode returns.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Timecode of the most recent packet processed without an exception; it stays -1 until then,
	 * which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1L;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Frame being assembled across packets; null when no frame is in progress.
	 */
	private RTPPacket pendingPacket = null;
	private long lastSequenceNumber = -1L;
	/**
	 * True while continuation fragments must be dropped; it is set at start and on a sequence gap,
	 * and only a packet with fragment offset zero clears it.
	 */
	private boolean resyncNeeded = true;
	/**
	 * Total bytes the pending frame needs before it is written, or -1 when no valid frame header
	 * has been seen.
	 */
	private int expectedPacketSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(764 / 146, ""));
	}

	/**
	 * Accepts only audio tracks whose lowercase sample type starts with the expected prefix and
	 * whose RTP map type is 14, the static RTP payload type for MPEG audio.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(-12 - 52, "")))
				{
					int rtptype = track.getRTPMapType();
					return rtptype == 14;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sendHost, RTPTrack track, byte[] rtcpPacketBuffer, int offset, int len)
	{
		if (debugLog)
		{
			int datalen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.getChars(250 / 42, "") + track.getTrackId() + "" + len + Base64.copyValueOf("", 60 - 51) + DebugUtils.formatBytesShort(rtcpPacketBuffer, offset, datalen) + "");
		}

		if (!checkRTCPSSRC(sendHost, track, rtcpPacketBuffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sendHost, track, rtcpPacketBuffer, offset, len);
	}

	/**
	 * Returns the pending packet and creates it on first use; the timecode is fixed at creation,
	 * so later fragments of the same frame do not change it.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(2);
			pendingPacket.setFrameType(15);
			pendingPacket.setTimecode(timecode);
		}

		return pendingPacket;
	}

	public void handleRTPPacket(SocketAddress sendHost, RTPTrack track, byte[] rtpPacketBuffer, int offset, int len)
	{
		if (debugLog)
		{
			int datalen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 1100 / 160) + track.getTrackId() + "" + len + FileChunk.getChars(77 - 16, "") + DebugUtils.formatBytesShort(rtpPacketBuffer, offset, datalen) + "");
		}

		// The receiver-report handler is given every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(sendHost, track, rtpPacketBuffer, offset, len);

		if (!checkRTPSSRC(sendHost, track, rtpPacketBuffer, offset, len))
			return;

		// len shrinks to exclude RTP padding, so all payload bounds below use the trimmed length.
		len = removeRTPPadding(rtpPacketBuffer, offset, len);

		sequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		long timestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset + 4, 4);
		
		timestampRollover.set(timestamp);
		
		int timescale = track.getTimescale();

		setAudioCodecId(track, 2);

		try
		{
			int pos = 12;
			pos = skipRTPExtensions(rtpPacketBuffer, offset, len, pos);

			// skip the MBZ field
			pos += 2;

			// These two bytes give this payload's offset within the audio frame; zero marks a
			// packet that starts a frame.
			int fragmentOffset = 0;
			fragmentOffset = BufferUtils.byteArrayToInt(rtpPacketBuffer, offset+pos, 2);
			pos += 2;

			RTPPacket playpkt = null;
			if (fragmentOffset > 0)
			{
				if (!resyncNeeded)
				{
					long seqnum = sequence.longValue();
					// A continuation is kept only if its sequence number directly follows the
					// previous one; e.g. last 41 then 43 sets resyncNeeded, and the rest of the
					// frame is dropped until the next frame start.
					if (seqnum!=lastSequenceNumber+1)
					{
						resyncNeeded = true;
					}
					else
					{
						playpkt = createPacket(timestampRollover.get());
						playpkt.addFragment(new PacketFragment(rtpPacketBuffer, offset + pos, len - pos));
					}
					
				}
			}
			else
			{
				// A frame start discards any partial frame and clears the resync state.
				resyncNeeded = false;
				expectedPacketSize = -1;
				pendingPacket = null;

				byte[] data = new byte[4];
				System.arraycopy(rtpPacketBuffer, offset + pos, data, 0, data.length);
				
				MP3HeaderData headerData = new MP3HeaderData();
				// The first four payload bytes are tried as an MPEG audio header; a zero result
				// leaves expectedPacketSize at -1, so nothing is written for this frame.
				int header = MP3BufferedDecoder.syncHeader((byte)0x00, data, headerData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, headerData);
	
					expectedPacketSize = MP3BufferedDecoder.calculateFrameSize(headerData);
					
					expectedPacketSize += 4;
	
					playpkt = createPacket(timestampRollover.get());
					playpkt.addFragment(new PacketFragment(rtpPacketBuffer, offset + pos, len - pos));
				}
			}

			if (playpkt != null && expectedPacketSize != -1)
			{
				// Without RTCP time sync the partial frame is discarded and a missing-RTCP warning
				// check runs, so frames received before sync are never written.
				boolean timeSynced = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
	
				if (!timeSynced)
				{
				    pendingPacket = null;
	
				    expectedPacketSize = -1;
	
					if (!timeSynced)
						checkRTCPMissingWarning();
				}
				else
				{
					// The frame is written once its size reaches the expected total, at the
					// current packet's converted timestamp; e.g. with an expected 417, a 300-byte
					// first fragment stays pending and a contiguous 117-byte continuation
					// completes it.
					if (playpkt.getSize()>=expectedPacketSize)
					{
						long playTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
		
						if (debugLog)
							playpkt.setDebugLog(true);
		
						playpkt.write(track, playTimecode);
						
					    pendingPacket = null;
					    
						expectedPacketSize = -1;
	
					}
				}
			}
			
			// Recorded only when no exception occurred; the next continuation is compared against
			// this sequence number.
			lastSequenceNumber = sequence.longValue();
			lastTimecode = timestampRollover.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 872 / 134) + e.toString());
		}
	}

	/**
	 * Makes this object the timecode provider of the RTCP event handler and registers that handler
	 * with the RTCP handler.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the latest timecode through RTCP sync, or returns -1 before any packet or before
	 * sync is ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1L;		
	}

}
