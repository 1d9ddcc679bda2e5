package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveReceiverTest
{
	// the published live stream type: the first commit's concrete live stream class is not there, so the
	// stream is the live stream base with its live receiver
	public static class LiveStream extends MediaStreamLiveAbstract
	{
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost;

	private MediaStreamMap streams()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", LiveStream.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("_definst_");
		return appInstance.getStreams();
	}

	// one whole video packet the way the RTMP handler hands it over
	private static void sendVideo(IMediaStream stream, byte[] packet, long timecode)
	{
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
		published.startPublishing();
		assertSame(published, streams.getStream("cam"));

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
		sendVideo(published, keyFrame, 0);
		sendVideo(published, keyFrame, 40);
		published.flush();

		assertFalse(streams.addLicense(published, 0).isValid());
		assertTrue(published.getPlayPackets().isEmpty());
		assertNull(published.getLastKeyFrame());
		assertNull(published.getVideoCodecConfigPacket(40));
		assertEquals(-1, published.getPublishVideoCodecId());

		IMediaStream player = player(streams, "cam");
		assertTrue(player.getPlayer().play());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]));
		assertEquals(0, out.size());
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
