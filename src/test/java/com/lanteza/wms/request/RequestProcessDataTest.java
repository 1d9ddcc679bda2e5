package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Test;

// the RTMP chunk stream decoder: chunks in, complete messages (RequestFunction) out
public class RequestProcessDataTest
{
	private VHost vhost;
	private Client client;

	@Before
	public void setUp()
	{
		vhost = new VHost("tcore-chunks");
		client = (Client) vhost.getClient(-1, true);
	}

	// basic header with chunk stream id csid (1, 2 or 3 bytes) and format fmt
	private static void basic(ByteArrayOutputStream out, int fmt, int csid)
	{
		if (csid < 64)
			out.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xFF);
			out.write((csid - 64) >> 8);
		}
	}

	private static void int24(ByteArrayOutputStream out, long v)
	{
		out.write((int) (v >> 16) & 0xFF);
		out.write((int) (v >> 8) & 0xFF);
		out.write((int) v & 0xFF);
	}

	// type 0 header: timestamp, length, type id, message stream id (little endian)
	private static void header0(ByteArrayOutputStream out, int csid, long ts, int len, int type, int streamId)
	{
		basic(out, 0, csid);
		int24(out, ts >= 0xFFFFFF ? 0xFFFFFF : ts);
		int24(out, len);
		out.write(type);
		for (int i = 0; i < 4; i++)
			out.write((streamId >> (8 * i)) & 0xFF);
		if (ts >= 0xFFFFFF)
			int32(out, ts);
	}

	private static void int32(ByteArrayOutputStream out, long v)
	{
		out.write((int) (v >> 24) & 0xFF);
		int24(out, v);
	}

	private static byte[] command(String name, double id)
	{
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(id);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		list.add(obj);
		return list.serialize();
	}

	private List decode(byte[] bytes)
	{
		List cmds = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, cmds);
		return cmds;
	}

	// the job: one hand-made chunk (type 0 header, AMF0 command) becomes one complete message
	@Test
	public void decodesOneChunkIntoACommandMessage()
	{
		byte[] body = command("abc", 1.0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 3, 0, body.length, 20, 0);
		out.write(body, 0, body.length);

		List cmds = decode(out.toByteArray());

		assertEquals(1, cmds.size());
		RequestFunction function = (RequestFunction) cmds.get(0);
		assertEquals(20, function.getType());
		assertEquals(3, function.getWmsNumber());
		assertEquals(0, function.getSrc());
		AMFDataList message = function.getMessage();
		assertEquals("abc", message.getString(0));
		assertEquals(1.0, message.getDouble(1), 0.0);
		assertEquals("live", message.getObject(2).getString("app"));
		assertNull(client.getLeftOverData());
	}

	// a message longer than the chunk size (128) comes in chunks joined by type 3 headers
	@Test
	public void joinsChunksOfOneMessage()
	{
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 5, 40, body.length, 18, 0);
		out.write(body, 0, 128);
		basic(out, 3, 5);
		out.write(body, 128, 128);
		basic(out, 3, 5);
		out.write(body, 256, 44);

		List cmds = decode(out.toByteArray());

		assertEquals(1, cmds.size());
		RequestFunction function = (RequestFunction) cmds.get(0);
		assertEquals(18, function.getType());
		assertArrayEquals(body, function.getData());
	}

	// header formats 0-3 on one chunk stream: 0 sets all, 1 keeps the stream id, 2 keeps length and type, 3 keeps all;
	// timestamps of 1, 2 and 3 are deltas
	@Test
	public void headerTypesCarryOnFromTheLastHeaderOfTheChunkStream()
	{
		byte[] a = new byte[] { 1, 2, 3, 4 };
		byte[] b = new byte[] { 5, 6 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 4, 1000, a.length, 20, 7);
		out.write(a, 0, a.length);
		AMFObj state = decodeAndState(out, 4);
		assertEquals(1000, state.getAbsTimecode());

		basic(out, 1, 4);
		int24(out, 10);
		int24(out, b.length);
		out.write(17);
		out.write(b, 0, b.length);
		List cmds = decodeList(out);
		assertEquals(1010, state.getAbsTimecode());
		assertEquals(17, state.getType());
		assertEquals(7, ((RequestFunction) cmds.get(0)).getSrc());
		assertArrayEquals(b, ((RequestFunction) cmds.get(0)).getData());

		basic(out, 2, 4);
		int24(out, 5);
		out.write(b, 0, b.length);
		cmds = decodeList(out);
		assertEquals(1015, state.getAbsTimecode());
		assertEquals(17, ((RequestFunction) cmds.get(0)).getType());

		basic(out, 3, 4);
		out.write(b, 0, b.length);
		cmds = decodeList(out);
		assertEquals(1020, state.getAbsTimecode());
		assertEquals(1, cmds.size());
		assertArrayEquals(b, ((RequestFunction) cmds.get(0)).getData());
	}

	private AMFObj decodeAndState(ByteArrayOutputStream out, int csid)
	{
		decodeList(out);
		return (AMFObj) client.getReqAMFObjs().get(csid);
	}

	private List decodeList(ByteArrayOutputStream out)
	{
		List cmds = decode(out.toByteArray());
		out.reset();
		return cmds;
	}

	// a timestamp of 0xFFFFFF or more goes in 4 extra bytes, after the type 0 header and after each type 3 header
	@Test
	public void extendedTimestampFollowsEveryChunkHeader()
	{
		byte[] body = new byte[200];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 3);
		long ts = 0x01234567L;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 6, ts, body.length, 18, 0);
		out.write(body, 0, 128);
		basic(out, 3, 6);
		int32(out, ts);
		out.write(body, 128, 72);

		List cmds = decode(out.toByteArray());

		assertEquals(1, cmds.size());
		assertArrayEquals(body, ((RequestFunction) cmds.get(0)).getData());
		assertEquals(ts, ((AMFObj) client.getReqAMFObjs().get(6)).getAbsTimecode());
	}

	// chunk stream ids 64-319 take a 2 byte basic header, 320 and up a 3 byte one (little endian)
	@Test
	public void longChunkStreamIds()
	{
		byte[] body = command("x", 2.0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 70, 0, body.length, 20, 0);
		out.write(body, 0, body.length);
		header0(out, 64 + 0x0203, 0, body.length, 20, 0);
		out.write(body, 0, body.length);

		List cmds = decode(out.toByteArray());

		assertEquals(2, cmds.size());
		assertEquals(70, ((RequestFunction) cmds.get(0)).getWmsNumber());
		assertEquals(64 + 0x0203, ((RequestFunction) cmds.get(1)).getWmsNumber());
		assertEquals("x", ((RequestFunction) cmds.get(1)).getMessage().getString(0));
	}

	// a set chunk size message (type 1) changes how the next chunks are cut
	@Test
	public void setChunkSizeAppliesToFollowingChunks()
	{
		byte[] body = new byte[400];
		body[399] = 9;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 2, 0, 4, 1, 0);
		int32(out, 1024);
		header0(out, 5, 0, body.length, 18, 0);
		out.write(body, 0, body.length);

		List cmds = decode(out.toByteArray());

		assertEquals(1024, client.getReceiveChunkSize());
		assertEquals(1, cmds.size());
		assertArrayEquals(body, ((RequestFunction) cmds.get(0)).getData());
	}

	// a set chunk size of zero or less is ignored: the chunks that follow are cut at the previous size
	@Test
	public void nonPositiveSetChunkSizeKeepsThePreviousSize()
	{
		byte[] body = new byte[200];
		body[199] = 9;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 2, 0, 4, 1, 0);
		int32(out, 0);
		header0(out, 2, 0, 4, 1, 0);
		int32(out, -1);
		header0(out, 5, 0, body.length, 18, 0);
		out.write(body, 0, 128);
		basic(out, 3, 5);
		out.write(body, 128, 72);

		List cmds = decode(out.toByteArray());

		assertEquals(128, client.getReceiveChunkSize());
		assertEquals(1, cmds.size());
		assertArrayEquals(body, ((RequestFunction) cmds.get(0)).getData());
	}

	// a read that ends inside a chunk keeps the rest for the next read; the message comes out once complete
	@Test
	public void messageSplitAcrossReadsIsKeptUntilComplete()
	{
		byte[] body = command("split", 3.0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 3, 0, body.length, 20, 0);
		out.write(body, 0, body.length);
		byte[] all = out.toByteArray();
		byte[] first = new byte[20];
		byte[] second = new byte[all.length - 20];
		System.arraycopy(all, 0, first, 0, first.length);
		System.arraycopy(all, 20, second, 0, second.length);

		assertEquals(0, decode(first).size());
		assertNotNull(client.getLeftOverData());

		List cmds = decode(second);
		assertEquals(1, cmds.size());
		assertEquals("split", ((RequestFunction) cmds.get(0)).getMessage().getString(0));

		// a read that ends inside the header is kept as well
		byte[] head = new byte[5];
		System.arraycopy(all, 0, head, 0, head.length);
		byte[] rest = new byte[all.length - 5];
		System.arraycopy(all, 5, rest, 0, rest.length);
		assertEquals(0, decode(head).size());
		assertEquals(1, decode(rest).size());
	}

	// a command message of length 0 is malformed: no function, the client's connection closed and the client dropped
	@Test
	public void emptyCommandMessageDisconnectsTheClient()
	{
		final boolean[] closed = new boolean[1];
		client.setIoSession((IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("close"))
						closed[0] = true;
					return null;
				}
			}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header0(out, 3, 0, 0, 20, 0);
		assertSame(client, vhost.getClient(client.getClientId()));

		List cmds = decode(out.toByteArray());

		assertTrue(cmds.isEmpty());
		assertTrue(closed[0]);
		assertNull(vhost.getClient(client.getClientId()));
	}
}
