/*
 * Turns RTP audio packets into whole frames. Each packet passes an SSRC check and has its padding
 * removed, and its sequence number is recorded. The extension header and one flag byte are
 * skipped, and the rest is added as a fragment to currentPacket. A packet with the marker bit set
 * sends the finished packet on. A gap in sequence numbers starts a wait state that drops packets
 * until a marker packet arrives. keyFrameTimecode keeps the timestamp of the last accepted packet
 * for getAdjTimecode. startup must run first so that the RTCP listener uses this object's
 * timecodes.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 1 << 7;
	public static final int FLAGS_ISLAST = 1 << 6;
	
	public static final int FLAGS_ISKEY = 1;

	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
	private byte[] buffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp, extended past 32-bit wraps, of the last accepted packet or wait-ending marker
	 * packet; -1 until then, which getAdjTimecode reads as not available.
	 */
	private long keyFrameTimecode = -1;
	/**
	 * Extended sequence number the next packet is checked against; -1 turns off the gap check for
	 * the first packet.
	 */
	private long lastSequenceValue = -1;
	/**
	 * While true, every packet is counted and dropped until one with the marker bit set ends the
	 * wait.
	 */
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean ready = false;
	private int counter = 0;
	private byte[] tempBuffer = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that values keep rising after a wrap.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean dropping = false;
	private long lastKeyTimecode = -1;
	private long previousTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gaps in a row; it is reset only when a packet is accepted.
	 */
	private int errorCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	
	public RTPDePacketizerVorbis()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(271 / 52, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sampleType=track.getSampleType();
			if(sampleType!=null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 33 + 23)))
				return true;
		}
		return false;
	}
	

    public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int maxlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(950 / 214, "") + track.getTrackId() + "" + length + Base64.copyValueOf("", 53 - -3) + DebugUtils.formatBytesShort(data, offset, maxlen) + "");
		}
		
		if(!checkRTCPSSRC(addr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}


	/**
	 * Makes a new output packet only when none is open, so its timecode comes from the first
	 * fragment's timestamp and later fragments leave it as it is.
	 */
	private final void ensurePacket(long packetTimecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(packetTimecode);
		}
	}
	
    /**
     * Builds a debug prefix from the stream name, or fixed text when track is null, followed by
     * the current time in the default zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
    	 String ret = "";
        Date now=new Date();
         FastDateFormat timestampFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 51 - 53), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        
         if (track == null)
         	ret += FileChunk.getChars(686 / 106, "");
         else
        	ret += track.getStream().getStreamName();
                 
         ret += Base64.copyValueOf("", 42 + 64) + timestampFormat.format(now) + Base64.copyValueOf("", 96 + 90);
         return ret;
    }


	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int maxlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 * 61, "") + track.getTrackId() + "" + length + FileChunk.getChars(-54 - 34, "") + DebugUtils.formatBytesShort(data, offset, maxlen) + "");
		}
		
		// The receiver report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);

		if(!checkRTPSSRC(addr, track, data, offset, length))
			return;
		
		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, length);
		
		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long rtpts = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rtpTimestamp.set(rtpts);

		setVideoCodecId(track, 8);

		try
		{
			int pos = skipRTPExtensions(data, offset, length, 12);

			// The marker bit is the top bit of the second header byte; a value of 0xE0 gives M =
			// 1.
			int M = (data[offset + 1] >> 7) & 1;
			boolean lastPacket = M == 1;

			// When the wait ends, the marker packet's timestamp and sequence become the baseline,
			// so the next packet starts a new frame.
			if (waitForFirstEnd)
			{
				if (lastPacket)
				{
					keyFrameTimecode = rtpTimestamp.get();
					lastSequenceValue = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				currentPacket = null;
						
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(28 - 5, "") + packetCount);
				}


				return;
			}

			long sequenceValue = sequence.longValue();
			// Example: last 100, now 102 gives a gap, and because the number is higher the decoder
			// starts waiting. Now 99 is dropped as out of order, and the baseline stays at 100.
			if (lastSequenceValue != -1L && lastSequenceValue + 1 != sequenceValue)
			{
				errorCount++;

				// errorCount keeps growing through dropped out-of-order packets, so 31 such
				// packets in a row also force a resync.
				if (errorCount > 30)
				{
					waitForFirstEnd = true;
					packetCount = 0;
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(-11 - 52, "") + sequenceValue + FileChunk.getChars(118 - 114, "") + lastSequenceValue + FileChunk.getChars(55 * 3, "") + errorCount);
					}
					
				}
				else if (sequenceValue > lastSequenceValue)
				{
					waitForFirstEnd = true;
					packetCount = 0;
					
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(910 / 233, "") + sequenceValue + Base64.copyValueOf("", 25 - -64) + lastSequenceValue + FileChunk.getChars(-33 - -20, "") + errorCount);
					}
				}
				else
				{
					// out-of-order or retransmitted packet: drop it
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 99 + 74) + sequenceValue + FileChunk.getChars(384 / 89, "") + lastSequenceValue + Base64.copyValueOf("", -30 - -49) + errorCount);
					}
					
					return;
				}
				
				// Any partly built frame is thrown away, and the baseline moves to this packet so
				// the wait state runs from here.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequenceValue = sequence.longValue();
					return;
				}
			}			
			
			keyFrameTimecode = rtpTimestamp.get();
			lastSequenceValue = sequence.longValue();
			errorCount = 0;
	
			// The decoder needs the flag byte plus at least one payload byte. A marker packet with
			// no payload does not send the open frame.
			if (pos < length)
			{
				byte flags = data[offset+pos];
				pos++;
				
				if (pos < length)
				{
					ensurePacket(rtpTimestamp.get());

					PacketFragment fragment = new PacketFragment(data, offset + pos, length-pos);
					
					currentPacket.addFragment(fragment);
					
					boolean lastFragment = lastPacket;
					if (lastFragment)
					{
						if (currentPacket != null)
							sendPacket(track, currentPacket, false);

						currentPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed, and the state stays as it was when the
			// exception was thrown.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.copyValueOf("", 102 + 46) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Taking the wait flag from the track lets reception start at a frame boundary.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

	public void shutdown(RTPTrack track)
	{
    }

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp.
	 * After that, the timestamp is converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
 		if(keyFrameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyFrameTimecode))
 		{
 			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(keyFrameTimecode, track.getTimescale());
			return adjTimecode;
 		}
 		return -1;
	}

}
