/*
 * Listener base class whose callbacks do nothing. The parser calls onTrackVideo and onTrackAudio
 * for an entry before onTrack, and subclasses override only what they need.
 */
package com.lanteza.wms.mediareader.webm;

// listener for the WebM reader parser; subclasses override the notifications they need
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUid, byte[] matroskaHeader, long trackDuration, String codecId, String trackName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUid, long videoWidth, long videoHeight, long[] colorSpace, double frameRate, boolean videoFrameRateFixed)
	{
	}

	public void onTrackAudio(double sampleFrequency, double outputSampleFrequency, long channels, long bitDepth)
	{
	}
}
