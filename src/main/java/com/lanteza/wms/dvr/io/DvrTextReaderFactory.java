/*
 * Builds a DVR text reader by reflection from a class name, checks it against IDvrTextReader and
 * initialises it. The stream comes last in this method's parameters but is passed second to init,
 * ahead of the file system and path. A class that cannot be loaded or created, or that has another
 * type, is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String path, IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 23 * 51)+className+Base64.copyValueOf("", -59 - 11));
				instance = null;
			}

			textReader = (IDvrTextReader)instance;
			if (textReader != null)
			{
				textReader.init(appInstance, stream, fileSystem, path);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(10 + 108, "")+e.toString());
			e.printStackTrace();
		}

		return textReader;
	}
}
