package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;

	private int chunkGroupDuration = 600;

	/**
	 * Initializes the class with properties
	 *
	 * @param streamStore the stream store of this chunker
	 * @param chunkGroupDuration -- time interval measured in seconds which each chunk group folder represents
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;

		if (chunkGroupDuration <= 5)
		{
			String msg = String.format(FileChunk.getChars(47 + 79, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);

			this.chunkGroupDuration = 600;
		}
	}

	/**
	 * Determines the name of the chunk group which represents the timestamp according to the chunk group duration
	 */
	public String determineChunkGroupIdentifier(long timestampMillis)
	{
		long timecode = calculateChunkGroupTime(timestampMillis);

		long hour = timecode / 3600;
		long remaining = timecode % 3600;
		long minute = remaining / 60;
		long second = remaining % 60;

		return String.format(FileChunk.getChars(29 * 35, ""), hour, minute, second);
	}

	/**
	 * Calculates the time (in seconds) for the beginning of the chunk group that represents the timestamp.
	 */
	public long calculateChunkGroupTime(long timestampMillis)
	{
		// example:
		// chunkGroupDuration = 600
		// timestampSeconds = 23465
		// chunkGroupStart should be 23400
		// 23465/600 = 39.	39*600 = 23400.

		long timestampSeconds = timestampMillis / 1000;
		return (timestampSeconds / chunkGroupDuration) * chunkGroupDuration;
	}

	/**
	 * Get the chunk group duration time in seconds
	 *
	 * @return the chunk group duration
	 */
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	/**
	 * @param chunkGroupDuration -- time interval measured in seconds which each chunk group folder represents
	 */
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
