/*
 * Holds a track's codec setup: the raw H.264 and AAC configuration bytes, the info decoded from
 * them, and the video size, audio rate, channel count and item count derived from them. The H.264
 * and AAC setters decode their input and copy width, height, channels and sample rate into plain
 * fields, which the explicit setters can later overwrite, so the last call wins.
 * extractAudioDataFromMP3Frame fills the same audio fields from an MP3 frame header instead. A
 * bundle passed to setBytes marks the config as pre-formatted and recounts the items it holds.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;				// allow an collection of data values to be passed in via this construct in a bundle 
	private List<String> dataTypes = new ArrayList<String>();

	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	/**
	 * The channel count starts at 2, the sample rate at 0 and the item count at 1 until a config,
	 * an MP3 header or a setter replaces them.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;
	
	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// The item count follows the list size, so each added type, duplicates included, counts
		// once, until setBytes or setItemCount replaces it.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers cannot change the stored list.
		List<String> types = new ArrayList<String>();
		types.addAll(dataTypes);
		return types;
	}
	
	public boolean isPreFormatted()
	{
		return (bytes != null);
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// counts the length-prefixed entries (4-byte size header) in the buffer
	private final int countEntries(byte[] b)
	{
		int n = 0;
		int o = 0;
		
		// Each entry's 4-byte length includes its own header, since the offset advances by len
		// alone; for example, lengths 12 then 8 in a 20-byte buffer give 2. A zero or negative
		// length ends the count so the loop cannot stall, and an entry whose length runs past the
		// end is still counted.
		while(o+4 <= b.length)
		{
			int len = (int)BufferUtils.byteArrayToLong(b, o, 4);
			if (len <= 0)
				break;
			o += len;
			n++;
			
			if (o >= b.length)
				break;
		}
		
		return n;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Passing null clears the bytes but leaves itemCount unchanged.
		if (bytes != null)
			this.itemCount = countEntries(bytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (h264CodecConfig != null)
			this.h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			this.h264CodecConfigInfo = null;
		
		// If decoding yields null, width and height keep their earlier values.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.copyValueOf("",95)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (aacCodecConfig != null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			this.aacFrame = null;
		
		// As with H.264, a null decode leaves the previous channel count and sample rate in place.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(319,"")+aacFrame.toString());
		}
		
	}
	
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			int ret = MP3BufferedDecoder.syncHeader((byte) 0, data, mp3HeaderData);
			// Decode the header
			if (ret != 0)
			{
				MP3BufferedDecoder.decodeHeader(ret, 0, mp3HeaderData);
				// Channel count
				audioChannelCount = (mp3HeaderData.h_mode == 3 ? 1 : 2);
				audioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.copyValueOf("",3213)+audioChannelCount+Base64.copyValueOf("",2301)+audioSampleRate);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.getChars(-111,"")+ex.toString());
			ex.printStackTrace();
		}

	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	
	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
