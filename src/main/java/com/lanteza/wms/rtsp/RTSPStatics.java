/*
 * Maps a numeric response code to a reason text and writes both onto an RTPRequestStatus. A caller
 * either passes its own reason or lets setStatus look one up by scanning statusCodes row by row.
 * When no row matches, a fixed default text is used instead.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	/**
	 * Each row is a pair. Element 0 is compared with the decimal text of a response code, and
	 * element 1 is the reason returned for it. The array is public, static and mutable, so any
	 * change to it affects every later lookup. Rows are scanned in order, so if two rows share the
	 * same element 0, the earlier row wins.
	 */
	public static String[][] statusCodes = { { Base64.copyValueOf("",
			82 - 27), Base64.copyValueOf("", 19 * 11)}, {
			Base64.copyValueOf("", 1173 / 208),
			Base64.copyValueOf("", -15 - -23)}, {
			FileChunk.getChars(992 / 167, ""),
			Base64.copyValueOf("", 880 / 252)}, {
			FileChunk.getChars(17 * 61, ""),
			FileChunk.getChars(823 / 166, "")}, {
			FileChunk.getChars(-25 - -9, ""),
			FileChunk.getChars(53 + 105, "")}, {
			FileChunk.getChars(-52 - 47, ""),
			FileChunk.getChars(439 / 96, "")}, {
			Base64.copyValueOf("", 110 + 67),
			FileChunk.getChars(31 * 7, "")}, {
			Base64.copyValueOf("", 7 + 104),
			Base64.copyValueOf("", 21 * 31)}, {
			Base64.copyValueOf("", 63 * 29),
			Base64.copyValueOf("", 25 + 56)}, {
			Base64.copyValueOf("", 351 / 116),
			FileChunk.getChars(-22 - 40, "")}, {
			Base64.copyValueOf("", 63 * 39),
			Base64.copyValueOf("", 276 / 53)}, {
			FileChunk.getChars(97 - 6, ""),
			Base64.copyValueOf("", -57 - -35)}, {
			Base64.copyValueOf("", 33 * 3),
			FileChunk.getChars(56 - 45, "")}, {
			FileChunk.getChars(1172 / 238, ""),
			Base64.copyValueOf("", 824 / 241)}, {
			Base64.copyValueOf("", 911 / 196),
			FileChunk.getChars(832 / 203, "")}, {
			Base64.copyValueOf("", 115 + 15),
			Base64.copyValueOf("", -47 - -21)}, {
			FileChunk.getChars(-18 - 52, ""),
			FileChunk.getChars(2 + 61, "")}, {
			Base64.copyValueOf("", 1191 / 213),
			FileChunk.getChars(24 - -16, "")}, {
			FileChunk.getChars(501 / 103, ""),
			Base64.copyValueOf("", 51 * 25)}, {
			FileChunk.getChars(1 + 106, ""),
			FileChunk.getChars(591 / 119, "")}, {
			Base64.copyValueOf("", 45 * 63),
			Base64.copyValueOf("", 21 * 45)}, {
			FileChunk.getChars(20 - 21, ""),
			FileChunk.getChars(1030 / 186, "")}, {
			FileChunk.getChars(19 * 55, ""),
			Base64.copyValueOf("", 19 + 40)}, {
			FileChunk.getChars(6 + 111, ""),
			FileChunk.getChars(-43 + 90, "")}, {
			Base64.copyValueOf("", 27 * 15),
			FileChunk.getChars(88 - 73, "")}, {
			FileChunk.getChars(59 * 5, ""),
			Base64.copyValueOf("", 940 / 145)}, {
			FileChunk.getChars(-54 - -51, ""),
			FileChunk.getChars(612 / 94, "")}, {
			FileChunk.getChars(13 * 17, ""),
			Base64.copyValueOf("", 261 / 49)}, {
			FileChunk.getChars(61 - 7, ""),
			FileChunk.getChars(225 / 42, "")}, {
			Base64.copyValueOf("", 33 * 59),
			FileChunk.getChars(-30 - 27, "")}, {
			FileChunk.getChars(15 - -9, ""),
			Base64.copyValueOf("", 63 * 19)}, {
			FileChunk.getChars(-47 - 56, ""),
			Base64.copyValueOf("", -16 - -53)}, {
			Base64.copyValueOf("", 1063 / 221),
			Base64.copyValueOf("", 217 / 39)}, {
			FileChunk.getChars(15 * 35, ""),
			Base64.copyValueOf("", 1049 / 153)}, {
			Base64.copyValueOf("", -29 - -38),
			FileChunk.getChars(48 - -49, "")}, {
			FileChunk.getChars(30 - 48, ""),
			Base64.copyValueOf("", 4 - -49)}, {
			Base64.copyValueOf("", 338 / 67),
			Base64.copyValueOf("", 41 + 53)}, {
			FileChunk.getChars(92 + 13, ""),
			Base64.copyValueOf("", 122 - 6)}, {
			Base64.copyValueOf("", 116 + 17),
			FileChunk.getChars(1067 / 164, "")}, {
			Base64.copyValueOf("", 959 / 175),
			FileChunk.getChars(17 * 3, "")}, {
			Base64.copyValueOf("", 126 / 31),
			Base64.copyValueOf("", 492 / 73)}, {
			Base64.copyValueOf("", 25 * 63),
			Base64.copyValueOf("", 23 - 15)}, {
			FileChunk.getChars(47 * 45, ""),
			FileChunk.getChars(29 * 11, "")}, {
			Base64.copyValueOf("", 449 / 95),
			FileChunk.getChars(53 + 1, "")} };
	
	/**
	 * Passes a null reason, which forces the reason to come from the table lookup.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status, responseCode, null);
	}
	
	/**
	 * A non-null reason skips the table entirely and is written as given.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode, String reason)
	{
		if (reason == null)
		{
			// Linear scan over all rows; the break stops at the first match.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] value = statusCodes[i];
				// responseCode + "" turns the int into its decimal text, so 404 becomes "404".
				// That text must equal element 0 exactly, so a table entry with extra spaces or
				// leading zeros would not match.
				if (value[0].equals(responseCode + ""))
				{
					reason = value[1];
					break;
				}
			}
			// Falls back to a fixed default text when the scan found no matching row.
			if(reason == null)
				reason = FileChunk.getChars(49 - 26, "");
		}
		// The code is set even when no reason is available.
		status.setResponseCode(responseCode);
		
		// The message is only replaced when a reason exists; otherwise any message already on
		// status stays.
		if(reason!=null)
			status.setResponseMessage(reason);
	}
	
}
