/*
 * Feeds the same ShoutCast HTTP response of MP3 frames to a decoder twice, with a reset in
 * between. The test then checks that the second pass gives as many MP3 frames as a brand new
 * decoder does. FrameCounter receives the decoder's callbacks and counts only the MP3 frames.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

import org.junit.Test;

public class ShoutCastDecoderTest
{
	static class FrameCounter implements IShoutCastFrameReceiver
	{
		int mp3Frames = 0;

		public void onMetaData(Map<String, String> params)
		{
		}

		public void onHeaderData(Map<String, String> params)
		{
		}

		public void onCodecConfigAAC(AACFrame frame, byte[] data, long dataSize)
		{
		}

		public void onFrameAAC(AACFrame frame, byte[] dataFrame, long dataSize)
		{
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] dataFrame, byte[] audioHeader, byte[] dataHeader)
		{
			mp3Frames++;
		}

		public void onTrim()
		{
		}
	}

	// an HTTP response head followed by 30 silent MPEG-1 layer 3 frames (128 kbps, 44.1 kHz, 417 bytes each)
	private static byte[] response()
	{
		byte[] head = "HTTP/1.0 200 OK\r\n\r\n".getBytes();
		// A 19-byte head plus 30 frames of 417 bytes each: 144 * 128000 / 44100 is about 417.96,
		// which rounds down because the padding bit in 0x90 is clear.
		byte[] data = new byte[head.length + 30 * 417];
		System.arraycopy(head, 0, data, 0, head.length);
		for (int pos = head.length; pos < data.length; pos += 417)
		{
			// Only the 4-byte frame header is set; the rest of each frame stays zero.
			data[pos] = (byte) 0xff;
			data[pos + 1] = (byte) 0xfb;
			data[pos + 2] = (byte) 0x90;
			data[pos + 3] = (byte) 0x44;
		}
		return data;
	}

	// after a reset the next response is read from its head again, like on a new decoder
	@Test
	public void resetDecodesANewResponseLikeAFreshDecoder()
	{
		byte[] data = response();
		FrameCounter fresh = new FrameCounter();
		new ShoutCastDecoder(null, fresh).addData(data, 0, data.length);
		// Only a nonzero count is required here; the exact number from the fresh decoder becomes
		// the reference below.
		assertTrue(fresh.mp3Frames > 0);

		FrameCounter counter = new FrameCounter();
		ShoutCastDecoder decoder = new ShoutCastDecoder(null, counter);
		decoder.addData(data, 0, data.length);
		decoder.reset();
		// The counter is zeroed after reset, so only frames from the second pass are counted.
		counter.mp3Frames = 0;
		decoder.addData(data, 0, data.length);
		// Equal counts show that the second response was read from its head, just as on the fresh
		// decoder.
		assertEquals(fresh.mp3Frames, counter.mp3Frames);
	}
}
