package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingLivePlaylistEntry
{
}
