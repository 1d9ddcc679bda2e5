/*
 * Holds one parsed request: path, method, protocol string, declared content length, headers, query
 * parameters, body and the owning session. Headers and query names are stored as given, with a
 * second map from each lower-cased name to that spelling. This makes lookups ignore case, while
 * the name listings return the spellings as set. Query parameters are only filled by
 * decodeMessage, so it must run after setPath.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage 
{
	private String path = "";
	private String method = "";
	private String protocolStr = FileChunk.getChars(45 * 47, "");
	private int contentLength = 0;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps each lower-cased header name to its key in headers. Example: setHeader("Host","a") then
	 * setHeader("HOST","b") leaves both keys in headers and maps "host" to "HOST". So
	 * getHeader("host") returns "b", while getHeaderNames lists both spellings.
	 */
	private Map<String, String> headerNamesLower = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> queryNamesLower = new HashMap<String, String>();
	private byte body[] = null;
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage()
	{
	}
	
	/**
	 * Splits the part of the path after the found index with HTTPUtils.splitQueryStr, then copies
	 * each pair into queryParams and the lower-case index. A null path or a null result adds
	 * nothing. Any exception is swallowed, keeping the parameters copied so far.
	 */
	@SuppressWarnings("unchecked")
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int index = path.indexOf("");
				if (index >= 0)
				{
					Map<String,String> qparms = HTTPUtils.splitQueryStr(path.substring(index+1));
					if (qparms != null)
					{
						Set<String> names = qparms.keySet();
						for(String name : names)
						{
							queryParams.put(name, qparms.get(name));
							queryNamesLower.put(name.toLowerCase(), name);
						}
					}
				}
			}
		}
		catch(Exception e){}
				
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		headerNamesLower.put(name.toLowerCase(), name);
	}
	
	public String getHeader(String name)
	{
		String value = null;
		// A name never set gives null; a null name throws on toLowerCase.
		String nameKey = headerNamesLower.get(name.toLowerCase());
		if (nameKey != null) // need to check for case sensitvities
			value = headers.get(nameKey);
		return value;
	}
	
	public String getQueryParam(String name)
	{
		String value = null;
		String perfectName = queryNamesLower.get(name.toLowerCase());
		if (perfectName != null)
			value = queryParams.get(perfectName);
		return value;
	}
	
	public Set<String> getQueryNames()
	{
		// A copy is returned, so callers can change the set without touching the message.
		Set<String> names = new HashSet<String>();
		names.addAll(queryParams.keySet());
		return names;
	}	
	
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getProtocolStr() {
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getContentLength() {
		return contentLength;
	}
	
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	
	/**
	 * This returns the live map, and entries added through it skip headerNamesLower, so getHeader
	 * will not find them.
	 */
	public Map<String, String> getHeaderMap() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
	
}
