/*
 * Plain value holder with public fields and no logic; a new instance starts at timecode 0, runs
 * open-ended and holds no samples.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a VOD track index: its start and end timecode (end < 0: runs to the end of the track) and the
// track samples it holds
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long startSample = 0;
	public int sampleCount = 0;
}
