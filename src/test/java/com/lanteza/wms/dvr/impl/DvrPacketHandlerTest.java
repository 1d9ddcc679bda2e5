/*
 * Drives a DvrPacketHandler with made-up FLV style packets and checks what it hands to a ChunkLog
 * writer, which turns each chunk start, chunk end and added holder into a string. stream() builds
 * a real VHost and application under a temporary home, packet() builds each DvrAMFPacket, and
 * handler() connects the writer, sets the capabilities and starts the stream before any packet is
 * fed. Each test then compares the two logs with the exact sequence the handler should produce.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrPacketHandlerTest
{
	// takes the chunk calls the licensed DVR recorder would take
	private static class ChunkLog implements IDvrPacketWriter
	{
		/**
		 * One entry per startChunk or endChunk call, in call order; endChunk logs only the video
		 * timecode.
		 */
		List<String> chunks = new ArrayList<String>();
		/**
		 * One entry per holder, written as type@timecode, then K for a key frame and xN for a
		 * group of N packets; for example a group of three audio frames starting at 5 becomes
		 * "8@5x3".
		 */
		List<String> added = new ArrayList<String>();

		/**
		 * All three capabilities are true, so no packet kind is filtered out before chunking.
		 */
		public boolean canRecordAudio()
		{
			return true;
		}

		public boolean canRecordVideo()
		{
			return true;
		}

		public boolean canRecordData()
		{
			return true;
		}

		/**
		 * Codec info and metadata are ignored, because the tests check only chunk boundaries and
		 * the packets that were added.
		 */
		public void setCodecInfoAudio(MediaCodecInfoAudio info)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo info)
		{
		}

		public void sendOnMetadata(long timecode, AMFPacket packet)
		{
		}

		public void startChunk(int videoDuration, int videoCodec, int audioCodec, long videoTimecode, long utcTimecode)
		{
			chunks.add("start " + videoTimecode + " " + videoCodec + "/" + audioCodec);
		}

		public void endChunk(long videoTimecode, long audioTimecode)
		{
			chunks.add("end " + videoTimecode);
		}

		public void addToChunk(DvrPacketHolder holder)
		{
			added.add(holder.getType() + "@" + holder.getPacketTimecode() + (holder.isKey() ? "K" : "") + (holder.isGroup() ? "x" + holder.getPacketCount() : ""));
		}
	}

	/**
	 * Gives each test a fresh folder, so the vhost home created under it starts empty.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a published stream whose codecs (H.264 video, AAC audio) the handler reads when it starts the first chunk
	private IMediaStream stream()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		// The anonymous subclass points the vhost home into the temporary folder, so any path
		// resolved under home lands there.
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Registers the "record" stream type, which lets getStreamClientless below create a
		// MediaStreamRecord by that name.
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		stream.setName("cam");
		// These publish codec ids show up as "7/10" in every expected startChunk entry.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	/**
	 * The int varargs are cut to bytes, so values such as 0xaf still fit in the body; the delta is
	 * what the overlong check sees, and the second DvrAMFPacket timecode is the packet timecode
	 * plus 1000000.
	 */
	private static DvrAMFPacket packet(int type, long timecode, long delta, int... bytes)
	{
		AMFPacket packet = new AMFPacket(type, 1, bytes.length);
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)bytes[i];
		packet.addData(data, 0, data.length);
		packet.setTimecodes(delta, timecode);
		return new DvrAMFPacket(packet, 1000000 + timecode);
	}

	/**
	 * The writer and capabilities are set before startStream, and every test gets its handler this
	 * way.
	 */
	private static DvrPacketHandler handler(ChunkLog log, IMediaStream stream)
	{
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(log);
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);
		return handler;
	}

	// chunk conversion: video waits for a key frame, audio goes in groups of three, and a chunk is cut at the first
	// key frame once the target duration (2 s) is reached
	@Test
	public void cutsChunksAtKeyFramesAfterTheTargetDuration()
	{
		IMediaStream stream = stream();
		ChunkLog log = new ChunkLog();
		DvrPacketHandler handler = handler(log, stream);

		// An inter frame before any key frame is never written: the first added entry is the key
		// frame at 0.
		handler.handlePacket(stream, packet(9, 0, 0, 0x27, 1, 0, 0, 0, 1));
		// Key frames come at each full second, inter frames at the other multiples of 200, and
		// audio 5 ms after every 100 ms step.
		for (long t = 0; t <= 5000; t += 100)
		{
			if (t % 1000 == 0)
				handler.handlePacket(stream, packet(9, t, 100, 0x17, 1, 0, 0, 0, 1, 2));
			else if (t % 200 == 0)
				handler.handlePacket(stream, packet(9, t, 100, 0x27, 1, 0, 0, 0, 3));
			handler.handlePacket(stream, packet(8, t + 5, 100, 0xaf, 1, 5, 6));
		}

		// The key frame at 1000 is only 1 s into the chunk, so it does not cut; 2000 and 4000 do.
		// The key frame at 5000 is again only 1 s in, so the third chunk stays open.
		assertEquals("[start 0 7/10, end 2000, start 2000 7/10, end 4000, start 4000 7/10]", log.chunks.toString());
		assertEquals("9@0K", log.added.get(0));
		// Audio at 5, 105 and 205 completes a group only after the video at 200, so that video
		// frame is logged before the group.
		assertEquals("9@200", log.added.get(1));
		assertEquals("8@5x3", log.added.get(2));
		assertTrue(log.added.contains("9@1000K"));
		assertTrue(log.added.contains("9@2000K"));
	}

	// packets older than the last one of their kind, and packets lasting longer than the maximum, are dropped
	@Test
	public void dropsLateAndOverlongPackets()
	{
		IMediaStream stream = stream();
		ChunkLog log = new ChunkLog();
		DvrPacketHandler handler = handler(log, stream);
		// A group count of 1 makes every audio frame its own group, logged as x1.
		handler.setAudioGroupCount(1);

		handler.handlePacket(stream, packet(9, 1000, 0, 0x17, 1, 0, 0, 0, 1, 2));
		handler.handlePacket(stream, packet(8, 1000, 0, 0xaf, 1, 5, 6));
		// Video at 900 and audio at 990 are both behind the last packet of their kind at 1000, so
		// both are dropped.
		handler.handlePacket(stream, packet(9, 900, 0, 0x27, 1, 0, 0, 0, 3));
		handler.handlePacket(stream, packet(8, 990, 0, 0xaf, 1, 7, 8));
		// Its delta of 5001 gets this frame dropped even though its timecode is in order; the
		// frame at 1200 with delta 100 is kept.
		handler.handlePacket(stream, packet(9, 1100, 5001, 0x27, 1, 0, 0, 0, 3));
		handler.handlePacket(stream, packet(9, 1200, 100, 0x27, 1, 0, 0, 0, 4));
		handler.handlePacket(stream, packet(8, 1200, 0, 0xaf, 1, 9, 9));

		assertEquals("[9@1000K, 8@1000x1, 9@1200, 8@1200x1]", log.added.toString());
	}

	// a reset after many late packets (the timecodes jumped back) lets data packets restart lower, as audio and video do
	@Test
	public void keepsDataPacketsThatRestartLowerAfterAReset()
	{
		IMediaStream stream = stream();
		ChunkLog log = new ChunkLog();
		DvrPacketHandler handler = handler(log, stream);

		handler.handlePacket(stream, packet(9, 5000, 0, 0x17, 1, 0, 0, 0, 1, 2));
		handler.handlePacket(stream, packet(18, 5000, 0, 2, 0, 1, 'x'));
		// All eleven inter frames at 100 are behind 5000 and none reach the writer, yet together
		// they set off the reset.
		for (int i = 0; i <= 10; i++)
			handler.handlePacket(stream, packet(9, 100, 0, 0x27, 1, 0, 0, 0, 3));
		// After the reset, the data packet at 200 is kept even though it is below the earlier data
		// packet at 5000.
		handler.handlePacket(stream, packet(18, 200, 0, 2, 0, 1, 'x'));

		assertEquals("[9@5000K, 18@5000, 18@200]", log.added.toString());
	}
}
