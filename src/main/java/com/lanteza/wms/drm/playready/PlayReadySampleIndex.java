/*
 * Records where one fragment's sample encryption data lies and how it is laid out. It holds the
 * flags, algorithm, IV size and key id, whether that key id is local, and the file position and
 * byte size of the data, so a reader can seek to filePos and read size bytes. All values are set
 * one by one and default to zero, false or null.
 */
package com.lanteza.wms.drm.playready;

// where the sample encryption data of a fragment lies in a file, and how it is laid out
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return this.flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return this.algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return this.ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return this.keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return this.localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return this.filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
