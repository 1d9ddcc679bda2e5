/*
 * Builds H.263 video frames from RTP packets by grouping every packet that shares an RTP timestamp
 * into one RTPPacket and sending it when a packet with a new timestamp arrives. Flag bits in each
 * payload header decide how many bytes are skipped before the frame data. The first fragment of a
 * frame is decoded to choose its frame type. If no key frame is seen within maxWaitPackets sent
 * frames, frames at a fixed interval after that are marked type 1. Packet data is held back until
 * RTCP time sync is ready for the current timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;

	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long previousSeq = -1;

	private int fragmentCount = 0;
	private int recoveredFrameCount = 0;
	private H263Frame frame = null;
	private byte[] nextFrameBuffer = null;
	private byte[] nextBackBuffer = null;
	private Object lock = new Object();
	private long keyTimestamp = -1;
	private long firstTimecode = -1;
	private boolean waitForFirstEnd = false;
	
	private int frameCount = 0;
	private int lastTR = 0;
	private boolean recoveringMissedPacket = false;
	private int fragmentSequence = 0;
	private byte[] lastBuffer = null;
	private RTCPEventHandlerGeneric timeSyncHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean receivedFirstMarker = false;
	private long firstSeq = -1;
	private RTPPacket midFragmentPacket = null;
	private boolean midFragment = true;
	/**
	 * Two-byte array allocated in init, so it holds zeros; it is added ahead of the frame data
	 * when the P bit is set.
	 */
	private byte[] payloadHeader = null;
	/**
	 * Counts frames sent and serves as the frame index for key-frame tracking.
	 */
	private long packetCount = 0;
	
	/**
	 * packetCount at the most recent type-1 frame, or -1 if none has been seen.
	 */
	private long keyFrameIndex = -1;
	private boolean keyFrameMissing = false;
	private int maxWaitPackets = 300;
	private int keyFrameInterval = 48;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(19 * 11, ""));
		payloadHeader = new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(65 - 54, "")))
					return true;
			}
		}
		return false;
	}


	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtcpData, int off, int len)
	{
		if (debugLog)
		{
			int dataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(20 + 114, "") + track.getTrackId() + "" + len + FileChunk.getChars(5 * 59, "") + DebugUtils.formatBytesShort(rtcpData, off, dataLen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddress, track, rtcpData, off, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpData, off, len);
	}

	/**
	 * Creates a packet only when none is in progress, defaulting to frame type 2 until the first
	 * fragment is decoded.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}
		
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpData, int off, int len)
	{
		if (debugLog)
		{
			int headerLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 43 + 55) + track.getTrackId() + "" + len + FileChunk.getChars(39 + 87, "") + DebugUtils.formatBytesShort(rtpData, off, headerLen) + "");
		}
		
		// receiver reports
		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtpData, off, len);

		if (!checkRTPSSRC(remoteAddress, track, rtpData, off, len))
			return;

		int dataLen = 0;
		int headerLen = 0;
		
		dataLen = removeRTPPadding(rtpData, off, len);
		
		sequence.handleRTPPacket(track, rtpData, off, dataLen);		
		
		timestamp.set(BufferUtils.byteArrayToLong(rtpData, off+4, 4));
		
		track.getTimescale();

		setVideoCodecId(track, 9);
		
		long timecode = timestamp.get();
		
		// A new timestamp ends the current frame: with timestamps 1000, 1000 and 4000, the third
		// packet sends the first two as one frame and starts a new one.
		if (packet != null && packet.getTimecode() != timecode)
		{
			sendPacket(track, packet, false);
			packetCount++;
			packet = null;
		}
		
		if (packet == null)
			packet = getOrCreatePacket(timecode);
		
		try
		{						
			headerLen = skipRTPExtensions(rtpData, off, dataLen, 12);
			
			// H.263 RTP header fields
			int baseOffset = 0;
			
			boolean P = ((rtpData[off+headerLen+baseOffset] >> 2) & 0x1) == 1;				// P: 1  bit (a 2 byte payload header is prepended to the frame data if set)
			boolean V = ((rtpData[off+headerLen+baseOffset] >> 1) & 0x1) == 1;				// V: 1  bit (There is an eight bit field following the first byte header if V is set to one)
			// PLEN spans two bytes: bit 0 of the first byte becomes its high bit and the top five
			// bits of the second byte its low bits, so bit 1 with 0x50 gives 32 + 10 = 42.
			int PLEN = ((rtpData[off+headerLen+baseOffset] & 0x1)<<5);						// PLEN: 6 bits (If PLEN is not equal to zero then it will specify the length in bytes of the extra picture header. If PLEN equals zero then no extra picture header is present)
			baseOffset++;
			PLEN += ((rtpData[off+headerLen+baseOffset] >> 3) & 0x1F);
			int PEBIT = rtpData[off+headerLen+baseOffset] & 0x7;	// PEBIT: 3 bits (This field specifies how many bits in the last data byte of the picture header to ignore. It will normally be zero.)			
			
			baseOffset++;
			if (V)
				baseOffset++; // skip V field
			
			// Until time sync is ready for this timecode, the method returns without adding data,
			// and the empty packet stays in place.
			if (packet != null)
			{
				boolean syncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!syncReady)
				{
					if (!syncReady)
						checkRTCPMissingWarning();
					return;
				}
			}			
			
			if (PLEN > 0)
			{
				baseOffset += PLEN;
			}
			
			boolean firstFrag = false;
			
			// The first fragment is detected before the P header is added, so the header's two
			// bytes do not count.
			if (packet.getSize() <= 0)
				firstFrag = true;

			// Append 2 byte RTP payload header
			if (P)
			{
				packet.addFragment(new PacketFragment(payloadHeader));
			}
			
			// When no frame data remains, the method returns, but a P header fragment added above
			// stays in the packet.
			int fragLen = dataLen - (headerLen+baseOffset);
			if (fragLen <= 0)
				return;
			
						
			// The header is decoded only when at least five bytes are present; a null result keeps
			// frame type 2.
			if (firstFrag && fragLen >= 5)
			{
				int frameType = 2;				
				
				H263Frame h263Frame = H263Utils.decodeH263Header(rtpData, off+headerLen+baseOffset, fragLen);
				if (h263Frame != null)
					frameType = h263Frame.frameType;
				
				if (frameType == 1)
				{
					keyFrameIndex = packetCount;
				}
				
				// With maxWaitPackets 300 and keyFrameInterval 48, reaching frame 300 with no key
				// frame seen logs a warning, and frames 300, 348, 396 and so on are then marked
				// type 1; keyFrameMissing stays set.
				if (keyFrameIndex < 0 && packetCount == maxWaitPackets)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 61 * 63)+maxWaitPackets);
					keyFrameMissing = true;
				}
				
				if (keyFrameMissing)
				{
					if (((packetCount - maxWaitPackets) % keyFrameInterval) == 0)
					{
						frameType = 1;
					}					
				}
				
				packet.setFrameType(frameType);
			}			
			
    		packet.addFragment(new PacketFragment(rtpData, off+headerLen+baseOffset, fragLen));			
		}
		catch (Exception e)
		{
			// Exceptions are logged, and whatever was added to the packet stays in it.
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 41 * 53) + e.toString());
		}		
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timeSyncHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timeSyncHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}


	/**
	 * Returns -1 while keyTimestamp is -1 or RTCP time sync is not ready for it; otherwise returns
	 * it converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (keyTimestamp == -1)
			return -1;
		
		if (rtcpHandler.isTimeSyncReady(track, keyTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(keyTimestamp, track.getTimescale());
		return -1;
	}
}
