/*
 * Plain settings holder read through getters.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

// media caster settings of a vhost: connector processor count and the socket settings of outgoing connections
public class MediaCasterSettings
{
	/**
	 * Defaults to the processor count the JVM reports when the settings object is created.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	/**
	 * There is no setter; callers change the returned config in place.
	 */
	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
