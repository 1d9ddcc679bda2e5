/*
 * Checks that seven audio and video depacketizers each report the adjusted timecode of the later
 * of two packets. Each one gets two RTP packets with timestamps 8000 and 16000 on a track whose
 * timescale is 8000. The track, packet and NAL builders come from the H.264 depacketizer test.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerTimecodeProviderTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacketReceived() throws Exception
	{
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerADPCM(), new RTPDePacketizerG711ALaw(), new RTPDePacketizerSpeex(), new RTPDePacketizerRFC2250MP3(),
				new RTPDePacketizerRFC2250MPEG2(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerScreenCodec()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(new RTPDePacketizerRFC3984H264Test.Sink());
			// Subclasses of the audio base class get track type 8, and every other depacketizer
			// gets 9.
			track.setTrackType(dePacketizer instanceof RTPDePacketizerAudioBase ? 8 : 9);
			track.setTimescale(8000);
			dePacketizer.init(null, null);
			dePacketizer.startup(track);
			// two packets in sequence, one and two seconds into the stream
			for (int i = 1; i <= 2; i++)
			{
				byte[] p = RTPDePacketizerRFC3984H264Test.rtp(i, 8000 * i, RTPDePacketizerRFC3984H264Test.nal(0x40, 20));
				dePacketizer.handleRTPPacket(null, track, p, 0, p.length);
			}
			// At a timescale of 8000, 16000 ticks is two seconds, which is 2000 ms. The
			// depacketizer's class name is the assertion message, so a failure shows which one
			// broke.
			assertEquals(dePacketizer.getClass().getSimpleName(), 2000L, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
		}
	}
}
