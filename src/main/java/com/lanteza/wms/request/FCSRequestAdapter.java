package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// RTMP over HTTP "fcs" requests (the identification a client may try before it opens a session): the server has none to give
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage reqMsg, RtmpResponseMessage respMsg)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + reqMsg.getPath());
		respMsg.setResponseCode(404);
	}
}
