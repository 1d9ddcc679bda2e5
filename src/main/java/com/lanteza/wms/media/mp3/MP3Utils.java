/*
 * Helpers for MPEG audio: mapping a layer number to an object type, finding where a valid run of
 * frames starts in a raw byte chunk, building an 18-byte WAVEFORMATEX from one frame header, and
 * reading the layer bits. decodeFirstChunkMP3 is the main path. It tests every byte offset for a
 * header with MP3BufferedDecoder, groups plausible headers by masked header bits, counts how often
 * each group's frames are followed by another frame of the same group, and returns the start of
 * the best-chained group.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on a frame's size; larger sizes are treated as false syncs during scanning.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1 or 2, including invalid values, maps to the layer 3 type.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}
	 
	public static int decodeFirstChunkMP3(byte[] chunk, int pos, long chunkSize, int bodyPos)
	{
		int validBodyPos = -1;
		
		byte[] b = new byte[4];
		MP3HeaderData mp3HeaderData = new MP3HeaderData();
		Map<String, FrameInfo> frameInfoMap = new HashMap<String, FrameInfo>();
		// never assigned, so the best candidate is always chosen by count below
		FrameInfo preferredFrameInfo = null;
		
		int i=0;
		// Every byte offset is tried, not just offsets one frame apart, so overlapping false
		// headers are also collected. Offsets are relative to pos.
		while(i<chunkSize-4)
		{
			System.arraycopy(chunk, i+pos, b, 0, 4);
			int syncwordInt = MP3BufferedDecoder.syncHeader((byte)0, b, mp3HeaderData);
			if (syncwordInt == 0)
			{
				i++;
				continue;
			}
			
			MP3BufferedDecoder.decodeHeader(syncwordInt, 0, mp3HeaderData);
			int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
			int samplingRate = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			int bitrate = mp3HeaderData.bitrate_instant();
			// A candidate is rejected when its frame size is outside 1 to 2889, or when its
			// bitrate or its samples_per_frame value is not positive.
			if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplingRate <= 0)
			{
				i++;
				continue;
			}
			
			// Headers that differ only in bits outside this mask share one group, so frames that
			// vary in those bits still chain together.
			String headerKey = Integer.toHexString(syncwordInt & 0xfff80c00);
			FrameInfo frameInfo = null;
			if (frameInfoMap.containsKey(headerKey))
			{
				frameInfo = frameInfoMap.get(headerKey);
			}
			else
			{
				// The group remembers the first offset where it was seen.
				frameInfo = new FrameInfo(i);
				frameInfo.info = Base64.copyValueOf("", 231 / 42) + frameSize + FileChunk.getChars(114 - 105, "") + samplingRate + FileChunk.getChars(36 + 20, "") + bitrate;
				frameInfoMap.put(headerKey, frameInfo);
			}
			
			if (frameInfo != null)
				frameInfo.addFrame(i, frameSize);
			
			i++;
		}
		
		for(String infoKey : frameInfoMap.keySet())
		{
			FrameInfo frameInfo = frameInfoMap.get(infoKey);
			// The last recorded offset is skipped because nothing after it can be tested.
			for(int i2=0; i2<frameInfo.offsets.size()-1; i2++)
			{
				int offset = (Integer)frameInfo.offsets.get(i2);
				int framesize = (Integer)frameInfo.framesizes.get(i2);
				// With a frame at 10 whose size is 413, the next frame is expected at 427. Finding
				// a recorded offset there counts one link, and the first such offset becomes
				// offsetGood.
				int nextFrameOffset = offset + framesize + 4;
				if (frameInfo.offsetMap.containsValue(new Integer(nextFrameOffset)))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}
		
		FrameInfo bestFrameInfo = preferredFrameInfo;
		if (bestFrameInfo == null)
		{
			// Only a strictly greater count replaces the best. If every group has a count of zero,
			// nothing is chosen and the method returns -1. Between tied groups, the winner depends
			// on HashMap iteration order.
			int bestCount = 0;
			for(String infoKey : frameInfoMap.keySet())
			{
				FrameInfo frameInfo = frameInfoMap.get(infoKey);
				if (frameInfo.count > bestCount)
				{
					bestCount = frameInfo.count;
					bestFrameInfo = frameInfo;
				}
			}
		}
		
		if (bestFrameInfo != null)
		{
			// The result is relative to pos, not to bodyPos.
			validBodyPos = bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.copyValueOf("", -102 + 123) + bestFrameInfo.info + FileChunk.getChars(2 - 46, "") + bodyPos + FileChunk.getChars(29 + 19, "") + validBodyPos + FileChunk.getChars(25 * 43, "") + bestFrameInfo.count + FileChunk.getChars(60 + 20, "") + preferredFrameInfo);
		}
		return validBodyPos;
	}
	
	/**
	 * One group of similar headers: offsets and framesizes are parallel lists in scan order, and
	 * offsetMap holds the same offsets for membership lookups.
	 */
	private static class FrameInfo
	{
		public String info;
		public int count=0;
		public int offset=0;
		public int offsetGood=-1;
		public List offsets = new ArrayList();
		public Map offsetMap = new HashMap();
		public List framesizes = new ArrayList();

		public FrameInfo(int offset)
		{
			this.offset=offset;
		}
		
		public void addFrame(int offset, int framesize)
		{
			Integer frameOffsetInt = new Integer(offset);
			offsets.add(frameOffsetInt);
			offsetMap.put(frameOffsetInt, frameOffsetInt);
			framesizes.add(new Integer(framesize));
		}
	}	
	 
	/**
	 * Returns null when no header sync is found in the array.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3Frame)
	{
		//WAVEFORMATEX structure
		byte[] wf = null;
		MP3HeaderData mp3HeaderData = new MP3HeaderData();
		int syncwordInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, mp3HeaderData);
		if (syncwordInt != 0)
		{
			wf = new byte[18];
		    MP3BufferedDecoder.decodeHeader(syncwordInt, 0, mp3HeaderData);
			int pos = 0;
			// Layers 1 and 2 get one format tag and layer 3 another. Each multi-byte field is
			// written little endian.
			wf[pos+0] = (byte)(mp3HeaderData.h_layer < 3 ? 0x50 : 0x55);			//WORD 	wFormatTag;				//little endian
			wf[pos+1] = 0x00;				
			pos+=2;
			
			int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			// Only mode 3 gives one channel; every other mode, including any unlisted value, gives
			// two.
			int channels = 2; 
			switch (mp3HeaderData.h_mode)
			{
				// modes: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono
				case 0 : channels = 2; break;
				case 1 : channels = 2; break;
				case 2 : channels = 2; break;
				case 3 : channels = 1; break;
			}
			
			BufferUtils.intToByteArray(channels, wf, pos, 2, true);	
			pos += 2;
			BufferUtils.intToByteArray(samplingRate, wf, pos, 4, true);
			pos += 4;
			// The average bytes per second is written as zero rather than derived from the
			// bitrate.
			BufferUtils.intToByteArray(0, wf, pos, 4, true);
			pos += 4;
			
			// Block align is 1, and bits per sample and the extra-size count are 0, which closes
			// the 18-byte structure.
			wf[pos+0] = 0x01;													//WORD wBlockAlign;
			wf[pos+1] = 0x00;
			pos+=2;
			wf[pos+0] = 0x00;													//WORD wBitsPerSample;
			wf[pos+1] = 0x00;
			pos+=2;
			BufferUtils.intToByteArray(0, wf, pos, 2, true);					//WORD cbSize;
			pos += 2;
		}
		return wf;
	}

	public static int getLayer(byte[] srcBuffer, int srcPos, int len)
	{
		int layer = -1;
		// The layer sits in bits 2 and 1 of the second header byte. The & 3 discards sign
		// extension, so header bytes 0xFB give (-5 >> 1) & 3 = 1 and layer 3. Field value 3 gives
		// layer 1, and 0 gives 4. Fewer than two bytes returns -1.
		if (len >= 2)
			layer = (4 - ((srcBuffer[srcPos+1] >> 1) & 3));
		return layer;
	}

}
