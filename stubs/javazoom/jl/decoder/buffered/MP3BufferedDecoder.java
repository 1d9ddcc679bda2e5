// Stands in for the buffered MPEG audio header decoder of the changed javazoom MP3 decoder the server used; jlayer 1.0.1 lacks it.
package javazoom.jl.decoder.buffered;

// MPEG-1, MPEG-2 and MPEG-2.5 audio frame header decoding (ISO/IEC 11172-3, 13818-3)
public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	private static final int VERSION_MPEG1 = 3;

	// kbit/s by [MPEG-1 ? 0 : 1][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
	};

	// Hz by [version bits][sample frequency index]
	private static final int[][] FREQUENCIES = {
		{11025, 12000, 8000},
		{0, 0, 0},
		{22050, 24000, 16000},
		{44100, 48000, 32000},
	};

	// the four bytes as a header word when they hold a frame sync with valid version, layer and sample rate, else 0;
	// a strict sync also wants the version, layer and sample rate of the first (initial) sync
	public static int syncHeader(byte syncmode, byte[] bytes, MP3HeaderData headerData)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int header = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >>> 19) & 3) == 1)
			return 0;
		if (((header >>> 17) & 3) == 0)
			return 0;
		if (((header >>> 10) & 3) == 3)
			return 0;
		if (((header >>> 12) & 0x0f) == 0x0f)
			return 0;
		int syncWord = header & 0xfffe0c00;
		if (syncmode == STRICT_SYNC && headerData.syncSet)
		{
			if (syncWord != headerData.syncWord)
				return 0;
		}
		else
		{
			headerData.syncWord = syncWord;
			headerData.syncSet = true;
		}
		return header;
	}

	public static void decodeHeader(int header, int offset, MP3HeaderData headerData)
	{
		headerData.h_version = (header >>> 19) & 3;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0x0f;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		headerData.h_offset = offset;
	}

	// bits per second, 0 for the free format
	public static int bitrate(MP3HeaderData headerData)
	{
		if (headerData.h_layer < 1 || headerData.h_layer > 3 || headerData.h_bitrate_index > 14)
			return 0;
		int row = headerData.h_version == VERSION_MPEG1 ? 0 : 1;
		return BITRATES[row][headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	public static int frequency(MP3HeaderData headerData)
	{
		if (headerData.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return headerData.h_version == VERSION_MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	// bytes of the frame after its four header bytes, 0 or less when it can not be known (free format)
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int frameSize = 0;
		if (headerData.h_layer == 1)
			frameSize = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		else if (headerData.h_layer == 3 && headerData.h_version != VERSION_MPEG1)
			frameSize = 72 * bitrate / frequency + headerData.h_padding_bit;
		else
			frameSize = 144 * bitrate / frequency + headerData.h_padding_bit;
		return frameSize - 4;
	}

	// bytes of layer III side information after the header (and its CRC)
	public static int sideInfoSize(MP3HeaderData headerData)
	{
		boolean mono = headerData.h_mode == 3;
		if (headerData.h_version == VERSION_MPEG1)
			return mono ? 17 : 32;
		return mono ? 9 : 17;
	}
}
