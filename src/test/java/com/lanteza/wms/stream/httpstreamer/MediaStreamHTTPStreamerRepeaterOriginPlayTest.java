/*
 * Sets up an application whose "liverepeater-origin" stream type plays through
 * MediaStreamHTTPStreamerRepeaterOriginPlay. It also defines a plain packetizer "p" and a repeater
 * definition "r" of the same packetizer class. Each test fills the origin packetizer by hand, then
 * makes an edge play stream, asks it to repeat "p" through "r" and runs its player into a byte
 * buffer. The buffer is cut back into RTMP video message bodies, and each body is deserialized
 * with the repeater holder class. The results are matched item for item, in order, with what the
 * packetizer itself lists. A second play of the same stream must send only items added since the
 * first, so the player keeps its place between calls.
 */
package com.lanteza.wms.stream.httpstreamer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Origin side of HTTP live repeating: an edge plays the origin's stream through the repeater named in its
 * initLiveStreamRepeating call; the origin play swaps in that repeater's player, which sends the packetizer's repeater
 * items as video messages. The edge's receiver cannot be started here (it parses its stream name on hidden delimiters
 * in MediaCasterItem.parseIdString, which throws), so the edge's side is the receiver's reader of those messages.
 */
public class MediaStreamHTTPStreamerRepeaterOriginPlayTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost;

	// the origin's streams with packetizer "p" and its repeater "r" as the packetizer config would enter them
	private MediaStreamMap origin(Class<?> packetizer, Class<?> player, Class<?> receiver)
	{
		// Each test gets its own empty home under the temporary folder, returned by the overridden
		// getHomePath; the vhost is kept in a field so edgePlay can build its Client on the same
		// vhost.
		final String homePath = new File(home.getRoot(), "home").getPath() + File.separator;
		vhost = new VHost("v")
		{
			public String getHomePath()
			{
				return homePath;
			}
		};
		// StreamItem takes the type name, the stream class and the player class, so streams of
		// this type start with the origin play class as their player.
		vhost.getStreamTypes().getStreamDefs().put("liverepeater-origin", new StreamItem("liverepeater-origin", MediaStreamLive.class.getName(), MediaStreamHTTPStreamerRepeaterOriginPlay.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("p", new LiveStreamPacketizerItem("p", packetizer.getName()));
		// Same packetizer class as "p"; only the repeater flag and the player and receiver class
		// names set it apart, and each test passes matching HLS or HDS classes for all three.
		LiveStreamPacketizerItem repeater = new LiveStreamPacketizerItem("r", packetizer.getName());
		repeater.setRepeater(true);
		repeater.setLiveRepeaterPlayerClass(player.getName());
		repeater.setLiveRepeaterReceiverClass(receiver.getName());
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("r", repeater);
		// Packetizer lookups and the edge's stream both come from this one map, so they share the
		// same application instance.
		return new Application("app", vhost).getAppInstance("_definst_").getStreams();
	}

	// the stream an edge plays (behind the connection licence check: its client is made, not connected)
	private IMediaStream edgePlay(MediaStreamMap streams)
	{
		// The stream is made without a client and gets one afterwards; name, open and play state
		// are all set before initLiveStreamRepeating, which takes the packetizer name first and
		// the repeater name second.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "liverepeater-origin");
		stream.setClient(new Client(vhost, 7));
		stream.setName("cam");
		stream.setOpen(true);
		stream.setPlay(true);
		stream.initLiveStreamRepeating("p", "r");
		return stream;
	}

	private static List<byte[]> play(IMediaStream stream)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Types 8, 9 and 18 are the RTMP audio, video and data message types; each call writes
		// into a fresh buffer, so a second call shows only what the player sent that time.
		stream.getPlayer().play(out, new AMFObj(8, 0), new AMFObj(9, 0), new AMFObj(18, 0), new long[8]);
		return messages(out.toByteArray());
	}

	// the bodies of the RTMP video messages written: a type 0 or 1 header on a message's first chunk, type 3 headers
	// between its chunks of the client's send chunk size
	private static List<byte[]> messages(byte[] rtmp)
	{
		List<byte[]> messages = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < rtmp.length)
		{
			// The top two bits of the basic header are the header format; only format 0 or 1 may
			// open a message, and byte 7 from the basic header is the message type, which must be
			// video (9).
			int fmt = (rtmp[pos] & 0xff) >> 6;
			assertTrue(fmt <= 1);
			assertEquals(9, rtmp[pos+7]);
			// The body length is the 24-bit big-endian field in bytes 4 to 6; the header is then
			// skipped, 12 bytes for format 0 (which adds the 4-byte stream id) and 8 for format 1.
			byte[] body = new byte[((rtmp[pos+4] & 0xff) << 16) | ((rtmp[pos+5] & 0xff) << 8) | (rtmp[pos+6] & 0xff)];
			pos += fmt == 0 ? 12 : 8;
			// Bodies longer than Client.SMALLCHUNKSIZE go on in further chunks, each led by a
			// one-byte type 3 header on chunk stream 9; a body two and a half chunk sizes long
			// reads as three pieces with two such headers between them.
			for (int done = 0; done < body.length; done += Client.SMALLCHUNKSIZE)
			{
				if (done > 0)
					assertEquals(0xc0 | 9, rtmp[pos++] & 0xff);
				int len = Math.min(Client.SMALLCHUNKSIZE, body.length - done);
				System.arraycopy(rtmp, pos, body, done, len);
				pos += len;
			}
			messages.add(body);
		}
		return messages;
	}

	/**
	 * One video and one AAC packet per second of timecode, both ends inclusive; only multiples of
	 * 10000 are key frames, built on an IDR NAL unit (type 5), the rest on type 1, so feeding 0 to
	 * 11000 gives 12 pairs with key frames at 0 and 10000.
	 */
	private static void feed(LiveStreamPacketizerCupertino packetizer, IMediaStream stream, long from, long to)
	{
		for (long t = from; t <= to; t += 1000)
		{
			packetizer.internalHandlePacket(stream, video(t, t % 10000 == 0, 0, nal(t % 10000 == 0 ? 5 : 1, 100, (int)t)));
			packetizer.internalHandlePacket(stream, aac(t, aacRaw((int)t / 1000)));
		}
	}

	// the HLS job: the edge gets each repeater item of the origin packetizer once, in the form its receiver reads, and
	// the TS items of a chunk carry the origin chunk's bytes
	@Test
	public void edgeGetsTheOriginChunk()
	{
		MediaStreamMap streams = origin(LiveStreamPacketizerCupertino.class, CupertinoStreamerLiveRepeaterPlayer.class, CupertinoStreamerLiveRepeaterReceiver.class);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer("cam", "p", true);
		// The packetizer is driven by hand on the test thread: reset and start first, then the AVC
		// and AAC configs, then media.
		IMediaStream published = stream(7, 10);
		packetizer.internalResetStream(published);
		packetizer.internalStartStream(published);
		packetizer.internalHandlePacket(published, avcConfig(0));
		packetizer.internalHandlePacket(published, aacConfig(0));
		feed(packetizer, published, 0, 11000);
		// By now media has run a second past the key frame at 10000, and chunk 1 must be there to
		// compare against.
		byte[] chunk = chunkBytes(packetizer, 1);
		assertNotNull(chunk);

		IMediaStream edge = edgePlay(streams);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		// With -1 the list takes every item the packetizer holds; it is read before the play, so
		// equal counts mean no item was skipped and none was sent twice.
		packetizer.getRepeaterItems(items, -1);
		List<byte[]> messages = play(edge);
		assertEquals(items.size(), messages.size());
		ByteArrayOutputStream chunkTS = new ByteArrayOutputStream();
		for (int i = 0; i < items.size(); i++)
		{
			byte[] message = messages.get(i);
			// Each message body is one serialized holder, read from offset 0 over its whole
			// length; type, sequence and chunk id must match the packetizer's item at the same
			// position, so the order is checked too.
			CupertinoRepeaterHolder item = CupertinoRepeaterHolder.deserialize(message, 0, message.length);
			assertEquals(items.get(i).getRepeaterType(), item.getRepeaterType());
			assertEquals(items.get(i).getSequence(), item.getSequence());
			assertEquals(items.get(i).getChunkId(), item.getChunkId());
			// Only the TS payloads of chunk 1 are joined, in order; their bytes must equal chunk 1
			// as a whole, so the items split the chunk without gaps or overlap.
			if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS && item.getChunkId() == 1)
				chunkTS.write(item.getHolder().getBlock(), item.getHolder().getOffset(), item.getHolder().getLen());
		}
		assertArrayEquals(chunk, chunkTS.toByteArray());

		// nothing new, nothing sent; then only what came after the last item sent
		assertTrue(play(edge).isEmpty());
		// The second feed adds 10 pairs, from 12000 to 21000, with a key frame at 20000.
		long lastSequence = packetizer.getRepeaterLastSeqence();
		feed(packetizer, published, 12000, 21000);
		messages = play(edge);
		// The new message count equals the growth of the last sequence, and the first new message
		// is numbered one past the old last, so the player resumes right after the last item it
		// sent.
		assertEquals(packetizer.getRepeaterLastSeqence() - lastSequence, messages.size());
		assertEquals(lastSequence + 1, CupertinoRepeaterHolder.deserialize(messages.get(0), 0, messages.get(0).length).getSequence());
	}

	// HDS as far as it goes here: opening a fragment fails at its marker, whose box type is a hidden string, after the
	// packetizer kept the fragment's start item; the edge gets those items as its receiver reads them
	@Test
	public void edgeGetsTheOriginFragmentStarts()
	{
		MediaStreamMap streams = origin(LiveStreamPacketizerSanJose.class, SanJoseStreamerLiveRepeaterPlayer.class, SanJoseStreamerLiveRepeaterReceiver.class);
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streams.getLiveStreamPacketizer("cam", "p", true);
		IMediaStream published = stream(7, 10);
		packetizer.internalResetStream(published);
		packetizer.internalStartStream(published);
		// Two configs, a key frame, its audio and a non-key frame at 1000; each packet gets its
		// own try so that one that throws does not keep the rest from the packetizer.
		AMFPacket[] packets = { avcConfig(0), aacConfig(0), video(0, true, 0, nal(5, 100, 0)), aac(0, aacRaw(0)), video(1000, false, 0, nal(1, 100, 1)) };
		for (AMFPacket packet : packets)
		{
			try
			{
				packetizer.internalHandlePacket(published, packet);
			}
			catch (RuntimeException e)
			{
				// the packetizer's runner logs this and goes on
			}
		}

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		// More than one item must be held, and the one at index 1 must be a fragment start
		// (asserted below), so the comparison covers more than a lone item.
		assertTrue(items.size() > 1);
		IMediaStream edge = edgePlay(streams);
		List<byte[]> messages = play(edge);
		// As with HLS, there is one video message per item, in the same order, with the same type,
		// sequence and chunk id.
		assertEquals(items.size(), messages.size());
		for (int i = 0; i < items.size(); i++)
		{
			SanJoseRepeaterHolder item = SanJoseRepeaterHolder.deserialize(messages.get(i), 0, messages.get(i).length);
			assertEquals(items.get(i).getRepeaterType(), item.getRepeaterType());
			assertEquals(items.get(i).getSequence(), item.getSequence());
			assertEquals(items.get(i).getChunkId(), item.getChunkId());
		}
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, items.get(1).getRepeaterType());
		// Nothing new reached the packetizer, so the second play writes nothing.
		assertTrue(play(edge).isEmpty());
	}
}
