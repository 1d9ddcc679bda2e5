package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;

public class WebMStreamingPacketHandler extends LiveStreamPacketizerPacketHandler
{
}
