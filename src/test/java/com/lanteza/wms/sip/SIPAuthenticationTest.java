/*
 * Builds an application with a named authentication method, a registered RTP session that uses
 * that method's authenticator, and a SIP INVITE carrying an Authorization header. It then calls
 * authenticateSIP directly and returns the single response that call queued. Both the basic and
 * the digest authenticator must answer an unknown user with a 401.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class SIPAuthenticationTest
{
	// one SIP request of a session whose application has an authentication method set, handed to the session's
	// authenticator as SIPRequestAdapter.handleMessage hands it (its own writing of the answer stops at a hidden
	// charset name, so the answer is read here)
	private static String serve(String authenticationClass, String authorization)
	{
		VHost vhost = new VHost("tsip-auth");
		// The method name "auth" links this list entry to the createInstance call below; the class
		// name decides which authenticator is made.
		vhost.getAuthenticationList().put("auth", new AuthenticationItem("auth", authenticationClass));
		IApplicationInstance appInstance = new Application("sip", vhost).getAppInstance("_definst_");

		// the session as SIPRequestAdapter.getSession makes it behind the connection licence check: the
		// authenticator that AuthenticationFactory makes for the method, taken as SIP and RTSP authenticator
		RTPSession session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		session.setAppInstance(appInstance);
		IAuthenticateSIP authenticate = (IAuthenticateSIP) AuthenticationFactory.createInstance(appInstance, "auth");
		// The cast to IAuthenticateRTSP requires the created authenticator to implement both
		// interfaces; otherwise setup itself throws ClassCastException.
		session.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticate);
		// Registered on the vhost, so the session is known under the id that the session info
		// below carries.
		vhost.getRTPContext().getSessions().addSession(session);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setRTSPSessionId(session.getSessionId());
		RtmpRequestMessage received = new RtmpRequestMessage(sessionInfo, "tsip-auth", 1, false);
		received.setVHost(vhost);
		// US-ASCII bytes, with the Authorization value inserted as given.
		byte[] request = ("INVITE sip:sip@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\nAuthorization: " + authorization + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		SIPRequestMessage requestMessage = new SIPRequestMessage(received, request, 0, request.length);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("tsip-no-vhost"));

		// The authenticator is reached through the session's play handler, which is the object
		// stored above.
		boolean authenticated = ((IAuthenticateSIP) session.getAuthenticatePlayHandler()).authenticateSIP(session, requestMessage, responses);

		// Every call here must fail and leave exactly one response; its text is returned for the
		// status check.
		assertFalse(authenticated);
		assertEquals(1, responses.getMessageCount());
		return responses.toString();
	}

	// the job: a SIP request from a user the password check does not know is answered 401 by the basic and by the
	// digest authenticator, not dropped with a ClassCastException. (A known user cannot be tried: the SIP request's
	// header lines are split on a hidden string, so no credentials reach the authenticator, and the password file
	// and provider names are hidden strings too)
	@Test
	public void unknownUserIsAnsweredUnauthorized()
	{
		String basic = "Basic " + Base64.getEncoder().encodeToString("nobody:wrong".getBytes(StandardCharsets.US_ASCII));
		// Base64 of nobody:wrong. The spaces around 401 match it only as a status code standing as
		// its own word, not as digits elsewhere in the text.
		assertTrue(serve(AuthenticateBasic.class.getName(), basic).contains(" 401 "));

		// A digest header for the same unknown user, with a nonce and a response of 0.
		String digest = "Digest username=\"nobody\", realm=\"sip\", nonce=\"0\", uri=\"sip:sip@127.0.0.1\", response=\"0\"";
		assertTrue(serve(AuthenticateDigest.class.getName(), digest).contains(" 401 "));
	}
}
