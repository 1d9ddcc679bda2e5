/*
 * Holds the two byte counts of one run.
 */
package com.lanteza.wms.drm.playready;

// one sub sample of an encrypted sample: clear bytes followed by encrypted bytes
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	@Override
	public String toString()
	{
		// Example: 5 clear and 100 encrypted bytes give {bytesClear:5 bytesEncrypted:100}.
		return "{bytesClear:" + this.bytesClear + " bytesEncrypted:" + this.bytesEncrypted + "}";
	}
}
