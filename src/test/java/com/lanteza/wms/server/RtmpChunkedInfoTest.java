/*
 * Feeds chunk-coded bytes to RtmpChunkedInfo and checks the state it reports after each read:
 * complete, continue, need data or problem.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// an HTTP request body in chunked transfer coding (tunnelled RTMP): where it ends
public class RtmpChunkedInfoTest
{
	private static ByteBuffer bytes(String text)
	{
		return ByteBuffer.wrap(text.getBytes());
	}

	@Test
	public void findsTheEndOfAChunkedBody()
	{
		// Chunk sizes are hex: 5 for "hello" and 1a (26) for the alphabet, followed by the
		// zero-size last chunk and its closing CRLF.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, new RtmpChunkedInfo().processBytes(bytes("5\r\nhello\r\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n"), 0));

		// a chunk cut by the end of a read: the rest is skipped in the next read
		RtmpChunkedInfo info = new RtmpChunkedInfo();
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_CONTINUE, info.processBytes(bytes("5\r\nhel"), 0));
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, info.processBytes(bytes("lo\r\n0\r\n\r\n"), 0));

		// the last CRLF missing: more data needed, and the same bytes read again later finish it
		info = new RtmpChunkedInfo();
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_NEEDDATA, info.processBytes(bytes("5\r\nhello\r\n0\r\n"), 0));
		// The same instance is reused, so the retried read starts from the state that the short
		// read left behind.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, info.processBytes(bytes("5\r\nhello\r\n0\r\n\r\n"), 0));

		// a chunk size that is no hex number is reported, not waited on
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(bytes("zz\r\nhello\r\n"), 0));
	}
}
