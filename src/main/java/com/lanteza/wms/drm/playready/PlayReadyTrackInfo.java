/*
 * Mutable holder for one track's protection settings: a data type text, an algorithm ID, an IV
 * size and a key ID, with plain getters and setters that check nothing.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{
	private String dataType = FileChunk.getChars(1341 / 225, "");
	private int algorithmID = 0x0;
	private int ivSize = 0x0;
	private byte[] keyID = null;

	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		// The caller's array is kept as is, so later changes to it show through getKeyID.
		this.keyID = keyID;
	}

}
