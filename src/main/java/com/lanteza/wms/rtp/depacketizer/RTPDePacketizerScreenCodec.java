/*
 * Rebuilds screen-codec video frames from RTP packets and writes each finished frame to the track
 * with an RTCP-synchronized timecode. handleRTPPacket reads a flag byte at the start of each
 * payload and skips the two-byte payload header. It then appends the rest to currentPacket through
 * getOrCreatePacket until a packet flagged as the end part arrives. The first packet and any
 * sequence gap start a wait that drops payloads until a key-frame packet. lastSequence and
 * adjTimecode are updated after each packet handled without error, and getAdjTimecode reports
 * adjTimecode once RTCP time sync is ready.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long adjTimecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1L;
	/**
	 * Starts true, so nothing is kept before the first key-frame packet.
	 */
	private boolean waitForKeyFrame = true;
	
	public RTPDePacketizerScreenCodec()
	{
		super();
	}


	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem) 
	{
		super.init(context, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(29*21,""));
	}

	public boolean canHandle(RTPTrack rtpTrack) 
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			
			// Accepts only video tracks whose lowercased sample type starts with the given prefix;
			// a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(77+22,"")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress inetAddr, RTPTrack rtpTrack, byte data[], int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",9*41) + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(120+32,"") + DebugUtils.formatBytesShort(data, offset, debugCount) + "");
		}

		if (!checkRTCPSSRC(inetAddr, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetAddr, rtpTrack, data, offset, length);
	}
	
	private final void clearPacket()
	{
		currentPacket=null;
	}
	
	/**
	 * Creates the packet only once per frame, so codec, frame type and timecode come from the
	 * frame's first packet and later arguments are ignored.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecType, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecType == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}


	public void handleRTPPacket(SocketAddress inetAddr, RTPTrack rtpTrack, byte data[], int offset, int length)
	{
		if (debugLog)
		{
			int debugCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("",38+58) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("",133/31) + DebugUtils.formatBytesShort(data, offset, debugCount) + "");
		}
		
		// Receiver reports count every packet, including those the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(inetAddr, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(inetAddr, rtpTrack, data, offset, length))
			return;
		
		int packetLength = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(rtpTrack, data, offset, packetLength);

		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timestamp);
		int timescale = rtpTrack.getTimescale();

		try
		{
			int payloadOffset = 0;

			payloadOffset = skipRTPExtensions(data, offset, packetLength, 12);

			int currentOffset = payloadOffset;

			boolean isKeyFrame = false;
			boolean isEndPart = false;
	
			// Example: flag byte 0x62 gives key frame and end part set, frameType (98>>3)&3 = 0,
			// and codecType (98>>1)&3 = 1, so the codec id is 6.
			isKeyFrame = (data[offset + payloadOffset + 0] & 0x40) == 0x40 ? true : false;
			isEndPart = (data[offset + payloadOffset + 0] & 0x20) == 0x20 ? true : false;
			int frameType = (data[offset + payloadOffset + 0] >> 3) & 0x3;
			int codecType = (data[offset + payloadOffset + 0] >> 1) & 0x3;
			// skip the two byte payload header
			currentOffset += 2;

			setVideoCodecId(rtpTrack, codecType == 0 ? 3 : 6);
	
			// This local hides the field; it stays null while waiting, so the end-part handling is
			// skipped.
			RTPPacket currentPacket = null;

			// Any packet that does not follow the last one, including the first packet, restarts
			// the wait for a key frame.
			if (lastSequence == -1L || (lastSequence + 1L) != sequence.longValue())
				waitForKeyFrame = true;

			if (waitForKeyFrame)
			{
				if (isKeyFrame)
					waitForKeyFrame = false;
			}

			if (waitForKeyFrame)
				clearPacket();
			else
			{
				currentPacket = getOrCreatePacket(timestampRollover.get(), codecType, frameType);
				PacketFragment fragment = new PacketFragment(data, offset+currentOffset, packetLength - currentOffset);
				currentPacket.addFragment(fragment);
			}

			if (currentPacket != null)
			{
				if (isEndPart)
				{
					// Without RTCP sync for the frame's timecode, the whole frame is dropped and a
					// missing-RTCP warning may be logged.
					boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

					if (!isTimeSyncReady)
					{
						clearPacket();
						if (!isTimeSyncReady)
							checkRTCPMissingWarning();
					}
					else
					{
						long timecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);

						if (debugLog)
							currentPacket.setDebugLog(true);
						currentPacket.write(rtpTrack, timecode);

						clearPacket();
					}
				}
			}
			// Updated for dropped packets too, so the next gap check compares against the last
			// packet seen. After an exception this is skipped, and the next packet is seen as a
			// gap.
			lastSequence = sequence.longValue();
			adjTimecode = timestampRollover.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(41+86,"") + ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been handled and time sync is ready for its timestamp.
		if (adjTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecode))
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
