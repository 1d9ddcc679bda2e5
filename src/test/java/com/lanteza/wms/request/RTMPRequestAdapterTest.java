/*
 * Drives the RTMP handshake through RTMPRequestAdapter.service the way a raw connection would.
 * setUp sends an open request and then finds the new client by the id the response carries. serve
 * wraps each read into a request for that client and returns whatever body the response holds. The
 * client's handshake counter is the state the tests check: 0 while C0+C1 is incomplete, 1 once
 * S0+S1+S2 has been answered, and 3 after C2. serve depends on setUp having run, because it reuses
 * that client id.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Before;
import org.junit.Test;

// the RTMP handshake of a client as the request adapter serves it: C0+C1 in, S0+S1+S2 out, then C2
public class RTMPRequestAdapterTest
{
	private static final String VHOST = "tcore-handshake";

	private Client client;
	/**
	 * One session info is shared by the open request and every later read, so all of them look
	 * like the same connection.
	 */
	private RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");

	// a new connection: the server handler's open request (type 1, no client id) makes the client
	@Before
	public void setUp()
	{
		VHost vhost = (VHost) VHostSingleton.getInstance(VHOST, true);
		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		open.setType(RtmpRequestMessage.REQTYPE_OPEN);
		RtmpResponseMessage response = new RtmpResponseMessage("tcore-no-vhost");
		RTMPRequestAdapter.service(open, response);
		client = (Client) vhost.getClient(response.getClientId());
	}

	// one read of a raw RTMP connection; the answer in a body stream of its own
	private byte[] serve(byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		request.setClientId(client.getClientId());
		request.setBody(ByteBuffer.wrap(data));
		// A header length of 0 with the content length equal to the data length means the whole
		// buffer is treated as payload.
		request.setHeaderLength(0);
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage("tcore-no-vhost");
		RTMPRequestAdapter.service(request, response);
		// The response body may be absent when nothing is sent back, so the buffer is read only
		// when the length is above 0.
		byte[] ret = new byte[response.getBodyLength()];
		if (ret.length > 0)
			response.getBody().get(ret);
		return ret;
	}

	/**
	 * Builds C0 (version byte 3) followed by a 1536 byte C1.
	 */
	private static byte[] c0c1()
	{
		byte[] data = new byte[1 + 1536];
		data[0] = 3;
		// Starting at index 9 leaves C1's first 8 bytes (time and zero) at 0. The varying filler
		// after them makes it possible to check that S2 echoes C1 byte for byte.
		for (int i = 9; i < data.length; i++)
			data[i] = (byte) (i * 7);
		return data;
	}

	// the job: S0 is the plain type 3, S1 the server's block (time and zero first), S2 the client's C1 sent back
	@Test
	public void answersC0C1WithS0S1S2()
	{
		byte[] c0c1 = c0c1();

		byte[] answer = serve(c0c1);

		// 1 + 1536 + 1536 = 3073 bytes: S0, S1 and S2 in a single answer.
		assertEquals(1 + 1536 + 1536, answer.length);
		assertEquals(3, answer[0]);
		assertArrayEquals(new byte[8], Arrays.copyOfRange(answer, 1, 9));
		// S2 starts at 1 + 1536 = 1537 and must equal C1, which is bytes 1 to 1536 of the input.
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(answer, 1537, answer.length));
		assertEquals(1, client.getHandshake());
	}

	// C0+C1 that come in two reads are kept until complete; after C2 the handshake is done and the
	// RTMP chunks that follow C2 in the same read are decoded
	@Test
	public void handshakeInPiecesThenC2WithAChunk()
	{
		byte[] c0c1 = c0c1();
		// 1000 bytes is less than the 1537 needed, so nothing is answered and the handshake stays
		// at 0.
		assertEquals(0, serve(Arrays.copyOfRange(c0c1, 0, 1000)).length);
		assertEquals(0, client.getHandshake());
		// The remaining 537 bytes complete C0+C1, and the full 3073 byte answer comes back from
		// this second read.
		assertEquals(1 + 1536 + 1536, serve(Arrays.copyOfRange(c0c1, 1000, c0c1.length)).length);
		assertEquals(1, client.getHandshake());

		AMFDataList list = new AMFDataList();
		list.add("abc");
		byte[] body = list.serialize();
		// C2's 1536 bytes, then a 12 byte type 0 chunk header, then the AMF body, all in one read.
		byte[] c2 = new byte[1536 + 12 + body.length];
		// Byte 3 is the low byte of C2's big endian time field; the timebase assertion below
		// expects it to be 42.
		c2[3] = 42;
		// Type 0 header on chunk stream 3: timestamp 0, a three byte length whose last byte holds
		// the short body length, type 20, and message stream id 0.
		byte[] header = new byte[] { 0x03, 0, 0, 0, 0, 0, (byte) body.length, 20, 0, 0, 0, 0 };
		System.arraycopy(header, 0, c2, 1536, header.length);
		System.arraycopy(body, 0, c2, 1536 + 12, body.length);
		serve(c2);

		assertEquals(3, client.getHandshake());
		assertEquals(42, client.getTimebase());
		// The chunk stream 3 state takes type 20 only if the chunk after C2 was decoded.
		assertEquals(20, ((com.lanteza.wms.amf.AMFObj) client.getReqAMFObjs().get(3)).getType());
	}
}
