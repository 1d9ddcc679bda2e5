/*
 * Feeds FLV-style H.264, AAC and MP3 packets through the live packetizer and reads the finished
 * chunks back with the shared TS reader. The tests check where chunks break (key frames, target
 * duration, codec config change), which frames are dropped, continuity counters across chunks,
 * packed AAC output for audio-only streams, AAC timestamps, and MP3 carriage. Every packetizer
 * comes from the shared packetizer() helper, and most also get both configs from started() before
 * any frame arrives.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

// the chunking rules of the live HLS packet handler, seen in the chunks of the packetizer it writes into
public class CupertinoPacketHandlerTest
{
	// one second of stream from t: a video frame at t, audio frames at t, t+333 and t+666 (one audio group)
	static void second(LiveStreamPacketizerCupertino packetizer, IMediaStream stream, long t, boolean key, int nalSize)
	{
		// NAL type 5 marks an IDR slice and type 1 an inter slice; the seed t/1000 makes each
		// second's frame bytes differ, and a composition offset of 0 keeps PTS equal to DTS.
		packetizer.internalHandlePacket(stream, video(t, key, 0, nal(key ? 5 : 1, nalSize, (int)(t / 1000))));
		for (int i = 0; i < 3; i++)
			packetizer.internalHandlePacket(stream, aac(t + 333 * i, aacRaw(i)));
	}

	/**
	 * Both decoder configs go in at timecode 0, so every later frame already has its codec config
	 * when the first key frame arrives.
	 */
	static LiveStreamPacketizerCupertino started(IMediaStream stream)
	{
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, aacConfig(0));
		return packetizer;
	}

	/**
	 * Offset 9 is the first byte after the fixed nine-byte PES header, where the PTS sits.
	 */
	static long firstVideoPTS(TS ts, int videoPid)
	{
		return timestamp(ts.of(videoPid).get(0).data.toByteArray(), 9);
	}

	// a chunk ends only at a key frame at or past the target duration (not at inter frames past it, not at earlier
	// key frames), or at a key frame that brings a new codec config; each chunk starts with PAT, PMT and that key frame
	@Test
	public void chunksBreakOnKeyFrames()
	{
		// 7 and 10 are the FLV codec ids for H.264 and AAC.
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerCupertino packetizer = started(stream);
		// Key frames fall at 0, 4000, 8000 and 11000. The key frame at 8000 is short of the 10000
		// ms target, and the inter frame at 10000 cannot break. So chunk 1 ends at 11000 with 11
		// frames, 3 of them key.
		for (long t = 0; t <= 11000; t += 1000)
			second(packetizer, stream, t, t % 4000 == 0 || t == 11000, 50);
		// Chunk 2 stays open here because nothing has ended it yet.
		assertNull(packetizer.getChunkByFilename("media_2.ts"));
		// Editing bytes of a copy of the config makes the config packet sent below differ from the
		// current one.
		byte[] changedConfig = avcConfig(0).getData();
		changedConfig[6] = 0x4d;	// main profile
		changedConfig[14] = 0x4d;
		// The changed config at 12000 comes before the key frame at 12000, so that key frame ends
		// chunk 2 after only 1000 ms, well under the target.
		packetizer.internalHandlePacket(stream, packet(9, 12000, changedConfig));
		second(packetizer, stream, 12000, true, 50);
		// An inter frame cannot end chunk 3, so media_3.ts must still be absent.
		second(packetizer, stream, 13000, false, 50);

		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.ts");
		LiveStreamPacketizerCupertinoChunk chunk2 = packetizer.getChunkByFilename("media_2.ts");
		assertNotNull(chunk2);
		assertNull(packetizer.getChunkByFilename("media_3.ts"));
		assertEquals(0, chunk1.getStartTimecode());
		assertEquals(11000, chunk1.getDuration());
		assertEquals(3, chunk1.getVideoKeyCount());
		assertEquals(11, chunk1.getVideoCount());
		assertEquals(11000, chunk2.getStartTimecode());
		assertEquals(1000, chunk2.getDuration());

		// Chunk 2 opens with the PAT on PID 0, then the PMT, then the key frame at 11000 ms, which
		// is 990000 in 90 kHz units.
		TS ts = demux(chunkBytes(packetizer, 2));
		assertEquals(0, ts.units.get(0).pid);
		int[] pids = program(ts);
		assertEquals(pids[0], ts.units.get(1).pid);
		assertTrue(ts.of(pids[1]).get(0).randomAccess);
		assertEquals(11000 * 90, firstVideoPTS(ts, pids[1]));
	}

	// with the default break on presentation time, a key frame whose PTS reaches the target ends the chunk
	@Test
	public void chunkBreaksOnPresentationTime()
	{
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerCupertino packetizer = started(stream);
		second(packetizer, stream, 0, true, 50);
		// DTS 9960 is under the 10000 target, but PTS 9960 + 80 = 10040 reaches it, so this key
		// frame ends chunk 1 with a duration of 9960.
		packetizer.internalHandlePacket(stream, video(9960, true, 80, nal(5, 50, 1)));
		second(packetizer, stream, 10000, false, 50);

		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk1);
		assertEquals(9960, chunk1.getDuration());
	}

	// continuity counters run on per PID across chunk boundaries and wrap at 16 (checked by the reader on the
	// chunks put end to end); a frame bigger than many packets comes back whole
	@Test
	public void continuityCountersRunOnAcrossChunks()
	{
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerCupertino packetizer = started(stream);
		// At 184 payload bytes per TS packet, a 3500-byte IDR spans about twenty packets.
		byte[] bigIdr = nal(5, 3500, 7);
		packetizer.internalHandlePacket(stream, video(0, true, 0, bigIdr));
		for (int i = 0; i < 3; i++)
			packetizer.internalHandlePacket(stream, aac(333 * i, aacRaw(i)));
		// Key frames at 10000, 20000 and 30000 close three chunks holding the 30 frames from 0 to
		// 29000. The 300-byte inter frames fill two packets each, so counters advance unevenly.
		for (long t = 1000; t <= 31000; t += 1000)
			second(packetizer, stream, t, t % 10000 == 0, 300);

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Joining the chunks lets demux keep each PID's last counter across the boundaries, so a
		// counter that restarted at a chunk start would fail.
		for (int i = 1; i <= 3; i++)
		{
			byte[] chunk = chunkBytes(packetizer, i);
			all.write(chunk, 0, chunk.length);
		}
		TS ts = demux(all.toByteArray());
		int[] pids = program(ts);
		// Each of the three chunks repeats the PAT and the PMT.
		assertEquals(3, ts.of(0).size());
		assertEquals(3, ts.of(pids[0]).size());
		assertEquals(30, ts.of(pids[1]).size());
		byte[] first = ts.of(pids[1]).get(0).data.toByteArray();
		// The first video unit ends exactly with the big IDR's start code and bytes, so the frame
		// was split over many packets and rejoined without gaps.
		assertEquals(first.length, indexOf(first, annexB(bigIdr), 0) + 4 + bigIdr.length);
		// Counters on the video PID start from zero in the first chunk.
		assertEquals(0, (int)ts.firstCC.get(pids[1]));
	}

	// video frames before the first key frame are dropped; a video frame older than the last one is dropped too
	@Test
	public void framesBeforeKeyAndLateFramesAreDropped()
	{
		IMediaStream stream = stream(7, 10);
		// No configs have arrived yet, so the inter frame fed next precedes any key frame.
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		packetizer.internalHandlePacket(stream, video(0, false, 0, nal(1, 50, 0)));
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, aacConfig(0));
		second(packetizer, stream, 0, true, 50);
		second(packetizer, stream, 1000, false, 50);
		// Timecode 500 is older than the frame at 1000 already taken, so this frame is dropped.
		// Chunk 1 keeps only the frames at 0 and 1000 until the key frame at 10000 ends it.
		packetizer.internalHandlePacket(stream, video(500, false, 0, nal(1, 50, 0)));
		second(packetizer, stream, 10000, true, 50);
		second(packetizer, stream, 11000, false, 50);

		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.ts");
		assertEquals(2, chunk1.getVideoCount());
		assertEquals(1, chunk1.getVideoKeyCount());
		TS ts = demux(chunkBytes(packetizer, 1));
		int[] pids = program(ts);
		List<Unit> video = ts.of(pids[1]);
		assertEquals(2, video.size());
		assertTrue(video.get(0).randomAccess);
		assertEquals(0, firstVideoPTS(ts, pids[1]));
		assertEquals(1000 * 90, timestamp(video.get(1).data.toByteArray(), 9));
	}

	// an AAC only stream becomes packed audio: an ID3 tag with the first frame's 90 kHz timestamp, then ADTS frames
	@Test
	public void audioOnlyStreamBecomesPackedAudio()
	{
		// Video codec id -1 gives a stream without video.
		IMediaStream stream = stream(-1, 10);
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		// The config sits at 1000 ms, so the first frame timestamp is 1000 * 90 = 90000.
		packetizer.internalHandlePacket(stream, aacConfig(1000));
		for (long t = 1000; t <= 13000; t += 500)
			packetizer.internalHandlePacket(stream, aac(t, aacRaw((int)(t / 500))));

		// Packed audio chunks are named with .aac instead of .ts.
		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.aac");
		assertNotNull(chunk1);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk1.getStreamMode());
		byte[] data = chunkBytes(packetizer, 1);
		assertEquals('I', data[0]);
		assertEquals('D', data[1]);
		assertEquals('3', data[2]);
		// The ID3 size field is synchsafe, with seven bits per byte, and excludes the 10-byte tag
		// header.
		int tagSize = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		long timestamp = 0;
		// The last eight bytes of the tag hold the timestamp as a big-endian number.
		for (int i = tagSize - 8; i < tagSize; i++)
			timestamp = (timestamp << 8) | (data[i] & 0xff);
		assertEquals(1000 * 90, timestamp);
		int pos = tagSize;
		int frames = 0;
		while (pos < data.length)
		{
			assertEquals(0xff, data[pos] & 0xff);
			// The 0xf6 mask keeps the low sync bits and the layer bits, which must be 1111 and 00.
			assertEquals(0xf0, data[pos+1] & 0xf6);
			// The 13-bit ADTS frame length spans bytes 3 to 5 and includes the header, so adding
			// it steps straight to the next frame.
			pos += ((data[pos+3] & 0x03) << 11) | ((data[pos+4] & 0xff) << 3) | ((data[pos+5] & 0xe0) >> 5);
			frames++;
		}
		assertEquals(data.length, pos);
		// The ADTS frame count must be three times the chunk's audio count.
		assertEquals(chunk1.getAudioCount() * 3, frames);
		assertTrue(chunk1.getDuration() >= 10000);
	}

	// AAC PES timestamps follow the sample count (1024 samples at 44.1 kHz) while the millisecond timecodes agree
	// with it, and start again from the timecode after a jump; the ADTS header carries profile, rate and channels
	@Test
	public void aacTimestampsFollowSampleCount()
	{
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerCupertino packetizer = started(stream);
		packetizer.internalHandlePacket(stream, video(0, true, 0, nal(5, 50, 0)));
		// 0, 23, 46 and 70, 93, 116 step by about 23.2 ms (1024 / 44100 s), so they form two runs
		// that match the sample count. The jump to 500 starts a third run.
		for (long t : new long[]{0, 23, 46, 70, 93, 116, 500, 523, 546})
			packetizer.internalHandlePacket(stream, aac(t, aacRaw(0)));
		second(packetizer, stream, 10000, true, 50);

		TS ts = demux(chunkBytes(packetizer, 1));
		int[] pids = program(ts);
		List<Unit> audio = ts.of(pids[2]);
		assertEquals(3, audio.size());
		assertEquals(0, timestamp(audio.get(0).data.toByteArray(), 9));
		// The second PES starts 3 * 1024 samples after 0, which is round(6269.39) = 6269. That
		// differs from the 70 ms timecode's 6300.
		assertEquals(Math.round(3 * 1024 * 90000.0 / 44100), timestamp(audio.get(1).data.toByteArray(), 9));
		// After the jump, the timestamp restarts from the timecode: 500 * 90 = 45000.
		assertEquals(500 * 90, timestamp(audio.get(2).data.toByteArray(), 9));
		byte[] pes = audio.get(0).data.toByteArray();
		// The ADTS frame follows the PES header, whose length is 9 plus the header data length in
		// byte 8.
		int adts = 9 + (pes[8] & 0xff);
		// ADTS byte 2 holds the profile minus one, the sampling index and the top channel bit, and
		// byte 3's top two bits hold the rest of the channel count.
		assertEquals(0x50, pes[adts+2] & 0xff);
		assertEquals(0x80, pes[adts+3] & 0xc0);
	}

	// MP3 audio is carried as MPEG-1 audio (stream type 3) and its frames go into the PES packets as they are
	@Test
	public void mp3AudioGoesIntoTransportStreamAsIs()
	{
		// Audio codec id 2 is MP3 in FLV.
		IMediaStream stream = stream(7, 2);
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, video(0, true, 0, nal(5, 50, 0)));
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++)
		{
			byte[] frame = new byte[40];
			// Each frame starts with an MPEG audio sync word; byte 3 stays zero and the rest
			// follows a pattern set by i.
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			for (int j = 4; j < frame.length; j++)
				frame[j] = (byte)(i * 40 + j);
			frames.write(frame, 0, frame.length);
			byte[] body = new byte[1 + frame.length];
			// A single FLV audio header byte precedes the frame; unlike AAC there is no packet
			// type byte.
			body[0] = 0x2f;
			System.arraycopy(frame, 0, body, 1, frame.length);
			packetizer.internalHandlePacket(stream, packet(8, i * 26, body));
		}
		// The key frame at 10000 closes chunk 1, which holds all three MP3 frames.
		packetizer.internalHandlePacket(stream, video(10000, true, 0, nal(5, 50, 1)));
		packetizer.internalHandlePacket(stream, video(10040, true, 0, nal(5, 50, 2)));

		TS ts = demux(chunkBytes(packetizer, 1));
		byte[] pmt = section(ts.of(program(ts)[0]).get(0), 0x02);
		int audioPid = -1;
		// Entries start at 12, which assumes an empty program info block. Each entry takes 5 bytes
		// plus its ES info length (only the low byte is read here).
		for (int pos = 12; pos < pmt.length - 4; pos += 5 + (pmt[pos+4] & 0xff))
		{
			if ((pmt[pos] & 0xff) == 0x03)
				audioPid = ((pmt[pos+1] & 0x1f) << 8) | (pmt[pos+2] & 0xff);
		}
		List<Unit> audio = ts.of(audioPid);
		// All three frames land in one PES packet.
		assertEquals(1, audio.size());
		byte[] pes = audio.get(0).data.toByteArray();
		// The payload is whatever follows the PES header.
		byte[] payload = new byte[pes.length - 9 - (pes[8] & 0xff)];
		System.arraycopy(pes, pes.length - payload.length, payload, 0, payload.length);
		assertArrayEquals(frames.toByteArray(), payload);
	}
}
