/*
 * Registers a "caster" stream type whose player is MediaStreamMediaCasterPlay, makes a player
 * stream named "camera.stream", and checks that it finds something to play only once a second
 * stream of the type carries that name. Both streams come from the same map, and the player's
 * lookup runs on each call rather than once at setup, since the same player first fails and then
 * succeeds.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamMediaCasterPlayTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// the job, as far as it runs here: a media caster player plays from the stream its media caster publishes,
	// found in the stream map by the media caster's id for the played name; the media caster itself (its type from
	// the vhost's MediaCasters config, which does not load here) is not started
	@Test
	public void playsFromTheMediaCasterStreamOfItsName()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Stream class MediaStreamLive, player class MediaStreamMediaCasterPlay; the instanceof
		// check below confirms that the map builds the player from this entry.
		vhost.getStreamTypes().getStreamDefs().put("caster", new StreamItem("caster", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();

		IMediaStream player = streams.getStreamClientless(streams.getNextStreamIndex(), "caster");
		assertTrue(player.getPlayer() instanceof MediaStreamMediaCasterPlay);
		player.setClient(new Client(vhost, 3));
		player.setPlay(true);
		player.setOpen(true);
		player.setName("camera.stream");

		// no media caster stream yet
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With no stream of that name yet, play() is false and the write sends nothing.
		assertFalse(player.getPlayer().play());
		assertEquals(0, player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]));

		// the media caster's stream, without packetizer or repeater, goes by the plain name
		IMediaStream caster = streams.getStreamClientless(streams.getNextStreamIndex(), "caster");
		caster.setName("camera.stream");
		assertTrue(player.getPlayer().play());
		assertEquals(0, player.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]));
		assertEquals(0, out.size());
	}
}
