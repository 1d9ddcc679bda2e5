/*
 * Checks that the AAC RTP depacketizer times each access unit in a packet from the packet's RTP
 * timestamp plus that unit's CTS delta. The sink records the audio timecode each time a packet
 * starts. The AU header parameters are written into private fields by reflection. The track is the
 * H.264 test's video track switched to audio at 48 kHz.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	static class AudioSink extends MediaStreamDisconnected
	{
		List<Long> audioTimecodes = new ArrayList<Long>();

		public void startAudioPacket()
		{
			audioTimecodes.add(getAudioTC());
		}
	}

	/**
	 * getDeclaredField finds only fields declared in RTPDePacketizerMPEG4AAC itself, not inherited
	 * ones, so each name must be one of that class's own fields.
	 */
	static void set(Object target, String name, Object value) throws Exception
	{
		Field field = RTPDePacketizerMPEG4AAC.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void laterAccessUnitIsTimedByItsCompositionDeltaFromThePacketTimestamp() throws Exception
	{
		AudioSink sink = new AudioSink();
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(sink);
		track.setTrackType(8);
		track.setTimescale(48000);
		RTPDePacketizerMPEG4AAC dePacketizer = new RTPDePacketizerMPEG4AAC();
		// init runs before startup, and only then are the header fields overwritten, so the values
		// set below are the ones in force.
		dePacketizer.init(null, null);
		dePacketizer.startup(track);
		// the AU header layout a "sizelength=13;indexlength=3;indexdeltalength=3" fmtp line gives, with 16 bit CTS deltas
		set(dePacketizer, "paramsReady", true);
		set(dePacketizer, "auSizeLength", 13);
		set(dePacketizer, "indexLength", 3);
		set(dePacketizer, "indexDeltaLength", 3);
		set(dePacketizer, "ctsDeltaLength", 16);

		// AU headers (50 bits): size 4, index 0, no CTS; size 4, index delta 0, CTS delta 1024; then two 4 byte AUs
		byte[] payload = {0x00, 50, 0x00, 0x20, 0x00, 0x10, 0x41, 0x00, 0x00, 1, 2, 3, 4, 5, 6, 7, 8};
		// Sequence number 1 and RTP timestamp 48000, which at 48000 ticks per second is 1000 ms.
		byte[] p = RTPDePacketizerRFC3984H264Test.rtp(1, 48000, payload);
		dePacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(2, sink.audioTimecodes.size());
		assertEquals(Long.valueOf(1000), sink.audioTimecodes.get(0));
		// The second unit's CTS delta of 1024 ticks is 1024 / 48000 s, about 21.33 ms, so it is
		// expected 21 ms after the first unit: 1000 + 21 = 1021.
		assertEquals(Long.valueOf(1021), sink.audioTimecodes.get(1));
	}
}
