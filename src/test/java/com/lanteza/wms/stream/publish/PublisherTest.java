/*
 * Checks Publisher against an application instance whose "record" stream type is MediaStreamRecord
 * with no player class. The life cycle runs createInstance, setStreamType and publish, then
 * packets, unpublish and close. Publish makes, opens and names the stream in the instance's map.
 * Unpublish frees the name but leaves the stream in the map, and close removes it. Without a
 * stream, packets are dropped and the timecode fields keep their start values.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublisherTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// an application instance whose publisher stream type is the record stream
	private IApplicationInstance appInstance()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		return new Application("app", vhost).getAppInstance("_definst_");
	}

	// the job: a publisher creates its stream in the application instance, publishes it under a name and feeds it packets
	@Test
	public void publishesPacketsIntoANamedStream()
	{
		IApplicationInstance appInstance = appInstance();
		MediaStreamMap streams = appInstance.getStreams();
		Publisher publisher = Publisher.createInstance(appInstance);
		// Set before publish; the stream that publish makes is then a MediaStreamRecord, as
		// checked below.
		publisher.setStreamType("record");
		publisher.publish("cam");

		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamRecord);
		assertSame(stream, streams.getStream("cam"));
		assertEquals("cam", stream.getName());
		assertTrue(stream.isOpen());

		// The codec ids come from each packet's first byte: the low nibble of 0x17 gives video 7,
		// the high nibble of 0xaf gives audio 10, and 0x27 keeps video at 7.
		publisher.addVideoData(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42 }, 0);
		publisher.addAudioData(new byte[] { (byte)0xaf, 0, 0x12, 0x10 }, 23);
		publisher.addVideoData(new byte[] { 0x27, 1, 0, 0, 0, 0x41 }, 40);
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(10, stream.getPublishAudioCodecId());
		// The max timecode is the largest of 0, 23 and 40 across both kinds, while each kind keeps
		// its own last timecode.
		assertEquals(40, publisher.getMaxTimecode());
		assertEquals(40, publisher.getLastVideoTimecode());
		assertEquals(23, publisher.getLastAudioTimecode());

		// unpublishing frees the name; closing removes the stream
		publisher.unpublish();
		assertNull(streams.getStream("cam"));
		// After unpublish the map still holds the one stream, just not under "cam".
		assertEquals(1, streams.getStreams().size());
		publisher.close();
		assertNull(publisher.getStream());
		assertTrue(streams.getStreams().isEmpty());
	}

	// packets before a stream exists are dropped; a publisher needs an application instance
	@Test
	public void packetsWithoutStreamAreDropped()
	{
		// A null instance yields no publisher.
		assertNull(Publisher.createInstance((IApplicationInstance)null));

		Publisher publisher = Publisher.createInstance(appInstance());
		publisher.addVideoData(new byte[] { 0x17, 1 }, 500);
		publisher.addAudioData(new byte[] { (byte)0xaf, 1 }, 600);
		publisher.addDataData(new byte[] { 2, 0, 0 }, 700);
		assertNull(publisher.getStream());
		// These are the start values: max timecode 0 and each last timecode -1; the packets at
		// 500, 600 and 700 changed none of them.
		assertEquals(0, publisher.getMaxTimecode());
		assertEquals(-1, publisher.getLastVideoTimecode());
		assertEquals(-1, publisher.getLastAudioTimecode());
		assertEquals(-1, publisher.getLastDataTimecode());
	}
}
