package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * Adapts an RtmpResponseMessage to IHTTPResponse: every call is forwarded unchanged, so headers,
 * response code and body all end up on the same RTMP response object.
 */
public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		// Every method dereferences this response, so it must not be null.
		this.rtmpResponse = response;
	}

	public void setHeader(String name, String value)
	{
		this.rtmpResponse.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		this.rtmpResponse.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		this.rtmpResponse.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return this.rtmpResponse.getOutputStream();
	}

	public int getHeaderSize()
	{
		return this.rtmpResponse.getHeaderSize();
	}
}
