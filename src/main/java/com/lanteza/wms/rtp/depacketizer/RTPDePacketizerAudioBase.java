/*
 * Base for audio depacketizers. It adds sendPacket, which converts a packet's RTP timecode to
 * stream milliseconds through the RTCPHandler. It then writes the packet to the track with the
 * given buffering flag, and errors are logged and swallowed.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	super.init(rtpContext, rtpDePacketizerItem);
    }

	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean isRTCBuffered)
	{
		try
		{
			// get timecode and send packet data
			int timescale = track.getTimescale();

			// The track's timescale drives the conversion, and the handler replaces a non-positive
			// value with 1000.
			long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

			if (debugLog)
				currentPacket.setDebugLog(true);
			currentPacket.write(track, timecode, isRTCBuffered);
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(846 / 249, "") + e.toString());
            e.printStackTrace();
        }
	}
}
