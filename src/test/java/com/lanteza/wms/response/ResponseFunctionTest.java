/*
 * Tests the RTMP encoder, ResponseFunction.write and ResponseFunctions.output, which turn a
 * command into chunk bytes at a given chunk size. Several tests check the output by decoding it
 * again with RequestProcessData on the same client, so the encoder's framing must match what the
 * decoder expects. An AMFObj passed to the constructor holds the state of one chunk stream: the
 * last stream id, the length, the type and the timecode. Header compression in later writes
 * depends on that state, so the order of writes matters.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Before;
import org.junit.Test;

// the RTMP message encoder: a function to send becomes chunk headers and chunks of its AMF body
public class ResponseFunctionTest
{
	private VHost vhost;
	private Client client;

	@Before
	public void setUp()
	{
		vhost = new VHost("tcore-encode");
		// A client built directly with id 4712; its default object encoding gives AMF0 output
		// unless a test changes it.
		client = new Client(vhost, 4712);
	}

	/**
	 * Command "abc" with id 2.0 and an object whose text length sets the body size. 150 characters
	 * pushes the body past one 128 byte chunk.
	 */
	private static ResponseFunction function(Client client, String longText)
	{
		ResponseFunction function = new ResponseFunction(client);
		function.createConnectMessage("abc", 2.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("text", longText);
		function.addBody(obj);
		return function;
	}

	private static String text(int len)
	{
		char[] chars = new char[len];
		Arrays.fill(chars, 'q');
		return new String(chars);
	}

	private static byte[] range(byte[] data, int from, int to)
	{
		return Arrays.copyOfRange(data, from, to);
	}

	// the job: a command of 2 chunks: type 0 header on chunk stream 3, 128 bytes, type 3 header, the rest
	@Test
	public void encodesACommandAsChunks()
	{
		ResponseFunctions functions = new ResponseFunctions();
		functions.add(function(client, text(150)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The return value is the number of bytes written, and it is checked against the stream
		// length.
		int written = functions.output(out, 128);

		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, written);
		// Total size minus the 12 byte full header and the one byte type 3 header gives the body
		// length, which holds when there are exactly two chunks.
		int len = bytes.length - 13;
		assertTrue(len > 128 && len <= 256);
		// The length is a three byte field; because len is at most 256 its top byte is 0, so the
		// field is 0, len >> 8, len.
		assertArrayEquals(new byte[] { 0x03, 0, 0, 0, 0, (byte) (len >> 8), (byte) len, 20, 0, 0, 0, 0 }, range(bytes, 0, 12));
		// 0xC3 is format 3 on chunk stream 3, placed right after the first 128 body bytes.
		assertEquals((byte) 0xC3, bytes[12 + 128]);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(bytes, 12, 128);
		// The second part starts at 12 + 129 so the one byte header is skipped when the body is
		// rebuilt.
		body.write(bytes, 12 + 129, len - 128);
		AMFDataList message = new AMFDataList(body.toByteArray());
		assertEquals("abc", message.getString(0));
		assertEquals(2.0, message.getDouble(1), 0.0);
		assertEquals(text(150), message.getObject(2).getString("text"));
		assertTrue(!functions.isPending());
	}

	// on its own chunk stream the header shrinks: full (12) the first time or on a new stream id, else
	// without the stream id (8); chunk stream ids of 64 and up take a 2 byte basic header
	@Test
	public void headerCompressionOnAChunkStream()
	{
		// Chunk stream 70 with timecode 0; the same object is shared by all three writes.
		AMFObj stream = new AMFObj(70, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResponseFunction first = new ResponseFunction(client, stream);
		first.createSeekMessage("a");
		first.setSrc(1);
		first.write(out, 128);
		// 0x00, 6 is the two byte basic header for 70. Then come timestamp 0, length 4, type 20
		// and stream id 1 little endian, followed by the AMF0 string marker 0x02, length 1 and
		// 'a'.
		assertArrayEquals(new byte[] { 0x00, 6, 0, 0, 0, 0, 0, 4, 20, 1, 0, 0, 0, 0x02, 0, 1, 'a' }, out.toByteArray());

		out.reset();
		ResponseFunction second = new ResponseFunction(client, stream);
		second.createSeekMessage("bc");
		second.setSrc(1);
		second.setTimecode(0x102);
		second.write(out, 128);
		// 0x40 is format 1, so the stream id is left out: timestamp delta 0x000102, length 5, type
		// 20, then the body 0x02, 0, 2, 'b', 'c'.
		assertArrayEquals(new byte[] { 0x40, 6, 0, 1, 2, 0, 0, 5, 20, 0x02, 0, 2, 'b', 'c' }, out.toByteArray());

		out.reset();
		ResponseFunction third = new ResponseFunction(client, stream);
		third.createSeekMessage("d");
		third.setSrc(2);
		// A new stream id of 2 forces a full header again. At chunk size 2 the 4 byte body is cut
		// after 0x02, 0, and the rest follows a two byte type 3 header 0xC0, 6.
		third.write(out, 2);
		assertArrayEquals(new byte[] { 0x00, 6, 0, 0, 0, 0, 0, 4, 20, 2, 0, 0, 0, 0x02, 0, (byte) 0xC0, 6, 1, 'd' }, out.toByteArray());
	}

	private List decode(byte[] bytes)
	{
		List cmds = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, cmds);
		return cmds;
	}

	// a timecode of 0xFFFFFF or more goes in 4 extra bytes after each chunk header; the decoder reads it back
	@Test
	public void extendedTimecodeIsRepeatedAfterEachChunkHeader()
	{
		ResponseFunction function = function(client, text(150));
		function.setType(18);
		// 0x01020304 is above 0xFFFFFF.
		function.setTimecode(0x01020304L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function.write(out, 128);
		byte[] bytes = out.toByteArray();

		// The three byte timestamp field holds the marker 0xFFFFFF.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, range(bytes, 1, 4));
		// The real timecode goes in bytes 12 to 15, so the first chunk's data starts at 16.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, range(bytes, 12, 16));
		assertEquals((byte) 0xC3, bytes[16 + 128]);
		// After the type 3 header at 144, the same four bytes are repeated at 145 to 148.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, range(bytes, 17 + 128, 21 + 128));

		List cmds = decode(bytes);
		assertEquals(1, cmds.size());
		assertEquals(text(150), ((RequestFunction) cmds.get(0)).getMessage().getObject(2).getString("text"));
		// The decoder stores the extended value as the absolute timecode of chunk stream 3.
		assertEquals(0x01020304L, ((AMFObj) client.getReqAMFObjs().get(3)).getAbsTimecode());
	}

	// to an AMF3 client a command goes as type 17 with a leading 0 byte, objects switched to AMF3
	@Test
	public void amf3ClientGetsAMF3Commands()
	{
		client.setObjectEncoding(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function(client, "v").write(out, 128);
		byte[] bytes = out.toByteArray();

		// Byte 7 of the full header is the message type.
		assertEquals(17, bytes[7]);
		assertEquals(0, bytes[12]);
		AMFDataList list = new AMFDataList();
		list.add("abc");
		list.add(2.0);
		// The name and id are still serialized as AMF0 after the leading 0. The object starts
		// after those bytes, where 0x11 switches to AMF3 and 0x0A begins the AMF3 object.
		int objectAt = 12 + 1 + list.serialize().length;
		assertEquals(0x11, bytes[objectAt]);
		assertEquals(0x0A, bytes[objectAt + 1]);

		List cmds = decode(bytes);
		AMFDataList message = ((RequestFunction) cmds.get(0)).getMessage();
		assertEquals("abc", message.getString(0));
		assertEquals("v", message.getObject(2).getString("text"));

		ResponseFunction forced = function(client, "v");
		// Forcing AMF0 makes the same client receive a type 20 command.
		forced.setForceAMF0(true);
		out.reset();
		forced.write(out, 128);
		assertEquals(20, out.toByteArray()[7]);
	}

	// the queue sends up to and including a function that asks for a break; the rest waits for the next output
	@Test
	public void outputStopsAfterABreak()
	{
		ResponseFunctions functions = new ResponseFunctions();
		ResponseFunction first = new ResponseFunction(client);
		// Raw bytes are written as given, with no chunk header, which is why the output is exactly
		// 1, 2, 3.
		first.addBytes(new byte[] { 1, 2 });
		first.doBreak = true;
		ResponseFunction second = new ResponseFunction(client);
		second.addBytes(new byte[] { 3 });
		functions.add(first);
		functions.add(second);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Only the first function's 2 bytes go out; the second stays queued, as isPending reports.
		assertEquals(2, functions.output(out, 128));
		assertTrue(functions.isPending());
		assertEquals(1, functions.output(out, 128));
		assertArrayEquals(new byte[] { 1, 2, 3 }, out.toByteArray());
		assertTrue(!functions.isPending());
	}
}
