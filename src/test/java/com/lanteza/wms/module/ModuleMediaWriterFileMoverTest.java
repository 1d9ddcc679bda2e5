/*
 * Checks that the file mover leaves a finished recording where it was written when the copy to the
 * output path fails. A real vhost and application build a record stream named "cam". The output
 * path is a non-empty folder.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a finished recording that cannot be copied to the output path (an older folder of that name is in the way)
	// stays where it was written
	@Test
	public void recordingIsKeptWhenTheCopyFails() throws Exception
	{
		VHost vhost = new VHost("tmover");
		// Registers the "record" stream type so that getStreamClientless can build a
		// MediaStreamRecord.
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		MediaStreamRecord stream = (MediaStreamRecord)streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		stream.setName("cam");

		File recording = folder.newFile("cam.mp4");
		File older = folder.newFolder("out", "cam.mp4");
		// The file inside makes the folder in the way non-empty.
		new File(older, "part").createNewFile();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = older.getPath();
		mover.fileExtension = ".mp4";
		mover.versionExisting = false;
		// With deleteSource on, a successful move would remove the recording, so its presence
		// afterwards shows that the failed copy skipped the delete.
		mover.deleteSource = true;
		mover.onWriteComplete(stream, recording);

		assertTrue(recording.exists());
	}
}
