/*
 * Media reader that first fills an index item with a file's fragments through indexFile, then
 * writes one fragment's samples into a chunk through fillChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk);
}
