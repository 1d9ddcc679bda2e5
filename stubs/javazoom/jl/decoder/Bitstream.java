// Stands in for javazoom.jl.decoder.Bitstream of the changed javazoom MP3 decoder the server used: this one reads from the server's IRandomAccessReader.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// reads MPEG audio frames one at a time; an ID3v2 tag at the start and an ID3v1 tag at the end are stepped over
public class Bitstream
{
	private static final int ID3V2_HEADER_SIZE = 10;
	private static final int ID3V1_SIZE = 128;

	// bytes of the current frame after its header, -1 when no frame is open
	public int framesize = -1;
	// the current frame's bytes after its header
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	private int headerPos = 0;
	private int tailSize = 0;
	private MP3HeaderData syncData = new MP3HeaderData();
	private boolean firstFrame = true;
	private byte[] headerBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		readTags();
		rewind();
	}

	private final void readTags()
	{
		byte[] buf = new byte[ID3V2_HEADER_SIZE];
		this.reader.seek(0);
		if (readFully(buf, ID3V2_HEADER_SIZE) && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3')
		{
			int size = ((buf[6] & 0x7f) << 21) | ((buf[7] & 0x7f) << 14) | ((buf[8] & 0x7f) << 7) | (buf[9] & 0x7f);
			this.headerPos = ID3V2_HEADER_SIZE + size;
			// footer present
			if ((buf[5] & 0x10) != 0)
				this.headerPos += ID3V2_HEADER_SIZE;
		}

		long length = this.reader.length();
		if (length >= this.headerPos + ID3V1_SIZE)
		{
			this.reader.seek(length - ID3V1_SIZE);
			if (readFully(buf, 3) && buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G')
				this.tailSize = ID3V1_SIZE;
		}
	}

	private final boolean readFully(byte[] buf, int len)
	{
		int total = 0;
		while (total < len)
		{
			int read = this.reader.read(buf, total, len - total);
			if (read <= 0)
				return false;
			total += read;
		}
		return true;
	}

	// the next frame, or null at the end of the stream
	public Header readFrame()
	{
		if (this.reader == null)
			return null;
		long end = this.reader.length() - this.tailSize;
		long pos = this.reader.getFilePointer();
		while (pos + 4 <= end)
		{
			this.reader.seek(pos);
			if (!readFully(this.headerBytes, 4))
				return null;
			int header = MP3BufferedDecoder.syncHeader(this.firstFrame ? MP3BufferedDecoder.INITIAL_SYNC : MP3BufferedDecoder.STRICT_SYNC, this.headerBytes, this.syncData);
			if (header != 0)
			{
				MP3HeaderData headerData = new MP3HeaderData();
				MP3BufferedDecoder.decodeHeader(header, (int)pos, headerData);
				int size = MP3BufferedDecoder.calculateFrameSize(headerData);
				if (size > 0 && pos + 4 + size <= end)
				{
					if (this.frame_bytes.length < size)
						this.frame_bytes = new byte[size];
					if (!readFully(this.frame_bytes, size))
						return null;
					this.framesize = size;
					Header ret = new Header(header, headerData);
					if (this.firstFrame)
						ret.readVBRHeader(this.frame_bytes, size);
					this.firstFrame = false;
					return ret;
				}
			}
			pos++;
		}
		return null;
	}

	public void closeFrame()
	{
		this.framesize = -1;
	}

	// back to the first frame
	public void rewind()
	{
		if (this.reader != null)
			this.reader.seek(this.headerPos);
		this.framesize = -1;
		this.firstFrame = true;
	}

	// bytes before the first frame (the ID3v2 tag)
	public int header_pos()
	{
		return this.headerPos;
	}

	// bytes after the last frame (the ID3v1 tag)
	public int tail_size()
	{
		return this.tailSize;
	}

	// lets go of the reader; its owner closes it
	public void close()
	{
		this.reader = null;
		this.framesize = -1;
	}
}
