package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/*
 * Live Smooth Streaming: the packet handler gathers the packets into fragments (times in 100 ns units) in the
 * packetizer. A fragment's moof header takes its box types from hidden strings, so fragments are not completed
 * here; the fragments are seen as the packetizer holds them while their header is pending.
 */
public class SmoothStreamingPacketHandlerTest
{
	static final long MS = 10000L;

	static LiveStreamPacketizerSmoothStreaming packetizer(IMediaStream stream)
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.internalResetStream(stream);
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	static TreeMap<Long, SmoothStreamingPendingFragment> sorted(java.util.Map<Long, SmoothStreamingPendingFragment> fragments)
	{
		return new TreeMap<Long, SmoothStreamingPendingFragment>(fragments);
	}

	static long[] frameTimes(SmoothStreamingPendingFragment fragment)
	{
		long[] times = new long[fragment.frames.size()];
		for (int i = 0; i < times.length; i++)
			times[i] = fragment.frames.get(i).getTimecode() / MS;
		return times;
	}

	static byte[] lengthPrefixed(byte[] nal)
	{
		byte[] out = new byte[4 + nal.length];
		out[2] = (byte)(nal.length >> 8);
		out[3] = (byte)nal.length;
		System.arraycopy(nal, 0, out, 4, nal.length);
		return out;
	}

	// the Smooth job: video fragments start at key frames and last until the next one, each sample keeps its
	// length prefixed NAL units and composition offset; audio fragments close after the audio target duration
	@Test
	public void packetsBecomeFragments()
	{
		IMediaStream stream = stream(7, 10);
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(stream);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, aacConfig(0));
		List<byte[]> nals = new ArrayList<byte[]>();
		for (long t = 0; t <= 6000; t += 500)
		{
			byte[] nal = nal(t % 2000 == 0 ? 5 : 1, 40, (int)t / 500);
			nals.add(nal);
			packetizer.internalHandlePacket(stream, video(t, t % 2000 == 0, 80, nal));
			packetizer.internalHandlePacket(stream, aac(t, aacRaw(0)));
			packetizer.internalHandlePacket(stream, aac(t + 250, aacRaw(1)));
		}

		TreeMap<Long, SmoothStreamingPendingFragment> video = sorted(packetizer.pendingVideoFragments);
		assertEquals(4, video.size());
		for (int f = 0; f < 3; f++)
		{
			SmoothStreamingPendingFragment fragment = video.get(f * 2000 * MS);
			assertEquals(f, fragment.fragmentId);
			assertEquals(2000 * MS, fragment.duration);
			assertArrayEquals(new long[]{f * 2000, f * 2000 + 500, f * 2000 + 1000, f * 2000 + 1500}, frameTimes(fragment));
			for (int i = 0; i < 4; i++)
			{
				IMP4MediaPacket sample = fragment.frames.get(i);
				assertEquals(i == 0 ? 1 : 2, ((SmoothStreamingMediaPacket)sample).getFrameType());
				assertEquals(80 * MS, sample.getCTTS());
				assertArrayEquals(lengthPrefixed(nals.get(f * 4 + i)), sample.getFragmentList().toByteArray());
			}
		}
		assertEquals(6000 * MS, video.lastKey().longValue());

		// audio: a fragment ends at the first frame more than 2 s after its start; samples are the raw AAC frames
		TreeMap<Long, SmoothStreamingPendingFragment> audio = sorted(packetizer.pendingAudioFragments);
		assertEquals(3, audio.size());
		assertArrayEquals(new Long[]{0L, 2250 * MS, 4500 * MS}, audio.keySet().toArray(new Long[0]));
		SmoothStreamingPendingFragment first = audio.firstEntry().getValue();
		assertEquals(2250 * MS, first.duration);
		assertEquals(9, first.frames.size());
		assertArrayEquals(aacRaw(1), first.frames.get(1).getFragmentList().toByteArray());
	}

	// key frames closer than the minimum fragment duration do not start a fragment, but the fourth one in a row does;
	// video before the first key frame and video older than the last frame are dropped
	@Test
	public void fragmentBreakRules()
	{
		IMediaStream stream = stream(7, -1);
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(stream);
		packetizer.smoothMinimumVideoFragmentDuration = 600;
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, video(0, false, 0, nal(1, 20, 0)));
		for (long t = 0; t <= 1500; t += 250)
			packetizer.internalHandlePacket(stream, video(t, true, 0, nal(5, 20, 1)));
		packetizer.internalHandlePacket(stream, video(1400, false, 0, nal(1, 20, 0)));
		packetizer.internalHandlePacket(stream, video(1600, false, 0, nal(1, 20, 0)));

		TreeMap<Long, SmoothStreamingPendingFragment> video = sorted(packetizer.pendingVideoFragments);
		assertArrayEquals(new Long[]{0L, 750 * MS, 1500 * MS}, video.keySet().toArray(new Long[0]));
		assertArrayEquals(new long[]{0, 250, 500}, frameTimes(video.get(0L)));
		assertArrayEquals(new long[]{1500, 1600}, frameTimes(video.get(1500 * MS)));

		LiveStreamPacketizerSmoothStreaming packetizer2 = packetizer(stream);
		packetizer2.smoothMinimumVideoFragmentDuration = 10000;
		packetizer2.internalHandlePacket(stream, avcConfig(0));
		for (long t = 0; t <= 1500; t += 250)
			packetizer2.internalHandlePacket(stream, video(t, true, 0, nal(5, 20, 1)));
		assertArrayEquals(new Long[]{0L, 1000 * MS}, sorted(packetizer2.pendingVideoFragments).keySet().toArray(new Long[0]));
	}

	// the manifest lists the fragments of the last manifest target duration, also when that target is minutes long
	@Test
	public void manifestListsTheTargetWindow()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.smoothManifestTargetDuration = 5 * 60 * 1000;
		for (long i = 0; i < 40; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 10000 * MS);
			fragment.setStopTimecode((i + 1) * 10000 * MS);
			fragment.setMediaInfoVideo(new SmoothStreamingMediaInfoVideo());
			packetizer.videoFragments.addFragment(fragment.getStartTimecode(), fragment);
		}
		packetizer.updateISMCXML();

		String[] samples = packetizer.getXMLSamplesVideo().split("\n");
		assertEquals(30, samples.length);
		assertEquals(100000 * MS + "", samples[0]);
	}
}
