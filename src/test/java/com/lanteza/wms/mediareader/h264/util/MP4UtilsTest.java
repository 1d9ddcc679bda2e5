/*
 * Feeds parseESDS esds box bodies held in memory and checks the fields it takes from the ES,
 * DecoderConfig and DecoderSpecificInfo descriptors. The inputs include lengths written in one
 * byte or in the four byte form, and the optional ES fields the parser has to step over.
 */
package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test.MemoryReader;

import org.junit.Test;

public class MP4UtilsTest
{
	private static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	// an AAC esds body with four byte descriptor lengths: ES, DecoderConfig, DecoderSpecificInfo, SLConfig
	@Test
	public void readsAudioSpecificConfigFromESDS() throws Exception
	{
		// After four bytes of version and flags, each descriptor is a tag and a length, where a
		// set top bit marks a continuation byte. So 0x80 0x80 0x80 0x22 is 34: the three ES header
		// bytes, 25 bytes of DecoderConfig with its nested DecoderSpecificInfo, and six of
		// SLConfig. The trailing 0x77 lies outside.
		byte[] esds = bytes(0, 0, 0, 0,
				0x03, 0x80, 0x80, 0x80, 0x22, 0x00, 0x01, 0x00,
				0x04, 0x80, 0x80, 0x80, 0x14, 0x40, 0x15, 0x00, 0x00, 0x00, 0x00, 0x01, 0xF4, 0x00, 0x00, 0x01, 0xF4, 0x00,
				0x05, 0x80, 0x80, 0x80, 0x02, 0x12, 0x10,
				0x06, 0x80, 0x80, 0x80, 0x01, 0x02,
				0x77);
		MemoryReader rf = new MemoryReader(esds);
		ESDSData d = MP4Utils.parseESDS(rf);
		assertEquals(1, d.esId);
		assertEquals(0x40, d.objectTypeIndication);
		assertEquals(5, d.streamType);
		// The max bitrate bytes 00 01 F4 00 are 128000, and the stream type is the top six bits of
		// 0x15, which is 5.
		assertEquals(128000, d.maxBitrate);
		assertArrayEquals(bytes(0x12, 0x10), d.getSpecData());
		// the reader stands after the ES descriptor
		assertEquals(esds.length - 1, rf.getFilePointer());

		AACFrame asc = AACUtils.decodeAACCodecConfig(d.getSpecData(), 0);
		assertEquals(44100, asc.getSampleRate());
		assertEquals(2, asc.getChannels());
	}

	// one byte lengths; dependence, URL and OCR fields are stepped over; not an ES descriptor: nothing read
	@Test
	public void skipsOptionalESFieldsAndOtherTags() throws Exception
	{
		// Flags byte 0xE0 sets all three optional fields: a two byte dependsOn id, a URL with a
		// one byte length, and a two byte OCR id. The DecoderConfig's 15 bytes include an empty
		// DecoderSpecificInfo, and its zero length leaves no spec data.
		byte[] esds = bytes(0, 0, 0, 0,
				0x03, 0x1C, 0x00, 0x02, 0xE0, 0x00, 0x05, 0x03, 'a', 'b', 'c', 0x00, 0x07,
				0x04, 0x0F, 0x6B, 0x15, 0x00, 0x10, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
				0x05, 0x00);
		ESDSData d = MP4Utils.parseESDS(new MemoryReader(esds));
		assertEquals(2, d.esId);
		assertEquals(0x6B, d.objectTypeIndication);
		// The buffer size is the three bytes 00 10 00, which is 4096, and the average bitrate 00
		// 01 00 00 is 65536.
		assertEquals(4096, d.bufferSizeDB);
		assertEquals(65536, d.avgBitrate);
		assertNull(d.getSpecData());

		// The first tag is 0x04, not an ES descriptor, so no field is set and objectTypeIndication
		// keeps 0.
		d = MP4Utils.parseESDS(new MemoryReader(bytes(0, 0, 0, 0, 0x04, 0x02, 0x40, 0x15)));
		assertEquals(0, d.objectTypeIndication);
	}
}
