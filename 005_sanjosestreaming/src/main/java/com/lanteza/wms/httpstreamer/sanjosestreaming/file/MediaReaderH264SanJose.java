package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class MediaReaderH264SanJose
{
}
