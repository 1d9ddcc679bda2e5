package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	// an interleaved packet on channel 0 arrives while a deferred request is pending; the pending request is then
	// answered (refused, as the session has no authenticator; the writing of the answer stops at a hidden charset
	// name), and the packet must reach its handler once
	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnce()
	{
		VHost vhost = new VHost("tsip-pending");
		RTPSession session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		vhost.getRTPContext().getSessions().addSession(session);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setRTSPSessionId(session.getSessionId());
		final List<Integer> lengths = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress addr, byte[] message, int offset, int length)
			{
				lengths.add(length);
			}
		});

		RtmpRequestMessage received = new RtmpRequestMessage(sessionInfo, "tsip-pending", 1, false);
		received.setVHost(vhost);
		received.setType(RtmpRequestMessage.REQTYPE_SEND);
		byte[] pending = "INVITE sip:sip@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		sessionInfo.setPendingRequest(received.clone(pending, 0, pending.length));
		received.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 7, 7}));

		SIPRequestAdapter.service(null, received, new RtmpResponseMessage("tsip-pending"));

		assertEquals(1, lengths.size());
		assertEquals(2, lengths.get(0).intValue());
	}
}
