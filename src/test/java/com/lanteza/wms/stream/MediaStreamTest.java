/*
 * Checks that a live stream made by an application instance's stream map passes messages sent on
 * it to the callback registered under their handler name, as data messages of type 18, or 15 when
 * sent as AMF3, carrying the stream's id as their source.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a message sent on a stream reaches the stream's callback for it as a data message (18, AMF3: 15)
	@Test
	public void sentMessageReachesCallbackAsDataMessage()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		// Overriding getHomePath puts the vhost's home inside the test's temporary folder.
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Registering the live type by class name lets getStreamClientless below make a
		// MediaStreamLive for the type name "live".
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), null));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		MediaStream stream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setName("cam");

		final List<RequestFunction> received = new ArrayList<RequestFunction>();
		stream.registerCallback("onCue", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList parameters)
			{
				received.add(function);
			}
		});
		// The count is checked straight after send, so the callback must have run before send
		// returns.
		stream.send("onCue", "in");
		assertEquals(1, received.size());
		assertEquals(18, received.get(0).getType());
		assertEquals(stream.getSrc(), received.get(0).getSrc());
		stream.sendAMF3("onCue", "in");
		assertEquals(2, received.size());
		assertEquals(15, received.get(1).getType());
	}
}
