/*
 * Packs and parses frame picture headers bit by bit in two layouts: one pair of methods handles
 * the Sorenson Spark layout and the other the H263 layout, moving fields between a BitWriter or
 * BitReader and an H263Frame. The static tables map the 3-bit format code to a frame size, the
 * 4-bit aspect code to a pixel aspect ratio, and a macroblock count to the bit width of the slice
 * address field. Both decoders fill a fresh H263Frame and swallow any exception, so a short or
 * malformed header yields a partly filled frame rather than an error.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	
	/**
	 * Indexed by the 3-bit format code: codes 1..5 give width and height, while 0, 6 and 7 have no
	 * fixed size and read as 0x0.
	 */
	public final static int H263FRAMESIZES[][] = { { 0, 0 }, { 128, 96 }, { 176, 144 }, { 352, 288 }, { 704, 576 }, { 1408, 1152 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Indexed by the 4-bit aspect code: codes 1..5 give numerator and denominator, and the rest
	 * give 0/0. The decoder does not look up code 15, because an explicit ratio is read for it
	 * instead.
	 */
	public final static int PIXELASPECT[][] = { { 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

	/**
	 * Upper bounds on the macroblock count minus one, paired by index with the field widths in
	 * MBAMAXLEN; the decoder picks the first entry that is not exceeded.
	 */
	public final static int MBAMAX[] =
	{ 47, 98, 395, 1583, 6335, 9215 };
	public final static int MBAMAXLEN[] = { 6, 7, 9, 11, 13, 14 };

	public static H263Frame decodeH263Header(byte[] pktBytes, int offset, int length)
	{
		// Wraps the byte range that starts at offset and hands it to the BitReader overload.
		BitReader pktReader = new BitReader(pktBytes, offset, length);
		return decodeH263Header(pktReader);
	}

	/**
	 * Writes a fixed 17-bit value of 1, a 5-bit zero, timeStamp in 8 bits, a 3-bit format code, an
	 * optional explicit size, the frame type, a deblock flag set to 1, qscale and a trailing zero
	 * bit; decodeSorensonSparkHeader reads the same order back.
	 */
	public static void encodeSorensonSparkHeader(BitWriter dataWriter, H263Frame frameData)
	{
		dataWriter.putInt(17, 1); // always 1
		dataWriter.putInt(5, 0); // escape_code_type
		dataWriter.putInt(8, frameData.timeStamp); // timeStamp

		int format = -1;
		// Five sizes get their own code (2..6). Any other size uses 0 with 8-bit dimensions when
		// both fit in 255, else 1 with 16-bit dimensions; for example, 320x180 fails the width
		// test and becomes format 1.
		if (frameData.width == 352 && frameData.height == 288) format = 2;
		else if (frameData.width == 176 && frameData.height == 144) format = 3;
		else if (frameData.width == 128 && frameData.height == 96) format = 4;
		else if (frameData.width == 320 && frameData.height == 240) format = 5;
		else if (frameData.width == 160 && frameData.height == 120) format = 6;

		else if (frameData.width <= 255 && frameData.height <= 255) format = 0;
		else format = 1;

		dataWriter.putInt(3, format); // format

		// Only formats 0 and 1 carry the size, because codes 2..6 imply it.
		if (format == 0)
		{
			dataWriter.putInt(8, frameData.width); // width
			dataWriter.putInt(8, frameData.height); // height
		}
		else if (format == 1)
		{
			dataWriter.putInt(16, frameData.width); // width
			dataWriter.putInt(16, frameData.height); // height
		}

		dataWriter.putInt(2, frameData.frameType); // frameType
		dataWriter.putInt(1, 1); // deblock
		dataWriter.putInt(5, frameData.qscale); // qscale
		dataWriter.putInt(1, 0);
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader bitReader)
	{
		H263Frame frameData = new H263Frame();

		try
		{
			// The leading 17-bit field is skipped without checking its value.
			bitReader.skip(17);

			frameData.escape_code_type = bitReader.getInt(5);
			System.out.println(FileChunk.getChars(1030 / 174, "") + frameData.escape_code_type);
			frameData.timeStamp = bitReader.getInt(8);
			System.out.println(FileChunk.getChars(66 + 121, "") + frameData.timeStamp);

			frameData.format = bitReader.getInt(3);
			System.out.println(FileChunk.getChars(122 + 104, "") + frameData.format);

			// Codes 2..6 mirror the encoder's table; code 7 leaves width and height unset by this
			// method.
			if (frameData.format == 2)
			{
				frameData.width = 352;
				frameData.height = 288;
			}
			else if (frameData.format == 3)
			{
				frameData.width = 176;
				frameData.height = 144;
			}
			else if (frameData.format == 4)
			{
				frameData.width = 128;
				frameData.height = 96;
			}
			else if (frameData.format == 5)
			{
				frameData.width = 320;
				frameData.height = 240;
			}
			else if (frameData.format == 6)
			{
				frameData.width = 160;
				frameData.height = 120;
			}
			if (frameData.format == 0)
			{
				frameData.width = bitReader.getInt(8);
				frameData.height = bitReader.getInt(8);
			}
			else if (frameData.format == 1)
			{
				frameData.width = bitReader.getInt(16);
				frameData.height = bitReader.getInt(16);
			}

			frameData.frameType = bitReader.getInt(2);
			bitReader.getInt(1); // deblock
			frameData.qscale = bitReader.getInt(5);
			bitReader.getInt(1);

			return frameData;

		}
		catch (Exception e)
		{
		}

		// Reached only when a read throws; the frame keeps whatever fields were set before the
		// failure.
		return frameData;
	}

	/**
	 * Writes a 6-bit 0x20 marker, timeStamp, five fixed flag bits, a 3-bit size code, the picture
	 * type bits, qscale and closing zero bits, in the order decodeH263Header reads them.
	 */
	public static void encodeH263Header(BitWriter dataWriter, H263Frame frameData)
	{
		try
		{

			dataWriter.putInt(6, 0x20);
			dataWriter.putInt(8, frameData.timeStamp);

			dataWriter.putInt(1, 1); // mark bit
			dataWriter.putInt(1, 0); // zero 1
			dataWriter.putInt(1, 0); // cameraOrientationPortrait
			dataWriter.putInt(1, 0); // freezeRelease
			dataWriter.putInt(1, 0); // splitScreenIndicator

			System.out.println(FileChunk.getChars(9 - 23, "") + frameData.width + "" + frameData.height);

			// Sizes not in H263FRAMESIZES keep format 0, which carries no dimensions, so a decoder
			// gets 0x0.
			int format = 0;
			if (frameData.width == 128 && frameData.height == 96)
			{
				format = 1;
			}
			else if (frameData.width == 176 && frameData.height == 144)
			{
				format = 2;
			}
			else if (frameData.width == 352 && frameData.height == 288)
			{
				format = 3;
			}
			else if (frameData.width == 704 && frameData.height == 576)
			{
				format = 4;
			}
			else if (frameData.width == 1408 && frameData.height == 1152)
			{
				format = 5;
			}
			dataWriter.putInt(3, format);
			if (format == 7 || format == 6)
			{
				System.out.println(Base64.copyValueOf("", 279 / 49) + frameData.width + "" + frameData.height);
			}
			else
			{
				// A frameType of 0 writes 0 on both type bits, 1 writes 1 then 0, and 2 or more
				// writes 1 on both.
				dataWriter.putInt(1, (frameData.frameType >= 1) ? 1 : 0); // picture coding type
				dataWriter.putInt(1, 0);
				dataWriter.putInt(1, 0);
				dataWriter.putInt(1, 0);
				dataWriter.putInt(1, (frameData.frameType > 1) ? 1 : 0);

				dataWriter.putInt(5, frameData.qscale); // global quality parameter
				dataWriter.putInt(1, 0);
			}

			dataWriter.putInt(1, 0); // no PEI's (extra info)

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the fields that encodeH263Header writes, and for format codes 6 and 7 reads an
	 * extended header whose optional parts depend on UFEP, the custom clock flag, the unrestricted
	 * motion vector flag and the slice flag. Every optional read is guarded by a remaining-bits
	 * check; when too few bits remain, the labelled block is left and only the trailing extra-info
	 * and slice parsing runs.
	 */
	public static H263Frame decodeH263Header(BitReader bitReader)
	{
		H263Frame frameData = new H263Frame();

		try
		{

			// The marker is read and discarded without being compared.
			bitReader.getInt(6); // picture start code
			frameData.timeStamp = bitReader.getInt(8);

			bitReader.getInt(1); // mark bit
			bitReader.getInt(1); // zero 1
			bitReader.getInt(1); // cameraOrientationPortrait
			bitReader.getInt(1); // freezeRelease
			bitReader.getInt(1); // splitScreenIndicator

			frameData.format = bitReader.getInt(3);

			// Only the UFEP section sets this flag; the plain path leaves it false, so no slice
			// address is read there.
			boolean sliceStructured = false;

			// leaving this block early still runs the trailing bit parsing below
			decode:
			{
				if (frameData.format == 7 || frameData.format == 6)
				{
					// extended picture type
					if (bitReader.remaining() < 3) break decode;
					// A UFEP value of 1 means the optional format section follows. Other values
					// skip that section, leaving format at 6 or 7 and every option flag at 0.
					int ufep = bitReader.getInt(3);
					int customClockFrequency = 0;
					int unrestrictedMotionVector = 0;
					if (ufep == 1)
					{
						if (bitReader.remaining() < 18) break decode;

						// Replaces the outer 6/7 code with the real source format, which later
						// chooses between the table lookup and a custom size.
						frameData.format = bitReader.getInt(3);

						customClockFrequency = bitReader.getInt(1);
						unrestrictedMotionVector = bitReader.getInt(1);
						bitReader.getInt(1);
						int advancedPrediction = bitReader.getInt(1);
						bitReader.getInt(1);
						int deblocking = bitReader.getInt(1);
						int optionalModes = (unrestrictedMotionVector <= 0 && advancedPrediction <= 0 && deblocking <= 0) ? 0 : 1;

						sliceStructured = bitReader.getInt(1) > 0;

						bitReader.getInt(1);
						bitReader.getInt(1);
						bitReader.getInt(1);
						bitReader.getInt(1);
						bitReader.getInt(1);
						bitReader.getInt(3);

					}

					/*
					 * MPPTYPE - Containing three bits indicating the picture type.
					 * 
					 * Code Picture type 000 I 001 P 011 B 111 EI or EP
					 */	
					if (bitReader.remaining() < 10) break decode;
					
					
					// Values 2, 4, 5 and 6 match no branch and leave frameType as it was.
					int PPTYPE = bitReader.getInt(3);

					if (PPTYPE == 0)
						frameData.frameType = 1; // I;
					else if (PPTYPE == 1)
						frameData.frameType = 2; // P
					else if (PPTYPE == 3)
						frameData.frameType = 3; // B
					else if (PPTYPE == 7)
						frameData.frameType = 1; // EI or EP

					// The 3 + 2 + 1 + 4 bits read here use exactly the 10 bits checked above.
					bitReader.skip(2);

					bitReader.getInt(1);

					bitReader.skip(4);

					// with UFEP set the picture size, pixel aspect ratio and
					// clock frequency follow
					if (ufep > 0)
					{
						if (frameData.format == 6)
						{
		
							if (bitReader.remaining() < 22) break decode;						
							
							frameData.aspect_ratio_info = bitReader.getInt(4);
							// Width is stored as (field + 1) * 4 and height as field * 4; for
							// example, fields of 87 and 36 give 352x144.
							frameData.width = bitReader.getInt(9);
							frameData.width++;
							frameData.width <<= 2;
							bitReader.skip(1);
							frameData.height = bitReader.getInt(9);
							frameData.height <<= 2;

							// Code 15 means an explicit 8-bit numerator and an 8-bit denominator
							// follow.
							if (frameData.aspect_ratio_info == 15)
							{
								if (bitReader.remaining() < 16) break decode;		
								
								frameData.aspect_ratio_num = bitReader.getInt(8);
								frameData.aspect_ratio_den = bitReader.getInt(8);
							}
							else
							{
								frameData.aspect_ratio_num = PIXELASPECT[frameData.aspect_ratio_info][0];
								frameData.aspect_ratio_den = PIXELASPECT[frameData.aspect_ratio_info][1];
							}
						}
						else
						{
							// A standard format takes its size from the table and a fixed 12:11
							// aspect.
							frameData.width = H263FRAMESIZES[frameData.format][0];
							frameData.height = H263FRAMESIZES[frameData.format][1];
							frameData.aspect_ratio_num = 12;
							frameData.aspect_ratio_den = 11;						
						}

						/*
						 * With a custom clock frequency the clock frequency byte follows
						 */
						if (customClockFrequency > 0)
						{
							if (bitReader.remaining() < 8) break decode;						
							
							// The tick is (1000 + flag) * divisor / 1800000 seconds; for example,
							// a flag of 1 and a divisor of 60 give 60060 / 1800000, about 33.4 ms.
							frameData.time_base_den = 1000 * 1800;
							frameData.time_base_num = 1000 + bitReader.getInt(1); // 1000 or 1001
							frameData.time_base_num *= bitReader.getInt(7);

						}
						else
						{
							frameData.time_base_den = 30000; // 29.97 fps base
							frameData.time_base_num = 1001;
						}
					}

					// customClockFrequency is set only when UFEP is 1, so these 2 bits are skipped
					// only in that case.
					if (customClockFrequency > 0)
					{
						if (bitReader.remaining() < 2) break decode;
						
						bitReader.skip(2);
					}

					if (ufep > 0)
					{
						if (unrestrictedMotionVector > 0)
						{
							if (bitReader.remaining() < 1) break decode;							
							
							// A set bit after the unrestricted motion vector flag means one more
							// bit is skipped.
							if (bitReader.getInt(1) > 0)
							{
								if (bitReader.remaining() < 1) break decode;						
								
								bitReader.skip(1); // UUI
							}
						}

						if (sliceStructured)
						{
							if (bitReader.remaining() < 2) break decode;						
							
							bitReader.skip(2);
						}
					}

					// qscale is read only when 5 bits remain; otherwise it keeps its prior value.
					if (bitReader.remaining() >= 5)
						frameData.qscale = bitReader.getInt(5);
				}
				else
				{
					// On the plain path the size comes straight from the table, so format 0 gives
					// 0x0.
					frameData.width = H263FRAMESIZES[frameData.format][0];
					frameData.height = H263FRAMESIZES[frameData.format][1];

					if (bitReader.getInt(1) == 1)
						frameData.frameType = 2; // P
					else
						frameData.frameType = 1; // I

					frameData.unrestrictedMotionVector = bitReader.getInt(1);
					bitReader.getInt(1);
					int advancedPrediction = bitReader.getInt(1);
					int advancedPredictionMode = (frameData.unrestrictedMotionVector <= 0 && advancedPrediction <= 0) ? 0 : 1;
					bitReader.getInt(1);
					frameData.qscale = bitReader.getInt(5);
					bitReader.getInt(1);
				}
			}

			// number of 16x16 macroblocks in the picture
			int mbs = ((frameData.width + 15) / 16) * ((frameData.height + 15) / 16);

			// The flag bit is consumed before the remaining check. Each set flag skips 8 bits of
			// extra info, and the loop stops at the first zero flag or when fewer than 8 bits
			// remain.
			while (bitReader.getInt(1) != 0 && bitReader.remaining() >= 8)
			{
				bitReader.skip(8);
			}

			// This also runs after an early exit from the block, so only sliceStructured and the
			// bit count guard it.
			if (sliceStructured && bitReader.remaining() >= 1)
			{
				bitReader.skip(1);

				// the MBA field length depends on the number of macroblocks
				int i;
				// Finds the first MBAMAX entry at or above mbs - 1. A 176x144 picture has 11 * 9 =
				// 99 macroblocks: 98 exceeds 47 but not 98, so i is 1 and 7 bits are read.
				for (i = 0; i < 6 && mbs - 1 > MBAMAX[i]; i++)
				{
				}
				bitReader.getInt(MBAMAXLEN[i]);

				if (bitReader.remaining() >= 1)
					bitReader.skip(1);
			}

		}
		catch (Exception e)
		{
		}

		return frameData;
	}

}
