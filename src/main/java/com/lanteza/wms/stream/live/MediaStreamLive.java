package com.lanteza.wms.stream.live;

// a published live stream: the live stream base with its live receiver
public class MediaStreamLive extends MediaStreamLiveAbstract
{
}
