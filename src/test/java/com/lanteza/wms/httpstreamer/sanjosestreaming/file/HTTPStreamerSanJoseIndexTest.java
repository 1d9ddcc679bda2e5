/*
 * Builds a VOD application on a vhost whose home and content folder sit in a temporary folder,
 * registers a SMIL media reader and the San Jose HTTP streamer, and writes a SMIL file with two
 * renditions. It then asks a San Jose session for the index of that file with a start of 5000 and
 * a duration of 10000, and checks that both renditions carry that window.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSanJoseIndexTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a VOD request for a SMIL file with a start and a duration: each rendition plays the requested window, as the
	// single file does and as the manifest's play parameters tell the player
	@Test
	public void renditionsPlayTheRequestedWindow() throws Exception
	{
		// The vhost home path ends in a separator and points into the temporary folder.
		final String homePath = home.getRoot().getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Registered under the name "smil", so a stream name with the smil: prefix resolves to
		// this reader item.
		MediaReaderItem smil = new MediaReaderItem("smil", MediaReaderH264.class.getName());
		smil.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", smil);
		HTTPStreamerItem item = new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName());
		// The streamer item names its application context class, so
		// getHTTPStreamerApplicationContext with true below can create the context.
		item.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("sanjosestreaming", item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(home.newFolder("content").getPath());
		// Two video entries inside a switch, at 500000 and 1000000 bits per second, give the two
		// renditions counted below.
		Files.writeString(new File(appInstance.getStreamStoragePath(), "sample.smil").toPath(),
				"<smil><body><switch><video src=\"mp4:low.mp4\" system-bitrate=\"500000\"/><video src=\"mp4:high.mp4\" system-bitrate=\"1000000\"/></switch></body></smil>");
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		// 5000 and 10000 are the requested start and duration; the index's order list holds one
		// item per rendition.
		HTTPStreamerSanJoseIndex index = (HTTPStreamerSanJoseIndex)session.getIndex(appContext, session, "smil:sample.smil", "smil", "sample.smil", 5000, 10000);
		assertEquals(2, index.order.size());
		for (HTTPStreamerSanJoseIndexItem rendition : index.order)
		{
			assertEquals(5000, rendition.getPlayStart());
			assertEquals(10000, rendition.getPlayDuration());
		}
	}
}
