/*
 * Indexes one VOD file and fills its chunks through a media reader chosen by the stream extension
 * plus the cupertino reader postfix. init gives the reader a disconnected stream, and open finds,
 * initialises and opens the reader under the application's storage path. indexFile lets the reader
 * add the items and then stamps them with the encryption settings, and fillChunk has the reader
 * write one item into a chunk. The reader is the shared state: all use of it is serialized on
 * mediaReaderLock, and a null reader turns indexing and filling into no-ops.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

// index of a single VOD file: a cupertino media reader splits the file into chunks and fills them
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Null until open succeeds, and null again after close.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object mediaReaderLock = new Object();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playbackPath, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpSession, playbackPath, streamExt, streamName, playStart, playDuration);

		// the reader plays through a stream of its own that no client is connected to
		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
	}

	// a file that does not open throws, so that the session gives no index for it
	@Override
	public void open()
	{
		// Any earlier reader is closed first, so calling open again never keeps two readers open.
		close();
		String readerExt = streamExt + IMediaReaderCupertino.MEDIAREADER_POSTFIX;
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerExt);
		if (reader == null)
			throw new RuntimeException("HTTPStreamerCupertinoIndexFile.open: no media reader for: " + readerExt);

		String rootDir = appInstance.getStreamStoragePath();
		reader.init(appInstance, stream, readerExt, rootDir, streamName);
		reader.open(rootDir, streamName);
		// A reader of the wrong type, or one that failed to open, is closed before the throw, and
		// mediaReader stays null.
		if (!(reader instanceof IMediaReaderCupertino) || !reader.isOpen())
		{
			reader.close();
			throw new RuntimeException("HTTPStreamerCupertinoIndexFile.open: no cupertino reader open for: " + streamExt + ":" + streamName);
		}
		synchronized(mediaReaderLock)
		{
			mediaReader = (IMediaReaderCupertino)reader;
		}
	}

	@Override
	public void close()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		// Every H264 item, whether added now or earlier, gets the index's current encInfo, and
		// other item types are left alone.
		for (IHTTPStreamerCupertinoIndexItem item : items)
		{
			if (item instanceof HTTPStreamerCupertinoIndexItemH264)
				((HTTPStreamerCupertinoIndexItemH264)item).setEncInfo(encInfo);
		}
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean useAudioOnly)
	{
		// Outside a cupertino streamer context no listener is notified, and the reader receives a
		// null context.
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) ? (HTTPStreamerApplicationContextCupertinoStreamer)appContext : null;

		ICupertinoEncryptor encryptor = null;
		// A new encryptor is made for each chunk from valid encryption info and keyed to the
		// item's index. Without one, the reader gets null and fills the chunk without an
		// encryptor.
		if (encInfo != null && encInfo.isValid())
		{
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			if (encryptor != null)
				encryptor.init(encInfo, indexItem.getIndex(), streamMode);
		}

		// an audio only rendition is packed audio: MP3 (2) or AAC (3)
		if (useAudioOnly)
			chunk.setStreamMode(getAudioCodec() == 2 ? 2 : 3);

		try
		{
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnFillChunkStart(this, indexItem, chunk, false);
			// The start notice is sent even when the reader is gone, while the end notice is
			// skipped if the fill throws.
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(cupertinoContext, this, indexItem, chunk, false, useAudioOnly ? getID3FramesHeaderAudio() : getID3FramesHeader(), null, encryptor);
			}
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, false);
		}
		finally
		{
			// Closed on every path, including a fill or listener that throws.
			if (encryptor != null)
				encryptor.close();
		}
	}
}
