package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ID3FramesTest
{
	// the tag body of timed metadata: each frame an id, a sync safe body size, flags and the body; a frame put again
	// under the same id replaces the earlier one
	@Test
	public void serializesFramesWithSyncSafeSizes()
	{
		ID3V2FrameRawBytes raw = new ID3V2FrameRawBytes(ID3V2FrameBase.TAG_PRIV, 0);
		byte[] body = new byte[200];
		Arrays.fill(body, (byte)0x5A);
		raw.deserializeBody(body, 0, body.length);

		ID3Frames frames = new ID3Frames();
		frames.putFrame(new ID3V2FrameRawBytes(ID3V2FrameBase.TAG_PRIV, 0));
		frames.putFrame(raw);
		assertEquals(1, frames.getFrames().size());
		assertEquals(210, frames.getSize());

		byte[] out = frames.serialize();
		assertEquals(210, out.length);
		// 200 = 1 * 128 + 72: seven bits a byte
		assertArrayEquals(new byte[] {'P', 'R', 'I', 'V', 0, 0, 1, 72, 0, 0}, Arrays.copyOf(out, 10));
		assertEquals(0x5A, out[209]);

		// the size field reads back the same way
		assertEquals(200, ID3V2Utils.byteArrayToIntSafeSync(out, 4, 4));
	}

	// a synchronized lyrics body: encoding, language, time stamp format, content type, then text and timecode pairs;
	// the last timecode ends the body, and each text takes its UTF-8 byte count
	@Test
	public void synchronizedTextReadsEveryEntry()
	{
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0x03, (byte)0xE8, 'l', 'i', 0, 0, 0, 0x07, (byte)0xD0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText(ID3V2FrameBase.TAG_SYLT, 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("li", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());

		// a text of two-byte UTF-8 characters
		body = new byte[] {3, 'e', 'n', 'g', 2, 1, (byte)0xC3, (byte)0xA9, 0, 0, 0, 0x03, (byte)0xE8, 'l', 'i', 0, 0, 0, 0x07, (byte)0xD0};
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(1000, frame.getContentDescriptors().get(0).getTimecode());
		assertEquals("li", frame.getContentDescriptors().get(1).getValue());
	}

	// an attached picture body whose description is UTF-16 with a byte order mark, ended by two zero bytes
	@Test
	public void attachedPictureReadsUTF16Description()
	{
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'p', 'n', 'g', 0, 3, (byte)0xFF, (byte)0xFE, 'A', 0, 0, 0, (byte)0x89, 'P', 'N', 'G'};
		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture(ID3V2FrameBase.TAG_APIC, 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals("A", frame.getDescription());
		assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, frame.getPictureData());
	}

	// a recommended buffer size body: a 3-byte size, the embedded flag and the 4-byte offset to the next tag, which may
	// be left out
	@Test
	public void recommendedBufferSizeReadsEveryField()
	{
		byte[] body = {0, 0x10, 0, 1, 0, 0, 0x02, 0};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize(ID3V2FrameBase.TAG_RBUF, 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(512, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize(ID3V2FrameBase.TAG_RBUF, 0);
		frame.deserializeBody(body, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
	}
}
