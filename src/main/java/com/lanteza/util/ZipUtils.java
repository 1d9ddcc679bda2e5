/*
 * Gzip-compresses a byte array in memory. If writing fails, the error is logged and the
 * uncompressed input array itself is returned instead.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		// The initial capacity is only a size hint; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			gzip.close();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ZipUtils.class).error("ZipUtils.toGzip: " + e.toString());
			return data;
		}
		return out.toByteArray();
	}
}
