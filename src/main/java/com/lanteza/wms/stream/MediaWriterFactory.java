/*
 * Creates a media writer for a stream output id: it lowercases the id, looks up the writer
 * definition, instantiates its class by name, and sets the definition and the parent stream on the
 * new writer. A missing definition or any exception is logged and gives a null result.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList list, String streamOutId, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;

		try
		{
			MediaWriterItem item = list.getMediaWriterDef(streamOutId.toLowerCase());
			if (item != null)
			{
				Class cls = Class.forName(item.getBaseClass());
				mediaWriter = (IMediaWriter) cls.newInstance();
				if (mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(item);
					// The parent is the stream passed in by the caller, which may be null.
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.copyValueOf("", 67 + 97) + streamOutId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.copyValueOf("", 97 - 15) + e.toString());
		}

		return mediaWriter;
	}
}
