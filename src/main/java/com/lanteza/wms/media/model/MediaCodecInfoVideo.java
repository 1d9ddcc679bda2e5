/*
 * Describes a video track's codec settings (coded and display size, profile, level, frame rate) on
 * top of the fields kept by MediaCodecInfoBase, and turns them into a fixed binary layout, a
 * readable summary and a codec identifier string. serialize and deserialize both let the base
 * class handle its part first and then continue at the position it returns, so the two methods
 * must keep the same field order. equals and hashCode combine the base result with every field
 * declared here.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * All seven fields start at zero and stay zero until set by a setter, deepCopy or deserialize.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		super();
		// Fixes the track type inherited from the base class to 9 for every video instance.
		type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo objectToCopy)
	{
		super.deepCopy(objectToCopy);
		videoWidth = objectToCopy.videoWidth;
		videoHeight = objectToCopy.videoHeight;
		displayWidth = objectToCopy.displayWidth;
		displayHeight = objectToCopy.displayHeight;
		videoProfile = objectToCopy.videoProfile;
		videoLevel = objectToCopy.videoLevel;
		frameRate = objectToCopy.frameRate;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The base check runs first, so two objects equal here also agree on every base field.
		// frameRate is compared with ==, so a NaN frame rate never matches.
		if (!super.equals(obj) || !(obj instanceof MediaCodecInfoVideo))
			return false;
		
		MediaCodecInfoVideo v = (MediaCodecInfoVideo)obj;
		return (videoWidth == v.videoWidth && videoHeight == v.videoHeight &&
				displayWidth == v.displayWidth && displayHeight == v.displayHeight &&
				videoProfile == v.videoProfile && videoLevel == v.videoLevel && frameRate == v.frameRate);
	}

	@Override
	public int hashCode()
    {
        final int prime = 31;
        // Starts from the base hash so it agrees with equals, which also requires base equality.
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
        // The double is folded into the hash as its 64-bit pattern, high 32 bits first and then
        // low 32 bits.
        long temp = Double.doubleToLongBits(frameRate);
        result = prime * result + (int) (temp >>> 32);
        result = prime * result + (int) temp;
        return result;
    }
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte frame rate add 32 bytes to the base size.
		return super.getSerializeSize() + 6*4 + 8;	}
	
	public int serialize(byte[] buf, int position)
	{
		// The base class writes its fields first and returns where they end. The ints follow at
		// that point, then the frame rate's raw bits, and the returned position is just past them.
		position = super.serialize(buf, position);
		BufferUtils.intToByteArray(videoWidth, buf, position, 4);	position += 4;
		BufferUtils.intToByteArray(videoHeight, buf, position, 4);	position += 4;
		BufferUtils.intToByteArray(displayWidth, buf, position, 4);	position += 4;
		BufferUtils.intToByteArray(displayHeight, buf, position, 4);	position += 4;
		BufferUtils.intToByteArray(videoProfile, buf, position, 4);	position += 4;
		BufferUtils.intToByteArray(videoLevel, buf, position, 4);	position += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, position, 8); position += 8;
		
		return position;
	}

	public byte[] serialize()
	{
		// The array is sized with getSerializeSize, so that size must grow whenever serialize
		// writes more.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	public int deserialize(byte[] buf, int position, int bufferlen)
	{
		// Reads the same order serialize writes and returns the position after the last field
		// consumed.
		position = super.deserialize(buf, position, bufferlen);
		videoWidth = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, position, 4);	position += 4;
		
		// The frame rate is read only when the version field is above 1 and 8 bytes remain before
		// bufferlen. Otherwise frameRate keeps whatever value it already had and the position
		// stops after the six ints.
		if (version > 1)
		{
			if (position + 8 <= bufferlen)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, position, 8));	
				position += 8;
			}
		}
		return position;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// For codec id 7, profile and level are shown through the H.264 name lookups; any other
		// codec shows them as plain numbers.
		return String.format(Base64.copyValueOf("", 9 * 7),
				FLVUtils.videoCodecToString(codecId),
				codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile + "",
				codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel + "",
				videoWidth, videoHeight,
				displayWidth, displayHeight,
				frameRate);
	}

	public String toCodecsStr()
	{
		String codecStr = Base64.copyValueOf("", 52 - 50);
		// Each listed codec id gets its own string. Any other id returns the default set just
		// above.
		switch(getCodecId())
		{
			case 2:
				codecStr = FileChunk.getChars(414 / 93, "");
				break;
			case 3:
				codecStr = FileChunk.getChars(17 - 7, "");
				break;
			case 4:
				codecStr = FileChunk.getChars(62 - -53, "");
				break;
			case 5:
				codecStr = FileChunk.getChars(116 - 20, "");
				break;
			case 6:
				codecStr = FileChunk.getChars(39 * 31, "");
				break;
			case 7:
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				// A fixed string is used when profile or level is unset or not positive. Otherwise
				// both are appended as decimals, so profile 66 and level 30 give the prefix
				// followed by "6630".
				if (videoLevel <= 0 || videoProfile <= 0)
					codecStr = FileChunk.getChars(53 * 13, "");
				else
					codecStr = Base64.copyValueOf("", 5 * 5) + videoProfile + "" + videoLevel;
				break;	
			case 8:
				codecStr = FileChunk.getChars(45 * 49, "");
				break;	
			case 9:
				codecStr = Base64.copyValueOf("", 5 + 44);
				break;	
			case 10:
				codecStr = Base64.copyValueOf("", 11 - 3);
				break;	
			case 11:
				codecStr = Base64.copyValueOf("", 73 + 50);
				break;	
		}
		return codecStr;
	}
	
	/**
	 * getFrameWidth, getFrameHeight, getProfile, getLevel and getCodec return the same fields as
	 * the other getters.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}
	
	public int getCodec()
	{
		return codecId;
	}
}
