/*
 * Scans MPEG-4 Part 2 bytes for 00 00 01 start codes. decodeConfigBytes reads the profile after a
 * VOS and passes the first VOL to decodeVOL through a BitReader, then sets the display size.
 * extractCodecBytes copies the headers before the first picture. formatPacket tags a packet's
 * frame type and puts the given config in front of key frames that lack a VOL.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VOS_END = 0xB1;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_VOP = 0xB6;

	// pixel aspect ratios by aspect_ratio_info (ISO/IEC 14496-2 table 6-12)
	public final static int[][] PIXELASPECT = { {0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33} };

	/**
	 * Caller must keep pos + 2 inside buf; the scanning loops bound pos for this.
	 */
	static final boolean isStartCode(byte[] buf, int pos)
	{
		return buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 1;
	}

	static final boolean isVOL(int code)
	{
		return code >= 0x20 && code <= 0x2F;
	}

	// decodes the visual object sequence and video object layer headers of an MPEG-4 Part 2 config
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] byteBuffer, int offset, int len)
	{
		// Fewer than four bytes cannot hold a start code and its code byte.
		if (byteBuffer == null || len < 4)
			return null;

		MPEG4CodecConfigInfo cci = new MPEG4CodecConfigInfo();
		boolean foundVOL = false;
		int end = offset + len;
		// pos + 4 < end keeps the byte after the code readable for the VOS branch; a later VOS
		// overwrites the profile, but only the first VOL is decoded.
		for (int pos = offset; pos + 4 < end; pos++)
		{
			if (!isStartCode(byteBuffer, pos))
				continue;
			int code = byteBuffer[pos + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				cci.profile_and_level_indication = byteBuffer[pos + 4] & 0xff;
				cci.profile = (cci.profile_and_level_indication >> 4) & 0x0f;
				cci.level = cci.profile_and_level_indication & 0x0f;
			}
			else if (isVOL(code) && !foundVOL)
			{
				foundVOL = true;
				try
				{
					// The reader starts after the start code and runs to the end of the input,
					// across any later start codes.
					decodeVOL(cci, new BitReader(byteBuffer, pos + 4, end - (pos + 4)));
				}
				catch (Exception e)
				{
					// keep what was decoded before the end of the data
				}
			}
		}

		if (!foundVOL)
			return null;

		// Only width is scaled by the pixel aspect: 352 wide at 12:11 gives 352 * 12 / 11 = 384,
		// while a ratio of 0:1 keeps the frame width.
		cci.displayWidth = cci.frameWidth;
		cci.displayHeight = cci.frameHeight;
		if (cci.aspect_ratio_info_num > 0 && cci.aspect_ratio_info_den > 0)
			cci.displayWidth = (cci.frameWidth * cci.aspect_ratio_info_num) / cci.aspect_ratio_info_den;
		return cci;
	}

	static void decodeVOL(MPEG4CodecConfigInfo cci, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		cci.vo_type = br.getInt(8);
		cci.vo_ver_id = 1;
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			cci.vo_ver_id = br.getInt(4);
			br.skip(3); // video_object_layer_priority
		}

		// Code 15 carries an explicit 8-bit ratio; codes 6 to 14 match neither branch and leave
		// the ratio fields as they were.
		cci.aspect_ratio_info = br.getInt(4);
		if (cci.aspect_ratio_info == 15)
		{
			cci.aspect_ratio_info_num = br.getInt(8);
			cci.aspect_ratio_info_den = br.getInt(8);
		}
		else if (cci.aspect_ratio_info < PIXELASPECT.length)
		{
			cci.aspect_ratio_info_num = PIXELASPECT[cci.aspect_ratio_info][0];
			cci.aspect_ratio_info_den = PIXELASPECT[cci.aspect_ratio_info][1];
		}

		cci.vol_control_parameters = br.getInt(1);
		if (cci.vol_control_parameters == 1)
		{
			br.skip(2); // chroma_format
			br.skip(1); // low_delay
			if (br.getInt(1) == 1) // vbv_parameters
				br.skip(79);
		}

		cci.shape = br.getInt(2);
		if (cci.shape == 3 && cci.vo_ver_id != 1)
			br.skip(4); // video_object_layer_shape_extension

		br.skip(1); // marker
		cci.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker

		cci.fixed_vop_rate = br.getInt(1);
		if (cci.fixed_vop_rate == 1)
		{
			// Smallest width from 1 to 16 bits with 2^bits at least the resolution: 30000 gives 15
			// bits, 25 gives 5.
			int bits = 1;
			while (bits < 16 && (1 << bits) < cci.time_base_den)
				bits++;
			cci.time_base_num = br.getInt(bits); // fixed_vop_time_increment
			// A zero increment leaves the rate unset; resolution 30000 with increment 1001 gives
			// about 29.97.
			if (cci.time_base_num > 0)
				cci.frameRate = (double)cci.time_base_den / (double)cci.time_base_num;
		}

		// Other shapes leave the frame size, and so the display size, unset.
		if (cci.shape == 0) // rectangular
		{
			br.skip(1);
			cci.frameWidth = br.getInt(13);
			br.skip(1);
			cci.frameHeight = br.getInt(13);
			br.skip(1);
			cci.progressive_frame = (br.getInt(1) == 1) ? 0 : 1; // interlaced
		}
	}

	// the config headers (VOS/VO/VOL) in front of the first VOP or GOV of a packet; null if there is no VOL
	public static byte[] extractCodecBytes(RTPPacket packetIn)
	{
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		if (byteBuffer == null)
			return null;

		int start = -1;
		int stop = -1;
		boolean foundVOL = false;
		// The scan stops at the first VOP or GOV, so a VOL found only after a picture gives null.
		for (int pos = 0; pos + 3 < size; pos++)
		{
			if (!isStartCode(byteBuffer, pos))
				continue;
			int code = byteBuffer[pos + 3] & 0xff;
			if (code == STARTCODE_VOP || code == STARTCODE_GOV)
			{
				stop = pos;
				break;
			}
			// The run begins at the first VOS, VO, VOL or video object code (0x00 to 0x1F),
			// dropping any codes before it.
			if (start < 0 && (code == STARTCODE_VOS || code == STARTCODE_VO || isVOL(code) || code <= 0x1F))
				start = pos;
			if (isVOL(code))
				foundVOL = true;
		}
		if (!foundVOL || start < 0)
			return null;
		// Example: VOS at 0, VOL at 14 and VOP at 40 copy bytes 0 to 39; with no picture the copy
		// runs to size.
		if (stop < 0)
			stop = size;

		byte[] out = new byte[stop - start];
		System.arraycopy(byteBuffer, start, out, 0, out.length);
		return out;
	}

	// sets the frame type of a packet from its VOP header; key frames without config get the config in front
	public static boolean formatPacket(RTPPacket packetIn, byte[] codecConfig)
	{
		int size = packetIn.getSize();
		byte[] byteBuffer = packetIn.toArray();
		if (byteBuffer == null)
			return false;

		// Stays -1 if no VOP is found, and then the packet is left untouched.
		int frameType = -1;
		boolean hasVOL = false;
		for (int pos = 0; pos + 4 < size; pos++)
		{
			if (!isStartCode(byteBuffer, pos))
				continue;
			int code = byteBuffer[pos + 3] & 0xff;
			if (isVOL(code))
				hasVOL = true;
			if (code == STARTCODE_VOP)
			{
				// vop_coding_type: 0 = I, 1 = P, 2 = B, 3 = S
				int vopCodingType = (byteBuffer[pos + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				else
					frameType = 2;
				break;
			}
		}
		if (frameType < 0)
			return false;

		packetIn.setFrameType(frameType);
		packetIn.clearFragments();
		// Fragments are rebuilt: for key frames without their own VOL the config goes first, then
		// the whole packet buffer.
		if (frameType == 1 && !hasVOL && codecConfig != null)
			packetIn.addFragment(new PacketFragment(codecConfig, 0, codecConfig.length));
		packetIn.addFragment(new PacketFragment(byteBuffer, 0, size));
		return true;
	}
}
