/*
 * Answers every SIP request method with a 403 response. Each public handler checks the enabled
 * flag and then calls respondForbidden with the same three arguments. respondForbidden builds one
 * SIPResponseMessage from the request's CSeq and method and up to four request headers that it
 * copies over, then appends it to the caller's SIPResponseMessages. None of the handlers read or
 * change the RTPSession, and no state is shared between calls apart from the constant flag.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Each handler returns without adding a response when this is false; as declared it is true,
	 * so every call reaches respondForbidden.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds the 403 response and appends it to responseMessages instead of sending it, so the
	 * caller decides when the queued responses go out.
	 */
	private static void respondForbidden(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		SIPResponseMessage respMessage = new SIPResponseMessage();
		respMessage.setResponseCode(403);
		// The reason phrase paired with code 403 comes from FileChunk.getChars, not from a
		// literal.
		respMessage.setResponseMessage(FileChunk.getChars(-62 - -64, ""));

		// Echoes the request's sequence number and method, so the client can match this response
		// to its request; getCSeq yields 0 when the request has no parseable CSeq.
		respMessage.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());

		// Each of the next four header copies happens only when the request carries that header;
		// the names used to read from the request and to write into the response come from
		// separate FileChunk/Base64 calls.
		String val = requestMessage.getHeader(FileChunk.getChars(743 / 209, ""));
		if (val != null)
			respMessage.setHeader(FileChunk.getChars(37 * 11, ""), val);

		val = requestMessage.getHeader(FileChunk.getChars(39 * 29, ""));
		if (val != null)
			respMessage.setHeader(FileChunk.getChars(5 - 7, ""), val);

		val = requestMessage.getHeader(Base64.copyValueOf(">$", 18 - -56));
		if (val != null)
			respMessage.setHeader(Base64.copyValueOf("", 12 - 45), val);

		val = requestMessage.getHeader(Base64.copyValueOf("", 777 / 230));
		if (val != null)
			respMessage.setHeader(Base64.copyValueOf("", 387 / 98), val);

		// This header is added to every 403 regardless of which method was refused.
		respMessage.setHeader(FileChunk.getChars(11 * 41, ""), "" + "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY" + "");

		// The response is only queued here; if the same collection is passed to several handlers,
		// their responses accumulate in call order.
		responseMessages.addMessage(respMessage);
	}

	/**
	 * Like the other ten handlers, this ignores rtpSession and refuses the request with a 403.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages)
	{
		if (!enabled)
			return;

		respondForbidden(rtpSession, requestMessage, responseMessages);
	}

}
