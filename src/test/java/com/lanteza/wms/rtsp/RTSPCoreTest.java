/*
 * Calls RTSPCore's options and pause handlers with a minimal request and reads the status code
 * from the response text. A normal session is answered 200, and a rejected one gets either a 403
 * or no answer.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPSession;

import java.nio.charset.StandardCharsets;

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
		// Takes the first three-digit token of the first line, so the protocol name and reason
		// phrase are passed over; -1 means no status code was found.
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
		// A rejected session gets no OPTIONS answer at all, while PAUSE gets a refusal.
		assertEquals(0, options.getMessageCount());

		RTSPResponseMessages pause = new RTSPResponseMessages(null);
		RTSPCore.pause(session, request(3), pause);
		assertEquals(1, pause.getMessageCount());
		assertEquals(403, statusCode(pause));
	}
}
