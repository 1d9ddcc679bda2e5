/*
 * Stores the protection system id and header bytes of a track by reference.
 */
package com.lanteza.wms.drm.playready;

// the protection system id and its header data of a PlayReady protected track
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID: 8-4-4-4-12 hex digits
	public String getSystemIdAsString()
	{
		if (this.systemId == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			// Masking with 0xFF keeps bytes above 127 from printing as negative. Digits are upper
			// case, and dashes go before bytes 4, 6, 8 and 10, so 16 bytes give 8-4-4-4-12 and a
			// shorter id gets fewer groups.
			sb.append(String.format("%02X", this.systemId[i] & 0xFF));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return this.extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
