/*
 * Checks the H.264 parsing and repacking helpers against parameter sets and frames built in the
 * test. Bits writes a NAL unit from fixed-width fields and Exp-Golomb codes, and avcc wraps an SPS
 * and a PPS in an AVCDecoderConfigurationRecord. flvSequenceHeader puts that record behind a five
 * byte FLV video header, so every input is exact. The tests cover picture size, aspect and rate
 * from the SPS, splitting the record into parts, frame types, rewriting length fields, parameter
 * sets from Annex B frames, and converting between length prefixes and start codes.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Test;

public class H264UtilsTest
{
	// writes the bits of a NAL unit: fixed fields, Exp-Golomb codes, stop bit and emulation prevention
	static class Bits
	{
		StringBuilder bits = new StringBuilder();

		Bits u(int n, long v)
		{
			for (int i = n - 1; i >= 0; i--)
				bits.append(((v >> i) & 1) == 1 ? '1' : '0');
			return this;
		}

		Bits ue(int v)
		{
			// ue writes v + 1 in its own bit length, behind one fewer zero bits. For v = 2 that is
			// 3 in two bits behind one zero, giving 011; ue(0) is the single bit 1.
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			u(len - 1, 0);
			return u(len, v + 1);
		}

		Bits se(int v)
		{
			// Positive v maps to 2v - 1 and every other v to -2v, so se(-8) writes ue(16).
			return ue(v > 0 ? 2 * v - 1 : -2 * v);
		}

		// the NAL unit: header byte, RBSP with stop bit, emulation prevention bytes inserted
		byte[] nal(int header)
		{
			bits.append('1');
			while (bits.length() % 8 != 0)
				bits.append('0');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header);
			int zeros = 0;
			for (int i = 0; i < bits.length(); i += 8)
			{
				int b = Integer.parseInt(bits.substring(i, i + 8), 2);
				// After two zero bytes, any byte from 0 to 3 gets a 0x03 in front and the zero
				// count restarts. The header byte is written before the loop and is never counted.
				if (zeros >= 2 && b <= 3)
				{
					out.write(3);
					zeros = 0;
				}
				zeros = (b == 0) ? zeros + 1 : 0;
				out.write(b);
			}
			return out.toByteArray();
		}
	}

	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	// Baseline 1920x1080 (1088 coded, cropped 8 rows), SAR 4:3, 25 fps; the timing fields need emulation prevention
	static byte[] baselineSPS()
	{
		Bits b = new Bits();
		b.u(8, 66).u(8, 0xC0).u(8, 40).ue(0);
		b.ue(0).ue(2).ue(1).u(1, 0);
		// Width and height are in macroblocks minus one, so 120 * 16 = 1920 and 68 * 16 = 1088;
		// the frame_mbs_only and direct_8x8 flags are both set.
		b.ue(119).ue(67).u(1, 1).u(1, 1);
		// Cropping has a bottom offset of 4. A 4:2:0 progressive frame crops in units of 2 rows,
		// so 8 rows go and the height becomes 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		// Aspect ratio idc 255 takes the explicit SAR 4:3, which gives a display width of 1920 * 4
		// / 3 = 2560.
		b.u(1, 1).u(1, 1).u(8, 255).u(16, 4).u(16, 3);
		b.u(1, 0).u(1, 0).u(1, 0);
		// num_units_in_tick 1 and time_scale 50 with a fixed rate give 50 / (2 * 1) = 25 fps. The
		// 32 bit value 1 creates the zero runs that need emulation prevention.
		b.u(1, 1).u(32, 1).u(32, 50).u(1, 1);
		b.u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		return b.nal(0x67);
	}

	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// SPS bytes 1 to 3 are the profile, the constraint flags and the level. In 0xFF the low
		// bits give a length size minus one of 3, so nalUnitLen is 4; in 0xE1 the low bits give an
		// SPS count of 1.
		out.write(sps, 1, 3);
		out.write(0xFF);
		out.write(0xE1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	static byte[] flvSequenceHeader(byte[] avcc)
	{
		byte[] packet = new byte[5 + avcc.length];
		packet[0] = 0x17;
		System.arraycopy(avcc, 0, packet, 5, avcc.length);
		return packet;
	}

	// the packetizers' job: the AVC sequence header of an FLV video packet, read from offset 5
	@Test
	public void decodesAVCSequenceHeaderAsPacketizersDo()
	{
		byte[] sps = baselineSPS();
		byte[] packet = flvSequenceHeader(avcc(sps, PPS));

		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(66, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
		assertEquals(2560, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.0001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet, 5, packet.length - 5);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		// 42C028 is 66, 0xC0 and 40 in hex. The sprop string is the Base64 SPS and PPS joined by a
		// comma.
		assertEquals("42C028", parts.getProfileLevelIdStr());
		assertEquals(Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(PPS), parts.getSpropParameterSetsStr());
	}

	// High profile: the chroma and scaling list fields come first; a scaling list whose first delta gives 0 ends there;
	// interlaced coding doubles the height and the crop unit
	@Test
	public void decodesHighProfileInterlacedSPS()
	{
		Bits b = new Bits();
		b.u(8, 100).u(8, 0).u(8, 41).ue(0);
		b.ue(1).ue(0).ue(0).u(1, 0);
		// A first delta of -8 makes the next scale (8 - 8 + 256) % 256 = 0, so the first list ends
		// after one value. The seven zero bits that follow mark the other lists as absent.
		b.u(1, 1).u(1, 1).se(-8);
		for (int i = 1; i < 8; i++)
			b.u(1, 0);
		b.ue(0).ue(0).ue(2).ue(4).u(1, 0);
		// 34 map units with frame_mbs_only 0 give 2 * 34 * 16 = 1088 rows, and the crop unit
		// doubles to 4 rows. A bottom crop of 2 therefore again removes 8 rows. No VUI follows, so
		// frameRate stays 0.
		b.ue(119).ue(33).u(1, 0).u(1, 0).u(1, 1);
		b.u(1, 1).ue(0).ue(0).ue(0).ue(2);
		b.u(1, 0);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(b.nal(0x67), PPS), 0);
		assertEquals(100, info.profileIDC);
		assertEquals(1, info.chromaFormatIDC);
		assertEquals(false, info.frameMbsOnly);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(0.0, info.frameRate, 0.0);
	}

	@Test
	public void rejectsShortOrBrokenAVCC()
	{
		// Six bytes end before the SPS length field, so neither call has an SPS to read.
		assertNull(H264Utils.decodeAVCC(new byte[] {1, 66, 0, 30, (byte)0xFF, (byte)0xE1}, 0));
		assertNull(H264Utils.breakApartAVCC(new byte[] {1, 66, 0, 30, (byte)0xFF, (byte)0xE1}, 0, 6));
		// an SPS length past the end
		byte[] avcc = avcc(baselineSPS(), PPS);
		// Ten bytes hold the six header bytes, the SPS length field and only two SPS bytes, far
		// short of that length.
		byte[] cut = new byte[10];
		System.arraycopy(avcc, 0, cut, 0, cut.length);
		assertNull(H264Utils.breakApartAVCC(cut, 0, cut.length));
		// a truncated SPS keeps the record's profile and level
		H264CodecConfigInfo info = H264Utils.decodeAVCC(cut, 0);
		assertNotNull(info);
		assertEquals(66, info.profileIDC);
		assertEquals(0, info.width);
	}

	// FLV frame type from the first slice: IDR is a key frame, a non-reference slice is disposable
	@Test
	public void findsFrameTypeFromSlices()
	{
		// Access unit delimiters and SEI units are passed over, and the first slice decides; an
		// IDR of type 5 gives 1. 0x41 has nal_ref_idc 2 and 0x01 has 0, which give 2 and 3. The
		// last argument is the length field size.
		byte[] idr = {0, 0, 0, 2, 0x09, (byte)0xF0, 0, 0, 0, 2, 0x06, 0x05, 0, 0, 0, 2, 0x65, (byte)0x88};
		assertEquals(1, H264Utils.extractFrameType(idr, 0, idr.length, 4));
		byte[] ref = {0, 0, 0, 2, 0x41, (byte)0x9A};
		assertEquals(2, H264Utils.extractFrameType(ref, 0, ref.length, 4));
		byte[] nonRef = {0, 2, 0x01, (byte)0x9E};
		assertEquals(3, H264Utils.extractFrameType(nonRef, 0, nonRef.length, 2));
		byte[] noSlice = {0, 0, 0, 2, 0x09, (byte)0xF0};
		assertEquals(-1, H264Utils.extractFrameType(noSlice, 0, noSlice.length, 4));
	}

	@Test
	public void rewritesNALUnitLengthFields()
	{
		byte[] two = {0, 2, 0x65, 0x11, 0, 1, 0x41};
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, 0x11, 0, 0, 0, 1, 0x41}, H264Utils.fixNALUnitSizeLen(two, 0, two.length, 2, 4));
		// a length past the end, and a unit too long for the smaller field
		assertNull(H264Utils.fixNALUnitSizeLen(new byte[] {0, 5, 0x65}, 0, 3, 2, 4));
		// 300 = 1 * 256 + 44 cannot fit a one byte length field, so this gives null, as does the
		// length 5 above that runs past the single remaining byte.
		byte[] big = new byte[4 + 300];
		big[2] = 1;
		big[3] = 44;
		assertNull(H264Utils.fixNALUnitSizeLen(big, 0, big.length, 4, 1));
	}

	// the SPS and PPS of an Annex B key frame, with three and four byte start codes
	@Test
	public void extractsParameterSetsFromAnnexBFrame()
	{
		byte[] sps = baselineSPS();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both the four byte and the three byte start codes are recognised, and the trailing IDR
		// slice is not taken as a parameter set.
		out.write(new byte[] {0, 0, 0, 1}, 0, 4);
		out.write(sps, 0, sps.length);
		out.write(new byte[] {0, 0, 1}, 0, 3);
		out.write(PPS, 0, PPS.length);
		out.write(new byte[] {0, 0, 0, 1, 0x65, (byte)0x88, (byte)0x84}, 0, 7);
		byte[] frame = out.toByteArray();

		RTPPacketCodecConfigInfo cci = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		assertArrayEquals(sps, cci.sps);
		assertEquals(1, cci.ppss.size());
		assertArrayEquals(PPS, cci.ppss.get(0));
		// and an AVCC made of them decodes to the same picture size
		H264CodecConfigInfo info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(cci));
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
	}

	// fragmented MP4 streaming: a key frame without parameter sets gets SPS and PPS in front, each NAL unit a start code
	@Test
	public void delimitsNALUnitsAndPutsParameterSetsBeforeKeyFrames()
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.sps = new byte[] {0x67, 0x42};
		parts.ppss.add(new byte[] {0x68, (byte)0xCE});
		byte[] key = {0, 0, 0, 2, 0x65, 0x11, 0, 0, 0, 1, 0x06};
		// Frame type 1 with no SPS in the packet gets the parts' SPS and PPS first, and every 4
		// byte length becomes the start code 0 0 0 1.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte)0xCE, 0, 0, 0, 1, 0x65, 0x11, 0, 0, 0, 1, 0x06},
				H264Utils.breakH264PacketIntoDelimitedNALUnits(key, 0, key.length, 1, parts).toByteArray());
		byte[] inter = {0, 0, 0, 2, 0x41, 0x11};
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 0x11}, H264Utils.breakH264PacketIntoDelimitedNALUnits(inter, 0, inter.length, 2, parts).toByteArray());
		// When an SPS is already present nothing is prepended, not even the PPS.
		byte[] keyWithSPS = {0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x65, 0x11};
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x65, 0x11},
				H264Utils.breakH264PacketIntoDelimitedNALUnits(keyWithSPS, 0, keyWithSPS.length, 1, parts).toByteArray());
	}

	// a length prefixed NAL unit that holds start codes inside is split into separate length prefixed units
	@Test
	public void splitsStartCodesInsideLengthPrefixedUnits()
	{
		// The single 12 byte unit holds a delimiter, a four byte start code, two bytes, a three
		// byte start code and one byte. The result has units of 2, 2 and 1 bytes and is one byte
		// longer than the 21 byte input, because the three byte start code becomes a four byte
		// length. The five byte FLV header is kept as it is.
		byte[] packet = {0x17, 1, 0, 0, 0, 0, 0, 0, 12, 0x09, (byte)0xF0, 0, 0, 0, 1, 0x65, 0x11, 0, 0, 1, 0x06};
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(packet, 5, packet.length - 5,
				H264Utils.FIXNALMODE_STARTCODE4 | H264Utils.FIXNALMODE_STARTCODE3);
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xF0, 0, 0, 0, 2, 0x65, 0x11, 0, 0, 0, 1, 0x06}, fixed);
		// nothing to split: the same array
		byte[] clean = {0, 0, 0, 2, 0x65, 0x11};
		// When there is no start code to split on, the input array itself is returned.
		assertSame(clean, H264Utils.fixH264VideoNALLenStartcodeMix(clean, 0, clean.length, H264Utils.FIXNALMODE_STARTCODE4 | H264Utils.FIXNALMODE_STARTCODE3));
	}
}
