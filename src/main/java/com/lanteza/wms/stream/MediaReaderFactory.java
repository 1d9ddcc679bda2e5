/*
 * Creates a media reader for an extension: it looks up the lowercased extension in the reader
 * list, loads the named class and builds it through its no-argument constructor. The reader gets
 * the definition and a fresh merge of item defaults followed by application media reader
 * properties, and then the application instance is notified. An unknown extension or any exception
 * is logged and gives a null result.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList list, String ext)
	{
		IMediaReader mediaReader = null;

		try
		{
			MediaReaderItem item = list.getMediaReaderDef(ext.toLowerCase());
			if (item != null)
			{
				Class cls = Class.forName(item.getBaseClass());
				mediaReader = (IMediaReader) cls.newInstance();
				if (mediaReader != null)
				{
					// load the default properties
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(item.getProperties(), props);
					
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
	
					mediaReader.setMediaReaderItem(item);
					mediaReader.setProperties(props);
					
					// The notification comes only after the item and properties are set, so
					// listeners receive a configured reader; it is skipped when lookup or creation
					// fails.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(293 / 83, "") + ext);
			}
		}
		catch (Exception e)
		{
			// Class loading, construction and cast failures all end here, and the method returns
			// null.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(894 / 196, "") + e.toString());
		}

		return mediaReader;
	}
}
