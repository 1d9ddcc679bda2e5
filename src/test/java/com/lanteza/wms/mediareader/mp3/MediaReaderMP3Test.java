/*
 * Runs MediaReaderMP3 on MP3 files built in memory. file() writes an ID3v2 tag, five Layer III
 * frames and an ID3v1 tag. reader() sets the reader's file stream and javazoom Bitstream as open()
 * would, then reads the metadata from the first frame. writePackets turns frames into FLV audio
 * packets, and the tests cover the time limit, continuing across writes, seeking and a file
 * without frames. MemoryReader, the in-memory random access file, is also used by the H.264 reader
 * tests.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

public class MediaReaderMP3Test
{
	// an MP3 file held in memory
	public static class MemoryReader extends RandomAccessReaderBase
	{
		/**
		 * The bytes are never changed; read only advances the base class's pos.
		 */
		byte[] data;
		boolean open = true;

		public MemoryReader(byte[] data)
		{
			this.data = data;
		}

		public int read(byte[] buf, int offset, int len)
		{
			// Copies what is left, up to len, and returns -1 once pos reaches the end, so a read
			// at or past the end takes nothing.
			int n = (int)Math.min(len, data.length - pos);
			if (n <= 0)
				return -1;
			System.arraycopy(data, (int)pos, buf, offset, n);
			pos += n;
			return n;
		}

		/**
		 * open and close only set the flag; the data stays readable either way.
		 */
		public void open()
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public long length()
		{
			return data.length;
		}
	}

	/**
	 * A 128 kbit/s 44.1 kHz Layer III frame without padding is 144 × 128000 / 44100 = 417.96
	 * bytes, rounded down to 417.
	 */
	static final int FRAME = 417;

	// an ID3v2 tag of 32 bytes, five 128 kbit/s 44.1 kHz stereo Layer III frames (payload byte k + 1), an ID3v1 tag
	static byte[] file(int frameHeaderByte3)
	{
		// A 10 byte ID3v2 header plus the 32 byte tag size in f[9] puts the first frame at 42. The
		// last 128 bytes are the ID3v1 tag starting with TAG.
		byte[] f = new byte[42 + 5 * FRAME + 128];
		f[0] = 'I';
		f[1] = 'D';
		f[2] = '3';
		f[3] = 3;
		f[9] = 32;
		for (int k = 0; k < 5; k++)
		{
			int p = 42 + k * FRAME;
			f[p] = (byte)0xFF;
			f[p + 1] = (byte)0xFB;
			f[p + 2] = (byte)0x90;
			// Byte 3 of the frame header is chosen by the test. Its top two bits are the channel
			// mode, so 0x64 is joint stereo and 0xC4 is single channel.
			f[p + 3] = (byte)frameHeaderByte3;
			// Every byte after the four byte header is k + 1, which lets each packet be traced
			// back to its frame.
			for (int i = 4; i < FRAME; i++)
				f[p + i] = (byte)(k + 1);
		}
		int t = f.length - 128;
		f[t] = 'T';
		f[t + 1] = 'A';
		f[t + 2] = 'G';
		return f;
	}

	// the reader as open() leaves it: the file stream and a bit stream on it (tags are not read here)
	static MediaReaderMP3 reader(byte[] file) throws Exception
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		MemoryReader mem = new MemoryReader(file);
		reader.fileStream = mem;
		reader.bitstream = new Bitstream(mem);
		reader.readID3Tags = false;
		// readMetadata reads from fileStream and bitstream, so both must be set before this call.
		reader.readMetadata();
		return reader;
	}

	// the reader's job: duration and metadata from the first frame, then one FLV audio packet per frame
	@Test
	public void readsFramesIntoAudioPackets() throws Exception
	{
		MediaReaderMP3 reader = reader(file(0x64));
		// Five frames of 1152 samples at 44100 Hz last 130.6 ms.
		assertEquals(131, reader.getDuration());
		assertEquals(1, reader.getMetadata().size());

		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(1000);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] enqbytes = new long[2];
		int written = reader.writePackets(packets, cursor, control, results, enqbytes, null);

		assertEquals(5, packets.size());
		// Each packet is one FLV tag byte plus the whole frame, 418 bytes, so five frames write
		// 2090.
		assertEquals(5 * (1 + FRAME), written);
		assertTrue(results.isHitEnd());
		assertEquals(5, enqbytes[1]);
		// A frame lasts 1152 / 44100 s = 26.12 ms. The times are its multiples rounded down, so
		// 52.2 gives 52 and 104.5 gives 104.
		long[] times = {0, 26, 52, 78, 104};
		for (int k = 0; k < 5; k++)
		{
			AMFPacket p = packets.get(k);
			assertEquals(8, p.getType());
			assertEquals(1 + FRAME, p.getSize());
			byte[] d = p.getData();
			// MP3, 44 kHz, 16 bit, stereo
			assertEquals(0x2F, d[0]);
			assertEquals((byte)0xFF, d[1]);
			assertEquals(0x64, d[4]);
			assertEquals(k + 1, d[5]);
			// d[FRAME] is the frame's last byte, since the packet is one byte longer than the
			// frame.
			assertEquals(k + 1, d[FRAME]);
			assertEquals(times[k], p.getAbsTimecode());
		}
		assertEquals(104, results.getLastTC());
	}

	// a write with no time limit takes one frame; a seek to the start goes to the first frame after the tag; mono header byte
	@Test
	public void writesOneFrameWithoutLimitAndSeeksToStart() throws Exception
	{
		MediaReaderMP3 reader = reader(file(0xC4));
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), new long[2], null);
		assertEquals(1, packets.size());
		// mono
		assertEquals(0x2E, packets.get(0).getData()[0]);

		// The start of the file resolves to byte 42, the first frame after the ID3v2 tag, and to
		// sample 0.
		PlaylistSeekResult seek = reader.seek(0, 0);
		MP3StreamPosition pos = (MP3StreamPosition)seek.getStreamPos();
		assertEquals(42, pos.getFilePos());
		assertEquals(0, pos.getSample());
	}

	// a write stops at the time limit; the next write goes on with the following frame and its time
	@Test
	public void continuesWhereTheLastWriteStopped() throws Exception
	{
		MediaReaderMP3 reader = reader(file(0x64));
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl control = new PlaylistWriteControl();
		// With a limit of 50, the frames at 0, 26 and 52 come out, the one at 52 although it is
		// past the limit, and the results do not report the end.
		control.setMaxTC(50);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, control, results, new long[2], null);
		assertEquals(3, packets.size());
		assertFalse(results.isHitEnd());

		control.setMaxTC(1000);
		// The same cursor carries the position over, so this write starts with the fourth frame.
		// Its packets are appended after the three from the first write.
		reader.writePackets(packets, cursor, control, results, new long[2], null);
		assertEquals(5, packets.size());
		assertEquals(4, packets.get(3).getData()[5]);
		assertEquals(78, packets.get(3).getAbsTimecode());
		assertEquals(104, packets.get(4).getAbsTimecode());
		assertTrue(results.isHitEnd());
	}

	// no frame in the file: no duration, and nothing is written
	@Test
	public void refusesFileWithoutFrames() throws Exception
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		// 2000 zero bytes hold no frame sync, so readMetadata throws and the metadata stays null.
		MemoryReader mem = new MemoryReader(new byte[2000]);
		reader.fileStream = mem;
		reader.bitstream = new Bitstream(mem);
		reader.readID3Tags = false;
		try
		{
			reader.readMetadata();
			fail();
		}
		catch (Exception expected)
		{
		}
		assertNull(reader.getMetadata());
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// The write returns 0 bytes and still reports the end.
		assertEquals(0, reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), results, new long[2], null));
		assertTrue(packets.isEmpty());
		assertTrue(results.isHitEnd());
	}
}
