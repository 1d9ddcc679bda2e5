package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment waiting for its header: its text payload and time span (100ns units)
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
