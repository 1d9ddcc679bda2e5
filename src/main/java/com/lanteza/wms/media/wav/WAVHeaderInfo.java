/*
 * Holds the values read from a WAV file's header: the RIFF form type, a sub-chunk id and size, and
 * the format fields (compression code, channels, sample rate, byte rate, block align, bits per
 * sample). The fields are protected, so WAVUtils in the same package fills them directly while
 * parsing, and other callers use the getters and setters. toString puts every field into one
 * labelled line for logging.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Defaults are an empty string and zeros. A header read that fails partway therefore leaves
	 * every field it had not reached at zero.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * sampleRate and byteRate come from 4-byte fields and are held as long. The 2-byte fields fit
	 * in an int.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * blockAlign is the byte count of one sample frame across all channels, for example 4 for
	 * 16-bit stereo. WAVUtils.readSamples multiplies it by the requested count.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// A fixed label precedes each field and a separator follows it, both from constant
		// lookups. The final empty append adds nothing.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(82 - 25, ""));
		sb.append(Base64.copyValueOf("", 377 / 88) + riffType + Base64.copyValueOf("", -64 - 7));
		sb.append(FileChunk.getChars(27 + 34, "") + subId + FileChunk.getChars(-15 - 53, ""));
		sb.append(FileChunk.getChars(43 * 9, "") + subChunkSize + FileChunk.getChars(807 / 176, ""));
		sb.append(FileChunk.getChars(33 + 89, "") + compressionCode + FileChunk.getChars(-56 - 13, ""));
		sb.append(Base64.copyValueOf("", 28 + 58) + channelCount + Base64.copyValueOf("", 161 / 49));
		sb.append(Base64.copyValueOf("", 3 * 39) + sampleRate + FileChunk.getChars(2 - 38, ""));
		sb.append(Base64.copyValueOf("", 63 * 27) + byteRate + Base64.copyValueOf("", 35 * 13));
		sb.append(Base64.copyValueOf("", -39 - -18) + blockAlign + Base64.copyValueOf("", -4 - -47));
		sb.append(Base64.copyValueOf("", 39 * 59) + bitsPerSample + FileChunk.getChars(96 + 12, ""));
		sb.append("");
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
