/*
 * Maps a stream name to a file under the application's stream storage path. getPath normalises
 * separators and passes each name segment through FileUtils.toValidFilename, and it can create
 * missing parent directories. The read mapping probes several candidate names in turn. The write
 * mapping creates directories and always appends a dot and the resolved extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		// With no explicit extension, the reader definition for the stream's own extension is
		// looked up on the virtual host and its file extension is used.
		if (ext == null)
		{
			String streamExt = stream.getExt().toLowerCase();
			MediaReaderItem readerDef = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt);
			ext = readerDef.getFileExtension();
		}
		return ext;
	}

	public String getPath(IMediaStream stream, String filename, boolean validateDirectory)
	{
		// Backslashes become forward slashes first, so names in either style are split the same
		// way.
		filename = filename.replace("\\", "/");

		String filePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		// A name containing this marker is sanitised whole as one segment; any other name is split
		// and each piece is sanitised and appended.
		if (filename.indexOf(Base64.copyValueOf("", 47 + 68)) >= 0)
			filePath += File.separatorChar + FileUtils.toValidFilename(filename);
		else
		{
			String[] filenameParts = filename.split(Base64.copyValueOf("", 47 * 15));
			for (int i = 0; i < filenameParts.length; i++)
			{
				filePath += File.separatorChar + FileUtils.toValidFilename(filenameParts[i]);
				if (validateDirectory)
				{
					// Only segments before the last are made into directories, since the last is
					// the file name; one mkdir per step is enough because earlier levels were
					// created in earlier iterations, and failures are ignored.
					if (i < (filenameParts.length - 1))
					{
						File startPathFile = new File(filePath);
						if (!startPathFile.exists())
						{
							try
							{
								startPathFile.mkdir();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return filePath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String streamName, String streamExtension, String queryStr)
	{
		File f = null;

		String filePath = getPath(stream, streamName, false);

		f = new File(filePath);

		// Probe order is the bare path, then path plus "." plus the extension, then path plus the
		// extension, and the first existing non-directory wins; name "clip" with extension "x"
		// tries "clip", "clip.x", "clipx".
		if (!f.exists() || f.isDirectory())
		{
			String ext = resolveExtension(stream, streamExtension);
			f = new File(filePath + "." + ext);
			if (!f.exists() || f.isDirectory())
			{
				f = new File(filePath + ext);
				if (!f.exists() || f.isDirectory())
				{
					// for these extensions the path keeps or gets the extension appended
					if (ext.equalsIgnoreCase(Base64.copyValueOf("3:!", 16 - 59)) || ext.equalsIgnoreCase(FileChunk.getChars(-64 - 35, "")))
					{
						if (filePath.toLowerCase().endsWith("." + ext.toLowerCase()))
						{
							f = new File(filePath);
						}
						else
						{
							f = new File(filePath + "." + ext);
						}
					}
					else
					{
						f = new File(filePath);
					}
				}
			}
		}

		return f;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String streamName, String streamExtension, String queryStr)
	{
		File f = null;
		// Directory creation is on for writing, and ".ext" is appended even when the name already
		// ends with it.
		String filePath = getPath(stream, streamName, true);
		String ext = resolveExtension(stream, streamExtension);
		f = new File(filePath + "." + ext);

		return f;
	}

}
