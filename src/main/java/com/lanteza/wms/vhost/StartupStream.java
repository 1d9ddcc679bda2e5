/*
 * Holds the application name, media caster type and stream name for one stream, with fixed
 * defaults for the first two and an empty stream name.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = FileChunk.getChars(43 * 61, "");
	private String mediaCasterType = Base64.copyValueOf("", 36 - 32);
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
