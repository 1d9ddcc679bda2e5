/*
 * Drives ServerHandler.messageReceived with proxy IoSessions whose getAttribute returns a prepared
 * RtmpSessionInfo. The first test sends an RTMP handshake to a new connection on a host named for
 * that test. It expects a RuntimeException, nothing written, the session still closed and no
 * client counted. The second test marks a session of protocol 37 open and gives it a proxy HTTP
 * streamer adapter that throws on its first service call. It then checks that a second message
 * still reaches service.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.vhost.HostPort;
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

// the server side of a connection: the first request of a new connection passes the licence check first
public class ServerHandlerTest
{
	// without a licence a new RTMP connection is turned down: no client, no handshake answer, the session not opened
	@Test
	public void newRtmpConnectionIsTurnedDownWithoutALicence()
	{
		// The host is fetched under the same name the handler is built with, so its client count
		// can be read afterwards.
		VHost vhost = (VHost) VHostSingleton.getInstance("tcore-refuse", true);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setProtocol(1);
		final List<Object> written = new ArrayList<Object>();
		// Records every write so the test can show that no handshake reply went out. Every other
		// call returns null.
		IoSession session = (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("getAttribute"))
						return sessionInfo;
					if (method.getName().equals("write"))
						written.add(args[0]);
					return null;
				}
			});
		// 1537 bytes is the one-byte C0 version, 3 here, plus the 1536-byte C1 block of the RTMP
		// handshake.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "tcore-refuse", 1, false);
		request.setBody(ByteBuffer.wrap(c0c1));
		request.setContentLength(c0c1.length);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(1935);
		ServerHandler handler = new ServerHandler("tcore-refuse", false, hostPort, Server.getInstance());

		// The refusal shows up as a thrown RuntimeException, caught here so the state left behind
		// can be checked.
		boolean refused = false;
		try
		{
			handler.messageReceived(session, request);
		}
		catch (RuntimeException e)
		{
			refused = true;
		}

		assertTrue(refused);
		assertFalse(sessionInfo.isOpen());
		assertTrue(written.isEmpty());
		assertEquals(0, vhost.getClientCount());
	}

	// a service call that throws on one message does not leave the session stuck: the next message is still served
	@Test
	public void messageAfterAFailedOneIsStillServed()
	{
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setProtocol(37);
		// The session is already open, so the message is not handled as the first request of a new
		// connection.
		sessionInfo.setOpen(true);
		final List<Object> served = new ArrayList<Object>();
		sessionInfo.setHTTPStreamerAdapter((IHTTPStreamerAdapter) Proxy.newProxyInstance(IHTTPStreamerAdapter.class.getClassLoader(),
			new Class[] { IHTTPStreamerAdapter.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("service"))
					{
						// args[1] is the request passed to service. Only the first call throws,
						// once served holds one entry.
						served.add(args[1]);
						if (served.size() == 1)
							throw new IllegalStateException("first request fails");
					}
					return null;
				}
			}));
		IoSession session = (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					return method.getName().equals("getAttribute") ? sessionInfo : null;
				}
			});
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(1935);
		ServerHandler handler = new ServerHandler("tcore-fail", false, hostPort, Server.getInstance());

		// The first failure reaches the caller as the adapter's exception and is ignored here.
		try
		{
			handler.messageReceived(session, new RtmpRequestMessage(sessionInfo, "tcore-fail", 37, false));
		}
		catch (IllegalStateException e)
		{
		}
		handler.messageReceived(session, new RtmpRequestMessage(sessionInfo, "tcore-fail", 37, false));

		// Two entries mean the second message reached service after the first one failed.
		assertEquals(2, served.size());
	}
}
