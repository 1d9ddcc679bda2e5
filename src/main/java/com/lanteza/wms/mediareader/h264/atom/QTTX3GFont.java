/*
 * Pairs a font id with its font name, which stays null until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

// font table entry of a 3GPP timed text sample description
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
