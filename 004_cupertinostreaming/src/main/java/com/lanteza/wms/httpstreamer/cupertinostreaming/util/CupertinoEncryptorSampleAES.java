package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncryptorSampleAES
{
}
