/*
 * Declares a write of a byte range whose array the stream may keep by reference.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// byReference: the stream may keep buf itself instead of a copy (the caller does not touch it again)
	public void write(byte[] buf, int off, int len, boolean byReference);
}
