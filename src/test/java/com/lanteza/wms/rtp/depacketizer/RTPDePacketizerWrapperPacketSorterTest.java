/*
 * Checks that the packet-sorting wrapper passes each of three RTP packets to its inner
 * depacketizer once and in order, even when the inner one throws on the first. The inner
 * depacketizer is a proxy that records sequence numbers under a lock, because the test thread
 * polls that list while delivery may run elsewhere. The sorter is shut down only after the
 * polling.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void packetThatFailsIsNotHandedOnAgainAndTheRestStillGo() throws Exception
	{
		final List<Integer> handled = new ArrayList<Integer>();
		IRTPDePacketizer failsOnFirst = (IRTPDePacketizer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
			{
				byte[] data = (byte[])args[2];
				// The buffer is the third argument of handleRTPPacket, and bytes 2 and 3 of its
				// RTP header hold the big-endian sequence number.
				int sequence = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
				synchronized (handled)
				{
					handled.add(sequence);
				}
				if (sequence == 1)
					throw new IllegalStateException("bad packet");
			}
			return null;
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(failsOnFirst);
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(null);
		for (int seq = 1; seq <= 3; seq++)
		{
			byte[] packet = RTPDePacketizerRFC3984H264Test.rtp(seq, 0, new byte[] {0x41});
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		// Waits up to five seconds for three deliveries. The extra 100 ms afterwards lets a
		// repeated hand-off of packet 1 still show up in the list.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			synchronized (handled)
			{
				if (handled.size() >= 3)
					break;
			}
			Thread.sleep(20);
		}
		Thread.sleep(100);
		sorter.shutdown(track);
		synchronized (handled)
		{
			assertEquals(Arrays.asList(1, 2, 3), handled);
		}
	}
}
