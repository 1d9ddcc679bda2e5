/*
 * Walks WebM EBML data in a buffer and reports each track entry to the context's listener.
 * parseLevel loops over one level's elements, recursing into segment and tracks elements and
 * handing track entries to parseTrackEntry; it skips every other element by seeking past it. Each
 * element's end is clamped to its parent's end, so a bad or unknown size never lets reads leave
 * the enclosing element.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// parses the track entries of WebM (Matroska) EBML data
public class WebMReaderParser
{
	/**
	 * Ids as readId returns them, with the EBML length marker bits still in place, so they compare
	 * directly.
	 */
	public static final long ID_SEGMENT = 0x18538067L;
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_COLOURSPACE = 0x2EB524L;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	// parses the track entries from the buffer position to the buffer end, descending into segment and tracks elements;
	// len is the byte count the caller has in hand and is not trusted over the buffer bounds
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int len)
	{
		if (len <= 0)
			return;
		// The walk is bounded by the buffer's end, not by len, which only decides whether to walk
		// at all.
		parseLevel(buffer, context, buffer.getEnd());
	}

	private static void parseLevel(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int end)
	{
		// Two bytes are needed for at least an id byte and a size byte; a shorter tail ends the
		// level.
		while (buffer.getPosition() + 2 <= end)
		{
			// Kept so the track entry bytes given to the listener include the entry's own id and
			// size header.
			int elementStart = buffer.getPosition();
			long id = buffer.readId();
			long size = buffer.readSize();
			int dataStart = buffer.getPosition();
			// An unknown size (-1), or one running past the parent, stops at the parent's end:
			// dataStart 10, size 50 and end 40 give dataEnd 40.
			int dataEnd = (size < 0 || dataStart + size > end) ? end : (int)(dataStart + size);

			if (id == ID_SEGMENT || id == ID_TRACKS)
				parseLevel(buffer, context, dataEnd);
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, elementStart, dataEnd);
			// Seeking after the recursive call as well puts the position at this element's end,
			// whatever the child loop consumed.
			buffer.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int elementStart, int end)
	{
		long trackNumber = 0;
		long trackUid = 0;
		long defaultDuration = 0;
		String codecId = null;
		String name = null;
		byte[] codecPrivate = null;

		boolean isVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		long displayWidth = 0;
		long displayHeight = 0;
		long[] colorSpace = null;
		double frameRate = 0;

		boolean isAudio = false;
		// Defaults used when the audio element lacks the matching child: 8000 Hz and one channel.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (buffer.getPosition() + 2 <= end)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			int dataStart = buffer.getPosition();
			int dataEnd = (size < 0 || dataStart + size > end) ? end : (int)(dataStart + size);
			int dataLen = dataEnd - dataStart;

			// Values are read big-endian over the clamped data length; an unknown id reads nothing
			// and is passed by the seek below.
			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(dataLen);
			else if (id == ID_TRACKUID)
				trackUid = buffer.readUnsigned(dataLen);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(dataLen);
			else if (id == ID_CODECID)
				codecId = buffer.readString(dataLen);
			else if (id == ID_NAME)
				name = buffer.readString(dataLen);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(dataLen);
			else if (id == ID_VIDEO)
			{
				isVideo = true;
				while (buffer.getPosition() + 2 <= dataEnd)
				{
					long subId = buffer.readId();
					long subSize = buffer.readSize();
					int subStart = buffer.getPosition();
					int subEnd = (subSize < 0 || subStart + subSize > dataEnd) ? dataEnd : (int)(subStart + subSize);
					int subLen = subEnd - subStart;
					if (subId == ID_PIXELWIDTH)
						pixelWidth = buffer.readUnsigned(subLen);
					else if (subId == ID_PIXELHEIGHT)
						pixelHeight = buffer.readUnsigned(subLen);
					else if (subId == ID_DISPLAYWIDTH)
						displayWidth = buffer.readUnsigned(subLen);
					else if (subId == ID_DISPLAYHEIGHT)
						displayHeight = buffer.readUnsigned(subLen);
					else if (subId == ID_FRAMERATE)
						frameRate = buffer.readFloat(subLen);
					else if (subId == ID_COLOURSPACE)
					{
						byte[] cs = buffer.readBytes(subLen);
						// Each colour space byte is widened as unsigned, so 0xFF becomes 255
						// rather than -1.
						colorSpace = new long[cs.length];
						for (int i = 0; i < cs.length; i++)
							colorSpace[i] = cs[i] & 0xff;
					}
					buffer.seek(subEnd);
				}
			}
			else if (id == ID_AUDIO)
			{
				isAudio = true;
				while (buffer.getPosition() + 2 <= dataEnd)
				{
					long subId = buffer.readId();
					long subSize = buffer.readSize();
					int subStart = buffer.getPosition();
					int subEnd = (subSize < 0 || subStart + subSize > dataEnd) ? dataEnd : (int)(subStart + subSize);
					int subLen = subEnd - subStart;
					if (subId == ID_SAMPLINGFREQUENCY)
						samplingFrequency = buffer.readFloat(subLen);
					else if (subId == ID_OUTPUTSAMPLINGFREQUENCY)
						outputSamplingFrequency = buffer.readFloat(subLen);
					else if (subId == ID_CHANNELS)
						channels = buffer.readUnsigned(subLen);
					else if (subId == ID_BITDEPTH)
						bitDepth = buffer.readUnsigned(subLen);
					buffer.seek(subEnd);
				}
			}
			buffer.seek(dataEnd);
		}

		// Counted even when no listener is set.
		context.incTrackCount();
		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (listener == null)
			return;

		if (isVideo)
		{
			// The display size wins when non-zero; otherwise the pixel size is reported.
			long width = (displayWidth > 0) ? displayWidth : pixelWidth;
			long height = (displayHeight > 0) ? displayHeight : pixelHeight;
			// A positive frame rate is flagged as fixed; a missing one arrives as 0 with the flag
			// false.
			listener.onTrackVideo(trackNumber, trackUid, width, height, colorSpace, frameRate, frameRate > 0);
		}
		// The output sampling frequency falls back to the sampling frequency when it is absent or
		// zero.
		if (isAudio)
			listener.onTrackAudio(samplingFrequency, (outputSamplingFrequency > 0) ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);

		// Copies the whole entry from its id to its clamped end; the video and audio callbacks
		// above always precede onTrack.
		byte[] trackBytes = buffer.getBytes(elementStart, end - elementStart);
		listener.onTrack(trackNumber, trackUid, trackBytes, defaultDuration, codecId, name, codecPrivate);
	}
}
