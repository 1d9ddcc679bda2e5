/*
 * Builds an application whose "live" stream type is a MediaStreamLive played by
 * MediaStreamLivePlay, on a vhost homed in a temporary folder. It checks the path from a
 * publishing stream to a player of the same name. One test sends packets without a stream licence
 * and finds every one dropped. Another holds the licence, publishes through Publisher and checks
 * both the player's output and the HLS packetizer's chunk. A third shows a player resolving its
 * stream by name once a stream carries that name. Player streams are made without a client, given
 * a Client afterwards, then set to play, open and named.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveReceiverTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Set by appInstance so player() can build its Client on the same vhost.
	 */
	private VHost vhost;

	private IApplicationInstance appInstance()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		return new Application("app", vhost).getAppInstance("_definst_");
	}

	private MediaStreamMap streams()
	{
		return appInstance().getStreams();
	}

	// one whole video packet the way the RTMP handler hands it over
	private static void sendVideo(IMediaStream stream, byte[] packet, long timecode)
	{
		// Timecode and size come before startVideoPacket and the bytes after it; all bytes go in
		// one call, so the packet is whole at once.
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(packet.length);
		stream.startVideoPacket();
		stream.addVideoData(packet, 0, packet.length);
	}

	private IMediaStream player(MediaStreamMap streams, String name)
	{
		IMediaStream player = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		player.setClient(new Client(vhost, 7));
		player.setPlay(true);
		player.setOpen(true);
		player.setName(name);
		return player;
	}

	// the job, behind the licence check: a live stream published into the map asks for a stream licence with its
	// first packet; without a licence its packets are dropped, so a player of the stream gets nothing to send
	@Test
	public void publishedPacketsAreRefusedWithoutLicence()
	{
		MediaStreamMap streams = streams();
		IMediaStream published = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		published.setOpen(true);
		published.setName("cam");
		// startPublishing is what puts the stream under its name in the map, as the assertSame
		// shows.
		published.startPublishing();
		assertSame(published, streams.getStream("cam"));

		// FLV video bodies: the first byte's low four bits are the codec id (7 here), and the
		// second byte marks a config record (0) or a frame (1).
		byte[] avcConfig = { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff };
		byte[] keyFrame = { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88 };
		try
		{
			sendVideo(published, avcConfig, 0);
		}
		catch (RuntimeException e)
		{
			// the refusal's warning is built from hidden text
		}
		// Two key frames at 0 and 40, then a flush: had anything been accepted, a play packet, a
		// last key frame or a codec config would remain.
		sendVideo(published, keyFrame, 0);
		sendVideo(published, keyFrame, 40);
		published.flush();

		// A further licence request for the stream is still refused, and nothing of the three
		// packets was kept: no play packets, no key frame, no config, not even the codec id, which
		// stays -1.
		assertFalse(streams.addLicense(published, 0).isValid());
		assertTrue(published.getPlayPackets().isEmpty());
		assertNull(published.getLastKeyFrame());
		assertNull(published.getVideoCodecConfigPacket(40));
		assertEquals(-1, published.getPublishVideoCodecId());

		IMediaStream player = player(streams, "cam");
		// The player finds the stream by name, so play() is true, but there is nothing to write:
		// the write returns 0 and the buffer stays empty.
		assertTrue(player.getPlayer().play());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]));
		assertEquals(0, out.size());
	}

	private static void send(Publisher publisher, AMFPacket packet)
	{
		// Dispatches on the RTMP message type: 9 goes in as video and anything else as audio; only
		// video and audio packets come through here.
		if (packet.getType() == 9)
			publisher.addVideoData(packet.getData(), packet.getAbsTimecode());
		else
			publisher.addAudioData(packet.getData(), packet.getAbsTimecode());
	}

	/**
	 * Plain substring search; an empty part matches at position 0, even in empty data.
	 */
	private static boolean contains(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i+j] == part[j])
				j++;
			if (j == part.length)
				return true;
		}
		return false;
	}

	// the job, behind the licence check (the stream's licence held, as the licence counter leaves it when it accepts):
	// a publisher's H.264 and AAC packets go into the application's live stream, reach a player of its name and the
	// application's HLS packetizer, which cuts a chunk. The application's packetizer list is split on a hidden
	// delimiter, which cuts it into single letters, so the packetizer goes by a one-letter name
	@Test
	public void publishedPacketsReachPlayerAndPacketizer() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		// The definition goes into the vhost's list, and the instance's list names only "c", so it
		// is the one packetizer the stream gets.
		appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("c", new LiveStreamPacketizerItem("c", LiveStreamPacketizerCupertino.class.getName()));
		appInstance.setLiveStreamPacketizerList("c");
		MediaStreamMap streams = appInstance.getStreams();
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam");
		IMediaStream published = publisher.getStream();
		assertTrue(published instanceof MediaStreamLive);
		// Taken before the first packet is sent, since the refusal test shows that a stream
		// without it drops packets from the first one on.
		streams.addLicense(published, 0).grabConnection(true);
		IMediaStream player = player(streams, "cam");

		send(publisher, avcConfig(0));
		send(publisher, aacConfig(0));
		// Eleven pairs from 0 to 10000 with key frames at 0 and 10000, then a non-key frame and
		// its audio at 11000, kept as last so it can be looked for in the player's output.
		for (long t = 0; t <= 10000; t += 1000)
		{
			send(publisher, video(t, t % 10000 == 0, 0, nal(t % 10000 == 0 ? 5 : 1, 60, (int)t)));
			send(publisher, aac(t, aacRaw((int)t / 1000)));
		}
		AMFPacket last = video(11000, false, 0, nal(1, 60, 11));
		send(publisher, last);
		send(publisher, aac(11000, aacRaw(11)));
		assertEquals(7, published.getPublishVideoCodecId());
		assertEquals(10, published.getPublishAudioCodecId());

		// the player sends from the stream's last key frame on
		assertTrue(player.getPlayer().play());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]) > 0);
		// Both the last key frame's bytes and the final frame's bytes must appear in what the
		// player wrote; each is searched as one unbroken run, so this holds only while each fits
		// within one RTMP chunk.
		assertTrue(contains(out.toByteArray(), published.getLastKeyFrame().getData()));
		assertTrue(contains(out.toByteArray(), last.getData()));

		// the packetizer runs on the server's handler threads
		LiveStreamPacketizerCupertino packetizer = null;
		byte[] chunk = null;
		// Polls up to 100 times 50 ms, about five seconds; the lookup may give null until the
		// packetizer exists, and chunk 1 may still be missing on the first tries.
		for (int i = 0; i < 100 && chunk == null; i++)
		{
			Thread.sleep(50);
			packetizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer("cam", "c", false);
			if (packetizer != null)
				chunk = chunkBytes(packetizer, 1);
		}
		assertNotNull(chunk);
		// MPEG-TS: a chunk is made of whole 188-byte packets and starts with the sync byte 0x47.
		assertEquals(0, chunk.length % 188);
		assertEquals(0x47, chunk[0]);
	}

	// a player finds its live stream by name: with none published under the name it plays nothing
	@Test
	public void playerFindsItsLiveStreamByName()
	{
		MediaStreamMap streams = streams();
		IMediaStream player = player(streams, "nosuch");
		assertNull(streams.getStream("nosuch"));
		assertFalse(player.getPlayer().play());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]));
		assertEquals(0, out.size());

		// once a stream is published under the name, the player finds it
		IMediaStream published = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		published.setName("nosuch");
		assertTrue(player.getPlayer().play());
	}
}
