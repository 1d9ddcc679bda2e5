/*
 * Builds a DVR chunk adapter the way the vhost loader wires one and drives its service method with
 * real request and response objects over a proxied IoSession. The adapter is wired in a set order:
 * the item is registered in the vhost's streamer definitions, then ID, item, vhost and properties
 * are set, and init comes last. The session proxy writes the name of every method called on it
 * into the shared calls list. The test reads that list to see whether the adapter closed the
 * connection.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

// the origin's DVR chunk adapter, made as the vhost loader makes it and handed requests as the server handler hands them
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	/**
	 * Filled by the session proxy in call order and never cleared, so the checks at the end see
	 * the calls from both service calls.
	 */
	private final List<String> calls = new ArrayList<String>();

	private IoSession session(final RtmpSessionInfo sessionInfo)
	{
		// Whatever key the adapter reads with getAttribute, it gets the given RtmpSessionInfo
		// back.
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName());
				if (method.getName().equals("getAttribute"))
					return sessionInfo;
				// int and long get boxed zeros because a proxy that returns null for a primitive
				// return type throws NullPointerException in the caller.
				if (method.getReturnType() == int.class)
					return Integer.valueOf(0);
				if (method.getReturnType() == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	// a request for chunks the adapter cannot find is answered with 404 at once, so the edge's reader does not wait
	// out its timeout; the URL's parts are read with hidden strings here, so every request ends there. An idle call
	// gets no answer, and a connection quiet past the keep-alive timeout is closed.
	@Test
	public void unknownChunksAreAnswered404AndQuietConnectionsClosed()
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("tdvrchunk", true);
		HTTPStreamerItem item = new HTTPStreamerItem("dvrchunkstreaming", HTTPStreamerAdapterDvrChunkStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextDvrChunkStreamer.class.getName());
		// Registers the item under its name, which is also used as the adapter's ID below, so a
		// lookup by ID finds this definition.
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		adapter.setID(item.getName());
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		// init runs only after every setter, because the properties it may read come from the item
		// set above.
		adapter.init();

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		IoSession session = session(sessionInfo);
		// The header ends with the blank line that closes an HTTP header; its length here is 51
		// bytes, and the content length of 0 makes the header the whole body.
		byte[] header = "GET /app/_definst_/cam.1/types9/index2 HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "tdvrchunk", 37, false);
		request.setVHost(vhost);
		// The path has no leading slash, unlike the request line in the header bytes.
		request.setPath("app/_definst_/cam.1/types9/index2");
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		RtmpResponseMessage response = new RtmpResponseMessage("tdvrchunk");
		adapter.service(session, request, response);
		assertEquals(404, response.getResponseCode());
		assertTrue(response.isResponseValid());
		// Answering 404 leaves the connection open for further requests.
		assertFalse(calls.contains("close"));

		RtmpRequestMessage idle = new RtmpRequestMessage(sessionInfo, "tdvrchunk", 37, false);
		idle.setVHost(vhost);
		// A type 3 request with no path or body is the idle call described in the test's comment.
		idle.setType(3);
		RtmpResponseMessage idleResponse = new RtmpResponseMessage("tdvrchunk");
		adapter.service(session, idle, idleResponse);
		assertFalse(idleResponse.isResponseValid());
		// The list was free of close after the first request, so this close came from the idle
		// call.
		assertTrue(calls.contains("close"));
	}
}
