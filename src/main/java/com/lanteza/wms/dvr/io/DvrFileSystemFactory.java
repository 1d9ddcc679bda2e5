/*
 * Builds a DVR file system by reflection from a class name. It creates the instance through its
 * no-argument constructor, checks it against IDvrFileSystem and initialises it with the
 * application, root path and group name. A class that cannot be loaded or created, or that has
 * another type, is logged and yields null, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String rootPath, String groupName)
	{
		IDvrFileSystem dvrFileSystem = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 55 - -51)+className+FileChunk.getChars(26 + 14, ""));
				instance = null;
			}

			dvrFileSystem = (IDvrFileSystem)instance;
			if (dvrFileSystem != null)
				dvrFileSystem.init(appInstance,rootPath,groupName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(9 * 47, "")+e.toString());
			e.printStackTrace();
		}

		return dvrFileSystem;
	}


}
