package com.lanteza.util;

public class OnMetadataBasic
{
}
