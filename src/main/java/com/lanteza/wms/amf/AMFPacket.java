/*
 * Holds one message's header values and a body array of size bytes; filled marks how far the body
 * has been written, and getMissing is size minus filled. addData appends at filled, while
 * addDataEx writes at a given position. setSize and truncatePacket reallocate the array, keeping
 * its leading bytes. clone gives a packet with its own copy of the body, while getData,
 * getDataBuffer and setDataBuffer(byte[]) share the array with the caller.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// one RTMP message: type, stream source, size, timecodes and the body as it is filled in
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int filled = 0;

	/**
	 * There is no body: data is null and size is 0, so addData copies nothing and getDataBuffer
	 * returns null.
	 */
	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.filled = filled;
		if (data != null)
		{
			packet.data = new byte[data.length];
			System.arraycopy(data, 0, packet.data, 0, data.length);
		}
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		byte[] newData = new byte[size];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
		this.data = newData;
		this.size = size;
		if (filled > size)
			filled = size;
	}

	public void truncatePacket(int size)
	{
		// Only ever shrinks the packet; a larger size is ignored.
		if (size < this.size)
			setSize(size);
	}

	// bytes still to come before the body is complete
	public int getMissing()
	{
		return size - filled;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() leaves the caller's buffer position where it was, and the bytes are copied.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// The array is kept, not copied, and counts as fully filled. Null gives size 0.
		this.data = buffer;
		this.size = (buffer == null) ? 0 : buffer.length;
		this.filled = this.size;
	}

	// appends to the body, returns what is still missing
	public int addData(byte[] buffer, int offset, int length)
	{
		// Bytes past the space left are dropped: with size 10 and filled 8, a length of 5 copies 2
		// bytes and returns 0.
		int len = Math.min(length, size - filled);
		if (len > 0)
		{
			System.arraycopy(buffer, offset, data, filled, len);
			filled += len;
		}
		return getMissing();
	}

	// copies length bytes from buffer[offset] to the body at position dstOffset, returns what is still missing
	public int addDataEx(byte[] buffer, int offset, int dstOffset, int length)
	{
		int len = Math.min(length, size - dstOffset);
		if (len > 0)
		{
			System.arraycopy(buffer, offset, data, dstOffset, len);
			// filled is the highest byte written, not a count. With size 10 and filled 0, writing
			// 4 bytes at 6 sets filled to 10 and getMissing to 0, though bytes 0 to 5 were never
			// written.
			if (dstOffset + len > filled)
				filled = dstOffset + len;
		}
		return getMissing();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		// In RTMP, message type 8 is audio and type 9 is video.
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the array without copying, with the limit at size.
		return (data == null) ? null : ByteBuffer.wrap(data, 0, size);
	}

	public int getFirstByte()
	{
		// Gives 0 when there is no such byte, the same as a real zero byte.
		return (data != null && size > 0) ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return (data != null && size > 1) ? data[1] & 0xFF : 0;
	}

	public String toString()
	{
		return "AMFPacket[type=" + type + ", src=" + src + ", size=" + size + ", timecode=" + timecode + ", absTimecode=" + absTimecode + ", seq=" + seq + "]";
	}
}
