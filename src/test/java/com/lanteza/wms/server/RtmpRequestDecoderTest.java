/*
 * Runs RtmpRequestDecoder's two MINA demux steps on a session whose attributes are faked.
 * decodable works out the protocol from the first bytes and stores it in the session info. decode
 * then wraps the whole buffer in a single request message. Every getAttribute call returns the
 * sessionInfo field, so the tests read the decoder's choice back from it.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// the first stage of a server connection: which protocol it speaks, and each read handed on as a request message
public class RtmpRequestDecoderTest
{
	/**
	 * JUnit creates a fresh instance for each test, so a protocol of 0 in the second test means
	 * decodable left it unset.
	 */
	private RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");

	// a connection whose attributes hold the session info, as the server handler sets it up
	private IoSession session()
	{
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("getAttribute"))
						return sessionInfo;
					return null;
				}
			});
	}

	// the job: bytes of a raw RTMP connection (C0 type 3) are taken as RTMP and handed on whole as one request
	@Test
	public void rawRtmpReadBecomesOneRequest() throws Exception
	{
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		IoSession session = session();
		// Eleven bytes in all: the C0 byte 3, then filler, ending in a 2 that is checked in the
		// body.
		byte[] data = new byte[] { 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2 };
		ByteBuffer in = ByteBuffer.wrap(data);

		assertSame(MessageDecoderResult.OK, decoder.decodable(session, in));
		assertEquals(1, sessionInfo.getProtocol());

		final List<Object> out = new ArrayList<Object>();
		ProtocolDecoderOutput output = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				out.add(message);
			}

			public void flush()
			{
			}
		};
		// decode runs on the same buffer after decodable. The whole buffer can be taken only if
		// decodable left the position at the start.
		assertSame(MessageDecoderResult.OK, decoder.decode(session, in, output));

		assertEquals(1, out.size());
		RtmpRequestMessage request = (RtmpRequestMessage) out.get(0);
		assertEquals(1, request.getProtocol());
		assertEquals(RtmpRequestMessage.REQTYPE_SEND, request.getType());
		// Raw RTMP has no header part. All eleven bytes count as content, the buffer is consumed
		// to its end, and the body keeps the bytes in order.
		assertEquals(0, request.getHeaderLength());
		assertEquals(data.length, request.getContentLength());
		assertSame(sessionInfo, request.getSessionInfo());
		assertEquals(data.length, in.position());
		assertEquals(2, request.getBody().get(data.length - 1));
	}

	// fewer than 4 bytes: the protocol cannot be told yet
	@Test
	public void needsFourBytesToTellTheProtocol()
	{
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();

		assertSame(MessageDecoderResult.NEED_DATA, decoder.decodable(session(), ByteBuffer.wrap(new byte[] { 3, 0, 0 })));
		assertEquals(0, sessionInfo.getProtocol());
	}
}
