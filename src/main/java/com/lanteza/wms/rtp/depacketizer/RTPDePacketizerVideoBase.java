/*
 * Provides the shared video output path. sendPacket checks RTCP time sync for the packet's
 * timecode, and for codec 7 it tries to derive the codec configuration from the packet itself. It
 * writes a configuration from the getCodecConfig hook before the first written packet, then writes
 * the packet at the converted timecode. isCodecConfig and getCodecConfig are hooks that return
 * false and null here, and subclasses may override them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet that is written, so the codec configuration is written at
	 * most once per instance.
	 */
	protected boolean isFirstPacket	= true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isLastInFrame)
	{
		try
		{
			int timecodeScale = rtpTrack.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(rtpTrack);
			
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
			
			// For codec 7 without a known config, SPS and PPS found in the packet are formatted
			// with the track's profile-level-id bytes and stored on the track, which lets this
			// same packet be written.
			if(packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(rtpTrack);
				if(configInfo != null)
				{
		    		byte extraBytes[] = rtpTrack.getProfileLevelIdBytes();
					byte[] b_config = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, extraBytes);
		    		rtpTrack.setCodecConfig(b_config);
		    		isCodecConfig = true;
				}
			}
			
			// Packets are not written before time sync is ready; they are dropped after a
			// missing-RTCP warning check.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();	
			}
			else
			{
				// AVC packets are held back until the codec config is known
				if(packet.getCodec() != 7 || isCodecConfig)
				{				
					// get the client clock info
					long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timecodeScale);
			
					if (isFirstPacket)
					{
						if (packet.getCodec() == 7)
						{
							// With the default hook this is null, so nothing is written here
							// unless a subclass supplies bytes.
							byte[] codecConfigBytes = getCodecConfig(rtpTrack);
	
							if(debugLog) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(902 / 233, "")+(codecConfigBytes==null ? FileChunk.getChars(26 + 25, "") : DebugUtils.formatBytes(codecConfigBytes)));
							
				    		if(codecConfigBytes != null)
				    			RTPUtils.writeCodecConfig(rtpTrack,timecode, codecConfigBytes);
						}

			    		isFirstPacket = false;
					}
					if (debugLog) {
						packet.setDebugLog(true);
					}
					
					packet.write(rtpTrack,timecode,isLastInFrame);			
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and printed, and the packet is lost.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(11 * 63, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
