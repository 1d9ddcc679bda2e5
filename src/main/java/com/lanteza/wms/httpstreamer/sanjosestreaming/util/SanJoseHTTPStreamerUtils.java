/*
 * Turns a media reader's metadata into a Base64 string by encoding the first metadata buffer, or
 * gives null when the list is empty or encoding throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metadataString = null;
		List tempMetadata = mediaReader.getMetadata();
		try
		{
			// Only the first buffer is used; any later entries are ignored.
			if (tempMetadata.size() > 0)
			{
				ByteBuffer metadata = (ByteBuffer)tempMetadata.get(0);
				// array() yields the whole backing array, so bytes outside the buffer's position
				// and limit are encoded too.
				metadataString = Base64.encodeBytes(metadata.array(), 8);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.copyValueOf("PekLh{lB_X]]{bts~qgCcqui5yejmabvNaqgCi}kXx\u007fgaw+2", 843/243) + e.toString());
		}
		return metadataString;
	}
}
