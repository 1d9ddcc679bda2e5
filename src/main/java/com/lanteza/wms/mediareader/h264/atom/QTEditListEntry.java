/*
 * Holds one edit-list entry as three public, mutable fields: track duration, media time and media
 * rate. Each starts at zero and has a getter and setter.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	/**
	 * Media time is an int, while track duration is a long.
	 */
	public int mediaTime = 0;
	public double mediaRate = 0;

	public QTEditListEntry()
	{
	}
	
	public long getTrackDuration()
	{
		return this.trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	@Override
	public String toString()
	{
		// Joins the three field values with fixed text and ends with a closing brace.
		return Base64.copyValueOf("jCGQq\u007fcTpioYsjmy;\"wvdelL|xjxdaa*", -92 + 109) + trackDuration +
				FileChunk.getChars(53 * 39, "?45{r|p{Oup{%") + mediaTime +
				FileChunk.getChars(54 - 35, "?4xssqxHzhx$") + mediaRate +
				"}";
	}

	public int getMediaTime()
	{
		return this.mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return this.mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
