package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTSPCoreTest
{
	// a request of one line and no headers (header names are looked up through hidden strings)
	static RTSPRequestMessage request(int cSeq)
	{
		byte[] bytes = ("* " + cSeq + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		return new RTSPRequestMessage(null, bytes, 0, bytes.length);
	}

	// the status code: the first number in the first line of the response
	static int statusCode(RTSPResponseMessages responses)
	{
		for (String token : responses.toString().split("\n")[0].trim().split(" "))
			if (token.matches("[0-9]{3}"))
				return Integer.parseInt(token);
		return -1;
	}

	@Test
	public void optionsRequestOfAValidSessionGetsAnOkResponse()
	{
		RTSPResponseMessages responses = new RTSPResponseMessages(null);
		RTSPCore.options(new RTPSession("7"), request(1), responses);

		assertEquals(1, responses.getMessageCount());
		assertEquals(200, statusCode(responses));
	}

	@Test
	public void rejectedSessionIsRefusedWithForbidden()
	{
		RTPSession session = new RTPSession("7");
		session.rejectSession();

		RTSPResponseMessages options = new RTSPResponseMessages(null);
		RTSPCore.options(session, request(2), options);
		assertEquals(0, options.getMessageCount());

		RTSPResponseMessages pause = new RTSPResponseMessages(null);
		RTSPCore.pause(session, request(3), pause);
		assertEquals(1, pause.getMessageCount());
		assertEquals(403, statusCode(pause));
	}

	// a SETUP after DESCRIBE for the track named as the stream, which has no stream track yet: the stream is switched
	// to MPEG-TS and, as after a SETUP without a track id, played and attached to the connection. (Request headers are
	// read through a hidden charset name, so the transport and track id are given by the request here; the track the
	// switch makes binds no ports)
	@Test
	public void setupOfTheTrackNamedAsTheStreamPlaysItAsMPEGTS()
	{
		final List<String> calls = new ArrayList<String>();
		RTPStream stream = new RTPStream(null, "1")
		{
			public void switchSetupToMPEGTS()
			{
				addTrack(new RTPTrack("ts")
				{
					public void setup(RTPRequestStatus status, String transportHeader) {}
					public String getTransportStr(String proposedTransport) { return proposedTransport; }
					public void play(RTPRequestStatus status, boolean inudp) {}
					public void record(RTPRequestStatus status, boolean inudp) {}
				});
			}
			public boolean createStream(RTPRequestStatus status) { return true; }
			public RTPStreamPlayResult play(RTPRequestStatus status) { calls.add("play"); return null; }
			public void attachToWMSSession(RtmpSessionInfo sessionInfo) { calls.add("attach"); }
		};
		stream.setStreamName("live");
		RTPSession session = new RTPSession("7");
		session.setDescribe(true);
		session.addRTSPStream(stream);
		byte[] bytes = "SETUP rtsp://127.0.0.1/app/live/live RTSP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RTSPRequestMessage request = new RTSPRequestMessage(null, bytes, 0, bytes.length)
		{
			public String getHeader(String key) { return "RTP/AVP/TCP;unicast;interleaved=0-1"; }
			public String getTrackId() { return "live"; }
			public RtmpSessionInfo getWMSSessionInfo() { return null; }
		};

		RTSPCore.setup(session, request, new RTSPResponseMessages(null));

		assertEquals(Arrays.asList("play", "attach"), calls);
	}
}
