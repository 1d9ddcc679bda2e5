package com.lanteza.wms.media.model;

public class CodecConfigInfoUtils
{
}
