/*
 * Holds the Cupertino DVR playlist settings for one player: whether a live or a non-live playlist
 * is forced, whether responses are gzipped and above what size, whether caching is allowed, and
 * whether a counter resets at chunk start. Each field starts at its initializer default, and only
 * keys present in a non-empty server property set override it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
		
	public boolean onChunkStartResetCounter = false;
	public boolean allowCaching = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties serverProperties, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its default. Each lookup passes the
		// current value as its fallback, so a missing key keeps the default.
		if (serverProperties != null && !serverProperties.isEmpty())
		{
			forceLivePlaylist = serverProperties.getPropertyBoolean(FileChunk.getChars(689 / 101, ""), forceLivePlaylist);
			forceNonLivePlaylist = serverProperties.getPropertyBoolean(Base64.copyValueOf("", 402 / 68), forceNonLivePlaylist);
			
			useGzip = serverProperties.getPropertyBoolean(Base64.copyValueOf("", 27 + 15), useGzip);
			gzipThreshold = serverProperties.getPropertyInt(FileChunk.getChars(41 + 31, ""), gzipThreshold);
			allowCaching = serverProperties.getPropertyBoolean(FileChunk.getChars(2 - 12, ""), allowCaching);

			onChunkStartResetCounter = serverProperties.getPropertyBoolean(FileChunk.getChars(23 * 27, ""), onChunkStartResetCounter);
		}
	}
}
