package com.lanteza.util;

public class FLVUtils
{
}
