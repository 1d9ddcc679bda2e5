/*
 * Packets of all three kinds go into one list kept in order of absolute timecode, each stamped
 * with the time it was added. getPackets later releases packets from the head once their hold time
 * has passed. The audio, video and data add methods differ only in name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

// holds packets back for a short time and hands them on in timecode order
public class LiveReceiverPacketSorter
{
	private LinkedList<SortEntry> packets = new LinkedList<SortEntry>();

	class SortEntry
	{
		AMFPacket packet = null;
		long addTime = 0;

		SortEntry(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	// the packet goes behind every held packet with a timecode not later than its own
	public void addPacket(AMFPacket packet, long addTime)
	{
		long timecode = packet.getAbsTimecode();
		// The scan runs from the tail. The first entry whose timecode is not later than the new
		// one stops it, and next() steps back past that entry so add inserts right after it.
		// Example: with 100, 200, 300 held, a new 200 goes after the old 200, so ties keep arrival
		// order. If no entry stops the scan, the packet goes to the head.
		ListIterator<SortEntry> iter = this.packets.listIterator(this.packets.size());
		while (iter.hasPrevious())
		{
			SortEntry entry = iter.previous();
			if (entry.packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new SortEntry(packet, addTime));
	}

	// releases, in timecode order, the packets at the head that have been held for sortTime
	public List<AMFPacket> getPackets(long currentTime, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (this.packets.size() > 0)
		{
			SortEntry entry = this.packets.getFirst();
			// Only the head is tested. A packet with the earliest timecode but a recent add time
			// therefore holds back every packet behind it, even ones held longer.
			if (currentTime - entry.addTime < sortTime)
				break;
			this.packets.removeFirst();
			ret.add(entry.packet);
		}
		return ret;
	}
}
