/*
 * Builds a Cupertino HTTP streaming adapter and application context over proxy vhost and
 * application instance objects, with a real HTTPStreamerContext whose sessions the adapter fills.
 * One test calls getOrCreateSession with and without session ids and in origin mode, checking
 * which calls create a session and which find an existing one. The other builds an RTMP request
 * message and reads its path back through HTTPStreamerRequest.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPStreamerAdapterBaseTest
{
	/**
	 * Like the packetizer test's proxy, but a Map return type gets a new HashMap on every call, so
	 * entries put into one result are not seen by the next call.
	 */
	static Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				if (rt == String.class)
					return "";
				if (rt == Map.class)
					return new HashMap<Object, Object>();
				return null;
			}
		});
	}

	// an HTTP streaming request without a session id gets a new session, registered with the vhost's sessions and
	// found again by its id; in origin mode requests for the same content share one session by their origin id,
	// which stays mapped to that session id after the session is removed
	@Test
	public void sessionsAreCreatedAndFoundAgain()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		IVHost vhost = (IVHost)proxy(IVHost.class, vhostAnswers);
		HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(vhost);
		// The context needs the vhost, so it is added to the answers only after the proxy exists;
		// this works because the handler reads the map at call time.
		vhostAnswers.put("getHTTPStreamerContext", httpStreamerContext);
		Map<String, Object> appInstanceAnswers = new HashMap<String, Object>();
		appInstanceAnswers.put("getVHost", vhost);
		appInstanceAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		appInstanceAnswers.put("getProperties", new WMSProperties());
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appInstanceAnswers);
		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		// The application context is initialised with the app instance and streamer item before
		// the adapter first uses it.
		appContext.init(appInstance, item);
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		// The vhost and item are set before init.
		adapter.setVHost(vhost);
		adapter.setHTTPStreamerItem(item);
		adapter.init();
		// A request proxy with no answers returns the default value for every method it is asked.
		IHTTPRequest request = (IHTTPRequest)proxy(IHTTPRequest.class, new HashMap<String, Object>());
		HTTPStreamerSessions sessions = httpStreamerContext.getSessions();

		// A null session id forces a new session, which is also registered in the vhost context's
		// sessions.
		HTTPSessionGetResponse first = adapter.getOrCreateSession(request, adapter, appContext, null, "live/cam", false, 1000);
		assertTrue(first.didCreate);
		IHTTPStreamerSession session = first.httpStreamerSession;
		assertNotNull(session.getSessionId());
		assertSame(session, sessions.getSession(session.getSessionId()));
		assertFalse(session.isHTTPOrigin());

		// Passing the id back returns the same session without creating one.
		HTTPSessionGetResponse again = adapter.getOrCreateSession(request, adapter, appContext, session.getSessionId(), "live/cam", false, 2000);
		assertFalse(again.didCreate);
		assertSame(session, again.httpStreamerSession);
		// Outside origin mode, the same content with no id gets a second, separate session.
		HTTPSessionGetResponse other = adapter.getOrCreateSession(request, adapter, appContext, null, "live/cam", false, 3000);
		assertTrue(other.didCreate);
		assertNotSame(session, other.httpStreamerSession);

		HTTPSessionGetResponse origin1 = adapter.getOrCreateSession(request, adapter, appContext, null, "live/cam2", true, 4000);
		// In origin mode the second request for live/cam2 finds the first request's session
		// without any id.
		HTTPSessionGetResponse origin2 = adapter.getOrCreateSession(request, adapter, appContext, null, "live/cam2", true, 5000);
		assertTrue(origin1.didCreate);
		assertTrue(origin1.httpStreamerSession.isHTTPOrigin());
		assertFalse(origin2.didCreate);
		assertSame(origin1.httpStreamerSession, origin2.httpStreamerSession);
		String originSessionId = origin1.httpStreamerSession.getSessionId();
		// removeSession returns the session it removed.
		assertSame(origin1.httpStreamerSession, sessions.removeSession(originSessionId));
		// The session is created again, but under the same id, because the origin id still maps to
		// the old session id.
		HTTPSessionGetResponse origin3 = adapter.getOrCreateSession(request, adapter, appContext, null, "live/cam2", true, 6000);
		assertTrue(origin3.didCreate);
		assertEquals(originSessionId, origin3.httpStreamerSession.getSessionId());
	}

	// the request an adapter hands on gives the path of the message it was read from
	@Test
	public void requestGivesMessagePath()
	{
		byte[] header = "GET /live/cam/playlist.m3u8 HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "_defaultVHost_", 37, false);
		message.setPath("live/cam/playlist.m3u8");
		message.setBody(ByteBuffer.wrap(header));
		message.setHeaderLength(header.length);
		message.setContentLength(0);
		// The header line has a leading slash, but the expected path has none, which matches the
		// value given to setPath.
		assertEquals("live/cam/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}
}
