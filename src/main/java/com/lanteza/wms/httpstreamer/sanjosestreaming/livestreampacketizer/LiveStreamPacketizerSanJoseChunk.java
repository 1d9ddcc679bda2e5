/*
 * Collects the pieces of one output chunk as an ordered list of byte blocks with a running byte
 * total. Counters, codec info, metadata and encryption settings travel with the chunk. Blocks are
 * appended as data arrives, and the header helpers build small byte arrays that they add as
 * blocks. addMDATHeader inserts a length-prefixed header at the front once the body is complete,
 * because its length is taken from the size at that moment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * addBlock and insertBlock add each block's length to size; setSize and setBlockList replace
	 * either value without touching the other.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private int size = 0;
	/**
	 * Kept apart from size and changed only through setDataSize and incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * Holds -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(final int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(final byte[] data, final int offset, final int bytesToWrite)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, bytesToWrite));
		size += bytesToWrite;
	}

	public void insertBlock(final int offset, final byte[] data, final int iOffset, final int bytesToWrite)
	{
		// offset here is a list index, not a byte offset; index 0 puts the block first.
		blockList.add(offset, new LiveStreamingSanJoseBlock(data, iOffset, bytesToWrite));
		size += bytesToWrite;
	}
	
	public int getSize()
	{
		return size;
	}

	public void setSize(final int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		// Returns the live list, so callers that change it also change this chunk without updating
		// size.
		return blockList;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void addRTMPHeader(final int type, final int dataSize, final long timecode)
	{
		// Eleven bytes: the type, a 24-bit big-endian dataSize, the timecode, then three zero
		// bytes.
		byte[] buffer = new byte[11];
		
		int offset = 0;
		buffer[offset+0] = (byte)type;
		offset++;

		// dataSize 300 is written as 00 01 2C; values above 24 bits lose their top byte.
		buffer[offset+0] = (byte)(0xFF&(dataSize>>16));
		buffer[offset+1] = (byte)(0xFF&(dataSize>>8));
		buffer[offset+2] = (byte)(0xFF&dataSize);
		offset += 3;

		// The low 24 bits of timecode come first, big-endian, and bits 24 to 31 follow in the
		// fourth byte; timecode 0x01020304 is written as 02 03 04 01.
		buffer[offset+0] = (byte)(0xFF&(timecode>>16));
		buffer[offset+1] = (byte)(0xFF&(timecode>>8));
		buffer[offset+2] = (byte)(0xFF&(timecode));
		buffer[offset+3] = (byte)(0xFF&(timecode>>24));
		offset += 4;
		
		buffer[offset+0] = 0x00;
		buffer[offset+1] = 0x00;
		buffer[offset+2] = 0x00;

		offset += 3;
		this.addBlock(buffer, 0, buffer.length);
	}
	
	public void addRTMPFooter(final int packetSize)
	{
		byte[] buffer = new byte[4];

		int offset = 0;
		// Adds the 11 header bytes to the payload length and writes the sum as a 4-byte big-endian
		// value; packetSize 300 gives 311, written as 00 00 01 37.
		int packetSizeWithTagLen = packetSize+11;

		buffer[offset+0] = (byte)(0xFF&(packetSizeWithTagLen>>24));
		buffer[offset+1] = (byte)(0xFF&(packetSizeWithTagLen>>16));
		buffer[offset+2] = (byte)(0xFF&(packetSizeWithTagLen>>8));
		buffer[offset+3] = (byte)(0xFF&packetSizeWithTagLen);

		this.addBlock(buffer, 0, buffer.length);
	}
	
	public void addMDATHeader()
	{
		byte[] buffer = new byte[8];
		
		// The length covers all current blocks plus this 8-byte header, so this must run after the
		// last block is added; size 1000 gives 1008.
		int len = size+8;
		
		BufferUtils.intToByteArray(len, buffer, 0, 4);
		System.arraycopy(FileChunk.getChars(99 + 74, "").getBytes(), 0, buffer, 4, 4);
		
		// Inserted at index 0 so it comes before every block; insertBlock also adds its 8 bytes to
		// size, making size equal len.
		this.insertBlock(0, buffer, 0, buffer.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}
	
	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
