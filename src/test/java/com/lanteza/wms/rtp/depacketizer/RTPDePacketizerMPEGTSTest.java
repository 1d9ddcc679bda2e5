package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	@Test
	public void streamRecordsTheElementaryPIDsSelectedFromThePMT() throws Exception
	{
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(new RTPDePacketizerRFC3984H264Test.Sink());
		RTPDePacketizerMPEGTS dePacketizer = new RTPDePacketizerMPEGTS();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// PMT entries: stream type, elementary PID, ES info length; H.264 video on 0x100, AAC audio on 0x101
		byte[] pmt = {0x1b, (byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x0f, (byte)0xe1, 0x01, (byte)0xf0, 0x00};
		dePacketizer.parsePMT(track, 1, pmt, 0, pmt.length, 0);

		assertEquals(0x100, track.getStream().getMPEGTSVideoPID());
		assertEquals(0x101, track.getStream().getMPEGTSAudioPID());
	}
}
