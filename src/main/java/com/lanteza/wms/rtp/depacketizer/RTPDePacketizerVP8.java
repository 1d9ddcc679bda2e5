/*
 * Depacketizes a video track with codec id 8 into output packets of type 9. Each accepted RTP
 * packet has its payload descriptor parsed and stripped, and the rest is appended to the frame in
 * progress, which is created by ensurePacket. A set marker bit closes the frame and passes it to
 * sendPacket in the base class. A sequence gap or reordering switches to waitingForKeyframe, a
 * mode that discards packets until one with the marker bit re-anchors the timestamp and sequence
 * number. keyframeTimecode follows the latest accepted packet, and getAdjTimecode converts it for
 * the RTCP event handler registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST		= 0x80;
	public static final int FLAGS_ISLAST		= 0x40;
	public static final int FLAGS_ISKEY			= 0x01;
	
	private RTPSequence			sequence	= new RTPSequence();

	private RTPPacket					packet					= null;
	private byte[]						codecConfigBytes		= null;
	private byte[] 						extraBytes				= null;

	private Object						lock					= new Object();
	private long						keyframeTimecode		= -1;
	private long						lastSequenceNumber      = -1;
	private boolean						waitingForKeyframe		= false;
	private int							frameCount              = 0;
	private boolean						sawKeyframe				= false;
	private int							skipCount				= 0;
	private byte[]						payloadBuffer			= null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean started = false;
	private long previousTimecode = -1;
	private long baseTimecode = -1;
	
	private RTPPacket pendingPacket = null;
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 183 / 35));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isVideo())
		{
			String codecString = rtpTrack.getSampleType();
			if (codecString != null && codecString.toLowerCase().startsWith(Base64.copyValueOf("", 15 * 61)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 2 + 47) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("", 875 / 193) + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}

		if (!checkRTCPSSRC(address, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, offset, length);
	}
	
	/**
	 * Does nothing while a frame is in progress, so every fragment of a frame shares the first
	 * fragment's timestamp and starts with frame type 2.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
    /**
     * Builds a log prefix from the stream name, or a fixed text when the track is null, followed
     * by the current time formatted in the system default time zone and locale.
     */
    public static String logTimeContext(RTPTrack rtpTrack)
    {
    	String logPrefix = "";
        Date date = new Date();
         
        FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.getChars(101 + 29, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        
        String streamName = (rtpTrack == null ? Base64.copyValueOf("", 55 * 47) : rtpTrack.getStream().getStreamName());
        String encTimeDate = fdf.format(date);
        return streamName + FileChunk.getChars(1269 / 188, "") + encTimeDate + FileChunk.getChars(59 * 61, "");
    }

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int maxLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -51 - 38) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("", 37 + 57) + DebugUtils.formatBytesShort(buf, offset, maxLog) + "");
		}
		
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buf, offset, length);
		if (!checkRTPSSRC(address, rtpTrack, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, buf, offset, length);
				
		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		
		timestamp.set(rtpTimestamp);							

		setVideoCodecId(rtpTrack, 8);
				
		try
		{
			int index = skipRTPExtensions(buf, offset, length, 12);

			// This is the top bit of the second RTP header byte, the marker bit, which this code
			// treats as the end of a frame.
			int flags = (buf[offset+1] >> 7) & 0x01;
			boolean sawLastFragment = (flags == 1);
			
			// While waiting, every packet is discarded and counted in frameCount. A packet with
			// the marker bit resets the anchors and ends the wait, so the next packet starts a
			// fresh frame.
			if (waitingForKeyframe)
			{
				if (sawLastFragment)                                        // last rtp packet of a frame
				{
					keyframeTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue();
					
					waitingForKeyframe = false;
				}

				frameCount++;
				
				// Any partly built frame is abandoned.
				packet = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 12 - -46) + frameCount);
				
				return;
			}

			long rtpSequence = sequence.longValue();
			// Expects each sequence number to be the previous one plus 1. lossCount counts the
			// breaks in that order since the last in-order packet; more than 30 forces the wait
			// mode even for late packets.
			if (lastSequenceNumber != -1 && (lastSequenceNumber + 1) != rtpSequence)
			{
				lossCount++;
				
				if (lossCount > 30)
				{
					waitingForKeyframe = true;
					frameCount = 0;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(45 * 9, "") + rtpSequence + FileChunk.getChars(15 * 37, "") + lastSequenceNumber + Base64.copyValueOf("", -16 - -1) + lossCount);
				}
				else
				{
					// out-of-order packets are dropped
					if(rtpSequence <= lastSequenceNumber)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 17 * 19) + rtpSequence + FileChunk.getChars(270 / 88, "") + lastSequenceNumber + FileChunk.getChars(1042 / 206, "") + lossCount);

						return;
					}

					waitingForKeyframe = true;
					frameCount = 0;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.copyValueOf("", 1313 / 188) + rtpSequence + Base64.copyValueOf("", 57 * 9) + lastSequenceNumber + FileChunk.getChars(104 - 36, "") + lossCount);
				}
				
				if (waitingForKeyframe)
				{
					packet = null;
					// Anchors on the current packet, so the gap is not counted again when the next
					// packet arrives.
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}

			// Every accepted packet moves the timecode used by getAdjTimecode, and the in-order
			// packet resets lossCount to 0.
			keyframeTimecode = timestamp.get();
			lastSequenceNumber = sequence.longValue();
			lossCount = 0;
			
			int startOfData = index;
			if (startOfData < length)
			{
				// In the first descriptor byte, 0x80 flags an extension byte. In that byte, 0x80
				// means a picture id of 1 or 2 bytes (2 when its top bit is set), 0x40 adds one
				// byte, and 0x30 adds one more. For example, 0x90, then 0x80, then a picture id
				// starting 0x81 puts the data 4 bytes after index.
				int codecDataSkipValue = buf[offset + startOfData++] & 0xff;
				// payload descriptor: X, N, S and partition id, then the optional extension fields
				if ((codecDataSkipValue & 0x80) != 0 && startOfData < length)
				{
					int extension = buf[offset + startOfData++] & 0xff;
					if ((extension & 0x80) != 0 && startOfData < length)
						startOfData += ((buf[offset + startOfData] & 0x80) != 0) ? 2 : 1;
					if ((extension & 0x40) != 0)
						startOfData++;
					if ((extension & 0x30) != 0)
						startOfData++;
				}
				// the frame header opens partition 0: its inverse key frame bit is 0 for key frames
				boolean isKeyFrame = (codecDataSkipValue & 0x17) == 0x10 && startOfData < length && (buf[offset + startOfData] & 0x01) == 0;
				
				// A packet holding only the descriptor adds no fragment and cannot close a frame.
				if (startOfData < length)
				{
					ensurePacket(timestamp.get()); 

					PacketFragment pf = new PacketFragment(buf, offset + startOfData, length - startOfData);
					packet.addFragment(pf);
					// Only the packet that carries the frame header can raise the frame type from
					// 2 to 1.
					if (isKeyFrame)
						packet.setFrameType(1);
					
					if (sawLastFragment)
					{
						if (packet != null)
						{
							// The whole frame is sent with isLastInFrame false, and the frame is
							// cleared for the next one.
							sendPacket(rtpTrack, packet, false);
						}
						packet = null;
					}							
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, and the current frame is left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(-31 - -61, "") + e.toString());

			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// When the track asks to wait for the first end, packets are discarded until the first
		// packet with the marker bit.
		waitingForKeyframe = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and sync is ready for its timestamp.
		if (keyframeTimecode == -1 || !(rtcpHandler.isTimeSyncReady(rtpTrack, keyframeTimecode)))
			return -1;
		
		long rtpTimecode = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, rtpTrack.getTimescale());
		
		return rtpTimecode;
	}
}
