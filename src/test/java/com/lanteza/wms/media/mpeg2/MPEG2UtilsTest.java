/*
 * Checks that MPEG2Utils.formatPacket cuts one RTP packet holding two pictures, each led by a
 * sequence header, into two frame packets of 24 bytes each over the same buffer, typed from the
 * picture header.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// two pictures, each after its own sequence header: each frame runs from its sequence header to the next one
	@Test
	public void splitsFramesAtTheSequenceHeaderBeforeEachPicture()
	{
		// Every piece is 12 bytes, so the frames begin at offsets 0 and 24.
		byte[] seq = {0, 0, 1, (byte)0xB3, 0x28, 0x01, 0x68, 0x13, 0x55, 0x55, 0x55, 0x55};
		// The picture coding type is the three bits after the 10-bit temporal reference: 0x08
		// gives 1 (I), and 0x10 below gives 2 (P).
		byte[] iPicture = {0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
		byte[] pPicture = {0, 0, 1, 0, 0, 0x10, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
		byte[] data = new byte[48];
		System.arraycopy(seq, 0, data, 0, 12);
		System.arraycopy(iPicture, 0, data, 12, 12);
		System.arraycopy(seq, 0, data, 24, 12);
		System.arraycopy(pPicture, 0, data, 36, 12);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(24, frames.get(0).getFirstFragment().getLen());
		assertEquals(2, frames.get(1).getFrameType());
		// Offsets index the original buffer, so the second frame starts at the second sequence
		// header.
		assertEquals(24, frames.get(1).getFirstFragment().getOffset());
		assertEquals(24, frames.get(1).getFirstFragment().getLen());
	}
}
