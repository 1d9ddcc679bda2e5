/*
 * Contract for a reader that turns a media file into packets for a stream. Setup goes through
 * init, which takes the application instance, stream, name, base path and media name, and through
 * open, which takes a file name and mode. Positioning goes through seek, rewind and the stream
 * position getter and setter. Output goes through the writePackets overloads, which write either
 * to an OutputStream through AMF header objects or into a packet list. Both overloads share a
 * playlist cursor, a write control, a results holder, the enqbytes array and fast play settings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public long getDuration();

	public void close();

	public long getLength();

	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String basePath, String mediaName);

	public void open(String fileName, String mode);

	public PlaylistSeekResult seek(long seektotc, int flags);

	public void rewind();

	public IMediaReaderStreamPosition getStreamPosition();

	/**
	 * The parameter list is largely shared with writeGeneratedKeyFrame and sendZeroLengthPacket,
	 * so all three output paths work on the same cursor, control, results and enqbytes objects.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean dropAlignMode);

	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps);

	public void setStreamPosition(IMediaReaderStreamPosition pos);

	public String getPath();

	public String getMediaExtension();

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties properties);

	public List getMetadata();

	public boolean isOpen();

	public void startPlayback();

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean filler);

	public int sendZeroLengthPacket(int index, int video, boolean dropPrevDataMode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl pil, PlaylistReaderWriteResults results, long[] enqbytes, boolean filler);
}
