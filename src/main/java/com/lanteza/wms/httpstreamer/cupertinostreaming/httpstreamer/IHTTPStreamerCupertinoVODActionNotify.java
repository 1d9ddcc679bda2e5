/*
 * Listener for the life of a VOD index and of each chunk fill. The session calls the context's
 * notifyVODListenerOnCreate, OnInit, OnOpen and OnIndex after the index's own construction, init,
 * open and indexFile steps, passing the query string and a null request method. The file index
 * brackets each reader fill with OnFillChunkStart and OnFillChunkEnd, passing false for doPending.
 * OnDestroy comes when the session shuts down, just before the index is closed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext context, IHTTPStreamerSession httpStreamerSession, String filePath, String queryStr, String requestMethod);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doPending);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean doPending);
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
