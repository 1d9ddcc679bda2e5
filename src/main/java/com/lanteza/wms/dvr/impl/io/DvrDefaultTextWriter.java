/*
 * Writes manifest text as UTF-8 to a path relative to the file system's base. The append flag is
 * read only by open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

// writes a DVR manifest (UTF-8 text) under the DVR file system's base path, replacing it or appending to it
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String path;
	protected boolean append = false;
	protected Writer writer;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	/**
	 * Must be set before open, since only open reads it.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// Without append, an existing file is truncated.
		this.writer = new OutputStreamWriter(new FileOutputStream(new File(this.fileSystem.getBasePath(), this.path), this.append), StandardCharsets.UTF_8);
	}

	public void write(String str) throws IOException
	{
		this.writer.write(str);
	}

	public void close() throws IOException
	{
		if (this.writer != null)
			this.writer.close();
		// Cleared so a second close does nothing.
		this.writer = null;
	}
}
