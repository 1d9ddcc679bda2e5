/*
 * Builds a manifest persister by reflection from a class name. It creates the instance through its
 * no-argument constructor, checks it against IDvrManifestPersister and initialises it with the
 * application, the DVR file system and the stream store. A class that cannot be loaded or created,
 * or that has another type, is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStream)
	{
		IDvrManifestPersister manifestWriter = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 101 + 37)+className+Base64.copyValueOf("", -39 - 56));
				instance = null;
			}

			manifestWriter = (IDvrManifestPersister)instance;
			if (manifestWriter != null)
				manifestWriter.init(appInstance,dvrFileSystem, dvrStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(7 * 53, "")+e.toString());
			e.printStackTrace();
		}

		return manifestWriter;
	}

}
