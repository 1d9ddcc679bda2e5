/*
 * Drives SanJosePacketHandler with synthetic H.264 and AAC packets built by the Cupertino
 * packetizer test's static helpers. Its output is caught in a Fragments writer. The handler calls
 * startChunk, addToChunk and endChunk on the writer. Fragments opens a new Fragment on each
 * startChunk, appends the packets it is given and stamps the end time on endChunk. The tests then
 * check fragment boundaries, which packets each fragment holds and, once, the FLV tag bytes
 * SanJoseUtilities builds from one packet.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/*
 * Live HDS: the packet handler cuts the stream into F4F fragments on key frames and hands their packets to the
 * chunk writer. The server's writer (LiveStreamPacketizerSanJose) cannot open a fragment here: its fragment
 * marker takes its box type from a hidden string. So the fragments are taken by a writer that keeps them, and
 * turned into FLV tags the way that writer does.
 */
public class SanJosePacketHandlerTest
{
	static class Fragment
	{
		/**
		 * -1 means unset; end stays -1 while the fragment is open, which is what closed() tests.
		 */
		long start = -1;
		long end = -1;
		/**
		 * Packets of every type in arrival order, codec config packets included.
		 */
		List<SanJosePacketHolder> holders = new ArrayList<SanJosePacketHolder>();

		// what goes into the fragment's mdat: everything but the codec config packets of the stream itself
		List<SanJosePacketHolder> media(int type)
		{
			// The tests use type 9 for video and 8 for audio, and they expect the fragment's
			// leading sequence header to pass this filter as element 0.
			List<SanJosePacketHolder> list = new ArrayList<SanJosePacketHolder>();
			for (SanJosePacketHolder holder : holders)
			{
				if (holder.getType() == type && !holder.isCodecConfig())
					list.add(holder);
			}
			return list;
		}
	}

	/**
	 * Accepts audio, video and data alike, and ignores metadata and codec info, so only the chunk
	 * calls shape what is recorded.
	 */
	static class Fragments implements ISanJoseChunkWriter
	{
		List<Fragment> fragments = new ArrayList<Fragment>();
		Fragment current = null;

		public boolean isPacketizeAudio()
		{
			return true;
		}

		public boolean isPacketizeVideo()
		{
			return true;
		}

		public boolean isPacketizeData()
		{
			return true;
		}

		public void setMetaData(SanJosePacketHolder holder)
		{
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}

		public void startChunk(int trackIdA, int trackIdB, int trackIdC, long timecode)
		{
			// The track ids are ignored and only the start timecode is kept; the fragment still
			// open is always the last one in the list.
			current = new Fragment();
			current.start = timecode;
			fragments.add(current);
		}

		public void endChunk(long timecode)
		{
			// Valid only after startChunk, since current is null otherwise.
			current.end = timecode;
			current = null;
		}

		public void addToChunk(SanJosePacketHolder holder)
		{
			// Needs an open fragment; a packet sent while none is open would throw
			// NullPointerException here.
			current.holders.add(holder);
		}

		/**
		 * Leaves out the fragment still open when the feed stops, which is usually the last one.
		 */
		List<Fragment> closed()
		{
			List<Fragment> list = new ArrayList<Fragment>();
			for (Fragment fragment : fragments)
			{
				if (fragment.end >= 0)
					list.add(fragment);
			}
			return list;
		}
	}

	static SanJosePacketHandler handler(Fragments fragments)
	{
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setChunkWriter(fragments);
		return handler;
	}

	/**
	 * One second of stream: a video frame at t (NAL type 5 when key, else 1) and, with audio, two
	 * AAC frames at t and t + 500.
	 */
	static void second(SanJosePacketHandler handler, IMediaStream stream, long t, boolean key, boolean withAudio)
	{
		handler.handlePacket(stream, video(t, key, 0, nal(key ? 5 : 1, 30, (int)(t / 1000))));
		if (withAudio)
		{
			handler.handlePacket(stream, aac(t, aacRaw(0)));
			handler.handlePacket(stream, aac(t + 500, aacRaw(1)));
		}
	}

	static long[] times(List<SanJosePacketHolder> holders)
	{
		long[] times = new long[holders.size()];
		for (int i = 0; i < times.length; i++)
			times[i] = holders.get(i).getTimecode();
		return times;
	}

