package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks of a live stream, guarded by the manifest lock
public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
