/*
 * Creates a media list reader for an extension: it looks up the lowercased extension in the reader
 * list, loads the named class and builds it through its no-argument constructor. The item's
 * default properties and then the application's media reader properties are copied into a new
 * properties object, which is handed to the reader together with the item. An unknown extension or
 * any exception is logged and gives a null result.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList list, String ext)
	{
		IMediaListReader mediaReader = null;

		try
		{
			MediaReaderItem item = list.getMediaReaderDef(ext.toLowerCase());
			if (item != null)
			{
				Class cls = Class.forName(item.getBaseClass());
				mediaReader = (IMediaListReader) cls.newInstance();
				if (mediaReader != null)
				{
					// load the default properties
					WMSProperties props = new WMSProperties();
					// Both sources are copied into one fresh object, item defaults first and
					// application values second, so the reader is never handed either source map.
					WMSProperties.cloneProperties(item.getProperties(), props);
					
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
	
					mediaReader.setMediaReaderItem(item);
					mediaReader.setProperties(props);
				}
			}
			else
			{
				// Errors here are logged under MediaReaderFactory's logger, not this class's.
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.copyValueOf("", 62 - -11) + ext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(43 + 14, "") + e.toString());
		}

		return mediaReader;
	}
}
