/*
 * Holds one audio, one video and one data timecode as public fields, each -1 until set either
 * directly or through the three-value constructor, and toString formats all three.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public DvrRelatedTimecodes()
	{
	}
		
	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}
		
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 5 - 2), Long.valueOf(a), Long.valueOf(v), Long.valueOf(d));
	}
}
