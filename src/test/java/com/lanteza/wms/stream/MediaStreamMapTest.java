package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamMapTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// an application instance on a vhost whose stream types are given here, as its Streams.xml would give them
	private MediaStreamMap streams()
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
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("_definst_");
		return appInstance.getStreams();
	}

	// the job: the map creates streams of a stream type, finds published ones by name and destroys them
	@Test
	public void createsNamesAndRemovesStreams()
	{
		MediaStreamMap streams = streams();
		int id = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(id, "record");
		assertTrue(stream instanceof MediaStreamRecord);
		assertEquals(id, stream.getSrc());
		assertSame(streams, stream.getStreams());
		assertSame(stream, streams.getStreamClientless(id, "record"));

		stream.setName("cam");
		assertSame(stream, streams.getStream("cam"));
		assertEquals("[cam]", streams.getPublishStreamNames().toString());

		// a name is only cleared for the stream that holds it
		IMediaStream other = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		assertNotSame(stream, other);
		streams.clearStreamName("cam", other);
		assertSame(stream, streams.getStream("cam"));
		streams.clearStreamName("cam", stream);
		assertNull(streams.getStream("cam"));

		assertEquals(2, streams.getStreams().size());
		streams.removeStream(id);
		assertEquals(1, streams.getStreams().size());
		assertSame(other, streams.getStreams().get(0));
	}

	// a stream is announced to the map's listeners once, when it is created, not again when it is looked up
	@Test
	public void lookupOfAStreamDoesNotAnnounceItAgain()
	{
		MediaStreamMap streams = streams();
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream mediaStream)
			{
				created.add(mediaStream);
			}

			public void onMediaStreamDestroy(IMediaStream mediaStream)
			{
			}
		});
		int id = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(id, "record");
		assertSame(stream, streams.getStreamClientless(id, "record"));
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}

	// stream ids are handed out once; an unknown stream type makes no stream
	@Test
	public void streamIdsAreUniqueAndUnknownTypesMakeNoStream()
	{
		MediaStreamMap streams = streams();
		int first = streams.getNextStreamIndex();
		int second = streams.getNextStreamIndex();
		assertFalse(first == second);
		assertTrue(first > 0 && second > 0);

		assertNull(streams.getStreamClientless(streams.getNextStreamIndex(), "nosuchtype"));
		assertTrue(streams.getStreams().isEmpty());
	}

	// licensed use of a stream: without a licence the map's licence holder for it is refused; a stream the map does not hold gets none
	@Test
	public void streamLicenceIsRefusedWithoutLicence()
	{
		MediaStreamMap streams = streams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		LicenseHolder holder = streams.addLicense(stream, 0);
		assertNotNull(holder);
		assertFalse(holder.isValid());
		assertSame(holder, streams.addLicense(stream, 0));

		streams.removeStream(stream.getSrc());
		assertNull(streams.addLicense(stream, 0));
	}
}
