package com.lanteza.wms.rtp.packetizer;

public class RTPPacketizerRTCPSender
{
}
