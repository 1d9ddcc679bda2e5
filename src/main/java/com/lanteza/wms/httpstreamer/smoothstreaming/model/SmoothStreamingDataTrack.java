package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// a data (text) track of a live stream: its StreamIndex attributes and quality levels
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;

	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public SmoothStreamingDataTrack(String type, String subType, String name, String language)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.language = language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return this.qualityLevels;
	}

	public String getType()
	{
		return this.type;
	}

	public String getSubType()
	{
		return this.subType;
	}

	public String getName()
	{
		return this.name;
	}

	public String getLanguage()
	{
		return this.language;
	}
}
