/*
 * Adapts the server's RtmpResponseMessage to IHTTPResponse by forwarding each call unchanged.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * HTTP response handed to the HTTP providers: writes through to the server's response message
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Every method dereferences this field, so a response built with null throws
	 * NullPointerException on first use.
	 */
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String name, String value)
	{
		this.responseMessage.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		this.responseMessage.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return this.responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return this.responseMessage.getHeaderSize();
	}
}
