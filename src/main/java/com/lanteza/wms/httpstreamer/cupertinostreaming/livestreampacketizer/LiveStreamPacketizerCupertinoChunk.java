/*
 * Holds one chunk's output as an ordered list of byte blocks with a running byte total. Next to
 * the blocks it keeps timing, stream mode, media counters, encryption settings and codec info,
 * which the chunker and the encryption step fill in. addBlock and setBlockList both update size,
 * so size always equals the sum of the block lengths. Blocks point into the arrays passed in and
 * do not copy them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * The list order is the order in which the bytes are output.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int chunkIndex = 0;
	/**
	 * Counts every block byte, including container headers; dataSize counts only the media payload
	 * that the chunker reports.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays -1 until set; with no packets the chunker multiplies it by 90, which gives -90 if it
	 * was never set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * The default of 1 is the chunker's STREAMMODE_TS.
	 */
	private int streamMode = 1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean newCodecInfo = false;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] data, int offset, int bytesToWrite)
	{
		// The block holds the caller's array by reference, so that array must not be changed after
		// it is added.
		this.blockList.add(new LiveStreamingCupertinoBlock(data, offset, bytesToWrite));
		this.size += bytesToWrite;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return this.blockList;
	}

	// replaces the blocks (e.g. by their encrypted form); the size follows the new blocks
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		// The total is rebuilt from the new blocks, for example blocks of 188 and 376 bytes give a
		// size of 564.
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}

	public void incDataSize(int dataSize)
	{
		// The chunker passes each non-config packet's getDataLen here.
		this.dataSize += dataSize;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		// Raised by the chunker for video packets whose first byte has a high nibble of 1.
		this.videoKeyCount++;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	public int getSize()
	{
		return this.size;
	}

	public int getDataSize()
	{
		return this.dataSize;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return this.streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioCount()
	{
		return this.audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return this.videoCount;
	}

	public int getVideoKeyCount()
	{
		return this.videoKeyCount;
	}

	public boolean isNewCodecInfo()
	{
		return this.newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return this.encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
