/*
 * Collects SIPResponseMessage objects in the order they are added. serialize writes each one, in
 * that order, to the output stream of the RtmpResponseMessage given at construction, and toString
 * joins their texts with no separator.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the SIP responses gathered while handling one request, written into the response of the connection
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes nothing when the list is empty. The list is never cleared, so a second call writes
	 * every message again.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
