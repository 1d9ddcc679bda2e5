/*
 * A plain holder of two public fields, both zero until a reader assigns them.
 */
package com.lanteza.util;

// the rates (kbit/s) read from an onMetaData data packet
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
}
