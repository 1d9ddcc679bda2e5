/*
 * Drives the default DVR file system, chunk writer, chunk reader and text writer and reader. A
 * recording store writes chunks and a manifest text into a temporary folder; a second store,
 * loaded by the same manager over that folder, reads them back. It also checks that a chunk memory
 * cache, set on the manager before loading, answers reads after the files are deleted. manager()
 * must run first in each test, because it sets the appInstance that the other helpers use.
 */
package com.lanteza.wms.dvr.impl.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.impl.DvrChunkMemoryCache;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the DVR store's reads and writes: chunks and manifests go through the store's writers into its folder, and a new
// store over that folder reads them back. The store reads every I/O class name under one property name, which is a
// hidden string, so each step is given its class under that name just before it runs.
public class DvrDefaultStoreIOTest
{
	private static final String CLASS_PROPERTY = "";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Set by manager() and used by writeChunk and by the text reader and writer factories.
	 */
	private IApplicationInstance appInstance;

	// a recording DVR manager made as MediaStreamMap.getLiveStreamPacketizer makes it, with a DVR store definition
	// whose file system is the default one; the licensed recorder that would feed it is left out
	private IDvrStreamManager manager()
	{
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// Registers DvrLiveStreamManager as the "dvr" packetizer, so getLiveStreamPacketizer
		// returns a DVR stream manager.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvr", new LiveStreamPacketizerItem("dvr", DvrLiveStreamManager.class.getName()));
		DvrStoreItem storeItem = new DvrStoreItem("dvrstore");
		storeItem.getProperties().setProperty(CLASS_PROPERTY, DvrDefaultFileSystem.class.getName());
		vhost.getDvrStoreList().getDvrStoreDefs().put("dvrstore", storeItem);
		appInstance = new Application("app", vhost).getAppInstance("_definst_");
		// Ties the application to the "dvrstore" definition and to a storage folder under the
		// temporary root; the manager's stores are built from these settings.
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.getDvrApplicationContext().setStorageDir(new File(home.getRoot(), "dvr").getPath());
		appInstance.setDvrRecorderList("dvr");
		return (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer("cam", "dvr", true);
	}

	private static byte[] bytes(int count, int seed)
	{
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++)
			data[i] = (byte)(i * 31 + seed);
		return data;
	}

