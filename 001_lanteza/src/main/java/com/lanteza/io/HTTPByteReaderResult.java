package com.lanteza.io;

public class HTTPByteReaderResult
{
}
