/*
 * Index entry with a last-access time, a checksum taken from a file reader, an extent, an
 * end-reached flag, and a clone method.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public long getLastAccessed();

	public void setLastAccessed(long lastAccessed);

	public String getChecksum();

	public void setChecksum(IRandomAccessReader file);

	public long getExtent();

	public boolean isHitEnd();

	public IMediaIndexItem clone();
}
