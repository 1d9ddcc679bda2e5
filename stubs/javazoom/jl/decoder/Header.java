// Stands in for javazoom.jl.decoder.Header of the changed javazoom MP3 decoder the server used (jlayer 1.0.1 lacks these members).
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// one MPEG audio frame header, with the Xing/Info or VBRI data when the frame carries it
public class Header
{
	private int header = 0;
	private MP3HeaderData headerData = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header(int header, MP3HeaderData headerData)
	{
		this.header = header;
		this.headerData = headerData;
	}

	// looks for a Xing/Info or VBRI header in the frame bytes that follow the four header bytes
	void readVBRHeader(byte[] frame, int length)
	{
		int pos = MP3BufferedDecoder.sideInfoSize(this.headerData) + (this.headerData.h_protection_bit == 0 ? 2 : 0);
		if (pos + 8 <= length && (tagAt(frame, pos, "Xing") || tagAt(frame, pos, "Info")))
		{
			this.vbr = tagAt(frame, pos, "Xing");
			int flags = readInt(frame, pos + 4);
			pos += 8;
			if ((flags & 0x01) != 0 && pos + 4 <= length)
			{
				this.vbrFrames = readInt(frame, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && pos + 4 <= length)
				this.vbrBytes = readInt(frame, pos);
			return;
		}
		pos = 32;
		if (pos + 18 <= length && tagAt(frame, pos, "VBRI"))
		{
			this.vbr = true;
			this.vbrBytes = readInt(frame, pos + 10);
			this.vbrFrames = readInt(frame, pos + 14);
		}
	}

	private static boolean tagAt(byte[] data, int pos, String tag)
	{
		for (int i = 0; i < tag.length(); i++)
		{
			if (data[pos + i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int pos)
	{
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this.headerData);
	}

	// bits per second: the average over the stream for a VBR stream whose header tells it
	public int bitrate()
	{
		int frequency = frequency();
		int samples = samples_per_frame();
		if (this.vbr && this.vbrFrames > 0 && this.vbrBytes > 0 && samples > 0)
			return (int)((this.vbrBytes * 8L * frequency) / ((long)this.vbrFrames * samples));
		return MP3BufferedDecoder.bitrate(this.headerData);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this.headerData);
	}

	public boolean vbr()
	{
		return this.vbr;
	}

	// frames in a stream of streamSize bytes: the count of the VBR header where there is one
	public int max_number_of_frames(int streamSize)
	{
		if (this.vbrFrames > 0)
			return this.vbrFrames;
		int frameSize = MP3BufferedDecoder.calculateFrameSize(this.headerData) + 4 - this.headerData.h_padding_bit;
		if (frameSize <= 0)
			return 0;
		return streamSize / frameSize;
	}

	public int mode()
	{
		return this.headerData.h_mode;
	}

	public int layer()
	{
		return this.headerData.h_layer;
	}

	// the four header bytes
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(this.header >>> 24);
		syncHeader[1] = (byte)(this.header >>> 16);
		syncHeader[2] = (byte)(this.header >>> 8);
		syncHeader[3] = (byte)this.header;
	}
}
