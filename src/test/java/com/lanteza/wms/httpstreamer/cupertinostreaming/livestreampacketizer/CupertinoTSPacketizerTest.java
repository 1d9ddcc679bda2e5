package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	// a PES packet of any size fills whole 188-byte packets: the last one is padded by adaptation field stuffing
	// (down to a stuffing of one or two bytes) and the payload comes back byte for byte after the PCR carrying first header
	@Test
	public void pesOfAnySizeFillsWholePackets()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// It uses the same codec ids as the stream helper: 7 for H.264, 10 for AAC.
		packetizer.getTSHeader(7, 10);
		// The sweep covers PES sizes around one and two packets, so the last packet appears with
		// every amount of stuffing, down to one or two bytes.
		for (int size = 150; size <= 340; size++)
		{
			for (int k = 0; k < 2; k++)
			{
				boolean key = k == 1;
				byte[] nal = nal(key ? 5 : 1, size, size);
				// DTS is size ms and PTS is size * 90, so the PCR and PTS checks below both expect
				// size * 90.
				CupertinoPacketHolder holder = new CupertinoPacketHolder(video(size, key, 0, nal), 9, 7, false, size, size * 90L);
				TS ts = demux(packetizer.videoPacketToTS(holder));
				assertEquals(1, ts.units.size());
				assertEquals(key, ts.units.get(0).randomAccess);
				assertEquals(size * 90, ts.units.get(0).pcr);
				byte[] pes = ts.units.get(0).data.toByteArray();
				assertEquals(size * 90, timestamp(pes, 9));
				int start = 9 + (pes[8] & 0xff);
				// Exactly six bytes sit between the PES header and the NAL's start code, and
				// nothing follows the NAL.
				assertEquals(start + 6, indexOf(pes, annexB(nal), start));
				assertEquals(pes.length, start + 6 + 4 + size);
			}
		}
	}
}
