package org.apache.mina.util;

public class CharsetUtil
{
}
