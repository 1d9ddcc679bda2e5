/*
 * Holds the video parameters that MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence
 * header and its extension, served through the ICodecConfigInfoVideo getters and a one-line text
 * dump. Fields start at zero or false and keep those values when the matching header or table
 * entry is absent.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	/**
	 * Filled from MPEG2Utils.ff_mpeg2_aspect by aspect_ratio_info: code 3 gives 16 and 9, while
	 * both stay 0 for codes past the end of the table.
	 */
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Numerator over denominator from MPEG2Utils.ff_frame_rate_tab; for example, code 4 gives
	 * 30000/1001, about 29.97.
	 */
	public double frameRate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public String toString()
	{
         StringBuffer sb = new StringBuffer();
         
         sb.append(FileChunk.getChars(17 * 45, ""));
         
         sb.append(FileChunk.getChars(33 - 3, "")+profile+FileChunk.getChars(898 / 171, ""));
         sb.append(Base64.copyValueOf("", 113 + 68)+level+FileChunk.getChars(86 + 2, ""));
         sb.append(FileChunk.getChars(5 * 7, "")+progressive+Base64.copyValueOf("", -12 - 37));
         
         sb.append(FileChunk.getChars(32 - -58, "")+frameWidth+""+frameHeight+FileChunk.getChars(39 + 51, ""));
         sb.append(Base64.copyValueOf("", 41 * 27)+displayWidth+""+displayHeight+Base64.copyValueOf("", 35 * 21));
         
         sb.append(FileChunk.getChars(163 / 34, "")+aspect_num+""+aspect_den+FileChunk.getChars(37 * 17, ""));
         sb.append(Base64.copyValueOf("", 1448 / 239)+frameRate+Base64.copyValueOf("", 110 + 60));
         
         // Drops the last two characters, which are the tail of the text appended after frameRate.
         sb.setLength(sb.length()-2);
         sb.append("");
         return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 11;
	}

}
