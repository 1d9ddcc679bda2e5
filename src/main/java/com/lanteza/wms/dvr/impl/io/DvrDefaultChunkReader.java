/*
 * init takes the file system and a path relative to its base, open makes a read-only file, and
 * read fills the buffer across short reads. length asks the file system, so it works without open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// reads a DVR chunk back from its file under the DVR file system's base path
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String path;
	protected RandomAccessFile file;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public String getMediaName()
	{
		return this.path;
	}

	public void open() throws IOException
	{
		// Throws if the file is missing. Reading before open fails on the null file.
		this.file = new RandomAccessFile(new File(this.fileSystem.getBasePath(), this.path), "r");
	}

	public long length()
	{
		return this.fileSystem.getSize(this.path);
	}

	// reads until len bytes are in or the file ends; -1 at its end
	public int read(byte[] buf, int offset, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int count = this.file.read(buf, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		// With 40 bytes left, a 100 byte read returns 40 and the next returns -1. A len of 0
		// returns 0.
		return (total == 0 && len > 0) ? -1 : total;
	}

	public void close() throws IOException
	{
		if (this.file != null)
			this.file.close();
		this.file = null;
	}
}
