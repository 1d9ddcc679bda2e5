/*
 * Builds MPEG-4 Part 2 video configuration bytes bit by bit and checks what decodeConfigBytes
 * reads from them. u appends bits most significant first, and config pads them to a byte with
 * ones. config then writes the given leading start code units, the VOL start code 00 00 01 20 and
 * the VOL bits. decodeConfigBytes gives null when it finds no VOL or the input is too short.
 */
package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MPEG4UtilsTest
{
	private StringBuilder bits = new StringBuilder();

	private MPEG4UtilsTest u(int n, long v)
	{
		for (int i = n - 1; i >= 0; i--)
			bits.append(((v >> i) & 1) == 1 ? '1' : '0');
		return this;
	}

	// start codes in front, then the VOL bits padded to a byte
	private byte[] config(byte[] front)
	{
		while (bits.length() % 8 != 0)
			bits.append('1');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(front, 0, front.length);
		out.write(new byte[] {0, 0, 1, 0x20}, 0, 4);
		for (int i = 0; i < bits.length(); i += 8)
			out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		return out.toByteArray();
	}

	// VOS profile and level, then a VOL with layer id, extended pixel aspect, VBV parameters and a fixed VOP rate
	@Test
	public void decodesVisualObjectSequenceAndVOL()
	{
		// The object layer identifier is set, so verid 2 and priority follow. Aspect code 15 means
		// an explicit 12:11 pixel aspect, which gives a display width of 640 * 12 / 11.
		u(1, 0).u(8, 1).u(1, 1).u(4, 2).u(3, 1);
		u(4, 15).u(8, 12).u(8, 11);
		// VOL control is on with chroma format 1, low delay and VBV parameters; the 79 zero bits
		// fill the VBV fields.
		u(1, 1).u(2, 1).u(1, 1).u(1, 1).u(79, 0);
		// A time increment resolution of 30000 needs 15 bits, so the fixed increment 1001 is
		// written in 15 bits, giving 30000 / 1001 fps.
		u(2, 0).u(1, 1).u(16, 30000).u(1, 1).u(1, 1).u(15, 1001);
		u(1, 1).u(13, 640).u(1, 1).u(13, 480).u(1, 1).u(1, 0);
		// The visual object sequence start code 0xB0 carries 0xF5, which is read as profile 15 and
		// level 5.
		byte[] cfg = config(new byte[] {0, 0, 1, (byte)0xB0, (byte)0xF5, 0, 0, 1, (byte)0xB5, 0x09});

		byte[] flv = new byte[5 + cfg.length];
		System.arraycopy(cfg, 0, flv, 5, cfg.length);
		MPEG4CodecConfigInfo cci = MPEG4Utils.decodeConfigBytes(flv, 5, cfg.length);
		assertEquals(15, cci.profile);
		assertEquals(5, cci.level);
		assertEquals(1, cci.vo_type);
		assertEquals(2, cci.vo_ver_id);
		assertEquals(640, cci.getFrameWidth());
		assertEquals(480, cci.getFrameHeight());
		assertEquals(640 * 12 / 11, cci.getDisplayWidth());
		assertEquals(30000.0 / 1001.0, cci.getFrameRate(), 0.0001);
		assertEquals(1, cci.progressive_frame);
	}

	// no layer id, square pixels, no VOL control, a variable rate, interlaced
	@Test
	public void decodesPlainVOL()
	{
		u(1, 0).u(8, 1).u(1, 0).u(4, 1).u(1, 0);
		// Without a fixed VOP rate no increment follows, so the frame rate stays 0. The final bit
		// set to 1 marks interlacing and comes back as progressive_frame 0.
		u(2, 0).u(1, 1).u(16, 25).u(1, 1).u(1, 0);
		u(1, 1).u(13, 352).u(1, 1).u(13, 288).u(1, 1).u(1, 1);
		byte[] cfg = config(new byte[0]);
		MPEG4CodecConfigInfo cci = MPEG4Utils.decodeConfigBytes(cfg, 0, cfg.length);
		assertEquals(352, cci.getFrameWidth());
		assertEquals(288, cci.getFrameHeight());
		assertEquals(352, cci.getDisplayWidth());
		assertEquals(0.0, cci.getFrameRate(), 0.0);
		assertEquals(0, cci.progressive_frame);

		// no VOL, or too short
		assertNull(MPEG4Utils.decodeConfigBytes(new byte[] {0, 0, 1, (byte)0xB0, 1, 0, 0, 1, (byte)0xB6, 0}, 0, 10));
		assertNull(MPEG4Utils.decodeConfigBytes(new byte[] {0, 0, 1}, 0, 3));
	}
}
