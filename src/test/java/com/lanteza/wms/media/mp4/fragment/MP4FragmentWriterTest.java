package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	// a descriptor header is its tag and as many 7-bit length bytes as getDescriptorSize counts for the data length
	@Test
	public void descriptorHeadersHoldTheLengthBytesTheSizesCount()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		byte[] buffer = new byte[64];
		int end = MP4FragmentWriter.writeAtomIODS(buffer, 0, new MP4FragmentWriterContext(), null, media);
		assertEquals(MP4FragmentWriter.getIODSSize(media), end);
		// after the atom header, version and flags: the tag 0x10, one length byte 7, then the data
		assertArrayEquals(new byte[] {0x10, 7, 0, 0x4f}, Arrays.copyOfRange(buffer, 12, 16));
		assertEquals(21, end);

		// a length of 200 takes two length bytes
		assertEquals(3, MP4FragmentWriter.writeDescriptorHeader(buffer, 0, 0x05, 200));
		assertArrayEquals(new byte[] {0x05, (byte)0x81, 0x48}, Arrays.copyOf(buffer, 3));
		assertEquals(MP4FragmentWriter.getDescriptorSize(200) - 200, MP4FragmentWriter.getDescriptorHeaderSize(0x05, 200));
	}

	// the track and media headers take 64-bit times by their own version, whatever the movie header's version
	@Test
	public void trackAndMediaHeaderSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buffer = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buffer, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buffer, 0, new MP4FragmentWriterContext(), media));
	}
}
