package com.lanteza.util;

public class FasterByteArrayOutputStream
{
}
