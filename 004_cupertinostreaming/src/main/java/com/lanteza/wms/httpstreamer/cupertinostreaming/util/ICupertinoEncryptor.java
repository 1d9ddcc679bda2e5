package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
}
