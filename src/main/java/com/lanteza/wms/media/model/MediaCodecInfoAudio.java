/*
 * Holds the audio parameters of a codec description (sample rate, channel count, samples per frame
 * and object type) on top of the common fields in MediaCodecInfoBase, and extends that class's
 * equality, hashing, copying and binary layout. serialize and deserialize append four 4-byte
 * integers after the base record in a fixed order, so the two methods must change together and
 * getSerializeSize must stay 16 bytes above the base size.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Marks the instance as audio, since isAudio in the base class tests for 8.
		type = 8;
	}
	
    public boolean equals(Object obj)
    {
    	// super.equals already compares type, codec id and config bytes; beyond that, an audio
    	// instance equals only a MediaCodecInfoAudio with the same four audio fields.
    	if (!super.equals(obj) || !(obj instanceof MediaCodecInfoAudio))
    		return false;
    	MediaCodecInfoAudio ci = (MediaCodecInfoAudio)obj;
        if (audioSampleFrequency != ci.audioSampleFrequency) return false;
        if (audioChannels != ci.audioChannels) return false;
        if (audioSamplesPerFrame != ci.audioSamplesPerFrame) return false;
        if (audioObjectType != ci.audioObjectType) return false;

        return true;
    }
    
    public int hashCode()
    {
    	// Mixes into the base hash the same four fields that equals compares, so equal objects
    	// hash alike.
    	int result = super.hashCode();
    	result = 31 * result + audioSampleFrequency;
    	result = 31 * result + audioChannels;
    	result = 31 * result + audioSamplesPerFrame;
    	result = 31 * result + audioObjectType;
    	return result;
    }
    
    public void deepCopy(MediaCodecInfoAudio ci)
    {
    	// The base copy gives this object a new config array, so the two objects share no config
    	// bytes.
    	super.deepCopy((MediaCodecInfoBase)ci);
    	audioSampleFrequency = ci.audioSampleFrequency;
    	audioChannels = ci.audioChannels;
    	audioSamplesPerFrame = ci.audioSamplesPerFrame;
    	audioObjectType = ci.audioObjectType;
    }
    

    public int getAudioSampleFrequency()
    {
    	return audioSampleFrequency;
    }
    
    public void setAudioSampleFrequency(int audioSampleFrequency)
    {
    	this.audioSampleFrequency = audioSampleFrequency;
    }
    
    public int getAudioChannels()
    {
    	return audioChannels;
    }
    
    public void setAudioChannels(int audioChannels)
    {
    	this.audioChannels = audioChannels;
    }

    public int getAudioSamplesPerFrame()
    {
    	return audioSamplesPerFrame;
    }
    
    public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
    {
    	this.audioSamplesPerFrame = audioSamplesPerFrame;
    }
    
  
    public int getAudioObjectType()
    {
    	return audioObjectType;
    }
    
    public void setAudioObjectType(int audioObjectType)
    {
    	this.audioObjectType = audioObjectType;
    }

	public int getSerializeSize()
	{
		// Adds 16 bytes for the four 4-byte fields written after the base record.
		return super.getSerializeSize() + 16;
	}

	public int serialize(byte[] dst, int offset)
	{
		// The base record comes first, and its returned offset is where the audio fields start.
		offset = super.serialize(dst, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, dst, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, dst, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, dst, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, dst, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		// The buffer is sized exactly, so the array holds one record with no spare bytes.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] src, int offset, int length)
	{
		// Reads the fields in the order serialize writes them and returns the offset just past
		// them, so a caller can go on to a following record.
		offset = super.deserialize(src, offset, length);
		audioSampleFrequency = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(src, offset, 4);
		offset += 4;
		return offset;
	}
	
	public String toString()
	{
		// The object type is shown through the AAC profile name for codec ids 10 and 2, and as a
		// plain number otherwise.
		return String.format(Base64.copyValueOf("", 38 - 48), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
	}
	
	public String toCodecsStr()
	{
		// This default is kept for any codec id the switch does not list.
		String codecsStr = Base64.copyValueOf("", 7 * 35);
		
		// Ids 2, 15, and 10 with a positive object type append the object type number to a fixed
		// prefix.
		switch(getCodecId())
		{
			case 0:
				codecsStr = FileChunk.getChars(102 + 109, "");
				break;
			case 1:
				codecsStr = FileChunk.getChars(1066 / 245, "");
				break;
			case 2:
				codecsStr = FileChunk.getChars(-31 - -64, "")+getAudioObjectType();
				break;
			case 3:
				codecsStr = Base64.copyValueOf("", -62 - 55);
				break;
			case 4:
				codecsStr = FileChunk.getChars(18 - -36, "");
				break;
			case 5:
				codecsStr = Base64.copyValueOf("", 33 * 19);
				break;
			case 6:
				codecsStr = FileChunk.getChars(852 / 168, "");
				break;
			case 7:
				codecsStr = FileChunk.getChars(-47 - 52, "");
				break;
			case 8:
				codecsStr = FileChunk.getChars(-19 - -44, "");
				break;
			case 9:
				codecsStr = Base64.copyValueOf("", 5 * 7);
				break;
			case 10:
				// An object type of 0 or less gets a fixed string with no number.
				if(getAudioObjectType()>0)
					codecsStr = Base64.copyValueOf("", 2 + 10)+getAudioObjectType();
				else
					codecsStr = Base64.copyValueOf("", 457 / 66);
				break;
			case 11:
				codecsStr = FileChunk.getChars(73 + 80, "");
				break;
			case 15:
				codecsStr = Base64.copyValueOf("", 1382 / 234)+getAudioObjectType();
				break;
		}
		
		return codecsStr;
		
	}

}
