/*
 * Implements the state-only part of IRandomAccessReader, so subclasses add open, close, read and
 * the file queries. init stores the three names and does not use the application instance or the
 * stream. pos is the file pointer that seek and getFilePointer share.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// keeps the names, the read position and the direction; subclasses do the opening and reading
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	/**
	 * Starts at 1; this class only stores and returns it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return this.pos;
	}

	public void seek(long pos)
	{
		// Negative targets clamp to 0, so seek(-5) leaves pos at 0; there is no upper bound check
		// against length.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return this.direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return this.basePath;
	}

	public String getMediaName()
	{
		return this.mediaName;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public String getPath()
	{
		// Returns the media name alone, without basePath or mediaExtension.
		return this.mediaName;
	}
}
