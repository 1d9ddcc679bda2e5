/*
 * Runs as the live player of a repeating stream: init records the stream's packetizer name, and
 * each play call looks up that packetizer for the parent stream, collects the items from its next
 * sequence on, writes them to the output and advances the sequence. The packetizer id, next
 * sequence and work buffer persist across play calls, so one instance follows one stream. A
 * packetizer of any other type is ignored and nothing is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// origin side of live repeating: hands the edge the packetizer's repeater items it has not sent yet, each item (its
// header, then its media bytes) as one video message, which the edge's SanJoseStreamerLiveRepeaterReceiver reads
public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private String packetizerName = null;
	/**
	 * Id of the packetizer read last time; when it changes, the sequence restarts.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Sequence number to ask for next; -1 means nothing has been sent from the current packetizer.
	 */
	private long nextSequence = -1;
	private byte[] workBuffer = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.packetizerName = stream.getLiveStreamPacketizer();
	}

	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int bytesWritten = 0;

		try
		{
			ILiveStreamPacketizer streamPacketizer = this.streams.getLiveStreamPacketizer(this.parent.getName(), this.packetizerName, true);
			if (streamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				// a new packetizer numbers its items from the start
				if (streamPacketizer.getLiveStreamPacketizerId() != this.lastPacketizerId)
					this.nextSequence = -1;
				this.lastPacketizerId = streamPacketizer.getLiveStreamPacketizerId();

				List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
				((LiveStreamPacketizerSanJose)streamPacketizer).getRepeaterItemsSanJose(items, this.nextSequence);

				int sendChunkSize = ((Client)this.parent.getClient()).getSendChunkSize();
				// The work buffer is reused between calls and only regrown when the client's send
				// chunk size exceeds it.
				if (this.workBuffer == null || this.workBuffer.length < sendChunkSize)
					this.workBuffer = new byte[sendChunkSize];

				for (SanJoseRepeaterHolder item : items)
				{
					SanJoseRepeaterHolderSerialized serialized = item.serialize();
					// Items without a header are not sent, but still count toward the next
					// sequence.
					if (serialized.header == null)
						continue;
					// Each item becomes one type 9 packet sized as header plus data, the header
					// bytes first and the data bytes after them when present.
					AMFPacket packet = new AMFPacket(9, this.parent.getSrc(), serialized.hlen + serialized.dlen);
					packet.addData(serialized.header, serialized.hoffset, serialized.hlen);
					if (serialized.data != null)
						packet.addData(serialized.data, serialized.doffset, serialized.dlen);
					bytesWritten += StreamUtils.packetOutput(out, this.parent, packet, serialized.timecode, videoObj, this.workBuffer, sendChunkSize);
				}

				// Only advanced when items came back: items 5 to 7 make the next call ask from 8.
				if (items.size() > 0)
					this.nextSequence = items.get(items.size() - 1).getSequence() + 1;
			}
		}
		catch (Exception e)
		{
			// Errors are logged, and the bytes written before them are still returned.
			WMSLoggerFactory.getLogger(SanJoseStreamerLiveRepeaterPlayer.class).error("SanJoseStreamerLiveRepeaterPlayer.play: " + e.toString());
		}

		return bytesWritten;
	}
}