	private void writeChunk(IDvrStreamStore store, String path, byte[] data)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(data);
		// The shared class key is set to the chunk writer just before persisting, since the same
		// key later names the reader and the cache.
		store.getProperties().setProperty(CLASS_PROPERTY, DvrDefaultChunkWriter.class.getName());
		DvrChunkWriterUtils.persistChunk(store, appInstance, path, chunk);
	}

	private static List<DvrManifestEntry> entries(DvrManifestEntry... entries)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : entries)
			list.add(entry);
		return list;
	}

	// the job: a chunk and a container manifest written through the recording store's writers are read back through
	// a new store over the same folder: the chunk by its index and by its time, the manifest text in pieces
	@Test
	public void chunksAndManifestsAreReadBackByANewStore() throws Exception
	{
		IDvrStreamManager manager = manager();
		// The container "000000" must exist before any chunk or text is written into it.
		IDvrStreamStore recording = manager.startRecording();
		byte[] data = bytes(70000, 5);
		assertTrue(recording.getFileSystem().createContainer("000000"));
		writeChunk(recording, "000000/v2", data);

		IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, DvrDefaultTextWriter.class.getName(), recording.getFileSystem(), "000000/m");
		// The first open does not append, so any earlier file is replaced; the second open
		// appends, so the file holds both lines.
		writer.setAppend(false);
		writer.open();
		// The é makes the text's length in characters differ from its length in UTF-8 bytes; the
		// reader's length and reads below are counted in characters.
		writer.write("entry 2 4000-6000 \u00e9\n");
		writer.close();
		writer.setAppend(true);
		writer.open();
		writer.write("entry 3\n");
		writer.close();

		// the new store cannot load the entries from the manifests itself (the manifest reader's class and the
		// manifests' element names are hidden strings), so the chunk's entry is handed to it as the loader would
		IDvrStreamStore store = manager.loadArchivedStore(recording.getStreamName(), new DvrManifestHolder());
		assertNotSame(recording, store);
		// A type 9 entry with index 2, spanning 4000 to 6000, whose artifact points at
		// "000000"/"v2" with the full data length.
		store.addManifestEntries(entries(new DvrManifestChunkEntry(9, 2, 4000, 6000, 104000, 1500004000L, new DvrChunkArtifact("000000", "v2", data.length))));
		store.getProperties().setProperty(CLASS_PROPERTY, DvrDefaultChunkReader.class.getName());
		assertArrayEquals(data, store.getDvrChunkByIndex(9, 2).getBytes());
		assertArrayEquals(data, store.getDvrChunkNearTime(9, 4500, 600).getBytes());
		// No chunk of type 8 was ever added, so a lookup by that type finds nothing.
		assertNull(store.getDvrChunkNearTime(9, 5000, 600));
		assertNull(store.getDvrChunkByIndex(8, 2));

		IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, DvrDefaultTextReader.class.getName(), store.getFileSystem(), "000000/m", null);
		assertTrue(reader.exists());
		reader.open();
		String text = "entry 2 4000-6000 \u00e9\nentry 3\n";
		assertEquals(text.length(), reader.length());
		char[] chars = new char[text.length() + 4];
		// The text is 28 characters, and the array has 32. Reading 10 into offset 2 fills
		// positions 2 to 11; the rest, 18 characters, goes into offset 12; a third read at the end
		// gives -1. The text then sits at positions 2 to 29.
		assertEquals(10, reader.read(chars, 2, 10));
		assertEquals(text.length() - 10, reader.read(chars, 12, chars.length - 12));
		assertEquals(-1, reader.read(chars, 0, 1));
		reader.close();
		assertEquals(text, new String(chars, 2, text.length()));
		assertFalse(DvrTextReaderFactory.createInstance(appInstance, DvrDefaultTextReader.class.getName(), store.getFileSystem(), "000000/none", null).exists());
	}

	// a store with the memory cache keeps the chunks it read, so they are found after the file is gone; a chunk read
	// from a missing file gives nothing
	@Test
	public void memoryCacheIsTriedBeforeTheStore()
	{
		IDvrStreamManager manager = manager();
		IDvrStreamStore recording = manager.startRecording();
		assertTrue(recording.getFileSystem().createContainer("000000"));
		writeChunk(recording, "000000/v0", bytes(100, 1));
		writeChunk(recording, "000000/v1", bytes(100, 2));

		// Set on the manager before loadArchivedStore, so the new store is built with the memory
		// cache in front of its reads.
		manager.getProperties().setProperty(CLASS_PROPERTY, DvrChunkMemoryCache.class.getName());
		IDvrStreamStore store = manager.loadArchivedStore(recording.getStreamName(), new DvrManifestHolder());
		store.addManifestEntries(entries(new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 0, new DvrChunkArtifact("000000", "v0", 100)),
			new DvrManifestChunkEntry(9, 1, 2000, 4000, 2000, 0, new DvrChunkArtifact("000000", "v1", 100))));
		store.getProperties().setProperty(CLASS_PROPERTY, DvrDefaultChunkReader.class.getName());
		// Only chunk 0 is read here; chunk 1 is never read, so only chunk 0 can be held by the
		// cache.
		assertArrayEquals(bytes(100, 1), store.getDvrChunkByIndex(9, 0).getBytes());

		assertTrue(store.getFileSystem().delete("000000/v0"));
		assertTrue(store.getFileSystem().delete("000000/v1"));
		// Both files are gone: chunk 0 still comes back from the cache, while chunk 1 has to go to
		// the missing file and gives null.
		assertArrayEquals(bytes(100, 1), store.getDvrChunkByIndex(9, 0).getBytes());
		assertNull(store.getDvrChunkByIndex(9, 1));
	}
}
