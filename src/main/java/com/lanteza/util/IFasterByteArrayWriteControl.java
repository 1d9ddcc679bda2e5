/*
 * Declares a callback that takes a source id, a start flag, a type and an arbitrary data object.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int type, Object data);
}
