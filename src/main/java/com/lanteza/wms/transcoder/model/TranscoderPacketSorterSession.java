/*
 * Encoders add packets from their own threads while this thread drains them, and the pending list
 * serves as the lock for both. Submit timecodes advance the release point even when no packet
 * arrives. Each flush sends the oldest ready packets to their own senders.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

// puts the packets of all encoders back in timecode order: a packet is sent once the newest timecode is
// bufferSize milliseconds past it; the thread flushes every flushInterval milliseconds and all at shutdown
public class TranscoderPacketSorterSession extends Thread
{
	private TranscoderSession transcoderSession = null;
	private String sorterName = null;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private boolean running = true;
	private long newestTimecode = -1;
	private List<TranscoderPacketSorterHolder> pending = new ArrayList<TranscoderPacketSorterHolder>();

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		// The destination name is not used; all three kinds go into the same ordered list.
		addPacket(holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		// Audio, video and data submit times all feed the same newest timecode.
		addDataSubmitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addDataSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized(pending)
		{
			newestTimecode = Math.max(newestTimecode, timecode);
		}
	}

	private void addPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(pending)
		{
			int index = pending.size();
			// Walks back from the tail past every later packet, so equal timecodes keep their
			// arrival order and in-order arrivals cost one comparison. E.g. with pending 100, 200
			// and 300, a new 250 goes between 200 and 300.
			while (index > 0 && pending.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			pending.add(index, holder);
			// The newest timecode only grows; a late packet never moves it back.
			newestTimecode = Math.max(newestTimecode, holder.packetTimecode);
		}
	}

	private void flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(pending)
		{
			// E.g. a newest timecode of 2000 with a buffer of 750 releases every packet at or
			// below 1250.
			while (pending.size() > 0 && (all || pending.get(0).packetTimecode <= newestTimecode - bufferSize))
				ready.add(pending.remove(0));
		}

		// Senders are called outside the lock, so encoders can keep adding packets meanwhile.
		for (TranscoderPacketSorterHolder holder : ready)
		{
			// A holder without a sender, or with a type other than 8, 9 or 18, is removed but
			// never sent.
			if (holder.sender == null)
				continue;
			switch (holder.packetType)
			{
				case 9:
					holder.sender.addVideo(holder);
					break;
				case 8:
					holder.sender.addAudio(holder);
					break;
				case 18:
					holder.sender.addData(holder);
					break;
			}
		}
	}

	public void run()
	{
		while (running)
		{
			try
			{
				// The interrupt from shutdown cuts this sleep short.
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				// Once shutdown has cleared running, this last pass sends everything still pending
				// before the loop ends.
				flush(!running);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: " + e.toString());
			}
		}
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}
}
