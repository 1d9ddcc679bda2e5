package com.lanteza.util;

// table of long records held whole in memory
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
}
