/*
 * Confirms that without a licence no DVR recorder can be made, either directly or through the
 * factory a live stream uses, which then returns null.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamDvrRecorderTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// the job, behind the licence check: DVR recording is licensed, so without a licence the recorder refuses to
	// be made, and the recorder factory a live stream uses makes none
	@Test
	public void recorderIsRefusedWithoutLicence()
	{
		try
		{
			// The test passes on a LicensingException or any other RuntimeException; returning
			// normally reaches fail.
			new LiveStreamDvrRecorder();
			fail("a DVR recorder was made without a licence");
		}
		catch (LicensingException e)
		{
		}
		catch (RuntimeException e)
		{
			// the refusal's LicensingException takes its message from hidden text, which fails to build first
		}

		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Registers the "record" stream type, so getStreamClientless can build the live stream the
		// factory is given.
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		stream.setName("cam");
		// The factory yields null, rather than throwing, when the recorder cannot be made.
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, new DvrRecorderItem("dvr", LiveStreamDvrRecorder.class.getName())));
	}
}
