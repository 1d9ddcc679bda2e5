/*
 * Writes a DvrChunk's bytes to a store through a chunk writer whose class the store's properties
 * can choose. persistChunk delegates to writeChunkToStore, which builds the writer through
 * DvrChunkWriterFactory with no stream, opens it, writes all bytes in one call and closes it.
 * Failures are logged and not rethrown, so persistChunk always returns the chunk it was given,
 * whether or not it was written.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunkToStore(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{
		try
		{

			String applicationName = appInstance.getContextStr();

			String defaultDvrChunkWriterClassName = Base64.copyValueOf("", 35 * 51);

			// the store's properties may override the default writer class
			String chunkWriterClass = dvrStore.getProperties().getPropertyStr(FileChunk.getChars(62 + 76, ""), defaultDvrChunkWriterClassName);
			
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance,null, chunkWriterClass, dvrStore.getFileSystem(), chunkName);

			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.copyValueOf("", 542 / 176), FileChunk.getChars(29 * 21, ""), applicationName, chunkWriterClass));
				return;
			}

			// The writer must be opened before write. A null writer has already logged a warning
			// and returned without writing anything.
			chunkWriter.open();
			
			byte[] chunkBytes = dvrChunk.getBytes();
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);

			// Errors from close are ignored once the bytes have been handed to write.
			try { chunkWriter.close(); } catch(Exception e) {}
			chunkWriter = null;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(25 - 46, ""), Base64.copyValueOf("", 282 / 57), chunkName), e);
			e.printStackTrace();
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{
		try
		{
			writeChunkToStore(dvrStore, appInstance, chunkName, dvrChunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(110 + 30, ""), FileChunk.getChars(2 + 9, ""), chunkName), e);
			e.printStackTrace();
		}
		
		return dvrChunk;
	}

}
