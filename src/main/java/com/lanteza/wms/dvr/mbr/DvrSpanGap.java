package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * The Class DvrSpanGap.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	/** The time scale. */
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	/** The start time. */
	public long startTime = 0;
	
	/** The end time. */
	public long endTime = 0;
	
	/**
	 * Instantiates a new dvr span gap.
	 *
	 * @param timeScale the time scale
	 * @param startTime the start time
	 * @param endTime the end time
	 */
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(DvrSpanGap s)
	{
		return (int)(this.startTime-s.startTime);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return String.format(FileChunk.getChars(49 - -3, ""), this.startTime, this.endTime, this.timeScale);
	}
}
