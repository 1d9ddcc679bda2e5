/*
 * Turns incoming RTP audio for one track into timed audio packets. canHandle picks codec id 7 or 8
 * from the track's sample type, and startup registers the RTCP listeners. Each RTP packet then
 * goes through receiver-report accounting, the source checks, and padding and extension stripping.
 * It is written as a single-fragment packet once RTCP time sync is ready, otherwise it is dropped.
 * RTCP packets feed the shared RTCP handler, and getAdjTimecode exposes the latest synced time to
 * listeners.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
	private long lastTimecode = -1L;
	/**
	 * Extends the 32-bit RTP timestamp so it keeps increasing across wraparound.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	@SuppressWarnings("unused")
	private boolean sequenceStarted = true;

	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21-13, ""));
	}

	/**
	 * Besides answering, it records the codec id that handleRTPPacket publishes. A non-audio track
	 * or a null sample type returns false and leaves the id unchanged.
	 */
	public boolean canHandle(RTPTrack rtptrack)
	{
		if(rtptrack.isAudio())
		{
			String sampleType = rtptrack.getSampleType();
			if(sampleType != null)
			{
				boolean canHandle = false;
				if(sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 25-22))) 
				{
					codecId = 7;
					canHandle = true;
				}
				else if(sampleType.toLowerCase().startsWith(FileChunk.getChars(59*37, ""))) 
				{
					codecId = 8;
					canHandle = true;
				}
				return canHandle;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtptrack,byte[] data,int off,int len) 
	{
		if(debugLog)
		{
			int maxDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 35*23)+rtptrack.getTrackId()+""+len+FileChunk.getChars(52-21, "")+DebugUtils.formatBytesShort(data, off, maxDataLen)+"");
		}
		// Packets from an unexpected host or SSRC stop here, so they never affect time sync.
		if(!checkRTCPSSRC(socketAddr,rtptrack, data, off, len))
			return;
		rtcpHandler.handleRTCPPacket(socketAddr,rtptrack,data,off,len);
	}

	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtptrack,byte[] data,int off, int len)
	{
		if(debugLog)
		{
			int maxDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(10+111, "")+rtptrack.getTrackId()+""+len+Base64.copyValueOf("", 91-62)+DebugUtils.formatBytesShort(data, off, maxDataLen)+"");
		}
		
		// Receiver reports count every packet, including ones the source check below rejects.
		receiverReportHandler.handleRTPPacket(socketAddr, rtptrack, data, off, len);
		
		if(!checkRTPSSRC(socketAddr,rtptrack, data, off, len))
			return;

		// Padding is stripped before sequence tracking and payload slicing, so trailing pad bytes
		// are not treated as audio.
		len = removeRTPPadding(data, off, len);
		
		rtpSequence.handleRTPPacket(rtptrack, data, off, len);
		
		// RTP timestamp from the packet header
		long mediaTimestamp = BufferUtils.byteArrayToLong(data, off+4, 4);
		timecodeRollover.set(mediaTimestamp);
		int trackAudioRate = rtptrack.getTimescale();
		int trackChannels = rtptrack.getChannelCount();
		// An unset or zero channel count is treated as mono.
		if(trackChannels <= 0)
			trackChannels = 1;
		
		setAudioCodecId(rtptrack, codecId);
		
		try
		{
			int hzOff = skipRTPExtensions(data, off, len, 12);
			int paddingOff = 0;
			
			// Falls back to the sample type when canHandle has not set a codec id.
			if(codecId<=0)
			{
				String sampleType = rtptrack.getSampleType();
				if(sampleType != null)
				{
					if(sampleType.toLowerCase().startsWith(FileChunk.getChars(18-(-1), "")))
					{
						codecId = 7;
					}
					else if(sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 82+63)))
					{
						codecId = 8;
					}
				}
			}
			
			// currentPacket is reset after every packet, so each RTP packet starts a fresh
			// RTPPacket holding exactly one fragment.
			if(currentPacket == null)	// first fragment in the packet
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);
				
				// The base frame type is 2 plus channels minus one, with rate bits ORed in.
				// Example: stereo at 44100 gives 3 | 0xc = 15, while mono at 8000 stays 2.
				int frameType = 2 + (trackChannels-1);
				if(trackAudioRate > 22050)
					frameType = (byte)(frameType | 0xc);
				else if(trackAudioRate > 11025)
					frameType = (byte)(frameType | 8);
				else if(trackAudioRate > 8000)
					frameType = (byte)(frameType | 4);
					
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The fragment covers the payload after the 12-byte header and any extension, up to
			// the padding-trimmed length.
			PacketFragment fragment = new PacketFragment(data, off+hzOff+paddingOff, len-(hzOff+paddingOff));
			currentPacket.addFragment(fragment);
			fragmentCount++;
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtptrack,currentPacket.getTimecode());
			// Until RTCP provides a time mapping, the packet is dropped and the missing-RTCP timer
			// is checked instead.
			if(!timeSyncReady)
			{
				if(timeSyncReady == false)
					checkRTCPMissingWarning();				
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(),trackAudioRate);
				if(debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtptrack, timecode);
			}
			currentPacket = null;
			fragmentCount = 0;
			// Updated even for dropped packets, so getAdjTimecode can report as soon as sync
			// arrives.
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39*49)+e.toString());
		}
	}

	public void shutdown(RTPTrack rtptrack)
	{
		
	}

	/**
	 * Returns -1 before the first packet or while time sync is not ready; otherwise it converts
	 * the last raw timecode using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtptrack)
	{
		if(lastTimecode != -1L && rtcpHandler.isTimeSyncReady(rtptrack,lastTimecode))
		{
			int sampleRate = rtptrack.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode,sampleRate);
			return adjTimecode;
		}
		else
		{
			return -1L;
		}
	}

	/**
	 * Registers the built-in listener first, then any application-configured one, on the same RTCP
	 * handler.
	 */
	public void startup(RTPTrack rtptrack) {
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtptrack);
	}
}
