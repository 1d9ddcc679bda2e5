/*
 * Builds a DVR text writer by reflection from a class name. It creates the instance through its
 * no-argument constructor, checks it against IDvrTextWriter and initialises it with the
 * application, stream, file system and path in that order. A class that cannot be loaded or
 * created, or that has another type, is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className,  IDvrFileSystem fileSystem, String path)
	{
		IDvrTextWriter textWriter = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61 * 17, "")+className+FileChunk.getChars(14 - -57, ""));
				instance = null;
			}

			textWriter = (IDvrTextWriter)instance;
			if (textWriter != null)
				textWriter.init(appInstance, stream, fileSystem, path);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 57 * 49)+e.toString());
			e.printStackTrace();
		}

		return textWriter;
	}

}
