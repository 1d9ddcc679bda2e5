/*
 * open reads the whole file into memory at once, read hands it out in slices from a position, and
 * close drops it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// reads a DVR manifest (UTF-8 text) back from under the DVR file system's base path; its length is counted in characters
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String path;
	protected String text;
	protected int position = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path)
	{
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public boolean exists()
	{
		return this.fileSystem.exists(this.path);
	}

	public void open() throws IOException
	{
		// The position resets, so a second open starts the text again.
		this.text = new String(Files.readAllBytes(new File(this.fileSystem.getBasePath(), this.path).toPath()), StandardCharsets.UTF_8);
		this.position = 0;
	}

	public long length()
	{
		return (this.text == null) ? 0 : this.text.length();
	}

	// -1 at the end of the text
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		// open must run first, since the text is null before it and after close. A 10 character
		// text read 4 at a time gives 4, 4, 2, then -1.
		int count = Math.min(length, this.text.length() - this.position);
		if (count <= 0)
			return (length > 0) ? -1 : 0;
		this.text.getChars(this.position, this.position + count, buffer, offset);
		this.position += count;
		return count;
	}

	public void close() throws IOException
	{
		// After close, length reports 0.
		this.text = null;
	}
}
