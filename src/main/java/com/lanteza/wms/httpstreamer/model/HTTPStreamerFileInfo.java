/*
 * Holds a stream file's name, size in bytes and length, and derives its extension from the name
 * once, in the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;

		// extension: after the last dot of the name, or the prefix before a colon (ext:name)
		if (fileName != null)
		{
			int pos = fileName.lastIndexOf('.');
			int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			// A dot only counts after the last slash or backslash: "dir.v/clip.mp4" gives "mp4",
			// "mp4:clip" gives "mp4", and "dir.v/clip" leaves the extension null; a colon at index
			// 0 gives none.
			if (pos > slash)
				this.fileExt = fileName.substring(pos + 1);
			else if ((pos = fileName.indexOf(':')) > 0)
				this.fileExt = fileName.substring(0, pos);
		}
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public String getFileExt()
	{
		return this.fileExt;
	}

	public long getFileSize()
	{
		return this.fileSize;
	}

	public double getFileLength()
	{
		return this.fileLength;
	}
}
