package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

// the SEI messages of an H.264 video packet (FLV video tag: five header bytes then length prefixed NAL units)
public class H264SEIMessages
{
	public static final int FLV_VIDEO_HEADER_SIZE = 5;

	public static class H264SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public H264SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public List<H264SEIMessage> getMessages()
	{
		return messages;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		messages.add(new H264SEIMessage(payloadType, payload));
		modified = true;
	}

	public void removeMessages(int payloadType)
	{
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			if (messages.get(i).payloadType == payloadType)
			{
				messages.remove(i);
				modified = true;
			}
		}
	}

	public boolean isModified()
	{
		return modified;
	}

	private static int readNALLen(byte[] data, int pos, int nalUnitSizeLength)
	{
		int len = 0;
		for (int i = 0; i < nalUnitSizeLength; i++)
			len = (len << 8) | (data[pos + i] & 0xff);
		return len;
	}

	// reads the SEI messages of the packet; null when the packet holds no SEI NAL unit
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitSizeLength)
	{
		byte[] data = packet.getData();
		int end = packet.getSize();
		if (data == null || end <= FLV_VIDEO_HEADER_SIZE)
			return null;

		H264SEIMessages ret = null;
		int pos = FLV_VIDEO_HEADER_SIZE;
		while (pos + nalUnitSizeLength < end)
		{
			int nalLen = readNALLen(data, pos, nalUnitSizeLength);
			pos += nalUnitSizeLength;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((data[pos] & 0x1f) == H264Utils.NALTYPE_SEI)
			{
				if (ret == null)
					ret = new H264SEIMessages();
				ret.parseSEI(data, pos + 1, nalLen - 1);
			}
			pos += nalLen;
		}
		return ret;
	}

	private void parseSEI(byte[] data, int offset, int len)
	{
		byte[] rbsp = unescape(data, offset, len);
		int pos = 0;
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xff) == 0x80))
		{
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			if (pos + payloadSize > rbsp.length)
				break;

			byte[] payload = new byte[payloadSize];
			System.arraycopy(rbsp, pos, payload, 0, payloadSize);
			pos += payloadSize;
			messages.add(new H264SEIMessage(payloadType, payload));
		}
	}

	// removes the emulation prevention bytes
	private static byte[] unescape(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		int outLen = 0;
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			byte b = data[offset + i];
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			out[outLen++] = b;
		}
		byte[] ret = new byte[outLen];
		System.arraycopy(out, 0, ret, 0, outLen);
		return ret;
	}

	// builds the SEI NAL unit (header byte included) from the messages
	private byte[] buildSEINAL()
	{
		java.io.ByteArrayOutputStream rbsp = new java.io.ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int value = message.payloadType;
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			int size = (message.payload == null) ? 0 : message.payload.length;
			value = size;
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			if (size > 0)
				rbsp.write(message.payload, 0, size);
		}
		rbsp.write(0x80); // rbsp trailing bits

		byte[] raw = rbsp.toByteArray();
		java.io.ByteArrayOutputStream nal = new java.io.ByteArrayOutputStream();
		nal.write(H264Utils.NALTYPE_SEI);
		int zeros = 0;
		for (int i = 0; i < raw.length; i++)
		{
			int b = raw[i] & 0xff;
			if (zeros >= 2 && b <= 0x03)
			{
				nal.write(0x03);
				zeros = 0;
			}
			nal.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return nal.toByteArray();
	}

	// replaces the SEI NAL units of the packet with one holding the current messages
	public void injectSEIMessages(AMFPacket packet, int nalUnitSizeLength)
	{
		byte[] data = packet.getData();
		int end = packet.getSize();
		if (data == null || end < FLV_VIDEO_HEADER_SIZE)
			return;

		byte[] seiNAL = messages.size() > 0 ? buildSEINAL() : null;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(data, 0, FLV_VIDEO_HEADER_SIZE);
		boolean written = (seiNAL == null);
		int pos = FLV_VIDEO_HEADER_SIZE;
		while (pos + nalUnitSizeLength < end)
		{
			int nalLen = readNALLen(data, pos, nalUnitSizeLength);
			if (nalLen <= 0 || pos + nalUnitSizeLength + nalLen > end)
				break;
			int nalType = data[pos + nalUnitSizeLength] & 0x1f;
			if (!written && (nalType == H264Utils.NALTYPE_SEI || (nalType >= H264Utils.NALTYPE_SLICE && nalType <= H264Utils.NALTYPE_IDR)))
			{
				writeNALLen(out, seiNAL.length, nalUnitSizeLength);
				out.write(seiNAL, 0, seiNAL.length);
				written = true;
			}
			if (nalType != H264Utils.NALTYPE_SEI)
				out.write(data, pos, nalUnitSizeLength + nalLen);
			pos += nalUnitSizeLength + nalLen;
		}
		if (!written)
		{
			writeNALLen(out, seiNAL.length, nalUnitSizeLength);
			out.write(seiNAL, 0, seiNAL.length);
		}
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNALLen(java.io.ByteArrayOutputStream out, int len, int nalUnitSizeLength)
	{
		for (int i = nalUnitSizeLength - 1; i >= 0; i--)
			out.write((len >> (i * 8)) & 0xff);
	}
}
