package com.lanteza.util;

public class BufferUtils
{
}
