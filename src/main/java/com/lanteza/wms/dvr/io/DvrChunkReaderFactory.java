/*
 * Builds a chunk reader by reflection from a class name chosen at run time. The class is loaded,
 * created through its no-argument constructor, checked against IDvrChunkReader and then
 * initialised with the application, stream, file system and path. A reader that also tracks
 * random-access performance is given the stream's and the client's I/O counters when a stream is
 * supplied. A class that cannot be loaded or created, or that has the wrong type, is logged and
 * yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String path)
	{
		IDvrChunkReader chunkReader = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(51 - 19, "")+className+Base64.copyValueOf("", 49 * 55));
				// Nulling instance lets the cast below succeed and the null check skip init, so a
				// wrong type returns null instead of throwing ClassCastException.
				instance = null;
			}

			chunkReader = (IDvrChunkReader)instance;
			if (chunkReader != null)
			{
				chunkReader.init(appInstance,stream,fileSystem,path);

				// Tracking is skipped when stream is null, as it is for readers built from a store
				// in DvrChunkReaderUtils.
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if(client != null)
						((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());	    			
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(76 - 67, "")+e.toString());
			e.printStackTrace();
		}

		return chunkReader;
	}

}
