/*
 * Pairs a key id with its content key for MPEG-DASH encryption; isValid checks that both are
 * present and exactly 16 bytes long.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo
{
	public static final int KEYBYTELENGTH = 16;

	private byte[] keyId = null;
	private byte[] contentKey = null;

	public MPEGDashEncInfo(byte[] keyId, byte[] contentKey)
	{
		this.keyId = keyId;
		this.contentKey = contentKey;
	}

	// common encryption needs a 128-bit key id and a 128-bit content key
	public boolean isValid()
	{
		// A null array, or one 15 or 17 bytes long, fails.
		return this.keyId != null && this.keyId.length == KEYBYTELENGTH && this.contentKey != null && this.contentKey.length == KEYBYTELENGTH;
	}
}
