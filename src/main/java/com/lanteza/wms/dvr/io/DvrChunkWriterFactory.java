/*
 * Builds a chunk writer by reflection from a class name. The class is loaded, created through its
 * no-argument constructor, checked against IDvrChunkWriter and initialised with the application,
 * stream, file system and path. A class that cannot be loaded or created, or that has another
 * type, is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String path)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 121 + 10)+className+FileChunk.getChars(1142 / 217, ""));
				instance = null;
			}

			chunkWriter = (IDvrChunkWriter)instance;
			if (chunkWriter != null)
				chunkWriter.init(appInstance,stream,fileSystem,path);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 16 - 5)+e.toString());
			e.printStackTrace();
		}

		return chunkWriter;
	}

}
