/*
 * Read view of one HTTP request: its method, query string, headers, parameters, body stream,
 * content length, server port, remote address, and raw header and message bytes.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean urlDecode);

	public String getHeader(String headerEntry);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public InputStream getInputStream();

	public int getServerPort();

	public String getRemoteAddr();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();
}
