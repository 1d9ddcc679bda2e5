package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public interface IHTTPStreamerCupertinoVODActionNotify2
{
}
