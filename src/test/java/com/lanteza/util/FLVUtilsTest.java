/*
 * packet() builds AMF packets from int lists, each cast to a byte, and the tests check the
 * FLVUtils readers against known FLV tag bytes. The first body byte carries the frame type in its
 * high nibble and the codec id in its low nibble: 0x27 gives frame type 2, 0x17 codec 7, and for
 * audio 0xAF gives codec 10.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

// the FLV tag body layout the packetizers read: video frame type/codec byte, AVC packet type and composition
// offset; audio codec byte, AAC packet type
public class FLVUtilsTest
{
	private static AMFPacket packet(int type, int... body)
	{
		byte[] data = new byte[body.length];
		for (int i = 0; i < body.length; i++)
			data[i] = (byte) body[i];
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	@Test
	public void videoTagLayout()
	{
		// AVC sequence header: key frame type, but codec config and no picture
		AMFPacket config = packet(9, 0x17, 0x00, 0, 0, 0, 1, 0x64);
		assertTrue(FLVUtils.isVideoCodecConfig(config));
		assertFalse(FLVUtils.isVideoKeyFrame(config));
		assertEquals(7, FLVUtils.getVideoCodec(config));
		// Frame type 1 with packet type 0x01 is a key frame.
		assertTrue(FLVUtils.isVideoKeyFrame(packet(9, 0x17, 0x01, 0, 0, 0, 0, 0, 0, 1)));
		// Codec 2 (0x12) counts as a key frame by frame type alone; the 0x00 after it is not read
		// as codec config.
		assertTrue(FLVUtils.isVideoKeyFrame(packet(9, 0x12, 0x00)));

		// inter frame, AVC NALU, composition offset -10 (24 bit signed)
		AMFPacket inter = packet(9, 0x27, 0x01, 0xFF, 0xFF, 0xF6, 0, 0, 0, 2);
		assertFalse(FLVUtils.isVideoKeyFrame(inter));
		assertFalse(FLVUtils.isVideoCodecConfig(inter));
		assertEquals(2, FLVUtils.getVideoFrameType(inter));
		// 0xFF 0xFF 0xF6 is 16777206 as 24 bits, and minus 2^24 that gives -10; the byte[]
		// overload reads the same offset from the raw body.
		assertEquals(-10, FLVUtils.getVideoTimecodeOffset(inter));
		assertEquals(-10, FLVUtils.getVideoTimecodeOffset(inter.getData()));
		// A positive offset: bytes 1, 2, 3 give 0x010203.
		assertEquals(0x10203, FLVUtils.getVideoTimecodeOffset(packet(9, 0x17, 0x01, 1, 2, 3).getData()));

		// no offset for other codecs, for codec config, or when the tag is too short
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, 0x22, 0x01, 0xFF, 0xFF, 0xF6)));
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, 0x17, 0x00, 0xFF, 0xFF, 0xF6)));
		// The offset needs five body bytes; this tag has three.
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, 0x27, 0x01, 0xFF)));
		// A single byte has no packet type to read, so it is not codec config.
		assertFalse(FLVUtils.isVideoCodecConfig(packet(9, 0x17)));
	}

	@Test
	public void audioTagLayout()
	{
		AMFPacket aacConfig = packet(8, 0xAF, 0x00, 0x12, 0x10);
		assertEquals(10, FLVUtils.getAudioCodec(aacConfig));
		assertTrue(FLVUtils.isAudioCodecConfig(aacConfig));
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, 0xAF, 0x01, 0x21)));
		// 0x2F is codec 2, so a 0x00 second byte is not AAC config.
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, 0x2F, 0x00, 0x21)));

		// MP3: the MPEG audio frame header after the FLV byte gives the layer
		assertEquals(3, FLVUtils.getAudioMP3Layer(packet(8, 0x2F, 0xFF, 0xFB, 0x90, 0x64)));
		// The second MPEG audio header byte holds two layer bits: 01 in 0xFB gives layer 3, and 10
		// in 0xFD gives layer 2.
		assertEquals(2, FLVUtils.getAudioMP3Layer(packet(8, 0x2F, 0xFF, 0xFD, 0x90, 0x64)));
		assertEquals(-1, FLVUtils.getAudioMP3Layer(aacConfig));
	}
}
