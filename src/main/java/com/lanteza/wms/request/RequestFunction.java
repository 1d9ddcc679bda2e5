package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

// one incoming RTMP function call or data message: header values and the body as it arrives
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int filled = 0;

	public void setSize(int size)
	{
		byte[] newData = new byte[size];
		System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
		this.data = newData;
		this.size = size;
		if (filled > size)
			filled = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	// RTMP chunk stream the message came on
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		len = Math.min(len, size - filled);
		if (len <= 0)
			return;
		System.arraycopy(buffer, offset, data, filled, len);
		filled += len;
	}

	// the body is not complete yet
	public boolean isPartial()
	{
		return filled < size;
	}

	public byte[] getData()
	{
		return data;
	}

	// the AMF values of the body; an AMF3 message (17), and an AMF3 data message (15) that leads with a zero byte, start with one byte that is not part of them
	public AMFDataList getMessage()
	{
		if (isPartial() || size == 0)
			return null;
		int start = (type == 17 || (type == 15 && data[0] == 0)) ? 1 : 0;
		return new AMFDataList(ByteBuffer.wrap(data, start, size - start));
	}
}
