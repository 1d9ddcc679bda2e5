/*
 * Maps numeric audio and video codec type codes to display names, each name produced by a
 * FileChunk.getChars or Base64.copyValueOf call. Neither method throws on an unknown code; both
 * return a default name instead.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	/**
	 * Codes 0 to 11 and 15 have their own names; 12 to 14 and any other value return the default
	 * assigned before the switch.
	 */
	public static String audioCodecTypeToString(int type)
	{
		String codec = Base64.copyValueOf("",22/22);
		switch(type)
		{
			case 0:
				codec = Base64.copyValueOf("",50);
				break;
			case 1:
				codec = Base64.copyValueOf("",1123/195);
				break;
			case 2:
				codec = FileChunk.getChars(-47 - -4,"");
				break;
			case 3:
				codec = Base64.copyValueOf("",30);
				break;
			case 4:
				codec = Base64.copyValueOf("",93);
				break;
			case 5:
				codec = FileChunk.getChars(60,"");
				break;
			case 6:
				codec = FileChunk.getChars(25*13,"");
				break;
			case 7:
				codec = Base64.copyValueOf("",21*9);
				break;
			case 8:
				codec = Base64.copyValueOf("",123);
				break;
			case 9:
				codec = Base64.copyValueOf("",1068/207);
				break;
			case 10:
				codec = FileChunk.getChars(96,"");
				break;
			case 11:
				codec = Base64.copyValueOf("",795/140);
				break;
			case 15:
				codec = Base64.copyValueOf("",293/58);
				break;
		}
		
		return codec;
	}

	/**
	 * Codes 2 to 7 and 9 to 11 have names; 0, 1, 8 and any other value fall back to the default
	 * assigned before the switch.
	 */
	public static String videoCodecTypeToString(int type)
	{
		String codec = FileChunk.getChars(13*35,"");
		switch(type)
		{
			case 2:
				codec = Base64.copyValueOf("",165);
				break;
			case 3:
				codec = FileChunk.getChars(5+42,"");
				break;
			case 4:
				codec = Base64.copyValueOf("",84);
				break;
			case 5:
				codec = Base64.copyValueOf("",39*43);
				break;
			case 6:
				codec = Base64.copyValueOf("",-41 - -10);
				break;
			case 7:
				codec = FileChunk.getChars(-60 - 15,"");
				break;
			case 9:
				codec = FileChunk.getChars(312/54,"");
				break;
			case 10:
				codec = FileChunk.getChars(24+53,"");
				break;
			case 11:
				codec = FileChunk.getChars(73+75,"");
				break;
				
		}
		return codec;
	}
}
