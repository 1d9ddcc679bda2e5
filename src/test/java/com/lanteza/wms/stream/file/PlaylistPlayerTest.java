/*
 * Plays playlists through PlaylistPlayer on a stream of a connected client, with TestReader as the
 * media reader for the extension "tst". TestReader logs every open, write and close in one shared
 * list, and each test compares that list with the exact order in which the player used its
 * readers. Each play call moves the player on: the first opens and sends the first item, the next
 * moves to the following item, and once the playlist has ended a call sends nothing. The byte
 * counts returned by play are checked alongside the written output.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistPlayerTest
{
	// a media reader for the test files: the vhost's MediaReaders config (and the readers' own file access) does not
	// load here; each file is one pass of three bytes, then its end
	public static class TestReader implements IMediaReader
	{
		/**
		 * Static, so it collects the calls of every reader instance; playStream clears it so that
		 * each test starts with an empty log.
		 */
		static List<String> events = new ArrayList<String>();
		private String name;
		private boolean open = false;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String basePath, String mediaName)
		{
			this.name = mediaName;
		}

		public void open(String basePath, String mediaName)
		{
			// Names starting with "missing" fail to open, so isOpen reports false for them while
			// every other name opens.
			this.open = !mediaName.startsWith("missing");
			events.add("open " + mediaName);
		}

		public boolean isOpen()
		{
			return this.open;
		}

		/**
		 * Writes three bytes, marks the end of the item and reports 3 bytes sent, so every item
		 * ends after a single write.
		 */
		public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean dropAlignMode)
		{
			events.add("write " + this.name);
			try
			{
				out.write(new byte[] { 1, 2, 3 });
			}
			catch (Exception e)
			{
			}
			results.setHitEnd(true);
			return 3;
		}

		public void close()
		{
			events.add("close " + this.name);
			this.open = false;
		}

		public long getDuration()
		{
			// Every item lasts 1000, which becomes the first item's stop time and the second
			// item's offset in the assertions below.
			return 1000;
		}

		public long getLength()
		{
			return 3;
		}

		public PlaylistSeekResult seek(long seektotc, int flags)
		{
			return null;
		}

		public void rewind()
		{
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps)
		{
			return 0;
		}

		public void setStreamPosition(IMediaReaderStreamPosition pos)
		{
		}

		public String getPath()
		{
			return this.name;
		}

		public String getMediaExtension()
		{
			return "tst";
		}

		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}

		public List getMetadata()
		{
			return null;
		}

		public void startPlayback()
		{
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean filler)
		{
			return 0;
		}

		public int sendZeroLengthPacket(int index, int video, boolean dropPrevDataMode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl pil, PlaylistReaderWriteResults results, long[] enqbytes, boolean filler)
		{
			return 0;
		}
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// a playing stream of a connected client on a vhost that reads ".tst" files with the test reader
	private IMediaStream playStream()
	{
		TestReader.events.clear();
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		VHost vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		// Registers TestReader for "tst" by class name, so items with that extension are opened by
		// TestReader.
		vhost.getMediaReaders().getMediaReaderDefs().put("tst", new MediaReaderItem("tst", TestReader.class.getName()));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("_definst_").getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		Client client = new Client(vhost, 9);
		// The client is connected, and the stream is set to play and to open with the client
		// holding it among its play streams.
		client.setIsConnected(true);
		stream.setClient(client);
		client.addPlayStreams(stream);
		stream.setPlay(true);
		stream.setOpen(true);
		return stream;
	}

	private static int play(PlaylistPlayer player, IMediaStream stream, OutputStream out)
	{
		// Outgoing headers for RTMP message types 8 (audio), 9 (video) and 18 (data), plus an
		// eight-entry array for byte counts.
		return player.play(stream, out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]);
	}

	// the job: the player opens each playlist item with the reader for its extension, has the reader send the item
	// and, at its end, goes on to the next item until the playlist ends
	@Test
	public void playsThePlaylistItemsInTurn()
	{
		IMediaStream stream = playStream();
		Playlist playlist = new Playlist();
		playlist.add(new PlaylistNode("one", "tst", "", 0, -1, 1));
		// The second extension is upper case and still finds the reader, so the extension lookup
		// ignores case.
		playlist.add(new PlaylistNode("two", "TST", "", 0, -1, 1));
		PlaylistPlayer player = new PlaylistPlayer(playlist, stream);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = play(player, stream, out);
		// The count exceeds the reader's three bytes, so the player sends data of its own
		// alongside the item.
		assertTrue(sent > 3);
		assertEquals("[open one, write one, close one]", TestReader.events.toString());

		// the second item starts after the first one's duration, which the player reads from the first file
		sent += play(player, stream, out);
		// The first file is opened and closed again without a write before the second item is
		// written. Its duration of 1000 sets the first item's stop time and the second item's
		// offset.
		assertEquals("[open one, write one, close one, open two, open one, close one, write two]", TestReader.events.toString());
		assertEquals(1000, playlist.get(0).getStopTC());
		assertEquals(1000, player.getNodeOffset(playlist, 1));

		// the playlist has ended: nothing more is read or sent
		int size = out.size();
		// After the last item a call returns 0, writes no bytes and adds no reader event, so the
		// log stays at seven entries.
		assertEquals(0, play(player, stream, out));
		assertEquals(size, out.size());
		assertEquals(7, TestReader.events.size());
		// At least the two items' three bytes each.
		assertTrue(sent >= 6);
	}

	// an item whose file does not open is skipped with a stream-not-found; an extension without a reader plays nothing
	@Test
	public void itemsThatCannotBeReadAreSkipped()
	{
		IMediaStream stream = playStream();
		Playlist playlist = new Playlist();
		playlist.add(new PlaylistNode("missing", "tst", "", 0, -1, 1));
		playlist.add(new PlaylistNode("two", "tst", "", 0, -1, 1));
		PlaylistPlayer player = new PlaylistPlayer(playlist, stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play(player, stream, out);
		play(player, stream, out);
		// The failed open is still followed by a close, and the missing file is tried again for
		// its duration before the second item is written.
		assertEquals("[open missing, close missing, open two, open missing, close missing, write two]", TestReader.events.toString());

		Playlist unknown = new Playlist();
		unknown.add(new PlaylistNode("three", "xyz", "", 0, -1, 1));
		ByteArrayOutputStream none = new ByteArrayOutputStream();
		// No reader is registered for xyz, so nothing is opened or sent; an empty playlist
		// likewise returns 0.
		assertEquals(0, play(new PlaylistPlayer(unknown, stream), stream, none));
		assertEquals(0, none.size());
		assertEquals(0, play(new PlaylistPlayer(new Playlist(), stream), stream, none));
	}
}
