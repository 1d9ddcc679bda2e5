/*
 * Checks that a smooth streaming file index closes the readers of entries it drops during
 * indexing. An anonymous subclass overrides indexEntry so that each entry gets an H.264 reader
 * without reading a file. indexFile then runs over two video entries and one audio entry, close
 * follows, and no entry may still be open.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexBaseTest
{
	// entries the index drops after opening them, a text track and tracks of no bitrate, have their readers closed
	@Test
	public void droppedEntriesAreClosed()
	{
		HTTPStreamerSmoothStreamerIndexBase index = new HTTPStreamerSmoothStreamerIndexBase()
		{
			@Override
			protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry idxe)
			{
				idxe.mediaReader = new MediaReaderH264SmoothStreamer();
				// Clears the video flag only for the entry named text, so the index sees it as a
				// text track; every other entry keeps the flag it had.
				idxe.setVideo(idxe.isVideo() && !idxe.getStreamName().equals("text"));
				return true;
			}
		};
		index.appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		HTTPStreamerSmoothStreamerIndexEntry text = new HTTPStreamerSmoothStreamerIndexEntry("text", "mp4", "");
		HTTPStreamerSmoothStreamerIndexEntry video = new HTTPStreamerSmoothStreamerIndexEntry("video", "mp4", "");
		HTTPStreamerSmoothStreamerIndexEntry audio = new HTTPStreamerSmoothStreamerIndexEntry("audio", "mp4", "");
		index.addVideoEntry("1", text);
		index.addVideoEntry("2", video);
		index.addAudioEntry("3", audio);

		index.indexFile();
		// close runs after indexFile, so each entry is checked closed whether indexFile dropped it
		// or the index still held it.
		index.close();

		assertFalse(text.isOpen());
		assertFalse(video.isOpen());
		assertFalse(audio.isOpen());
	}
}
