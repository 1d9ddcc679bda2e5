/*
 * Publish handler that NetConnection hands out; play writes to the given output stream.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection conn, OutputStream out, long[] ret);
}
