/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed prefix, writing each RTP
 * packet's payload as one audio packet with codec id 1. Each timestamp goes through a rollover
 * counter. A packet is written only once the shared RTCPHandler reports time sync as ready,
 * stamped with the handler's millisecond conversion. RTCP packets pass a sender check and then go
 * to that handler. startup registers an SDES handler on it. getAdjTimecode converts the last
 * handled timecode the same way.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	/**
	 * Added as an SDES listener on the RTCP handler in startup, with this depacketizer set as its
	 * timecode provider.
	 */
	private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();
    
    
    // sequence, timecode and packet data members
    private RTPSequence sequence = new RTPSequence();
    /**
     * Stays -1 until the first RTP packet gets through, so getAdjTimecode returns -1 until then.
     */
    private long lastTimecode = -1;

    private RolloverLong timecodeRollover = new RolloverLong(32);
    
    private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
    private boolean isFirst = true;


	/*
	 * IRTPDePacketizer methods
	 */
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
    	super.init(rtpContext, rtpDePacketizerItem);

        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-22 - -43, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
        {
        	String sampleType = track.getSampleType();
        	// The prefix match ignores case.
        	if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(334 / 109, "")))
        		return true;
        }
		return false;
	}


	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bOffset, int bLen)
	{
		if (debugLog)
		{
			int maxBytes = Math.min(bLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(4 - 56, "")+track.getTrackId()+""+bLen+Base64.copyValueOf("", 28 + 3)+DebugUtils.formatBytesShort(buffer, bOffset, maxBytes)+"");
		}
		
		// check for an invalid sender
		if (!checkRTCPSSRC(socketAddress, track, buffer, bOffset, bLen))
			return;
		
		// handle the report based on the type
		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, bOffset, bLen);
	}    

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bOffset, int bLen)
	{
		if (debugLog)
		{
			int maxBytes = Math.min(bLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -57 - -1)+track.getTrackId()+""+bLen+FileChunk.getChars(-27 - 21, "")+DebugUtils.formatBytesShort(buffer, bOffset, maxBytes)+"");
		}
		
		// handle rtp report from the session
		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, bOffset, bLen);

		// check for an invalid sender
		if (!checkRTPSSRC(socketAddress, track, buffer, bOffset, bLen))
			return;
		
		// Padding is dropped first, so sequence tracking and the payload slice both use the
		// unpadded length.
		int packetLen = removeRTPPadding(buffer, bOffset, bLen);
    	
		//Get sequence number
		sequence.handleRTPPacket(track, buffer, bOffset, packetLen);
		
		// get the timecode
		long timecodeNow = BufferUtils.byteArrayToLong(buffer, bOffset+4, 4);
		// The rollover value's get result is the timecode used for the packet, for sync and for
		// lastTimecode.
		timecodeRollover.set(timecodeNow);
		
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		// 1: ADPCM codec id
		setAudioCodecId(track, 1);
		
		try
		{
			int hdrLen = 12;
			hdrLen =  skipRTPExtensions(buffer, bOffset, packetLen, hdrLen);
		
			int padLen = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				// 8: audio packet type
				currentPacket.setType(8);
				currentPacket.setCodec(1);
				// Channel bits are 2 + channels - 1, and the rate bits are 0x0C above 22050 Hz,
				// 0x08 above 11025 and 0x04 above 8000; 44100 Hz stereo gives 3 | 0x0C = 0x0F.
				int frameType = 2 + (channelCount-1);
				if (timescale > 22050)
					frameType = (byte)(frameType | 0x0C);
				else if (timescale > 11025)
					frameType = (byte)(frameType | 0x08);
				else if (timescale > 8000)
					frameType = (byte)(frameType | 0x04);
				System.out.println(FileChunk.getChars(58 + 89, "")+timescale+""+channelCount+""+Integer.toHexString(frameType&0xFF));
				currentPacket.setFrameType(frameType );
				
				currentPacket.setTimecode(timecodeRollover.get());
			}
			
			// The payload begins after the 12-byte header and any extensions, and padLen stays 0.
			PacketFragment fragment = new PacketFragment(buffer, bOffset+hdrLen+padLen, packetLen-(hdrLen+padLen));
			currentPacket.addFragment(fragment);
			
			fragmentCount++;
			
			// Before sync is ready the payload is dropped, not queued, because currentPacket is
			// cleared below either way.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!timeSyncReady)
			{
	       		// if no SR has been received wait until one is before saving any media data
	        	if (!timeSyncReady)
	        	{
					checkRTCPMissingWarning();
	        	}
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);    	
			
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, timecode);
			}
			// Each RTP packet becomes its own media packet, so the state is reset after every one.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// Failures are logged at debug level only, so lastTimecode keeps its earlier value.
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 360 / 86)+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		// The provider must be set before the handler is registered, so SDES events never see it
		// unset.
		eventHandler.setTimecodeProvider(this);
       	rtcpHandler.addEventListener(eventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	// IRTPTimecodeProvider method
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any packet or before sync is ready; otherwise it returns the last
		// timecode in stream milliseconds.
		long retTimecode = -1;
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			{
				retTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
			}
		}
		return retTimecode;
	}
}
