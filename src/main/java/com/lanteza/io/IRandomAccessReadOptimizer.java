/*
 * Contract for queuing positioned reads into caller buffers from a reader until flushReads.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void addRequest(long position, int length, byte[] buffer, int offset);

	public void flushReads();

	public void setContextStr(String contextStr);
}
