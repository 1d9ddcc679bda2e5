/*
 * Collects RTSP responses in the order they are added and, on serialize, writes each one in that
 * order to the output stream of the wrapped RtmpResponseMessage. setIsDidClose passes the close
 * flag straight to that response, and toString joins the texts of the responses with no separator.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the RTSP responses gathered while handling one request, written into the response of the connection
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		// Nothing is written when no message was added.
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
