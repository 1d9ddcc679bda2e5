/*
 * Indexes a single file. It creates one audio entry and one video entry for the same stream name
 * and extension and gives both the index's play start and duration. It registers them under fixed
 * keys and then lets the base class index them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public HTTPStreamerSmoothStreamerIndexFile()
	{
		super();
	}

	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry entryA = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.getChars(55 * 17, ""));
		HTTPStreamerSmoothStreamerIndexEntry entryV = new HTTPStreamerSmoothStreamerIndexEntry(this.streamName, this.streamExt, FileChunk.getChars(23 * 13, ""));
		entryA.setPlayStart(this.playStart);
		entryA.setPlayDuration(this.playDuration);
		entryV.setPlayStart(this.playStart);
		entryV.setPlayDuration(this.playDuration);
		this.addAudioEntry(FileChunk.getChars(72 + 19, ""), entryA);
		this.addVideoEntry(FileChunk.getChars(15 * 33, ""), entryV);
		// Called after both entries are registered, so the base indexing already sees them.
		super.indexFile();
	}
}
