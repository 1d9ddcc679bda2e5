/*
 * Keeps the state of one chunk stream from one chunk to the next: header values such as size,
 * type, source and timecodes, and the body slices gathered for the current message. addChunk
 * copies each slice into the list. byteContainerLevel is changed only by incByteContainerLevel and
 * clearByteContainer, so a caller that adds a chunk must also add its length for
 * isByteContainerFull to be right. clearByteContainer starts the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// state of one RTMP chunk stream: the last header values and the message body gathered so far
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private boolean isNew = true;
	private int src = 0;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	// extended (32 bit) timecode: taken as it is
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// 24 bit absolute timecode: keeps the upper bits, steps them on when the low part wraps
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: with absTimecode 0x01FFFFF0 and a new value of 0x10, the low part 0xFFFFF0
		// minus 0x10 exceeds 0x800000. The upper bits step from 0x01000000 to 0x02000000, and the
		// result is 0x02000010. A drop of less than 0x800000 keeps the upper bits.
		long upper = absTimecode & 0xFFFFFFFFFF000000L;
		long lower = absTimecode & 0xFFFFFFL;
		timecode &= 0xFFFFFFL;
		// While absTimecode is still zero, the first value is taken as it is, with no wrap check.
		if (upper > 0 || lower > 0)
		{
			if (lower - timecode > 0x800000L)
				upper += 0x1000000L;
		}
		this.absTimecode = upper + timecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// keeps a copy: the buffer it came in is given back before the message is complete
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 this is true at once.
		return byteContainerLevel >= size;
	}

	// a new list: callers keep the chunks of the completed message
	public void clearByteContainer()
	{
		// The level goes back to 0, so isByteContainerEmpty holds for the next message.
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
