package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

public class SanJoseStreamingURL
{
}
