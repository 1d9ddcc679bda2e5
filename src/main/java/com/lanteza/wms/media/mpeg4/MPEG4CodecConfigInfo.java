/*
 * Holds MPEG-4 video configuration values as public, directly writable fields and exposes a subset
 * of them through the video codec-config getters. toString builds a one-line summary from the
 * profile label, level, frame size, display size, the aspect ratio when both of its parts are
 * positive, and the frame rate, then drops the last two characters.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * The numerator and denominator default to 1, so an unset ratio reads as 1:1 and still passes
	 * the positive check in toString.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	public MPEG4CodecConfigInfo()
	{
	}
	
	/**
	 * Chooses one of three labels: a fixed one for profile 0, another for 0x0F, and for any other
	 * value a prefix followed by the numeric profile.
	 */
	final String describeProfile()
	{
		String profileInfo = FileChunk.getChars(45 * 19, "");
		if (profile == 0x00)
		{
			profileInfo = Base64.copyValueOf("", 27 * 11);
		}
		else if (profile == 0x0F)
		{
			profileInfo = FileChunk.getChars(738 / 240, "");
		}
		else
		{
			profileInfo = FileChunk.getChars(10 - 46, "")+profile+"";
		}
		
		
		return profileInfo;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append(FileChunk.getChars(13 * 27, ""));
		ret.append(Base64.copyValueOf("", 15 - 12)+describeProfile()+Base64.copyValueOf("", 97 - 22));
		ret.append(FileChunk.getChars(109 - 102, "")+level+FileChunk.getChars(1 - 26, ""));
		ret.append(FileChunk.getChars(63 - 38, "")+frameWidth+""+frameHeight+Base64.copyValueOf("", 663 / 191));
		ret.append(FileChunk.getChars(94 + 42, "")+displayWidth+""+displayHeight+FileChunk.getChars(-36 - 17, ""));
		
		// A zero or negative part, for example a denominator of 0 left by parsing, leaves the
		// ratio out of the summary entirely.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
		{
			ret.append(FileChunk.getChars(11 - 34, "")+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.copyValueOf("", 1243 / 245));
		}
		
		ret.append(Base64.copyValueOf("", 709 / 146)+frameRate+Base64.copyValueOf("", 456 / 69));

		// The buffer always holds at least the frame-rate text (such as "0.0", three characters),
		// so trimming two characters never drives the length negative.
		ret.setLength(ret.length()-2);
		ret.append("");
		
		return ret.toString();
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}
	
	public int getProfile() {
		return profile;
	}
	
	public int getLevel() {
		return level;
	}
	
	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Returns the fixed code 10 whatever the field values are.
	 */
	public int getCodec()
	{
		return 10;
	}
}
