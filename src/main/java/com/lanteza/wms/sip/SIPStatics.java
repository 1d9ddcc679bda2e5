/*
 * Holds a fixed table of status code and message pairs, and fills an RTPRequestStatus with a code
 * plus either a caller-supplied message or one found in that table. The one-argument overload
 * passes a null message, which is the case that triggers the lookup. The table is a public,
 * mutable static array, so any change to it affects every later lookup.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row is a pair with the code as decimal text at index 0 and its message at index 1.
	 * Lookups only read these two positions, so every row needs at least two entries.
	 */
	public static String[][] statusCodes =
	{
		{ Base64.copyValueOf("", 36 + 72), Base64.copyValueOf("", 552 / 110) },
		{ Base64.copyValueOf("", 18 + 118), Base64.copyValueOf("", -59 - 36) },
		{ FileChunk.getChars(23 * 57, ""), Base64.copyValueOf("", 880 / 205) },
		{ FileChunk.getChars(-35 - 44, ""), Base64.copyValueOf("", 99 - 22) },
		{ FileChunk.getChars(-1 - -10, ""), FileChunk.getChars(23 * 13, "") },
		{ FileChunk.getChars(38 - 10, ""), FileChunk.getChars(104 + 66, "") },
		{ FileChunk.getChars(426 / 82, ""), FileChunk.getChars(806 / 134, "") },
		{ FileChunk.getChars(815 / 247, ""), Base64.copyValueOf("", -43 - 47) },
		{ FileChunk.getChars(53 * 3, ""), Base64.copyValueOf("", 15 * 37) },
		{ Base64.copyValueOf("", -33 - 4), Base64.copyValueOf("", 45 * 39) },
		{ FileChunk.getChars(39 * 47, ""), FileChunk.getChars(36 + 115, "") },
		{ Base64.copyValueOf("", 17 * 43), Base64.copyValueOf("", 59 * 19) },
		{ FileChunk.getChars(-41 - -18, ""), Base64.copyValueOf("", 334 / 90) },
		{ FileChunk.getChars(-61 - 33, ""), Base64.copyValueOf("", 43 * 55) },
		{ Base64.copyValueOf("", -43 - -60), FileChunk.getChars(45 * 47, "") },
		{ FileChunk.getChars(31 * 59, ""), FileChunk.getChars(-62 - 21, "") },
		{ Base64.copyValueOf("", 1077 / 178), FileChunk.getChars(743 / 239, "") },
		{ FileChunk.getChars(248 / 51, ""), FileChunk.getChars(13 * 13, "") },
		{ Base64.copyValueOf("", 66 + 51), FileChunk.getChars(33 * 47, "") },
		{ Base64.copyValueOf("", 97 + 16), Base64.copyValueOf("", 765 / 175) },
		{ FileChunk.getChars(120 + 63, ""), FileChunk.getChars(59 + 1, "") },
		{ FileChunk.getChars(7 + 55, ""), FileChunk.getChars(43 * 35, "") },
		{ Base64.copyValueOf("", -26 - 39), Base64.copyValueOf("", -13 - -4) },
		{ FileChunk.getChars(19 * 61, ""), Base64.copyValueOf("", 964 / 151) },
		{ Base64.copyValueOf("", 9 - -62), Base64.copyValueOf("", 516 / 122) },
		{ FileChunk.getChars(979 / 189, ""), FileChunk.getChars(1 - 2, "") },
		{ Base64.copyValueOf("", -28 - 40), Base64.copyValueOf("", 400 / 69) },
		{ Base64.copyValueOf("", 1 + 66), Base64.copyValueOf("", 23 + 86) },
		{ Base64.copyValueOf("", 571 / 99), Base64.copyValueOf("", 424 / 103) },
		{ FileChunk.getChars(85 + 70, ""), FileChunk.getChars(59 * 31, "") },
		{ Base64.copyValueOf("", 87 - 17), FileChunk.getChars(945 / 200, "") },
		{ FileChunk.getChars(1115 / 208, ""), Base64.copyValueOf("", -33 + 54) },
		{ Base64.copyValueOf("", 13 * 59), Base64.copyValueOf("", 14 - 28) },
		{ Base64.copyValueOf("", 25 - -30), FileChunk.getChars(29 + 57, "") },
		{ FileChunk.getChars(41 * 15, ""), Base64.copyValueOf("", 37 + 124) },
		{ Base64.copyValueOf("", 17 * 23), FileChunk.getChars(530 / 99, "") },
		{ FileChunk.getChars(21 - -56, ""), FileChunk.getChars(60 - 55, "") },
		{ Base64.copyValueOf("", 327 / 76), FileChunk.getChars(24 + 85, "") },
		{ Base64.copyValueOf("", 43 - 60), FileChunk.getChars(435 / 95, "") },
		{ Base64.copyValueOf("", 61 * 19), FileChunk.getChars(25 - 59, "") },
		{ FileChunk.getChars(205 / 36, ""), FileChunk.getChars(95 + 108, "") },
		{ Base64.copyValueOf("", 239 / 74), FileChunk.getChars(15 * 7, "") },
		{ FileChunk.getChars(-5 - -61, ""), FileChunk.getChars(13 * 5, "") },
		{ Base64.copyValueOf("", 43 - 2), Base64.copyValueOf("", 583 / 99) } };

	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		setStatus(status, statusCode, null);
	}

	/**
	 * A non-null statusMsg is used as given, even when it is empty, and the table is never read.
	 * Only a null message starts the search.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusMsg)
	{
		if (statusMsg == null)
		{
			// The search is linear and stops at the first row whose code text matches, so if a
			// code appeared twice the earlier row would win.
			for (int n = 0; n < statusCodes.length; n++)
			{
				String s[] = statusCodes[n];
				// The int is turned into text before comparing. For example, statusCode 404
				// becomes "404" and is checked against index 0 of each row in order.
				if (s[0].equals(statusCode + ""))
				{
					statusMsg = s[1];
					break;
				}
			}

			// A code missing from the table still gets a message, taken from the fallback value,
			// so the status is not left without one.
			if (statusMsg == null)
				statusMsg = FileChunk.getChars(642 / 214, "");
		}

		// The code is set in every case, whatever message was chosen.
		status.setResponseCode(statusCode);
		if (statusMsg != null)
			status.setResponseMessage(statusMsg);
	}

}
