/*
 * Keeps the fields that codec descriptions share: a stream type (8 for audio, 9 for video), a
 * codec id, optional configuration bytes and a format version read from serialized data.
 * MediaCodecInfoAudio extends equals, hashCode, deepCopy and the serialize/deserialize pair by
 * calling these first, so the base record sits at the front of its byte layout.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase  implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte; serialize writes 2 in its place, and equals,
	 * hashCode and deepCopy ignore it.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
    public boolean equals(Object obj)
    {
    	if (obj == null || !(obj instanceof MediaCodecInfoBase))
    		return false;
    	
    	MediaCodecInfoBase ci = (MediaCodecInfoBase)obj;
        if (type != ci.type) return false;
        if (codecId != ci.codecId) return false;
        // Compares config contents rather than references, and two null arrays count as equal.
        if (!Arrays.equals(codecConfig, ci.codecConfig)) return false;
        
        return true;
    }
    
    public int hashCode()
    {
    	int result = 17;
    	result = 31 * result + type;
    	result = 31 * result + codecId;
    	result = 31 * result + Arrays.hashCode(codecConfig);
    	
    	return result;
    }
    
    public void deepCopy(MediaCodecInfoBase ci)
    {
    	type = ci.type;
    	codecId = ci.codecId;
    	// Cleared first, so a null source config leaves this object with null rather than its old
    	// array.
    	codecConfig = null;
    	if (ci.codecConfig != null)
    	{
    		codecConfig = new byte[ci.codecConfig.length];
    		System.arraycopy(ci.codecConfig, 0, codecConfig, 0, codecConfig.length);
    	}
    }
	
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		// Keeps the caller's array itself, so later changes the caller makes to it show here.
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte, a 4-byte type, a 4-byte codec id and a 3-byte length, plus the config
		// bytes; that is 12 bytes when there is no config.
		int size = 1 + 4 + 4;
		size += 3 + ((codecConfig != null)?codecConfig.length:0);
		return size;
	}

	public int serialize(byte[] dst, int offset)
	{
		dst[offset++] = 2;

		BufferUtils.intToByteArray(type, dst, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, dst, offset, 4);
		offset += 4;

		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, dst, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, dst, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			// A null config is written as length 0.
			BufferUtils.intToByteArray(0, dst, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] src, int offset, int length)
	{
		this.version = src[offset++];
		type = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;

		int codecConfLen = BufferUtils.byteArrayToInt(src, offset, 3);
		offset += 3;
		// A length of 0 leaves codecConfig as it was, so a null config reads back as null only on
		// an object whose config is already null.
		if (codecConfLen > 0)
		{
			codecConfig = new byte[codecConfLen];
			System.arraycopy(src, offset, codecConfig, 0, codecConfLen);
			offset += codecConfLen;
		}

		return offset;
	}
	
	public String toCodecsStr()
	{
		String codecsStr = FileChunk.getChars(71 - 5, "");
		return codecsStr;
	}


}
