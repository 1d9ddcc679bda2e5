/*
 * Asks the live packetizer named by the stream for repeater items and writes each one, serialized,
 * to the player's output stream, returning the byte count. Two values carry over between play
 * calls: the last packetizer id and the next sequence to ask for. Because of them, each call sends
 * only items newer than the ones already handed back. The work buffer is also kept and reused
 * across calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// origin side of live repeating: hands the edge the packetizer's repeater items it has not sent yet, each item as one
// video message, which the edge's CupertinoStreamerLiveRepeaterReceiver reads
public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private String packetizerName = null;
	/**
	 * -1 matches no packetizer id, so the first play call always resets nextSequence.
	 */
	private int lastPacketizerId = -1;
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
			if (streamPacketizer instanceof LiveStreamPacketizerCupertino)
			{
				// a new packetizer numbers its items from the start
				if (streamPacketizer.getLiveStreamPacketizerId() != this.lastPacketizerId)
					this.nextSequence = -1;
				this.lastPacketizerId = streamPacketizer.getLiveStreamPacketizerId();

				List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
				((LiveStreamPacketizerCupertino)streamPacketizer).getRepeaterItems(items, this.nextSequence);

				// The work buffer only grows: it is replaced when it is smaller than the client's
				// current send chunk size and is otherwise reused.
				int sendChunkSize = ((Client)this.parent.getClient()).getSendChunkSize();
				if (this.workBuffer == null || this.workBuffer.length < sendChunkSize)
					this.workBuffer = new byte[sendChunkSize];

				for (CupertinoRepeaterHolder item : items)
				{
					byte[] data = item.serialize();
					// Items that fail to serialize are skipped, yet the sequence below still moves
					// past them, so they are never asked for again.
					if (data == null)
						continue;
					AMFPacket packet = new AMFPacket(9, this.parent.getSrc(), data.length);
					packet.addData(data, 0, data.length);
					bytesWritten += StreamUtils.packetOutput(out, this.parent, packet, item.getTimecode(), videoObj, this.workBuffer, sendChunkSize);
				}

				// Resumes after the last item handed back, not the last one written: if the list
				// ends with sequence 41, the next call asks from 42.
				if (items.size() > 0)
					this.nextSequence = items.get(items.size() - 1).getSequence() + 1;
			}
		}
		catch (Exception e)
		{
			// A failure ends this call and the bytes already written are still returned;
			// nextSequence keeps its old value, so the next call asks again from the same place.
			WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterPlayer.class).error("CupertinoStreamerLiveRepeaterPlayer.play: " + e.toString());
		}

		return bytesWritten;
	}
}
