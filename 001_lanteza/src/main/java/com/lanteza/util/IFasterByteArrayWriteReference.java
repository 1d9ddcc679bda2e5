package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
}
