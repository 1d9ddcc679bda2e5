/*
 * Reads a text file through a DVR file system; it is initialised with the application, stream,
 * file system and path, then opened, read into a char buffer and closed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String path);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buffer, int offset, int length) throws IOException;
	public void close() throws IOException;
}
