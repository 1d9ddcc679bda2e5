package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// one quality level of a data (text) track
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return this.fourCC;
	}

	public String getBitrate()
	{
		return this.bitrate;
	}
}
