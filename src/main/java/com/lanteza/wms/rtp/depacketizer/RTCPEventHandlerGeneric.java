/*
 * Turns the items of an RTCP SDES chunk into a data packet on the track's media stream. onSDES
 * copies each item into a mixed array and serializes it after a leading string item. It then
 * writes the bytes, under the stream lock, stamped with the larger of the stream's current audio
 * and video timecodes. RTCPHandler.notifyEventSDES calls it once for each parsed SDES chunk after
 * it has been added as a listener.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

// handles the SDES rtcp packets that contain generic text by sending them as flv_datatag packets
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/*
	 * com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify methods
	 */
	
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
	{
		try
		{
			// When the stream has SDES events turned off, the items are dropped with no packet and
			// no log.
			if (!track.getRTPStream().isSendSDESEvents())
				return;

			AMFDataMixedArray ma = new AMFDataMixedArray();
			for(String key:sdesItems.keySet())
			{
				ma.put(key, new AMFDataItem(sdesItems.get(key)));
			}
			
			AMFDataList flvdata = new AMFDataList();
			// The first list entry is a fixed string item and the item map follows it, so the
			// serialized payload always holds two values.
			flvdata.add(new AMFDataItem(Base64.copyValueOf("", 245 / 81)));
			flvdata.add(ma);
			byte[] data = flvdata.serialize();
			
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null && data != null)
			{
				synchronized(track.getRTPStream().getStreamLock())
				{
					// Packets are written only once audio or video has a positive timecode; before
					// that the event is discarded rather than stamped at zero.
					long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					if(timecode > 0)
					{
						// 18: data packet type
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(data.length);
						stream.startDataPacket();
						stream.addDataData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.getChars(25 - -6, "") + e.toString());
			e.printStackTrace();
		}
	}
}
