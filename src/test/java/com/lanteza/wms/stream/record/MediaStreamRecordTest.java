/*
 * Makes a MediaStreamRecord through the map from a "record" stream type, opens, names and starts
 * publishing it. It then feeds packets the way the RTMP handler does: timecode, size, start, then
 * the bytes, possibly over several calls. The stream counts the bytes still missing from the
 * current packet. Once the last byte arrives, the codec id is read and the count is back at the
 * full size. Publish ends the recording, and in these tests the recorded length stays 0.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamRecordTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Kept so a test can add a media writer definition to the same vhost after the stream is made.
	 */
	private VHost vhost;

	// a record stream made by the stream map from its stream type
	private MediaStreamRecord recordStream()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		MediaStreamRecord stream = (MediaStreamRecord)streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		stream.setOpen(true);
		stream.setName("rec");
		stream.startPublishing();
		return stream;
	}

	// the job, as far as it runs here: the record stream takes packets in the pieces the RTMP handler delivers,
	// puts each whole packet in the recording and closes the recording on publish; the media writer it would hand
	// the packets to is named by the vhost's MediaWriters config, which does not load here
	@Test
	public void recordsPacketsDeliveredInPieces()
	{
		MediaStreamRecord stream = recordStream();
		byte[] video = { 0x17, 1, 0, 0, 0, 0x65, 0x11 };
		stream.setVideoTC(0, true);
		stream.setVideoSize(video.length);
		stream.startVideoPacket();
		// Four of seven bytes leave 3 missing, and the codec id stays -1 because nothing is read
		// from a partial packet.
		stream.addVideoData(video, 0, 4);
		assertEquals(3, stream.getVideoMissing());
		assertEquals(-1, stream.getPublishVideoCodecId());
		// The last three bytes complete the packet: codec id 7 is now read, and the missing count
		// is back at 7.
		stream.addVideoData(video, 4, 3);
		assertEquals(7, stream.getVideoMissing());
		assertEquals(7, stream.getPublishVideoCodecId());

		// The high nibble of 0x2f is the audio codec id 2 asserted below; one of three bytes
		// leaves 2 missing.
		byte[] audio = { 0x2f, 0x11, 0x22 };
		stream.setAudioTC(26, true);
		stream.setAudioSize(audio.length);
		stream.startAudioPacket();
		stream.addAudioData(audio, 0, 1);
		assertEquals(2, stream.getAudioMissing());
		stream.addAudioData(audio, 1, 2);
		assertEquals(2, stream.getPublishAudioCodecId());

		stream.publish();
		assertEquals(0.0, stream.length(), 0.0);
	}

	// a recording whose writer fails (it reads its queued packets under hidden keys) still ends: publish returns
	@Test(timeout = 10000)
	public void publishReturnsWhenTheWriterFails()
	{
		MediaStreamRecord stream = recordStream();
		// The "mp4" definition together with setExt("mp4") selects the H.264 writer; the timeout
		// fails the test instead of letting it hang if publish never returns.
		vhost.getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		stream.setExt("mp4");
		byte[] video = { 0x17, 1, 0, 0, 0, 0x65, 0x11 };
		stream.setVideoTC(0, true);
		stream.setVideoSize(video.length);
		stream.startVideoPacket();
		stream.addVideoData(video, 0, video.length);

		stream.publish();
		assertEquals(0.0, stream.length(), 0.0);
	}

	// a packet started again before it was whole drops the part received so far
	@Test
	public void restartedPacketDropsThePartReceived()
	{
		MediaStreamRecord stream = recordStream();
		byte[] video = { 0x27, 1, 0, 0, 0, 0x41 };
		stream.setVideoTC(0, true);
		stream.setVideoSize(video.length);
		stream.startVideoPacket();
		stream.addVideoData(video, 0, 2);
		assertEquals(4, stream.getVideoMissing());

		// Starting again after 2 of 6 bytes drops them: the count goes back to the full 6, and the
		// next 6 bytes alone complete a packet, with codec 7 taken from 0x27.
		stream.startVideoPacket();
		assertEquals(6, stream.getVideoMissing());
		stream.addVideoData(video, 0, 6);
		assertEquals(6, stream.getVideoMissing());
		assertEquals(7, stream.getPublishVideoCodecId());

		byte[] data = { 2, 0, 1, 0x41 };
		stream.setDataTC(10, true);
		stream.setDataSize(data.length);
		stream.startDataPacket();
		stream.addDataData(data, 0, 3);
		assertEquals(1, stream.getDataMissing());
		// Data packets follow the same rule: 3 of 4 bytes leave 1 missing, and a restart resets
		// the count to 4.
		stream.startDataPacket();
		assertEquals(4, stream.getDataMissing());
	}
}