	// the HDS job: each fragment starts at a key frame, its video and audio open with the AVC sequence header and the
	// AAC config, and its packets become FLV tags (11-byte header, body, previous tag size)
	@Test
	public void packetsBecomeFragmentsOfFlvTags()
	{
		IMediaStream stream = stream(7, 10);
		Fragments fragments = new Fragments();
		SanJosePacketHandler handler = handler(fragments);
		handler.startStream(stream);
		AMFPacket avcConfig = avcConfig(0);
		handler.handlePacket(stream, avcConfig);
		handler.handlePacket(stream, aacConfig(0));
		// Key frames fall at 0, 5000, 10000, 15000 and 20000. Fragments close at 10000 and 20000,
		// and the one started at 20000 stays open.
		for (long t = 0; t <= 20000; t += 1000)
			second(handler, stream, t, t % 5000 == 0, true);

		List<Fragment> closed = fragments.closed();
		assertEquals(2, closed.size());
		for (int f = 0; f < 2; f++)
		{
			Fragment fragment = closed.get(f);
			assertEquals(f * 10000, fragment.start);
			assertEquals((f + 1) * 10000, fragment.end);

			List<SanJosePacketHolder> video = fragment.media(9);
			// The sequence header plus ten frames, one per second.
			assertEquals(11, video.size());
			byte[] sequenceHeader = video.get(0).getPacket().getData();
			// In an FLV AVC body, 0x17 means key frame and AVC codec, and a packet type of 0 marks
			// a sequence header.
			assertEquals(0x17, sequenceHeader[0]);
			assertEquals(0x00, sequenceHeader[1]);
			// Skips the five-byte AVC body header (codec byte, packet type, 3-byte composition
			// time) and compares the configuration record that follows.
			byte[] record = new byte[avcConfig.getSize() - 5];
			System.arraycopy(sequenceHeader, 5, record, 0, record.length);
			byte[] expected = new byte[record.length];
			System.arraycopy(avcConfig.getData(), 5, expected, 0, expected.length);
			assertArrayEquals(expected, record);
			assertTrue(video.get(1).isKey());
			assertEquals(f * 10000, video.get(1).getTimecode());
			for (int i = 2; i < video.size(); i++)
				assertEquals(f * 10000 + (i - 1) * 1000, video.get(i).getTimecode());

			List<SanJosePacketHolder> audio = fragment.media(8);
			// The AAC config plus twenty frames, two per second over ten seconds.
			assertEquals(21, audio.size());
			// The leading 0xaf 0x00 is the AAC tag header with packet type 0, the config.
			assertArrayEquals(new byte[]{(byte)0xaf, 0x00, 0x12, 0x10}, audio.get(0).getPacket().getData());
			assertEquals(f * 10000, audio.get(1).getTimecode());
			// The 20th frame is the second frame of the tenth second, at start + 9000 + 500.
			assertEquals(f * 10000 + 9500, audio.get(20).getTimecode());

			// the frame as an FLV tag
			SanJosePacketHolder frame = video.get(2);
			// Tag layout: byte 0 is the type, bytes 1-3 the body size, bytes 4-6 the low 24 bits
			// of the time and byte 7 its high byte, bytes 8-10 the stream id, then the body and a
			// 4-byte previous tag size of 11 + size.
			byte[] tag = SanJoseUtilities.holderToRTMPBlock(frame);
			int size = frame.getPacket().getSize();
			assertEquals(11 + size + 4, tag.length);
			assertEquals(9, tag[0]);
			assertEquals(size, ((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff));
			// FLV stores the timestamp's top byte after the lower three, so tag[7] is the one
			// shifted by 24.
			assertEquals(frame.getTimecode(), ((tag[7] & 0xffL) << 24) | ((tag[4] & 0xff) << 16) | ((tag[5] & 0xff) << 8) | (tag[6] & 0xff));
			assertEquals(11 + size, ((tag[11+size] & 0xff) << 24) | ((tag[12+size] & 0xff) << 16) | ((tag[13+size] & 0xff) << 8) | (tag[14+size] & 0xff));
		}
	}

	// without audio a fragment ends at the first key frame at or past the target, inter frames past it do not end it,
	// and no more key frames than the maximum go into one fragment
	@Test
	public void videoOnlyFragmentsBreakOnKeyFrames()
	{
		IMediaStream stream = stream(7, -1);
		Fragments fragments = new Fragments();
		SanJosePacketHandler handler = handler(fragments);
		handler.setMaxChunkKeyCount(3);
		// No codec config packets are sent in this test, so fragments hold only frames.
		handler.setWaitForCodecTime(0);
		handler.startStream(stream);
		// Key frames at 0, 2000, 4000, 6000, 11000, 22000, 24000 and 26000; the fragment from
		// 22000 holds three key frames and stays open.
		for (long t = 0; t <= 26000; t += 1000)
			second(handler, stream, t, t % 2000 == 0 && (t < 8000 || t >= 22000) || t == 11000, false);

		List<Fragment> closed = fragments.closed();
		assertEquals(3, closed.size());
		// key frames 0, 2000, 4000 | 6000, 11000 (the first one at or past 10000) | 22000 ...
		assertEquals(0, closed.get(0).start);
		assertEquals(6000, closed.get(0).end);
		assertEquals(6000, closed.get(1).start);
		assertEquals(11000, closed.get(1).end);
		assertEquals(11000, closed.get(2).start);
		assertEquals(22000, closed.get(2).end);
		assertArrayEquals(new long[]{0, 1000, 2000, 3000, 4000, 5000}, times(closed.get(0).media(9)));
		// Frames 11000 through 21000, one per second; with no config sent, element 0 is the key
		// frame itself.
		assertEquals(11, closed.get(2).media(9).size());
		assertTrue(closed.get(2).media(9).get(0).isKey());
		assertEquals(11000, closed.get(2).media(9).get(0).getTimecode());
	}

	// a stream reset makes the next key frame start a new fragment at once, before the target duration
	@Test
	public void resetStartsNewFragmentAtNextKeyFrame()
	{
		IMediaStream stream = stream(7, 10);
		Fragments fragments = new Fragments();
		SanJosePacketHandler handler = handler(fragments);
		handler.startStream(stream);
		handler.handlePacket(stream, avcConfig(0));
		handler.handlePacket(stream, aacConfig(0));
		// Only the frame at 0 is a key frame, so the first fragment holds 0 through 3000 and no
		// break comes before the reset.
		for (long t = 0; t <= 3000; t += 1000)
			second(handler, stream, t, t == 0, true);
		handler.resetStream(stream);
		for (long t = 4000; t <= 6000; t += 1000)
			second(handler, stream, t, t == 5000, true);

		List<Fragment> closed = fragments.closed();
		assertEquals(1, closed.size());
		assertEquals(0, closed.get(0).start);
		assertEquals(5000, closed.get(0).end);
		assertFalse(fragments.fragments.get(1).media(9).isEmpty());
		// Element 0 of the new fragment is its sequence header, so the key frame at 5000 is
		// element 1.
		assertEquals(5000, fragments.fragments.get(1).media(9).get(1).getTimecode());
	}
}
