/*
 * Writes chunk bytes to a path relative to the file system's base. Calls go init, open, write,
 * close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// writes a DVR chunk to its file under the DVR file system's base path
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String path;
	protected OutputStream out;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public void open() throws IOException
	{
		// The file is created or truncated, never appended to.
		this.out = new FileOutputStream(new File(this.fileSystem.getBasePath(), this.path));
	}

	public void write(byte[] buf, int offset, int len) throws IOException
	{
		// open must run first, or the stream is null.
		this.out.write(buf, offset, len);
	}

	public void close() throws IOException
	{
		if (this.out != null)
			this.out.close();
		// Cleared so a second close does nothing.
		this.out = null;
	}
}
