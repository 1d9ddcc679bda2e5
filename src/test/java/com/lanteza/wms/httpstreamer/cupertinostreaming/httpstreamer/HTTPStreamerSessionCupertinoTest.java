/*
 * Builds a bare virtual host whose home path is an empty temporary folder, registers a Cupertino
 * media reader and HTTP streamer by hand, and gets the streamer application context for a "vod"
 * instance. It then asks a fresh Cupertino session for the index of a file that was never created.
 * The whole check is that getIndex returns null for that request.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSessionCupertinoTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a VOD request for a file that does not open gets no index (the adapter then answers with its error), not an
	// index without chunks that becomes an empty playlist
	@Test
	public void fileThatDoesNotOpenGivesNoIndex()
	{
		// The folder is created empty, so missing.mp4 can never be found under this home path.
		final String homePath = home.getRoot().getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// The host's reader and streamer maps are filled directly here, and the application
		// context below is built from the cupertinostreaming entry.
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4cupertino", new MediaReaderItem("mp4cupertino", MediaReaderH264Cupertino.class.getName()));
		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("cupertinostreaming", item);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		// The cast depends on the context class set on the streamer item above.
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);

		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		assertNull(session.getIndex(appContext, session, "mp4:missing.mp4", "mp4", "missing.mp4", 0, -1));
	}
}
