package com.lanteza.util;

public interface IBitReader
{
}
