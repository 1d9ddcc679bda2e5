/*
 * A mutable box through which a call can hand back a long result.
 */
package com.lanteza.wms.transcoder.model;

// a long that the native transcoder fills in
public class TranscoderLongByReference
{
	public long value = 0;
}
