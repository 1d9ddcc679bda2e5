/*
 * One shared array, sized by RTPPacketizerMPEGTS.TS_PACKETLEN and filled once when the class
 * loads.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// stuffing bytes (0xFF) that fill the adaptation field of a short MPEG-TS packet up to its 188 bytes
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
