/*
 * Adds Cupertino streaming calls to a media reader. indexFile fills an index object from the file.
 * fillChunk then fills a packetizer chunk for one index item, given the application context, ID3
 * frames, triggered ID3 frames, an encryptor and a finished flag, all passed in by the caller.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public final static String MEDIAREADER_POSTFIX = "cupertino";

	public void indexFile(IHTTPStreamerCupertinoIndex httpIndex);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpIndex, IHTTPStreamerCupertinoIndexItem streamItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean finished, ID3Frames id3Frames, ID3Frames triggeredId3Frames, ICupertinoEncryptor encryptor);
}
