package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	private static byte[] behind(int headerLength, byte[] track)
	{
		byte[] p = new byte[headerLength + track.length];
		System.arraycopy(track, 0, p, headerLength, track.length);
		return p;
	}

	// an audio TrackEntry as the codec config packet carries it (after two header bytes): channels, rate, codec private
	@Test
	public void audioTrackEntryReadsBack()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		audio.setCodecConfig(new byte[] {0x11, (byte)0x90});
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 0);
		// EBML: the TrackEntry element id first
		assertEquals((byte)0xAE, track[0]);

		MediaCodecInfoAudio back = WebMUtils.webmTrackToAudioCodecConfig(behind(2, track), 2, track.length);
		assertEquals(2, back.getAudioChannels());
		assertEquals(48000, back.getAudioSampleFrequency());
		assertArrayEquals(new byte[] {0x11, (byte)0x90}, back.getCodecConfig());

		// the same entry further into a buffer: the start offset does not shorten what is parsed
		back = WebMUtils.webmTrackToAudioCodecConfig(behind(track.length, track), track.length, track.length);
		assertEquals(2, back.getAudioChannels());
	}

	// a video TrackEntry (after five header bytes): the display size, height and the frame rate from the default duration
	@Test
	public void videoTrackEntryReadsBack()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 0);

		MediaCodecInfoVideo back = WebMUtils.webmTrackToVideoCodecConfig(behind(5, track), 5, track.length);
		assertEquals(640, back.getDisplayWidth());
		assertEquals(360, back.getDisplayHeight());
		assertEquals(360, back.getVideoHeight());
		assertEquals(25.0, back.getFrameRate(), 0.001);
	}
}
